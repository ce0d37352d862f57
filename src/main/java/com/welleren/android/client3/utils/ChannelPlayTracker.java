/*
 * Sends playback analytics for live channels and VOD items: one start event when playback begins,
 * and a pair of stop and viewed events when playback ends or the channel is switched, each
 * carrying whole seconds watched. The static lastPlayStartMillis links them, because
 * reportPlayStarted sets it and the other two methods subtract it from the current time, so a
 * start must come before its stop or switch. App.contentType chooses between the VOD item held by
 * App and the channel manager's channels, whose tags the channel mapper resolves into category,
 * language, country and package. Both ending methods also record the previous channel and persist
 * the channel manager's state.
 */
package com.welleren.android.client3.utils;

import android.util.Log;

import com.welleren.android.client3.app.App;
import com.welleren.android.client3.model.channel.ChannelDetails;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayStarted;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesChannelPlayStopped;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStartedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStoppedRequestBody;
import com.welleren.android.client3.session.UserRepository;

import java.util.Date;

/**
 * Has no instance state; every member is static, so a single play timer is shared across the whole
 * app.
 */
public class ChannelPlayTracker {

    /**
     * Wall-clock milliseconds at which the latest play began. It stays 0 until reportPlayStarted
     * first runs, and reportPlayStopped reads 0 as nothing started.
     */
    public static long lastPlayStartMillis;

