/*
 * Builds an alert dialog with an optional title, message, custom view and up to two buttons, all
 * taken from fragment arguments. newInstance stores only the parts that were given, and
 * onCreateDialog uses containsKey to add just those parts. Button clicks are reported to the host
 * through DialogButtonListener, looked up with findCallback.
 */
package com.welleren.android.client3.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class TwoButtonDialogFragment extends BaseDialogFragment {

    public static TwoButtonDialogFragment newInstance(String title, String message, String positiveText, String negativeText) {
        // A layout id of -1 means no custom view and leaves the layout key unset.
        return newInstance(title, message, positiveText, negativeText, -1);
    }

    public static TwoButtonDialogFragment newInstance(String title, String message, String positiveText, String negativeText, int customViewLayoutId) {
        // Throws IllegalArgumentException when both title and message are null, so every dialog
        // shows some text.
        com.google.common.base.Preconditions.checkArgument(title != null || message != null, "TwoButtonDialogFragment() : title or message must be set");

        TwoButtonDialogFragment f = new TwoButtonDialogFragment();

        Bundle args = new Bundle();
        if (title != null) {
            args.putString("dialog_title", title);
        }
        if (message != null) {
            args.putString("dialog_message", message);
        }
        if (customViewLayoutId != -1) {
            args.putInt("dialog_custom_layout", customViewLayoutId);
        }
        if (positiveText != null) {
            args.putString("dialog_positive_button", positiveText);
        }
        // A null button text stores no key, so onCreateDialog adds no such button; with both null
        // the dialog has no buttons.
        if (negativeText != null) {
            args.putString("dialog_negative_button", negativeText);
        }

        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        Bundle args = getArguments();

        if (args.containsKey("dialog_title")) {
            builder.setTitle(args.getString("dialog_title"));
        }
        if (args.containsKey("dialog_message")) {
            builder.setMessage(args.getString("dialog_message"));
        }

        if (args.containsKey("dialog_custom_layout")) {
            // Inflating with a null root means the view's layout parameters are not applied from a
            // parent.
            builder.setView(activity.getLayoutInflater().inflate(getArguments().getInt("dialog_custom_layout"), null));
        }

            if (args.containsKey("dialog_positive_button")) {
            builder.setPositiveButton(args.getString("dialog_positive_button"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The callback is looked up at click time rather than at creation, so a host
                    // that was recreated since the dialog was built is still found; with none, the
                    // click does nothing beyond closing.
                    DialogButtonListener dialogButtonListener = findCallback(DialogButtonListener.class);
                    if (dialogButtonListener != null) {
                        // The builder's id argument is ignored; the listener gets the fixed
                        // BUTTON_POSITIVE or BUTTON_NEGATIVE constant to tell the buttons apart.
                        dialogButtonListener.onDialogButtonClick(TwoButtonDialogFragment.this, dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
        if (args.containsKey("dialog_negative_button")) {
            builder.setNegativeButton(args.getString("dialog_negative_button"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    DialogButtonListener dialogButtonListener = findCallback(DialogButtonListener.class);
                    if (dialogButtonListener != null) {
                        dialogButtonListener.onDialogButtonClick(TwoButtonDialogFragment.this, dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }

        return builder.create();
    }

}
