/*
 * Gets each test's application into the state a new process would have: onCreate clears static
 * state by reflection and direct assignment, registers the content provider and the billing
 * binding, and calls App.onCreate only after all that. afterTest walks the activities that are
 * still alive from the most to the least active lifecycle stage, finishes each one's lifecycle,
 * then runs the main looper until background threads have been quiet for three passes in a row or
 * ten seconds have passed. beforeTest and prepareTest do nothing.
 */
package com.welleren.android.client3.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.vending.billing.StandInBillingService;
import com.google.android.gms.cast.framework.CastContext;

import com.segment.analytics.Analytics;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.db.DatabaseHelper;
import com.welleren.android.client3.db.content_provider.DataContentProvider;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Robolectric creates this in place of App for every test (its "Test" + application class name rule). A device
 * runs App.onCreate once per process and grants the manifest's INTERNET permission; a test JVM runs it once per
 * test and grants nothing. So this grants the manifest's normal permissions and forgets the previous test's Segment client, database, cast context, mode statics and home screen references first.
 * A device has Google Play: here IabHelper's bind to the Play billing service reaches its stand-in, StandInBillingService.
 * A device's process ends with its activities; a test JVM keeps them (and their loaders and requests) alive into the next
 * test, so after each test this destroys the activities the test built and runs out their background work.
 */
public class TestApp extends App implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        // Granted before App.onCreate runs, so the app's network setup sees both permissions.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            // Clearing the singleton and the instance list means the Analytics client App.onCreate
            // builds is a new one, not the previous test's.
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((Collection<?>) instances.get(null)).clear();
            // The database helper is a static singleton too: this test's database, not the previous test's.
            Field database = DatabaseHelper.class.getDeclaredField("instance");
            database.setAccessible(true);
            database.set(null, new DatabaseHelper(this));
            // and the Cast SDK's shared CastContext: no cast session from the previous test.
            Field cast = CastContext.class.getDeclaredField("sharedInstance");
            cast.setAccessible(true);
            cast.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field stops the application from being created instead of letting the test
            // run on leftover state.
            throw new IllegalStateException(e);
        }
        // Robolectric makes the content provider at its first use, on the application of that moment: a late call from
        // the previous test's threads would leave it on that test's application (or none) for this whole test.
        ProviderInfo provider = new ProviderInfo();
        // The authority the app's queries resolve through; registering it here ties the provider
        // to this test's application.
        provider.authority = "com.welleren.android.client3.db.content_provider";
        DataContentProvider data = new DataContentProvider();
        data.attachInfo(this, provider);
        ShadowContentResolver.registerProviderInternal(provider.authority, data);
        // App's mode statics as a new process has them: Live TV, no mode picked, nothing recent or pending.
        contentType = "TV";
        favoritesScope = "LiveTV";
        lastKnownValue = "";
        recentChannelList.clear();
        pendingIds.clear();
        // HomeActivityV2's static screen references as a new process has them: no home screen built yet.
        HomeActivityV2.appContext = null;
        HomeActivityV2.activityInstance = null;
        HomeActivityV2.playerController = null;
        HomeActivityV2.castController = null;
        HomeActivityV2.currentShowPanel = null;
        HomeActivityV2.channelTypeText = null;
        HomeActivityV2.comingUpView = null;
        HomeActivityV2.playerForegroundImage = null;
        HomeActivityV2.jwPlayerContainer = null;
        HomeActivityV2.jwPlayerView = null;
        HomeActivityV2.pauseImageButton = null;
        HomeActivityV2.playImageButton = null;
        HomeActivityV2.channelFragment = null;
        HomeActivityV2.radioChannelFragment = null;
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                org.robolectric.Robolectric.buildService(StandInBillingService.class, billing).create().get().onBind(billing));
        // Called last, so App starts on the reset statics, the registered provider and the billing
        // binding.
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stages run from most to least active and each activity gets only the calls its stage
        // still needs: RESUMED gets pause, stop and destroy; PAUSED, STARTED and RESTARTED get
        // stop and destroy; STOPPED and CREATED get destroy only.
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED, Stage.STOPPED, Stage.CREATED}) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (stage == Stage.RESUMED) instrumentation.callActivityOnPause(activity);
                if (stage != Stage.STOPPED && stage != Stage.CREATED) instrumentation.callActivityOnStop(activity);
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        // Loader tasks and Retrofit/RxJava requests still running post to the main looper: run them out here, not in the next test.
        long end = System.currentTimeMillis() + 10000;
        // quiet counts passes in a row that found no busy thread, and a busy pass resets it to 0;
        // busy then three idle passes ends after four passes, about 80 ms, while a busy thread
        // that never stops ends the loop at the ten-second limit.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean busy() {
        // Only threads that are running and named like AsyncTask, Rx or Retrofit pool threads
        // count; pool threads that are blocked or waiting count as idle.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.getState() == Thread.State.RUNNABLE && (name.contains("AsyncTask #") || name.startsWith("Rx") || name.startsWith("Retrofit-"))) return true;
        }
        return false;
    }
}
