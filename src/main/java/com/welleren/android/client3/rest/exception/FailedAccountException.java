/*
 * Message-less ApiException that ApiErrorHandler returns for a 409 with body "FailedAccount".
 */
package com.welleren.android.client3.rest.exception;

public class FailedAccountException extends ApiException {
}
