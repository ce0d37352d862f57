/*
 * Base class for the app's dialog fragments. It locates a callback among the target fragment, the
 * parent fragment and the activity, and shows or hides a non-cancelable progress dialog under a
 * tag of its own.
 */
package com.welleren.android.client3.dialogs;

import android.support.v4.app.DialogFragment;

import com.welleren.android.client3.utils.DialogUtils;

public class BaseDialogFragment extends DialogFragment {


    /**
     * Tags start with the runtime class name, so each subclass gets distinct tags;
     * showProgressDialog and dismissProgressDialog must share progressDialogTag to find the same
     * dialog.
     */
    private final String infoDialogTag = getClass().getName() + "_dialog_info_message";
    private final String errorDialogTag = getClass().getName() + "_dialog_error_message";
    protected final String progressDialogTag = getClass().getName() + "_dialog_progress";

    // Returns the first of target fragment, parent fragment or activity that implements the given type
    @SuppressWarnings("unchecked")
    protected <T>T findCallback(Class<T> callbackType) {
        Object cb = null;
        for (Object possibleCb : new Object[] { getTargetFragment(), getParentFragment(), getActivity() }) {
            if (possibleCb != null && callbackType.isInstance(possibleCb)) {
                cb = callbackType.cast(possibleCb);
                break;
            }
        }
        // Gives null when no candidate implements the type, so callers must check before use.
        return (T)cb;
    }

    protected void showProgressDialog(String progressMessage) {
        ProgressDialogFragment f = ProgressDialogFragment.newInstance(progressMessage);
        f.setCancelable(false);
        // Making this fragment the target lets the progress dialog's own findCallback reach it
        // first.
        f.setTargetFragment(BaseDialogFragment.this, 0);
        DialogUtils.showDialog(getActivity(), f, progressDialogTag);
    }

    protected void dismissProgressDialog() {
        DialogUtils.dismissDialog(getActivity(), progressDialogTag);
    }

}
