/*
 * Base checked exception for API failures, created with or without a message.
 */
package com.welleren.android.client3.rest.exception;

public class ApiException extends Exception {
    public ApiException() {
    }

    public ApiException(final String message) {
        super(message);
    }
}
