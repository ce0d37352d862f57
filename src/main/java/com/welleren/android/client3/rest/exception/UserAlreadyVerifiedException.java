/*
 * Message-less ApiException that ApiErrorHandler returns for a 409 with body
 * "UserAlreadyVerified".
 */
package com.welleren.android.client3.rest.exception;

public class UserAlreadyVerifiedException extends ApiException {
}
