/*
 * Unchecked exception whose message is read from the app string resource no_changes_found when the
 * exception is constructed.
 */
package com.welleren.android.client3.rest.exception;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;

public class NoChangesFoundException extends RuntimeException {
    public NoChangesFoundException() {
        super(App.getInstance().getString(R.string.no_changes_found));
    }
}
