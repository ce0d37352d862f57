/*
 * Message-less ApiException that ApiErrorHandler returns for a 409 with body "UserActivated".
 */
package com.welleren.android.client3.rest.exception;

public class UserActivatedException extends ApiException {
}
