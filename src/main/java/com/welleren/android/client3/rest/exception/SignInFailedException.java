/*
 * Message-less ApiException that ApiErrorHandler returns for a 401 with body "SignInFailed".
 */
package com.welleren.android.client3.rest.exception;

public class SignInFailedException extends ApiException {
}
