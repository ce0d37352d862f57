/*
 * Static helper for the support fragment manager's back stack; it cannot be instantiated.
 */
package com.welleren.android.client3.utils;

import android.support.v4.app.FragmentManager;

public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * Pops every entry of the back stack, the first one included.
     */
    public static void clearBackStack(FragmentManager fragmentManager) {
        // Popping inclusive up to the first entry's id empties the whole stack at once. An empty
        // stack is skipped, because getBackStackEntryAt(0) needs an entry.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
