/*
 * Starts a direct call to a number with an ACTION_CALL intent and returns whether it got that far;
 * any Throwable along the way yields false.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class PhoneCallHelper {

    public static boolean dialNumber(final Context context, final String phoneNumber) {
        boolean success;
        try {
            final PackageManager pm = context.getPackageManager();
            // Devices without telephony end here, through the catch below.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                throw new RuntimeException("This device can not make calls");
            final Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(new StringBuilder()
                    .append("tel:")
                    .append(phoneNumber)
                    .toString()));
            // NEW_TASK lets a non-activity context, such as the application context, start the
            // call screen.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);
            success = true;
        } catch (final Throwable t) {
            success = false;
        }
        return success;
    }
}
