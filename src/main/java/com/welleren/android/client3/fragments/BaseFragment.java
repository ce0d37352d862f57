/*
 * Shared base for the app's fragments: it finds a callback owner among the target fragment, the
 * parent fragment and the hosting activity, and it shows error and progress dialogs through
 * DialogUtils. Each dialog is shown under a tag built from the runtime class name. A progress
 * dialog opened by showProgress is closed by hideProgress through the same tag, so the two calls
 * must stay paired.
 */
package com.welleren.android.client3.fragments;

import android.support.v4.app.Fragment;

import com.welleren.android.client3.R;
import com.welleren.android.client3.dialogs.ProgressDialogFragment;
import com.welleren.android.client3.dialogs.TwoButtonDialogFragment;
import com.welleren.android.client3.utils.DialogUtils;

public class BaseFragment extends Fragment {
    /**
     * getClass() returns the subclass here, so each fragment type gets its own dialog tags, for
     * example a SignInFragment error tag is its full class name followed by _dialog_error_message.
     */
    private final String errorDialogTag = getClass().getName() + "_dialog_error_message";
    private final String infoDialogTag = getClass().getName() + "_dialog_info_message";
    protected final String progressDialogTag = getClass().getName() + "_dialog_progress";

    protected <T> T findListener(Class<T> listenerClass) {
        // The order sets priority: the target fragment wins over the parent, and the parent wins
        // over the activity. The first non-null instance of listenerClass is returned, and null is
        // returned when none matches.
        Object[] candidates = new Object[]{this.getTargetFragment(), this.getParentFragment(), this.getActivity()};
        Object[] items = candidates;
        int count = candidates.length;

        for(int i = 0; i < count; ++i) {
            Object obj = items[i];
            if(obj != null && listenerClass.isInstance(obj)) {
                return listenerClass.cast(obj);
            }
        }

        return null;
    }
    protected void showErrorRes(int msgId) {
        this.showErrorMessage(this.getString(msgId));
    }

    protected void showErrorMessage(String msg) {
        TwoButtonDialogFragment fragment = TwoButtonDialogFragment.newInstance((String)null, msg, this.getString(R.string.ok), (String)null);
        fragment.setTargetFragment(this, 0);
        DialogUtils.showDialog(this.getActivity(), fragment, this.errorDialogTag);
    }

    protected void hideProgress() {
        DialogUtils.dismissDialog(this.getActivity(), this.progressDialogTag);
    }

    protected void showProgress(String msg) {
        ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(msg);
        // Not cancelable, so the user cannot dismiss it; it goes away only when hideProgress
        // dismisses the dialog under the same tag.
        fragment.setCancelable(false);
        fragment.setTargetFragment(this, 0);
        DialogUtils.showDialog(this.getActivity(), fragment, this.progressDialogTag);
    }
}
