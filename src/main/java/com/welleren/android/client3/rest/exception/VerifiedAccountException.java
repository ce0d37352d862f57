/*
 * Message-less ApiException that ApiErrorHandler returns for a 409 with body "VerifiedAccount".
 */
package com.welleren.android.client3.rest.exception;

public class VerifiedAccountException extends ApiException {
}
