/*
 * Message-less ApiException that ApiErrorHandler returns for a 404 with body "UserNotFound".
 */
package com.welleren.android.client3.rest.exception;

public class UserNotFoundException extends ApiException {
}