    /**
     * Closes the current viewing session. It records the previous channel, sends the stop and
     * viewed pair when the play lasted at least one second, and then clears the last channel,
     * persisting the state both before and after.
     */
    public static void reportPlayStopped() {

        // Without an active channel the method does nothing, so channel state is not saved,
        // cleared or persisted.
        if (App.getInstance().getChannelManager().getActiveChannel() != null) {

            // Integer division truncates toward zero. A start at 10000 ms and a stop at 12500 ms
            // give 2500 / 1000 = 2 seconds.
            long secondsWatched = (System.currentTimeMillis() - lastPlayStartMillis) / 1000;

            // This runs while the current channel is still set. The analytics below also read the
            // current channel, so clearLastChannel must stay at the end of this block.
            App.getInstance().getChannelManager().savePreviousChannel();

            // Stores the saved previous channel before any analytics work is done.
            App.getInstance().getChannelManager().persist();

            Log.d("Channel Play Stopped", "onCompleted: onDestroy before");

            // Skips both events when no start was recorded or the play lasted under a second. For
            // example, 900 ms gives 0, so nothing is sent, but the channel is still cleared and
            // persisted below.
            if ((lastPlayStartMillis > 0) && (secondsWatched > 0)) {

                // contentType must be non-null here; any value other than "VOD" is handled as a
                // live channel.
                if ( !App.contentType.equals("VOD")) {

                    // Resolves the tags of the active channel, which is still set at this point,
                    // into the fields the stop properties need.
                    ChannelDetails channelDetails = App.getInstance().getChannelMapper().resolveSelectedTags(App.getInstance().getChannelManager().getActiveChannel());

                    // One properties object is shared by both events, so the two events report
                    // identical title, tags and seconds.
                    AnalyticsPropertiesChannelPlayStopped analyticsPropertiesChannelPlayStopped = new AnalyticsPropertiesChannelPlayStopped(App.getInstance().getChannelManager().getActiveChannel().getTitle(), channelDetails.getCategory(), channelDetails.getLanguage(), channelDetails.getCountry(), channelDetails.getPackageName(), secondsWatched);

                    // The two sends differ only in event name. Each callback only logs completion,
                    // so a failed send is neither retried nor reported.
                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Play Stopped", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStopped), new UserRepository.ResponseCallback<Object>() {

                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onCompleted() {
                            Log.d("Channel Play Stopped", "onCompleted: onDestroy");
                        }
                    });

                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Viewed", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStopped), new UserRepository.ResponseCallback<Object>() {

                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onCompleted() {
                            Log.d("Channel Viewed", "onCompleted: onDestroy");
                        }
                    });
                } else if (App.getInstance().getCurrentVodChannel() != null && App.getInstance()
                        .getCurrentVodChannel()
                        .getTitle() != null && !App.getInstance()
                        .getCurrentVodChannel()
                        .getTitle()
                        .equals("")) {
                    // Reached only for VOD with a current item whose title is non-null and
                    // non-empty; otherwise no event is sent. These properties carry genre and
                    // rating instead of channel tags.
                    AnalyticsPropertiesChannelPlayStopped analyticsPropertiesChannelPlayStopped = new
                            AnalyticsPropertiesChannelPlayStopped(App.getInstance()
                            .getCurrentVodChannel()
                            .getTitle(), App.getInstance()
                            .getCurrentVodChannel()
                            .getGenre(), App.getInstance()
                            .getCurrentVodChannel()
                            .getRating(), secondsWatched);
                    // VOD counterpart of the live pair, sent under VOD event names with the same
                    // properties object.
                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("VOD Play Stopped", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStopped), new UserRepository.ResponseCallback<Object>() {
                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onCompleted() {
                            Log.d("Channel Play Stopped", "onCompleted: onDestroy");
                        }
                    });

                    // Second event of the VOD pair; like the others, it ignores errors and only
                    // logs completion.
                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("VOD Viewed", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStopped), new UserRepository.ResponseCallback<Object>() {
                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onCompleted() {
                            Log.d("Channel Viewed", "onCompleted: onDestroy");
                        }
                    });
                }

            }

            App.getInstance().getChannelManager().clearLastChannel();

            // Second persist, which stores the cleared state so it outlasts the session.
            App.getInstance().getChannelManager().persist();
        }

    }

    /**
     * Reports the end of viewing for the last channel when playback moves on, then saves the
     * previous channel and persists. It runs only when the channel manager still holds a last
     * channel.
     */
    public static void reportChannelSwitched() {

        // Reads getLastChannel rather than the active channel, because the switch has already
        // moved the active one on.
        if (App.getInstance().getChannelManager().getLastChannel() != null) {

            if(App.contentType.equals("VOD")){
                // Measured from the latest reportPlayStarted, truncated to whole seconds in the
                // same way as in reportPlayStopped.
                long secondsWatched = (System.currentTimeMillis() - lastPlayStartMillis) / 1000;

                // Logs both raw timestamps so a suspicious seconds value can be traced.
                Log.i("abnormal-current", "" + System.currentTimeMillis());
                Log.i("abnormal-lastchannel", "" + lastPlayStartMillis);

                // Expects App's current VOD item to be set, as it is dereferenced here without a
                // check.
                AnalyticsPropertiesChannelPlayStopped analyticsPropertiesChannelPlayStopped = new AnalyticsPropertiesChannelPlayStopped(App.getInstance().getCurrentVodChannel().getTitle(), App.getInstance().getCurrentVodChannel().getGenre(), App.getInstance().getCurrentVodChannel().getRating(), secondsWatched);

                App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("VOD Play Stopped", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStopped), new UserRepository.ResponseCallback<Object>() {
                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onCompleted() {
                        Log.d("Channel Play Stopped", "onCompleted: Current Channel Changed");
                    }
                });

                // Completion of this send saves the previous channel again, on top of the
                // unconditional save further down; the order of the two depends on when the send
                // completes.
                App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("VOD Viewed", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStopped), new UserRepository.ResponseCallback<Object>() {
                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onCompleted() {

                        App.getInstance().getChannelManager().savePreviousChannel();

                        Log.d("Channel Viewed", "onCompleted: Current Channel Changed");

                    }
                });
            } else {
                // Any exception thrown synchronously while resolving tags, building properties or
                // sending is logged below, and the method still continues to the save and persist
                // after this block.
                try {
                    // Tags come from the last channel, matching the title used in the properties.
                    ChannelDetails channelDetails = App.getInstance().getChannelMapper().resolveSelectedTags(App.getInstance().getChannelManager().getLastChannel());
                    long secondsWatched = (System.currentTimeMillis() - lastPlayStartMillis) / 1000;

                    Log.i("abnormal-current", "" + System.currentTimeMillis());
                    Log.i("abnormal-lastchannel", "" + lastPlayStartMillis);

                    AnalyticsPropertiesChannelPlayStopped analyticsPropertiesChannelPlayStopped = new AnalyticsPropertiesChannelPlayStopped(App.getInstance().getChannelManager().getLastChannel().getTitle(), channelDetails.getCategory(), channelDetails.getLanguage(), channelDetails.getCountry(), channelDetails.getPackageName(), secondsWatched);

                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Play Stopped", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStopped), new UserRepository.ResponseCallback<Object>() {
                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onCompleted() {
                            Log.d("Channel Play Stopped", "onCompleted: Current Channel Changed");
                        }
                    });

                    // Same properties as the stop event, so both events report the same seconds
                    // watched.
                    App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStoppedRequestBody("Channel Viewed", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStopped), new UserRepository.ResponseCallback<Object>() {
                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onCompleted() {

                            // Like the VOD branch, completion of the viewed send triggers another
                            // savePreviousChannel.
                            App.getInstance().getChannelManager().savePreviousChannel();

                            Log.d("Channel Viewed", "onCompleted: Current Channel Changed");

                        }
                    });
                }
                catch (Exception e){

                    // Only the message is logged; the switch still saves and persists below.
                    Log.e("TAG", "Error :: " + e.getMessage());
                }
            }

            // Runs for both branches and after a caught exception, so the previous channel is
            // always recorded when a last channel exists.
            App.getInstance().getChannelManager().savePreviousChannel();

            App.getInstance().getChannelManager().persist();
        }

    }

    /**
     * Starts a viewing session by setting the shared timer and sending one start event for either
     * the current VOD item or the active channel.
     */
    public static void reportPlayStarted() {

        // Seconds since the timestamp stored by the session manager
        long secondsSinceExit = (new Date().getTime() - App.getInstance().getChannelManager().getLastExitTime()) / 1000;

        // Set before any event is built, so later stop and switch reports measure from this moment
        // even if building or sending the start event fails.
        lastPlayStartMillis = System.currentTimeMillis();

        // VOD branch; it expects App's current VOD item to be set and non-null.
        if(App.contentType.equals("VOD")){

            // Start properties hold title, genre and rating, with no duration because playback has
            // just begun.
            AnalyticsPropertiesChannelPlayStarted analyticsPropertiesChannelPlayStarted = new AnalyticsPropertiesChannelPlayStarted(App.getInstance().getCurrentVodChannel().getTitle(),
                    App.getInstance().getCurrentVodChannel()
                            .getGenre(),App.getInstance().getCurrentVodChannel().getRating());

            App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStartedRequestBody("VOD Play Started", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStarted), new UserRepository.ResponseCallback<Object>() {
                @Override
                public void onNext(Object o) {
                }

                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onCompleted() {
                    Log.d("Channel Play Started", "onCompleted: ");
                }
            });
        } else {

            // Live branch; it expects an active channel, whose tags are resolved into category,
            // language, country and package.
            ChannelDetails channelDetails = App.getInstance().getChannelMapper().resolveSelectedTags(App.getInstance().getChannelManager().getActiveChannel());

            AnalyticsPropertiesChannelPlayStarted analyticsPropertiesChannelPlayStarted = new AnalyticsPropertiesChannelPlayStarted(App.getInstance().getChannelManager().getActiveChannel().getTitle(), channelDetails.getCategory(), channelDetails.getLanguage(), channelDetails.getCountry(), channelDetails.getPackageName());

            // Only one event is sent on start, and errors are ignored while completion is logged.
            App.getInstance().getUserRepository().sendAnalyticsEvent(new ChannelPlayStartedRequestBody("Channel Play Started", App.getInstance().getAccountManager().getUserId(), analyticsPropertiesChannelPlayStarted), new UserRepository.ResponseCallback<Object>() {
                @Override
                public void onNext(Object o) {
                }

                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onCompleted() {
                    Log.d("Channel Play Started", "onCompleted: ");
                }
            });
        }

    }

}
