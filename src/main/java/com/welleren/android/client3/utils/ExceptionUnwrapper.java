/*
 * Returns the throwable carried inside an UndeclaredThrowableException, as thrown by dynamic
 * proxies, and returns any other throwable unchanged.
 */
package com.welleren.android.client3.utils;

import java.lang.reflect.UndeclaredThrowableException;

public final class ExceptionUnwrapper {

    public static Throwable unwrapUndeclared(Throwable throwable) {
        if (throwable instanceof UndeclaredThrowableException) {
            return ((UndeclaredThrowableException) throwable).getUndeclaredThrowable();
        }
        return throwable;
    }
}
