// Stand-in for Fabric (io.fabric.sdk.android, not served): init only. with() keeps the context and
// the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only stores the context and kits; unlike Fabric, whose with() starts each kit's initialization,
 * no kit is initialized here.
 */
public class Fabric {
    private static Fabric singleton;
    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            if (context == null) throw new IllegalArgumentException("Context must not be null.");
            singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                    new ArrayList<>(Arrays.asList(kits)));
        }
        return singleton;
    }
}
