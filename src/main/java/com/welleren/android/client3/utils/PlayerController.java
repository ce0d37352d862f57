/*
 * Drives a JWPlayerView and a cast controller for live TV or radio channels and for VOD items.
 * playChannel chooses the path from App.contentType: "VOD" goes through playVodWithResume to
 * playVod, and anything else goes through playChannelDelayed. Both paths fetch a route URL and
 * play token on the IO scheduler and then, on the main thread, either hand the URL to the cast
 * controller, seeking it to a saved VOD position, or load it locally through playUrlUnlessCast or
 * playVodUnlessCast. Only one route request is held in streamSubscription, and each new request
 * cancels the previous one. State is shared with statics on App and HomeActivityV2, and the status
 * overlay is always found as child index 3 of the player's parent.
 */
package com.welleren.android.client3.utils;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.activities.HostActivity;
import com.welleren.android.client3.activities.SplashActivity;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.model.Channel;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayNotAllowed;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayNotAllowed;
import com.welleren.android.client3.rest.model.request_bodies.SendVODposRequest;
import com.welleren.android.client3.rest.model.response_bodies.Derivatives;
import com.welleren.android.client3.rest.model.response_bodies.RouteResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.VODposition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class PlayerController implements VideoPlayerEvents.OnErrorListener, VideoPlayerEvents.OnFullscreenListener {

    private ViewGroup playerContainer = null;
    private ViewGroup overlayContainer = null;
    private int[] ownerLocation = null;
    private int[] screenLocation = null;
    /**
     * Holds the route request started by playChannelDelayed or playVod; cancelPendingPlay
     * unsubscribes it so a late response from an earlier request cannot start playback.
     */
    private Subscription streamSubscription = null;
    /**
     * Last channel passed to playChannel; resumeIfPaused plays it again.
     */
    private Channel currentChannel = null;
    /**
     * Set by pauseIfPlaying and cleared by resumeIfPaused.
     */
    private boolean resumeOnShow = false;
    private final HostActivity activity;
    private PlayerHelper fullscreenHelper;
    private CastController castManager;
    private JWPlayerView playerView;
    public static String currentMode = "";
    int dataIndex;
    long positionMs= 0;
    List<MediaSource> listeners = new ArrayList<MediaSource>();
    private boolean autoStart;
    private final int originalOrientation;
    /**
     * Resume position in whole seconds, parsed from a saved VOD position and multiplied by 1000
     * before each seek call.
     */
    long lastPositionSec;
    /**
     * Wall-clock seconds of the last position report; startVodPlayback resets it, and the time
     * listener compares against it to keep reports 10 seconds apart.
     */
    Long lastSaveSeconds;
    /**
     * Last reported position as a string of whole seconds; the seeked listener sends it again
     * unless it is null or "0".
     */
    public String savedPosition;
    /**
     * These three listeners are kept so that the next startVodPlayback can remove them before
     * adding new ones, leaving one set of VOD handlers on the player at a time.
     */
    private VideoPlayerEvents.OnBufferListener vodBufferListener;
    private VideoPlayerEvents.OnSeekedListener vodSeekedListener;
    private VideoPlayerEvents.OnTimeListener vodTimeListener;

    /**
     * activity and playerView must be non-null, or Preconditions throws NullPointerException.
     * castManager is not checked here, but it is called on every play path, so it must be set
     * before any play request. The cast flag is stored as autoStart.
     */
    public PlayerController(HostActivity activity, final JWPlayerView playerView,
                            boolean cast, CastController castManager) {
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(playerView);
        this.castManager = castManager;
        this.autoStart = cast;
        this.activity = activity;
        this.originalOrientation = activity.getRequestedOrientation();
        this.playerView = playerView;
        playerView.addOnFullscreenListener(this);
        playerView.addOnErrorListener(this);

        // The instance is not kept in a field; the listeners it registers on playerView hold the
        // references to it.
        new WindowFlagController(playerView, activity.getWindow());
        fullscreenHelper = new PlayerHelper(playerView, null);

    }

    /**
     * Clears the overlay status text, loads a one-item playlist for url and starts playback. It
     * then tints the overlay: a radio scope or a connected cast session gets the radio background
     * at half opacity, any other non-null scope has it cleared, and a null scope leaves the
     * overlay as it is.
     */
    private void playUrl(String url, String title) {
        // the fourth child of the player's parent is the status overlay
        FrameLayout rl = (FrameLayout) playerView.getParent();
        RelativeLayout rl0 = (RelativeLayout) rl.getChildAt(3);
        ((TextView) rl0.getChildAt(0)).setText("");
        PlaylistItem playlistItem = new PlaylistItem.Builder().image("file:///android_res/drawable/ic_logo_yip")
                .file(url)
                .title(title)
                .description("WelleRen")
                .build();
        playerView.setVisibility(View.VISIBLE);
        playerView.load(playlistItem);
        playerView.play();
        // While App.contentType is "VOD", every buffer event reports the play as stopped to
        // ChannelPlayTracker.
        playerView.addOnBufferListener(new VideoPlayerEvents.OnBufferListener() {
            @Override
            public void onBuffer(PlayerState newState) {
                Log.d("Player", "Buffer is on ");
                if(App.contentType.equals("VOD")) {
                    ChannelPlayTracker.reportPlayStopped();
                }
            }
        });
        if (App.favoritesScope != null) {
            if (!App.favoritesScope.equals("Radio") && !castManager.isConnected()) {
                rl0.setForeground(null);
                rl0.setAlpha(1);
            } else {
                // HomeActivityV2.appContext must already be set when this branch runs.
                rl0.setForeground(HomeActivityV2.appContext.getDrawable(R.drawable.radio_bg2));
                rl0.setAlpha((float) 0.5);
            }
        }
    }

    /**
     * Unsubscribing drops the route result before onNext runs, so only the latest play request
     * reaches the player. Does nothing when no request is pending.
     */
    private void cancelPendingPlay() {
        if (streamSubscription != null) {
            streamSubscription.unsubscribe();
            streamSubscription = null;
        }
    }

    /**
     * Passed to logout after an InvalidToken error. The app restarts at the splash screen with
     * user data and session cleared, whether logout completes or fails.
     */
    private Observer<Object> authErrorCallback = new Observer<Object>() {
        @Override
        public void onCompleted() {
            AppLog.debug("Retrofit !!! > ON COMPLETED");
            restartApp();
        }

        @Override
        public void onNext(Object res) {
            AppLog.debug("Retrofit !!! > ON NEXT");
        }

        @Override
        public void onError(Throwable e) {
            AppLog.error("Retrofit !!! > ON ERROR");
            restartApp();
        }
    };


    /**
     * Turns the favourites flag off, clears user data and then the session, and only then starts
     * the splash activity from the application instance.
     */
    private void restartApp() {
        App.getInstance().setActionFavorites(false);
        App.getInstance().getAccountManager().clearUserData();
        App.getInstance().getAccountManager().clearSession();
        Intent restartIntent = SplashActivity.newIntent(App.getInstance(), false);
        App.getInstance().startActivity(restartIntent);
    }

    private void onSessionLimitExceeded() {

    }


    /**
     * Acts only in the PAUSED state. Playback goes through playChannel again, so a live
     * channel fetches a fresh route and play token instead of reusing the old URL.
     */
    public void resumeIfPaused() {
        if (playerView.getState() == PlayerState.PAUSED) {
            this.playerView.onResume();
            this.playChannel(this.currentChannel, false);
            // Clears the flag that pauseIfPlaying set.
            resumeOnShow = false;
        }
    }


    public void onConfigChanged(Configuration newConfig) {
        // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT, so rotating to portrait while
        // fullscreen leaves fullscreen.
        if (1 == newConfig.orientation && true == playerView.getFullscreen()) {
            playerView.setFullscreen(false, false);
        }

    }

    /**
     * delayMs is in milliseconds; playChannel always passes 0. App.favoritesScope must be
     * non-null here. Only the exact value "LiveTV" requests "tv" routes; every other scope
     * requests "radio".
     */
    public void playChannelDelayed(final Channel channel, long delayMs, final boolean fromCast) {
        App.defaultContentType = "LiveTVorRadio";
        // Cancelling first keeps a slower route response for an earlier channel from replacing
        // this one.
        cancelPendingPlay();

        AppLog.debug("TAG", "playChannelStream");
        // zipWith emits only after both the timer and the route response have arrived, so playback
        // starts after whichever is later; with delayMs 0 that is just the route call. The
        // combiner stores the play token in both HomeActivityV2.mediaSource and App, and passes
        // routes.routes on as the URL.
        Observable<String> playbackUrl = Observable
                .timer(delayMs, TimeUnit.MILLISECONDS)
                .zipWith(
                        ( App.favoritesScope.equals("LiveTV") ?
                                App.getInstance().getUserRepository().getChannelRoutes(channel.getChannelId() + "", "tv") :
                                App.getInstance().getUserRepository().getChannelRoutes(channel.getChannelId() + "", "radio")),
                        new Func2<Long, RouteResponseBody, String>() {
                            @Override
                            public String call(Long aLong, RouteResponseBody routes) {
                                Log.d("test", "playtoken received");
                                HomeActivityV2.mediaSource = routes.playToken;
                                App.getInstance().setPlayToken(routes.playToken);
                                return routes.routes;
                            }
                        });

        // The request runs on the IO scheduler and its results are delivered on the main thread,
        // because onNext and onError both touch views.
        streamSubscription = playbackUrl
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(String url) {
                        // A null URL still calls playUrlUnlessCast, but with fromCast true, so the
                        // local player is only paused and nothing new is loaded.
                        if(url == null) {
                            AppLog.debug("TAG", "no channel url");
                            playUrlUnlessCast(null, true, channel.getTitle());
                        } else {
                            try {
                                // With a cast session the URL goes to the receiver and not to the
                                // local player. For a VOD with a saved position the receiver is
                                // then seeked: a saved "754.6" parses to 754 seconds and seeks to
                                // 754000 ms. The loop stops at the first id match.
                                if (castManager.isConnected()) {
                                    AppLog.debug("TAG", "playVideo on chromecast");
                                    castManager.playVideo(channel.getTitle(), "video/mp4", url);
                                    castManager.startPlayback();
                                    for (int i = 0; App.contentType.equals("VOD") && App.getInstance().getCurrentVodChannel() != null && i < App.getInstance().getVodPositions().size(); i++ ) {
                                        if(App.getInstance().getVodPositions().get(i).getId().equals(App.getInstance().getCurrentVodChannel().getId())) {
                                            String position = App.getInstance().getVodPositions().get(i).getPosition();
                                            if(App.getInstance().getVodPositions().get(i) != null && App.getInstance().getVodPositions().get(i).getPosition() != null) {
                                                lastPositionSec = (long) Double.parseDouble(position);
                                                long seekingTimeMillis = lastPositionSec*1000;
                                                castManager.castSession.getRemoteMediaClient().seek(seekingTimeMillis);
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    AppLog.debug("TAG", "playRouteStream");
                                    playUrlUnlessCast(url, fromCast, channel.getTitle());
                                }
                            }
                            catch (Throwable e) {
                                AppLog.error("Common player error");
                            }
                        }
                    }


                    @Override
                    public void onError(Throwable e) {
                        // Maps the error message to overlay text, plus a toast when fullscreen.
                        // InvalidToken also logs out and restarts through authErrorCallback. Any
                        // other message sends a "Channel Play Not Allowed" analytics event and
                        // then either switches to the first favourite channel, when a VOD was
                        // playing and favourites exist, or shows the generic error.
                        TextView overlayStatus = null;
                        FrameLayout rl = (FrameLayout) playerView.getParent();
                        RelativeLayout rl0 = (RelativeLayout) rl.getChildAt(3);
                        overlayStatus = (TextView) rl0.getChildAt(0);
                        if (e.getMessage().equals("SessionLimitExceeded")) {
                            overlayStatus.setText(R.string.restrictedToDevice);
                            onSessionLimitExceeded();
                            showToastIfFullscreen(HomeActivityV2.appContext.getResources().getString(R.string.restrictedToDevice), 0);

                        } else if (e.getMessage().equals("NoSubscription")) {
                            overlayStatus.setText(R.string.noSubscription);
                            showToastIfFullscreen(HomeActivityV2.appContext.getResources().getString(R.string.noSubscription), 0);
                            Log.e("mStreamPlaying", "error " + e.getMessage());
                        } else if (e.getMessage().equals("InvalidToken")) {
                            App.getInstance().getUserRepository().logout(authErrorCallback);
                            overlayStatus.setText(R.string.otherGetChannelError);
                            showToastIfFullscreen(HomeActivityV2.appContext.getResources().getString(R.string.otherGetChannelError), 0);
                            // A connected cast session gets the long toast whether or not the
                            // player is fullscreen.
                            if(castManager.isConnected()) {
                                Toast.makeText(HomeActivityV2.appContext, HomeActivityV2.appContext.getResources().getString(R.string.otherGetChannelError), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            AnalyticsPropertiesChannelPlayNotAllowed props = new AnalyticsPropertiesChannelPlayNotAllowed(App.getInstance().getAccountManager().getUserId(), "");
                             App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayNotAllowed("Channel Play Not Allowed",App.getInstance().getAccountManager().getUserId(), props), new Observer<Object>() {
                                 @Override
                                 public void onCompleted() {
                                     Log.d("Channel Play", "Not allowed onCompleted: ");
                                 }

                                 @Override
                                 public void onNext(Object o) {

                                 }

                                 @Override
                                 public void onError(Throwable throwable) {

                                 }
                             });

                            // isVodPlaying is cleared before switching, so if the fallback channel
                            // fails too, this branch shows the error instead of switching again.
                            if (App.isVodPlaying && App.getInstance().getFavoriteChannelsCount() != 0) {

                                App.isVodPlaying = false;
                                HomeActivityV2.playChannel(App.getInstance().getFirstFavoriteChannel());
                            } else {
                                overlayStatus.setText(R.string.otherGetChannelError);
                                showToastIfFullscreen(HomeActivityV2.appContext.getResources().getString(R.string.otherGetChannelError), 0);
                                if(castManager.isConnected()) {
                                    Toast.makeText(HomeActivityV2.appContext, HomeActivityV2.appContext.getResources().getString(R.string.otherGetChannelError), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Stores the channel for resumeIfPaused and then routes on App.contentType. "VOD" plays the
     * App's current VOD item and does not use the channel argument. Anything else requests a live
     * route at once. A logged-in user with no session id gets no request at all, while a
     * logged-out user always gets one. Exceptions are logged and swallowed.
     */
    public void playChannel(final Channel currentChannel, final boolean fromCast) {
            try {
                FrameLayout rl = (FrameLayout) playerView.getParent();
                RelativeLayout rl0 = (RelativeLayout) rl.getChildAt(3);
                TextView overlayStatus = (TextView) rl0.getChildAt(0);
                this.currentChannel = currentChannel;
                if (App.contentType.equals("VOD")) {
                    // The bitrate position indexes the current VOD item's derivatives; an index
                    // outside the list ends up in the catch below and nothing plays.
                    playVodWithResume(App.getInstance().getCurrentVodChannel().getMediaId(), App.getInstance().getCurrentVodChannel().getDerivatives().get(App.getInstance().getBitratePosition()).getFile(), false, App.getInstance().getCurrentVodChannel().getDerivatives(), App.getInstance().getCurrentVodChannel().getId());
                } else {
                    if (App.getInstance().getAccountManager().isLoggedIn()) {
                        if (App.getInstance().getAccountManager().getSessionId() != null) {
                            playChannelDelayed(currentChannel, 0, fromCast);
                        }
                    } else {
                        playChannelDelayed(currentChannel, 0, fromCast);
                    }
                }
            } catch (Exception e) {
                Log.e("TAG", "Error " + e.getMessage());
            }

    }

    /**
     * Shows a long toast only while the player is fullscreen, whatever duration is passed; outside
     * fullscreen the caller's overlay text is the only message.
     */
    public void showToastIfFullscreen(String message, int duration) {
        if (this.playerView.getFullscreen()) {
            Toast.makeText(HomeActivityV2.appContext, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows the same route-then-play pipeline as playChannelDelayed, but asks getVodRoutes for
     * vodId, mediaId and the chosen derivative file. dataIndex is reset to 0 on each call.
     */
    public void playVod(String mediaId, String file, long delayMs, final boolean fromCast, final ArrayList<Derivatives> derivatives, final String vodId) {
        dataIndex = 0;
        App.defaultContentType = "VOD";
        // Cancelling also drops any live-channel request still pending, since both paths share
        // streamSubscription.
        cancelPendingPlay();
        AppLog.debug("TAG", "playChannelStream");
        Observable<String> playbackUrl = Observable
                .timer(delayMs, TimeUnit.MILLISECONDS)
                .zipWith(
                        App.getInstance().getUserRepository().getVodRoutes(vodId, mediaId, file),
                        new Func2<Long, RouteResponseBody, String>() {
                            @Override
                            public String call(Long aLong, RouteResponseBody routes) {
                                Log.d("test", "playtoken received");
                                HomeActivityV2.mediaSource = routes.playToken;
                                App.getInstance().setPlayToken(routes.playToken);
                                return routes.routes;
                            }
                        });

        streamSubscription = playbackUrl
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(String url) {
                        // Unlike the live path, a null URL does nothing, and any current playback
                        // is left as it is.
                        if(url == null) {
                            AppLog.debug("TAG", "no channel url");
                        } else {
                            try {
                                if (castManager.isConnected()) {
                                    AppLog.debug("TAG", "playVideo on chromecast");
                                    castManager.playVideo(App.getInstance().getCurrentVodChannel().getTitle(), "video/mp4", url);
                                    castManager.startPlayback();
                                    // Stops at the first entry whose id matches the current VOD
                                    // item; with no match, or a null position, no seek is sent to
                                    // the receiver.
                                    for (int i = 0; i < App.getInstance().getVodPositions().size(); i++ ) {
                                        if(App.getInstance().getVodPositions().get(i).getId().equals(App.getInstance().getCurrentVodChannel().getId())) {
                                            String position = App.getInstance().getVodPositions().get(i).getPosition();
                                            if(App.getInstance().getVodPositions().get(i) != null && App.getInstance().getVodPositions().get(i).getPosition() != null) {
                                                lastPositionSec = (long) Double.parseDouble(position);
                                                long seekingTimeMillis = lastPositionSec*1000;
                                                castManager.castSession.getRemoteMediaClient().seek(seekingTimeMillis);
                                            }
                                            break;
                                        }
                                    }
                                    // Sets the cast controller's playback listener; each callback
                                    // here only logs.
                                    castManager.setListener(new CastController.PlaybackListener() {
                                        @Override
                                        public void onPositionRequested() {
                                            Log.i("get-casted-pos", "getting-1");
                                        }

                                        @Override
                                        public void onPositionReceived(String pos) {
                                            Log.i("get-casted-pos", "getting0" + pos);
                                        }

                                        @Override
                                        public void onPlaybackStarted() {
                                            Log.i("get-casted-pos", "getting1");
                                        }

                                        @Override
                                        public void onPlaybackPaused() {
                                            Log.i("get-casted-pos", "getting2");
                                        }

                                        @Override
                                        public void onPlaybackStopped() {
                                            Log.i("get-casted-pos", "getting3");
                                        }

                                        @Override
                                        public void onPlaybackFinished() {
                                            Log.i("get-casted-pos", "getting4");
                                        }
                                    });
                                } else {
                                    AppLog.debug("TAG", "playRouteStream");
                                    // The title argument is the literal "VOD", and the derivatives
                                    // come from the current VOD item, not from this method's
                                    // parameters.
                                    playVodUnlessCast(url, fromCast,"VOD", App.getInstance().getCurrentVodChannel().getDerivatives(), mediaId, vodId);
                                }
                            }
                            catch (Throwable e) {
                                AppLog.error("Common player error");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e){
                        // Handles errors as the live path does, except that the analytics event is
                        // named "VOD Not Allowed", and for other errors there is no fallback
                        // channel and no overlay text.
                        TextView overlayStatus = null;
                        FrameLayout rl = (FrameLayout) playerView.getParent();
                        RelativeLayout rl0 = (RelativeLayout) rl.getChildAt(3);
                        overlayStatus = (TextView) rl0.getChildAt(0);
                        if (e.getMessage().equals("SessionLimitExceeded")) {
                            overlayStatus.setText(R.string.restrictedToDevice);
                            onSessionLimitExceeded();
                            showToastIfFullscreen(HomeActivityV2.appContext.getResources().getString(R.string.restrictedToDevice), 0);

                        } else if (e.getMessage().equals("NoSubscription")) {
                            overlayStatus.setText(R.string.noSubscription);
                            showToastIfFullscreen(HomeActivityV2.appContext.getResources().getString(R.string.noSubscription), 0);
                            Log.e("mStreamPlaying", "error " + e.getMessage());
                        } else if (e.getMessage().equals("InvalidToken")) {
                            App.getInstance().getUserRepository().logout(authErrorCallback);
                            overlayStatus.setText(R.string.otherGetChannelError);
                            showToastIfFullscreen(HomeActivityV2.appContext.getResources().getString(R.string.otherGetChannelError), 0);
                            if(castManager.isConnected()) {
                                Toast.makeText(HomeActivityV2.appContext, HomeActivityV2.appContext.getResources().getString(R.string.otherGetChannelError), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            AnalyticsPropertiesChannelPlayNotAllowed props = new AnalyticsPropertiesChannelPlayNotAllowed(App.getInstance().getAccountManager().getUserId(), "");
                            App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayNotAllowed("VOD Not Allowed",App.getInstance().getAccountManager().getUserId(), props), new Observer<Object>() {
                                @Override
                                public void onCompleted() {
                                    Log.d("VOD Play", "Not allowed onCompleted: ");
                                }

                                @Override
                                public void onNext(Object o) {

                                }

                                @Override
                                public void onError(Throwable throwable) {

                                }
                            });
                        }
                    }
                });
    }


    /**
     * Loads the URL into the local player with the overlay cleared, then replaces the three VOD
     * listeners: buffer reports a stop, seeked sends the last saved position again, and time
     * reports progress every 10 seconds. The resume position is looked up by vodId and seeked
     * right after play.
     */
    public void startVodPlayback(String currentUrl, String title, final ArrayList<Derivatives> derivatives, final String mediaId, final String vodId) {
        FrameLayout rl = (FrameLayout) playerView.getParent();
        RelativeLayout rl0 = (RelativeLayout) rl.getChildAt(3);
        TextView overlayStatus = (TextView) rl0.getChildAt(0);
        rl0.setForeground(null);
        rl0.setAlpha(1);
        // Resetting here makes the first time-based report come about 10 seconds after this load,
        // not on the first time event.
        lastSaveSeconds = System.currentTimeMillis()/1000;
        overlayStatus.setText("");
        PlaylistItem playlistItem = new PlaylistItem.Builder().image("file:///android_res/drawable/ic_logo_yip")
                .file(currentUrl)
                .title(title)
                .description("WelleRen")
                .build();
        playerView.setVisibility(View.VISIBLE);
        playerView.load(playlistItem);
        playerView.play();
        if (vodBufferListener != null) {
            playerView.removeOnBufferListener(vodBufferListener);
        }
        vodBufferListener = new VideoPlayerEvents.OnBufferListener() {
                @Override
                public void onBuffer(PlayerState newState) {
                    Log.d("Player", "Buffer is on ");
                    if(App.contentType.equals("VOD")) {
                        ChannelPlayTracker.reportPlayStopped();
                    }
                }
            };
        playerView.addOnBufferListener(vodBufferListener);

        // resume from the last saved position of this VOD
        for (int i = 0; i < App.getInstance().getVodPositions().size(); i++ ) {
            // Stops at the first matching id, and a null position skips the seek. A saved "95.9"
            // resumes at 95 seconds, so seek is called with 95000.
            if(App.getInstance().getVodPositions().get(i).getId().equals(vodId)) {
                String position = App.getInstance().getVodPositions().get(i).getPosition();
                if(App.getInstance().getVodPositions().get(i) != null && App.getInstance().getVodPositions().get(i).getPosition() != null) {
                    lastPositionSec = (long) Double.parseDouble(position);
                    long seekingTimeMillis = lastPositionSec*1000;
                    playerView.seek(seekingTimeMillis);
                }
                break;
            }
        }

        if (vodSeekedListener != null) {
            playerView.removeOnSeekedListener(vodSeekedListener);
        }
        vodSeekedListener = new VideoPlayerEvents.OnSeekedListener() {
            @Override
            public void onSeeked() {
                // Sends nothing when no position has been reported yet (null) or when the last one
                // was "0".
                if (savedPosition != null && !savedPosition.equals("0")) {
                    try {
                        // The response and any error are ignored, and an exception thrown while
                        // building the call is swallowed too.
                        App.getInstance().getUserRepository().getService().sendVODpos(App.getUserIdentifier(), new SendVODposRequest(vodId, savedPosition))
                                .observeOn(Schedulers.io())
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<List<VODposition>>() {
                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onNext(List<VODposition> vodPositions) {
                                    }
                                });
                    } catch (Exception e) {

                    }
                }
            }
        };
        playerView.addOnSeekedListener(vodSeekedListener);
        // report the playback position at most every 10 seconds
        if (vodTimeListener != null) {
            playerView.removeOnTimeListener(vodTimeListener);
        }
        vodTimeListener = new VideoPlayerEvents.OnTimeListener() {
            @Override
            public void onTime(long l2, long l1) {
                // Runs on every time update but sends at most once per 10 seconds of wall-clock
                // time. With the last save at 1000, updates at 1009 are skipped, and the one at
                // 1010 sends and moves the mark to 1010.
                if ((System.currentTimeMillis()/1000) >= (lastSaveSeconds + 10)) {
                    lastSaveSeconds = System.currentTimeMillis() / 1000;
                    // Integer division turns the position into whole seconds: 125430 becomes 125,
                    // which is stored and sent as "125".
                    Long currentPos = (playerView.getPosition() / 1000);
                    savedPosition = "" + currentPos;
                    try {
                        App.getInstance().getUserRepository().getService().sendVODpos(App.getUserIdentifier(), new SendVODposRequest(vodId, savedPosition))
                                .observeOn(Schedulers.io())
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<List<VODposition>>() {
                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onNext(List<VODposition> vodPositions) {
                                    }
                                });
                    } catch (Exception e) {
                    }
                }
            }
        };
        playerView.addOnTimeListener(vodTimeListener);

    }

    /**
     * The only gate before playVod: a logged-out user always proceeds, and a logged-in user needs
     * a session id that is non-null and not "0". Otherwise nothing happens and no error is shown.
     */
    public void playVodWithResume(String mediaId, String file, final boolean fromCast, final ArrayList<Derivatives> derivatives, final String vodId) {
        TextView overlayStatus = null;
        FrameLayout rl = (FrameLayout) playerView.getParent();
        RelativeLayout rl0 = (RelativeLayout) rl.getChildAt(3);
        overlayStatus = (TextView) rl0.getChildAt(0);
            if (App.getInstance().getAccountManager().isLoggedIn()) {
                    if (App.getInstance().getAccountManager().getSessionId() != null && !App.getInstance().getAccountManager().getSessionId().equals("0")) {
                        playVod(mediaId, file, 0, fromCast, derivatives, vodId);
                    }
            } else {
                playVod(mediaId, file, 0, fromCast, derivatives, vodId);
            }
    }


    /**
     * getPlayerView().pause() runs in both cases. A new item is loaded only when the request did not
     * come from a cast session.
     */
    public void playUrlUnlessCast(String url, final boolean fromCast, String title) {
        getPlayerView().pause();
        if (!fromCast) {
            playUrl(url, title);
        }
    }

    /**
     * Pauses the local player in both cases and starts local VOD playback only when fromCast is
     * false.
     */
    public void playVodUnlessCast(String url, final boolean fromCast, String title,  final ArrayList<Derivatives> derivatives, final String mediaId, final String vodId) {
        getPlayerView().pause();
        if (!fromCast) {
            startVodPlayback(url, title, derivatives, mediaId, vodId);
        }
    }

    /**
     * The root view background follows fullscreen, black in fullscreen and white out of it. The
     * root is found through R.id.jwplayer, so that id must exist in the activity's layout.
     */
    @Override
    public void onFullscreen(boolean fullscreen)  {
        if(!fullscreen) {
            View rootView = activity.findViewById(R.id.jwplayer).getRootView();
            rootView.setBackgroundColor(Color.parseColor("#ffffff"));
            AppLog.error("fullscreen test: not fullscreen");
        } else {
            View rootView = activity.findViewById(R.id.jwplayer).getRootView();
            rootView.setBackgroundColor(Color.parseColor("#000000"));
            AppLog.error("fullscreen test: fullscreen");
        }

    }

    /**
     * PAUSED counts as well, so resumeOnShow is set for a player that was already paused.
     */
    public void pauseIfPlaying() {
        if (this.playerView.getState() == PlayerState.PLAYING || this.playerView.getState() == PlayerState.PAUSED) {
            this.resumeOnShow = true;
            this.getPlayerView().pause();
        }

    }



    public JWPlayerView getPlayerView() {
        return this.playerView;
    }

    @Override
    public void onError(String s) {
        Log.e("playerError", "onError: " + s);
        // Only these two exception names, matched case-insensitively in the message, are passed on
        // to the activity, and activity must then be a HomeActivityV2 or the cast throws.
        if((s.toLowerCase().contains("behindlivewindowexception")) || ((s.toLowerCase().contains("illegalstateexception")))){
            ((HomeActivityV2)activity).logPlayerError();
        }
    }

}
