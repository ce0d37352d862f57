/*
 * Message-less ApiException that ApiErrorHandler returns for a 409 with body "UserError".
 */
package com.welleren.android.client3.rest.exception;

public class UserErrorException extends ApiException {
}
