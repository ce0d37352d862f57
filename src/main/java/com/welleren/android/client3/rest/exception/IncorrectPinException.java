/*
 * Message-less ApiException that ApiErrorHandler returns for a 401 with body "IncorrectPin".
 */
package com.welleren.android.client3.rest.exception;

public class IncorrectPinException extends ApiException {
}
