/*
 * Static helpers that find dialog fragments in the activity's support fragment manager by tag.
 * Show, dismiss and the showing check therefore all refer to the same tag string.
 */
package com.welleren.android.client3.utils;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Shows and dismisses dialog fragments by tag. The transactions allow state loss, so a call after
 * the activity saved its state does not throw.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Replaces any dialog already shown under the same tag.
     */
    public static void showDialog(FragmentActivity activity, DialogFragment dialog, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment previous = fm.findFragmentByTag(tag);
        // The remove and the add go in one transaction, so the tag never holds two fragments. The
        // fragment removed need not be a DialogFragment.
        if (previous != null) {
            fm.beginTransaction().remove(previous).add(dialog, tag).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    public static void dismissDialog(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment under the tag that is not a DialogFragment, or no fragment at all, is left
        // alone.
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * True while a fragment is added under the tag, including one restored after a configuration
     * change.
     */
    public static boolean isDialogShowing(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The isRemoving check leaves out a dialog whose dismissal has started but not finished.
        return dialog != null && dialog.isAdded() && !dialog.isRemoving();
    }
}
