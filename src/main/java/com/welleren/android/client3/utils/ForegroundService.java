/*
 * Keeps playback running as a foreground service with an ongoing notification and acts on that
 * notification's buttons. The start-foreground action builds the notification and promotes the
 * service; pause, play and previous drive the static player controller and state on HomeActivityV2
 * and the app's channel manager; any other action leaves the foreground and stops the service. The
 * intent that started foreground mode is kept so onDestroy can stop it as well.
 */
package com.welleren.android.client3.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.longtailvideo.jwplayer.core.PlayerState;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.model.Channel;

public class ForegroundService extends Service {
    /**
     * The intent that carried the start-foreground action; null until that action arrives.
     */
    Intent startIntent;
    /**
     * Action strings compared in onStartCommand; the notification's PendingIntents carry the main,
     * prev, play and pause ones.
     */
    public String actionMain = "com.welleren.foregroundservice.action.main";
    public String actionPrev = "com.welleren.foregroundservice.action.prev";
    public String actionPlay = "com.welleren.foregroundservice.action.play";
    public String actionPause = "com.welleren.foregroundservice.action.pause";
    public String actionStartForeground = "com.welleren.foregroundservice.action.startforeground";
    public String actionStopForeground = "com.welleren.foregroundservice.action.stopforeground";
    /**
     * Posting again under the same id replaces the existing notification rather than adding
     * another.
     */
    public int notificationId = 101;
    /**
     * Notification channel id, registered on Android 8 and later before the notification is built.
     */
    public String channelId = "playback";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no binding; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        stopSelf();
        stopService(startIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posts the notification with Previous, Play and Pause buttons and promotes the service.
        // The buttons send intents back to this service, where they reach the branches below.
        if (intent == null) {
            // A sticky service restarted by the system gets a null intent; with nothing to act on,
            // it stops itself.
            stopSelf();
            return START_NOT_STICKY;
        }
        if(intent.getAction().equals(actionStartForeground)){
            startIntent = intent;

            Intent notificationIntent = new Intent(this, HomeActivityV2.class);
            notificationIntent.setAction(actionMain);

            // Tapping the notification (its main action) opens the home screen again.
            PendingIntent processMain = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent prevIntent = new Intent(this, ForegroundService.class);
            prevIntent.setAction(actionPrev);
            PendingIntent processPrev = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent playIntent = new Intent(this, ForegroundService.class);
            playIntent.setAction(actionPlay);
            // The PendingIntents use request code 0 but differ in action, so the system keeps
            // them as separate PendingIntents.
            PendingIntent processPlay = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent pauseIntent = new Intent(this, ForegroundService.class);
            pauseIntent.setAction(actionPause);
            PendingIntent processPause = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);

            // The launcher icon is decoded here and scaled to 128 by 128, without filtering, for
            // the large icon.
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            // From Android 8 a notification shows only on a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            // Ongoing keeps the notification from being swiped away; PRIORITY_MAX applies before
            // Android 8, after that the channel's low importance governs. The three actions show
            // as buttons in this order.
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setTicker("")
                    .setContentText("")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setOngoing(true)
                    .setContentIntent(processMain)
                    .addAction(android.R.drawable.ic_media_previous, "Previous",
                    processPrev)
                    .addAction(android.R.drawable.ic_media_play, "Play",
                    processPlay)
                    .addAction(android.R.drawable.ic_media_pause, "Pause",
                    processPause)
                    .build();
            startForeground(notificationId,
                    notification);
        } else if(intent.getAction().equals(actionPause)){
            // Pause and play also set HomeActivityV2's static playerState to match the command.
            HomeActivityV2.playerController.pauseIfPlaying();
            HomeActivityV2.playerState = PlayerState.IDLE;
        } else if (intent.getAction().equals(actionPlay)){
            // Play restarts whichever channel the channel manager reports as active.
            HomeActivityV2.playerController.playChannel(App.getInstance().getChannelManager().getActiveChannel(), false);
            HomeActivityV2.playerState = PlayerState.PLAYING;
        } else if (intent.getAction().equals(actionPrev)) {
            // The channel watched before the current one plays again, as a channel tap plays it.
            Channel previous = App.getInstance().getChannelManager().getLastChannel();
            if (previous != null) {
                HomeActivityV2.playChannel(previous);
                App.getInstance().getChannelManager().playChannel(previous, false);
            }
        } else {
            // Handles the stop-foreground action and any unknown one: the notification is removed
            // and the service ends.
            stopForeground(true);
            stopSelf();
            stopService(intent);
        }
        // START_STICKY asks the system to recreate the service if it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }
}
