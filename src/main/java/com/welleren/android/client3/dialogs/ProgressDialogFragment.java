/*
 * Shows an indeterminate spinner with a message passed in through the fragment arguments. The user
 * cannot dismiss it by back or outside touch, so it is closed only through code such as
 * dismissProgressDialog.
 */
package com.welleren.android.client3.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends BaseDialogFragment {

    public static final ProgressDialogFragment newInstance(String text) {
        ProgressDialogFragment f = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("text", text);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        progressDialog.setMessage(getArguments().getString("text"));
        progressDialog.setIndeterminate(true);

        // Blocks the back button at dialog level; BaseDialogFragment also calls
        // setCancelable(false) on the fragment.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }
}
