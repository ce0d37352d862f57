/*
 * Message-less ApiException that ApiErrorHandler returns for a 409 with body "SuspendedAccount".
 */
package com.welleren.android.client3.rest.exception;

public class SuspendedAccountException extends ApiException {
}
