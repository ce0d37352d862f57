/*
 * ApiException that ApiErrorHandler returns for any status 500, with the response body as its
 * message.
 */
package com.welleren.android.client3.rest.exception;

public class ServerErrorException extends ApiException {
    public ServerErrorException() {
    }

    public ServerErrorException(final String message) {
        super(message);
    }
}
