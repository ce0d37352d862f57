// Stand-in for Crashlytics (com.crashlytics.sdk.android, not served): a Fabric kit, init only; no
// crash is reported anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }
}
