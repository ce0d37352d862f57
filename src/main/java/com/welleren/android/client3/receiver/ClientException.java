/*
 * Checked exception carrying an IabResult. Every constructor funnels into the last one, which
 * takes the exception message from the result and keeps the result for getError.
 */
package com.welleren.android.client3.receiver;

public class ClientException extends Exception {
    IabResult mResult;

    public ClientException(int response, String message) {
        this(new IabResult(response, message));
    }
    public ClientException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public ClientException(IabResult r) {
        this(r, null);
    }

    public ClientException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabResult getError() {
        return mResult;
    }
}
