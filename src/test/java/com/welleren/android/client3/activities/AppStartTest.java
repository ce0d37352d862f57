package com.welleren.android.client3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.segment.analytics.Analytics;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;

/** The program's start as Android runs it: the Application App, then the launcher SplashActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    @Before
    public void installAndStart() {
        // Android grants the manifest's normal permissions at install, before the app runs.
        ReflectionHelpers.callInstanceMethod(shadowOf(ShadowInstrumentation.getInstrumentation()), "grantPermissions",
                ClassParameter.from(String[].class,
                        new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}));
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
    }

    @After
    public void forgetAnalyticsClient() {
        // Segment allows one client per process; each test's App is a new process start.
        ReflectionHelpers.setStaticField(Analytics.class, "singleton", null);
        ((List<?>) ReflectionHelpers.getStaticField(Analytics.class, "INSTANCES")).clear();
    }

    @Test
    public void firstRunShowsTheLanguageChoice() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.languageLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continueButton).getVisibility());
        assertTrue(activity.findViewById(R.id.englishRadioButton).isShown());

        // The choice waits for Continue: the end of the splash does not leave the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterRunWithoutSessionGoesOnToLogin() {
        App.getInstance().setFirstTime(false);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
