package com.welleren.android.client3.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import com.segment.analytics.Analytics;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Robolectric creates this in place of App for every test (its "Test" + application class name rule). A device
 * runs App.onCreate once per process and grants the manifest's INTERNET permission; a test JVM runs it once per
 * test and grants nothing. So this grants the manifest's normal permissions and forgets the previous test's Segment client and database first.
 * A device has Google Play: here IabHelper's bind to the Play billing service reaches its stand-in, StandInBillingService.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((Collection<?>) instances.get(null)).clear();
            // The database helper is a static singleton too: forget the previous test's database.
            Field database = com.welleren.android.client3.db.DatabaseHelper.class.getDeclaredField("instance");
            database.setAccessible(true);
            database.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                org.robolectric.Robolectric.buildService(StandInBillingService.class, billing).create().get().onBind(billing));
        super.onCreate();
    }
}
