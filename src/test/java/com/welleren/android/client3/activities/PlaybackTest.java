/*
 * Checks live TV, VOD, free-trial, cast and background playback on the home screen.
 * home(freeSeconds) signs a new account in, sets how much trial time it has left, builds
 * HomeActivityV2 into the shared controller, and waits for the channel list. tap sends real touch
 * events so the app's row click listener fires, and playChannel waits until the player is playing
 * the URL get-channel-url gave for the tapped channel. Services are only recorded by Robolectric,
 * so started() finds a recorded start and the test runs that service by hand. Results are read
 * from the player state, the overlay text, the backend's analytics events and its stored profile.
 */
package com.welleren.android.client3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.gson.JsonObject;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.welleren.android.client3.Backend;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.rest.model.request_bodies.ChannelViewSec;
import com.welleren.android.client3.utils.ForegroundService;
import com.welleren.android.client3.utils.FreeTrialTimer;
import com.welleren.android.client3.utils.SendVodPositionService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback jobs, from sign-in to the home screen, against the backend stand-in and the JW Player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set by home(), which each test calls first. list, tap and the pause/resume steps all act on
     * this controller's activity.
     */
    private ActivityController<HomeActivityV2> controller;

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    /** Signs a new free account in (trial seconds left: freeSeconds) and opens the home screen with its channel list. */
    private HomeActivityV2 home(int freeSeconds) {
        Backend.signIn(Backend.newAccount(), Backend.PASSWORD);
        // the new account's 900 trial seconds, less what it has already watched
        App.getInstance().getUserRepository().getService().updateChannelViewedSec(App.getUserIdentifier(),
                new ChannelViewSec("" + (900 - freeSeconds))).toBlocking().first();
        controller = Robolectric.buildActivity(HomeActivityV2.class).setup();
        Backend.waitFor(() -> ("" + freeSeconds).equals(App.getInstance().getFreeViewSecondsRemaining()));
        advance(6); // the home screen lays out its channel list (and auto-plays) 5 s after it opens
        // More than one child row means the list has been laid out with rows to tap.
        Backend.waitFor(() -> list(R.id.channel_list) != null && list(R.id.channel_list).getChildCount() > 1);
        return controller.get();
    }

    private RecyclerView list(int id) {
        return (RecyclerView) controller.get().findViewById(id);
    }

    /** A finger tap on a row, as RecyclerItemClickListener reads it. */
    private void tap(int listId, int row) {
        View child = list(listId).getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list(listId).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list(listId).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a channel and waits until the player plays what get-channel-url answered for it. */
    private String playChannel(int row) {
        tap(R.id.channel_list, row);
        String channelId = String.valueOf(App.getInstance().getChannelManager().getActiveChannel().getChannelId());
        Backend.waitFor(() -> HomeActivityV2.jwPlayerView.getState() == PlayerState.PLAYING && HomeActivityV2.jwPlayerView.getPlaylistItem() != null
                && HomeActivityV2.jwPlayerView.getPlaylistItem().getFile().endsWith("=" + channelId));
        return channelId;
    }

    /** The next start of the given service (Robolectric records starts; it runs none). */
    private static Intent started(Class<?> service) {
        Intent i;
        do {
            i = shadowOf(App.getInstance()).getNextStartedService();
        } while (i.getComponent() == null || !service.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The overlay is child 3 of the FrameLayout that holds the player view, and its first child is
     * the message TextView.
     */
    private static String overlayText() {
        RelativeLayout overlay = (RelativeLayout) ((FrameLayout) HomeActivityV2.jwPlayerView.getParent()).getChildAt(3);
        return ((TextView) overlay.getChildAt(0)).getText().toString();
    }

    /**
     * Collects the "channel" property of every backend analytics event whose name matches. Null
     * entries are skipped, and a title appears once per event.
     */
    private static List<String> analytics(String event) {
        List<String> titles = new ArrayList<>();
        for (JsonObject e : Backend.store().analyticsEvents()) {
            if (e != null && event.equals(e.get("analyticsEvent").getAsString())) titles.add(e.getAsJsonObject("analyticsProperties").get("channel").getAsString());
        }
        return titles;
    }

    @Test
    public void twoChannelsOneAfterTheOther() {
        home(900);
        // Waits for the guide, so the now-playing panel can show a programme and its times.
        Backend.waitFor(() -> Backend.count(DataContentProvider.lineupsUri) > 0); // the guide (get-epg) has reached the lineups table
        String first = playChannel(0);
        String firstTitle = App.getInstance().getChannelManager().getActiveChannel().getTitle();
        String url = HomeActivityV2.jwPlayerView.getPlaylistItem().getFile();
        // The expected URL is asked from the backend with the same session, channel id, play token
        // and "/hls/" base, so it must equal the player's file exactly.
        assertEquals(Backend.store().channelUrl(Backend.store().session(App.getUserIdentifier()), first,
                App.getInstance().getPlayToken(), Backend.start().baseUrl() + "/hls/").get("url"), url);
        // the now-playing panel shows the programme on air (from get-epg), not the channel's name
        assertFalse(HomeActivityV2.currentlyPlayingTitle.getText().toString().isEmpty());
        assertFalse(firstTitle.equals(HomeActivityV2.currentlyPlayingTitle.getText().toString()));
        assertTrue(HomeActivityV2.currentlyPlayingTiming.getText().toString().contains(" - "));

        // Switching channels must report a play start for the second channel, and both a play stop
        // and a viewed event for the first.
        String second = playChannel(1);
        String secondTitle = App.getInstance().getChannelManager().getActiveChannel().getTitle();
        Backend.waitFor(() -> analytics("Channel Play Started").contains(secondTitle) && analytics("Channel Viewed").contains(firstTitle));
        assertTrue(analytics("Channel Play Started").contains(firstTitle));
        assertTrue(analytics("Channel Play Stopped").contains(firstTitle));
        assertTrue(HomeActivityV2.jwPlayerView.getPlaylistItem().getFile().endsWith("=" + second));
    }

    @Test
    public void refusalsShowTheAppsMessages() {
        HomeActivityV2 home = home(900);
        // The account's two other devices already stream: the stand-in refuses a third.
        for (int i = 0; i < 2; i++) {
            String token = (String) Backend.store().signIn(App.getInstance().getAccountManager().getEmail(), Backend.PASSWORD).get("token");
            Backend.store().channelUrl(Backend.store().session(token), "1", null, "");
        }
        tap(R.id.channel_list, 0);
        Backend.waitFor(() -> home.getString(R.string.restrictedToDevice).equals(overlayText()));

        // A stale play token: the session is dropped and the app starts over.
        App.getInstance().setPlayToken("stale");
        tap(R.id.channel_list, 1);
        // The stale token gives otherGetChannelError in the overlay. The app then starts
        // SplashActivity over, which is only peeked so the recorded start stays.
        Backend.waitFor(() -> home.getString(R.string.otherGetChannelError).equals(overlayText()));
        Backend.waitFor(() -> {
            Intent next = shadowOf(App.getInstance()).peekNextStartedActivity();
            return next != null && SplashActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void vodResumesWhereTheUserStopped() {
        HomeActivityV2 home = home(900);
        // Switches to VOD and waits until the VOD list has rows to tap.
        home.findViewById(R.id.vod).performClick();
        Backend.waitFor(() -> list(R.id.recycler_view).getChildCount() > 0);
        tap(R.id.recycler_view, 0);
        Backend.waitFor(() -> HomeActivityV2.jwPlayerView.getState() == PlayerState.PLAYING);
        String vodId = App.getInstance().getCurrentVodChannel().getId();
        // Plays for 5 s, so the position later stored and reported is "5".
        advance(5);

        // Pausing the home screen records a SendVodPositionService start. Running it by hand sends
        // the position, and the wait ends once the backend holds one.
        controller.pause();
        Robolectric.buildService(SendVodPositionService.class, started(SendVodPositionService.class)).create().startCommand(0, 1);
        Backend.waitFor(() -> !Backend.store().vodPositions(Backend.store().session(App.getUserIdentifier())).isEmpty());
        controller.resume();

        home.findViewById(R.id.vod).performClick();
        Backend.waitFor(() -> App.getInstance().getVodPositions() != null && !App.getInstance().getVodPositions().isEmpty()
                && list(R.id.recycler_view).getChildCount() > 0);
        assertEquals(vodId, App.getInstance().getVodPositions().get(0).getId());
        // The stored position is in seconds ("5"), while the player's getPosition is in
        // milliseconds, so the resumed item must be at 5000 or later.
        assertEquals("5", App.getInstance().getVodPositions().get(0).getPosition());
        Object before = HomeActivityV2.jwPlayerView.getPlaylistItem();
        tap(R.id.recycler_view, 0);
        // The playlist item must be a new object, so the old item still playing does not pass.
        Backend.waitFor(() -> HomeActivityV2.jwPlayerView.getPlaylistItem() != before && HomeActivityV2.jwPlayerView.getState() == PlayerState.PLAYING);
        assertTrue(HomeActivityV2.jwPlayerView.getPosition() >= 5000);
    }

    @Test
    public void freeTrialRunsOutAndStaysOut() {
        // The trial has 25 s. After 10 s at most 15 are left and play goes on. After 20 s at most
        // 5 are left. After 26 s none are left, and the player must be IDLE with free_trial_ended
        // shown.
        HomeActivityV2 home = home(25);
        playChannel(0);
        advance(10);
        Backend.waitFor(() -> Integer.parseInt(App.getInstance().getFreeViewSecondsRemaining()) <= 15);
        assertEquals(PlayerState.PLAYING, HomeActivityV2.jwPlayerView.getState());
        advance(10);
        Backend.waitFor(() -> Integer.parseInt(App.getInstance().getFreeViewSecondsRemaining()) <= 5);
        advance(6);
        Backend.waitFor(() -> "0".equals(App.getInstance().getFreeViewSecondsRemaining()));
        assertEquals(PlayerState.IDLE, HomeActivityV2.jwPlayerView.getState());
        assertEquals(home.getString(R.string.free_trial_ended), FreeTrialTimer.trialLabel.getText().toString());
        // The backend's profile must also hold "0", so the ended trial does not come back on the
        // next profile fetch.
        assertEquals("0", Backend.store().profile(Backend.store().session(App.getUserIdentifier())).get("freeViewSecondsRemaining"));

        tap(R.id.channel_list, 1);
        // With the trial over, another channel shows noSubscription, and 15 more seconds of looper
        // time must not start playback.
        Backend.waitFor(() -> home.getString(R.string.noSubscription).equals(overlayText()));
        advance(15);
        assertEquals(PlayerState.IDLE, HomeActivityV2.jwPlayerView.getState());
    }

    @Test
    public void castWithNoDeviceSaysSoAndPlaysLocally() {
        HomeActivityV2 home = home(900);
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // Runs the toolbar's last menu item, which with no cast device shows the "No cast device
        // found" toast.
        menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
        assertEquals("No cast device found", ShadowToast.getTextOfLatestToast());
        // The same channel then plays on the device's own player, and castController reports it is
        // not casting.
        playChannel(0);
        assertFalse(HomeActivityV2.castController.isCasting());
    }

    @Test
    public void castingPlaysTheChosenChannelOnTheDevice() {
        HomeActivityV2 home = home(900);
        CastContext.getSharedInstance(App.getInstance()).getSessionManager().startTestSession(); // the test's cast device
        RemoteMediaClient device = HomeActivityV2.castController.castSession.getRemoteMediaClient();
        tap(R.id.channel_list, 1);
        String channelId = String.valueOf(App.getInstance().getChannelManager().getActiveChannel().getChannelId());
        // Waits for the cast device to play, with content ending in "=" and the tapped channel's
        // id. The next check compares the full URL with the one the backend gives for that
        // channel.
        Backend.waitFor(() -> device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING && device.getMediaInfo().getContentId().endsWith("=" + channelId));
        assertEquals(Backend.store().channelUrl(Backend.store().session(App.getUserIdentifier()), channelId,
                App.getInstance().getPlayToken(), Backend.start().baseUrl() + "/hls/").get("url"), device.getMediaInfo().getContentId());
        // While casting, the local player must not be playing too.
        assertFalse(HomeActivityV2.jwPlayerView.getState() == PlayerState.PLAYING);

        // Each button press must swap which of the pause and play buttons is visible, and the
        // device's state must follow.
        home.findViewById(R.id.pauseImageButton).performClick();
        Backend.waitFor(() -> home.findViewById(R.id.playerImageButton).getVisibility() == View.VISIBLE);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getPlayerState());
        home.findViewById(R.id.playerImageButton).performClick();
        Backend.waitFor(() -> home.findViewById(R.id.pauseImageButton).getVisibility() == View.VISIBLE);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlayerState());
        home.findViewById(R.id.vod).performClick(); // leaving live TV stops the cast
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, device.getPlayerState());
    }

    @Test
    public void backgroundPlayShowsTheNotificationUntilTheUserComesBack() {
        home(900);
        playChannel(0);
        // Going to the background with a channel playing records a ForegroundService start.
        // Building the service with that intent runs it as the system would.
        controller.pause();
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started(ForegroundService.class)).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.contentIntent);
        // The notification has a tap target and three actions, with "Previous" first.
        assertEquals(3, notification.actions.length);
        assertEquals("Previous", notification.actions[0].title.toString());

        // Runs the service with the intent saved in the third action's PendingIntent, the same one
        // a tap would send, and that action pauses the player.
        Robolectric.buildService(ForegroundService.class, shadowOf(notification.actions[2].actionIntent).getSavedIntent()).create().startCommand(0, 2);
        assertEquals(PlayerState.PAUSED, HomeActivityV2.jwPlayerView.getState());

        controller.resume();
        // Coming back to the home screen stops the foreground service.
        assertEquals(ForegroundService.class.getName(), shadowOf(App.getInstance()).getNextStoppedService().getComponent().getClassName());

        // The system restarts the sticky service with no intent after killing it: it stops itself.
        ForegroundService restarted = Robolectric.buildService(ForegroundService.class).create().get();
        // A null intent is what the system passes when it restarts a killed sticky service. The
        // service then answers START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 3));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
