/*
 * Message-less ApiException that ApiErrorHandler returns for a 409 with body "UnverifiedAccount".
 */
package com.welleren.android.client3.rest.exception;

public class UnverifiedAccountException extends ApiException {
}
