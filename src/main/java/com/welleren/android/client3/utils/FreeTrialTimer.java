/*
 * Runs the free-viewing countdown outside the radio scope and reports viewing time in ten-second
 * windows through HomeActivityV2.trackChannelViewed. startFreeTrial first stops any running
 * countdown, which reports that countdown's partial window. It then either ends the trial at once
 * when App reports "0" seconds, or starts a CountDownTimer ticking every 100 ms for the remaining
 * time. The timer, tickCount and remainingSeconds are static state shared by the timer callbacks
 * and stopCountdown, and the trial views are static fields read when the trial ends. capitalize
 * and hideKeyboard are standalone helpers.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;

public final class FreeTrialTimer {

    static CountDownTimer countdownTimer;
    public static TextView trialLabel, trialHint;
    public static LinearLayout trialContainer;
    static double remainingSeconds;
    static int tickCount = 0;

    /**
     * Throws on an empty or null string; "radio" becomes "Radio".
     */
    public static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static void startFreeTrial() {
        // In the "Radio" scope nothing happens: no timer is stopped or started.
        if (!App.favoritesScope.equals("Radio")) {
            // Stopping first reports the unfinished window of a previous countdown and keeps two
            // timers from running at once.
            stopCountdown();
            // With a null remaining value the earlier stop still applies, so no timer is left
            // running.
            if (App.getInstance().getFreeViewSecondsRemaining() != null) {

                int intRemaining = Integer.parseInt(App.getInstance().getFreeViewSecondsRemaining());
                // The countdown lasts the remaining seconds, in milliseconds: 30 remaining gives
                // 30,000 ms. The int product overflows above 2,147,483 seconds.
                int seconds = intRemaining * 1000;
                // At "0" the trial views switch to the ended state and playback stops: on the cast
                // device when casting is active, otherwise on the local player.
                if (App.getInstance().getFreeViewSecondsRemaining().equals("0")) {
                    FreeTrialTimer.trialLabel.setText(R.string.free_trial_ended);
                    FreeTrialTimer.trialHint.setVisibility(View.GONE);
                    FreeTrialTimer.trialContainer.setVisibility(View.GONE);
                    FreeTrialTimer.trialLabel.setTextColor(Color.parseColor("#ff0000"));
                    Toast.makeText(HomeActivityV2.appContext, "Free trial ended", Toast.LENGTH_LONG).show();
                    if (HomeActivityV2.castController.isActive()) {
                        HomeActivityV2.castController.stopPlayback();
                    } else {
                        HomeActivityV2.playerController.getPlayerView().stop();
                    }
                    Log.e("error", "play ::  free sec ended");
                } else {
                    // Starting from zero makes each 100-tick window count only this countdown's
                    // ticks.
                    tickCount = 0;
                    countdownTimer = new CountDownTimer(seconds, 100) {
                        double chec;
                        double secondsLeft;

                        @Override
                        public void onTick(long millisUntilFinished) {

                            tickCount++;
                            chec = millisUntilFinished / 1000;
                            if (App.getInstance().getFreeViewSecondsRemaining() != null) {
                                // remainingSeconds is reread from App on every tick, so each
                                // report uses whatever value App last held.
                                remainingSeconds = Integer.parseInt(App.getInstance().getFreeViewSecondsRemaining());
                            }

                            Log.d("ticks", "ticks sec : " + tickCount);

                            // one tick every 100 ms, so 100 ticks are ten seconds of viewing
                            if (tickCount == 100) {

                                // A remaining value below 10 caps the report: 7 remaining reports
                                // "7", while 25 reports "10".
                                if (remainingSeconds < 10) {
                                    HomeActivityV2.trackChannelViewed("" + (int) remainingSeconds);
                                } else {
                                    HomeActivityV2.trackChannelViewed("" + 10);
                                }
                                tickCount = 0;
                            }

                        }

                        @Override
                        public void onFinish() {
                            // The countdown has run out the remaining seconds: the last, shorter
                            // window reports what remains, as a full window does above.
                            HomeActivityV2.trackChannelViewed("" + (int) Math.min(remainingSeconds, 10));
                            tickCount = 0;

                            // secondsLeft keeps its default of 0.0, so the ended state and the
                            // playback stop apply on every finish.
                            if (secondsLeft <= 0) {
                                // onPause clears trialLabel: the trial can end while playback goes on behind the notification
                                if (FreeTrialTimer.trialLabel != null) {
                                    FreeTrialTimer.trialLabel.setText(R.string.free_trial_ended);
                                }
                                FreeTrialTimer.trialHint.setVisibility(View.GONE);
                                FreeTrialTimer.trialContainer.setVisibility(View.GONE);

                                if (HomeActivityV2.castController.isActive()) {
                                    HomeActivityV2.castController.stopPlayback();
                                } else {
                                    HomeActivityV2.playerController.getPlayerView().stop();
                                }
                            }
                        }
                    }.start();

                }
            }

        }
    }

    public static void hideKeyboard(Context context, View view) {
        // Does nothing when either argument is null.
        if (context != null && view != null) {
            IBinder iBinder = view.getWindowToken();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
        }
    }

    public static void stopCountdown() {

        // Only a countdown that has been created is cancelled and reported; before the first start
        // this does nothing.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            if (App.getInstance().getFreeViewSecondsRemaining() != null) {
                int seconds = Integer.parseInt(App.getInstance().getFreeViewSecondsRemaining());
                // Nothing is reported for an empty window, or once App's remaining seconds reach
                // zero or below.
                if (tickCount > 0 && seconds > 0) {

                    // ticks are 100 ms each, so this is the number of seconds watched
                    int check = tickCount / 10;

                    // Integer division drops partial seconds: 57 ticks report "5". Because onTick
                    // resets the count at 100, a report from here is at most "9".
                    HomeActivityV2.trackChannelViewed("" + check);

                    Log.d("clock stopped ", "at seconds diff " + check + " :: ");
                    tickCount = 0;
                }
            }
        }

    }

}
