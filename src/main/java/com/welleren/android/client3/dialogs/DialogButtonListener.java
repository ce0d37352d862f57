/*
 * Receives TwoButtonDialogFragment button clicks, found via findCallback on its host.
 */
package com.welleren.android.client3.dialogs;

import android.content.DialogInterface;

public interface DialogButtonListener {
    public void onDialogButtonClick(BaseDialogFragment dialog, DialogInterface dialogInterface, int which);
}
