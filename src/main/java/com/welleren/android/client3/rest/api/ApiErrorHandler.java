/*
 * Turns failed Retrofit calls into typed API exceptions using the response's HTTP status and its
 * raw body text. A static two-level table maps a status code to a case-insensitive map from body
 * text to a factory, and handleError walks it. A 500 becomes a server error carrying the body. A
 * listed status with a matching body yields that entry's exception. Anything else, including a
 * failure while reading the response, returns the original RetrofitError.
 */
package com.welleren.android.client3.rest.api;

import android.annotation.SuppressLint;
import android.util.Log;

import com.welleren.android.client3.rest.exception.FailedAccountException;
import com.welleren.android.client3.rest.exception.IncorrectPinException;
import com.welleren.android.client3.rest.exception.ServerErrorException;
import com.welleren.android.client3.rest.exception.SignInFailedException;
import com.welleren.android.client3.rest.exception.SuspendedAccountException;
import com.welleren.android.client3.rest.exception.UnverifiedAccountException;
import com.welleren.android.client3.rest.exception.UserActivatedException;
import com.welleren.android.client3.rest.exception.UserAlreadyVerifiedException;
import com.welleren.android.client3.rest.exception.UserErrorException;
import com.welleren.android.client3.rest.exception.UserExistsException;
import com.welleren.android.client3.rest.exception.UserNotFoundException;
import com.welleren.android.client3.rest.exception.VerifiedAccountException;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

class ApiErrorHandler implements ErrorHandler {
    /**
     * Keyed by boxed HTTP status; each inner map compares body strings ignoring case, so
     * "incorrectpin" finds "IncorrectPin". It is built once when the class loads and has no entry
     * for 500, which handleError treats separately.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Map<String, ErrorFactory>> errorFactories = new HashMap<Integer, Map<String, ErrorFactory>>() {{
        put(401, new TreeMap<String, ErrorFactory>(String.CASE_INSENSITIVE_ORDER) {{
            put("SignInFailed", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new SignInFailedException();
                }
            });

            put("IncorrectPin", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new IncorrectPinException();
                }
            });
        }});

        put(404, new TreeMap<String, ErrorFactory>(String.CASE_INSENSITIVE_ORDER) {{
            put("UserNotFound", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new UserNotFoundException();
                }
            });
        }});

        // All eight of these account errors share status 409, so only the body text decides which
        // one is returned.
        put(409, new TreeMap<String, ErrorFactory>(String.CASE_INSENSITIVE_ORDER) {{
            put("FailedAccount", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new FailedAccountException();
                }
            });

            put("UnverifiedAccount", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new UnverifiedAccountException();
                }
            });

            put("VerifiedAccount", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new VerifiedAccountException();
                }
            });

            put("UserExists", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new UserExistsException();
                }
            });

            put("UserError", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new UserErrorException();
                }
            });

            put("UserActivated", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new UserActivatedException();
                }
            });

            put("UserAlreadyVerified", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new UserAlreadyVerifiedException();
                }
            });

            put("SuspendedAccount", new ErrorFactory() {
                @Override
                public Throwable create() {
                    return new SuspendedAccountException();
                }
            });

        }});

    }};

    public ApiErrorHandler() {
    }

    @Override
    public Throwable handleError(RetrofitError retrofitError) {
        // Starts as the incoming error, so every unmatched path, and any exception caught below,
        // hands back the original error.
        Throwable c = retrofitError;

        try {
            // The whole body, decoded with the platform default charset, is the lookup key rather
            // than a field parsed from it. A missing response, or a body that is not a
            // TypedByteArray, throws here and lands in the catch.
            final String errHead = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());

            int statusCode = retrofitError.getResponse().getStatus();

            final Map<String, ErrorFactory> statusCodeErrorFactories = errorFactories.get(statusCode);
            // Checked before the table is consulted: a 500 never reaches the factories and keeps
            // the body as the exception message.
            if (500 == statusCode) {
                c = new ServerErrorException(errHead);

            } else {
                if (statusCodeErrorFactories != null) {
                    // Example: status 409 with body "UserExists" gives a new UserExistsException.
                    // Status 409 with an unlisted body, or status 403, which has no inner map,
                    // leaves c as the RetrofitError.
                    final ErrorFactory factory = statusCodeErrorFactories.get(errHead);
                    if (factory != null) {
                        c = factory.create();
                    }
                }
            }
        } catch (Throwable throwable) {
            // A failure while inspecting the response is only logged at debug level, and the
            // caller still receives the original error.
            Log.d("throwable", "handleError: " + throwable.getMessage());
        }
        return c;
    }

    /**
     * Produces a new exception on each call, so every handled error gets its own instance and
     * stack trace.
     */
    private interface ErrorFactory {
        Throwable create();
    }
}
