/*
 * Message-less ApiException that ApiErrorHandler returns for a 409 with body "UserExists".
 */
package com.welleren.android.client3.rest.exception;

public class UserExistsException extends ApiException {
}
