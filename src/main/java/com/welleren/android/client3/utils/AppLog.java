/*
 * Static wrapper over android.util.Log that formats each message with String.format. When caller
 * info is on, it appends the simple class name, method and line of the calling code, found by
 * walking the current thread's stack. Each public method first checks the shared enabled flag. The
 * untagged variants pass defaultTag to their tagged counterparts, so one configure call sets the
 * tag and both switches for every later call.
 */
package com.welleren.android.client3.utils;

import android.util.Log;

public final class AppLog {

    /**
     * Used by every untagged method; only configure changes it.
     */
    private static String defaultTag = "Application";
    private static boolean enabled = true;
    /**
     * When false, callerInfo returns an empty string without walking the stack at all.
     */
    private static boolean callerInfoEnabled = true;

    private AppLog() {
    }

    // Returns the class, method and line of the first caller outside this class.
    private static String callerInfo() {
        if (!callerInfoEnabled)
            return "";

        final String selfClassName = AppLog.class.getName();
        // The frames before the first AppLog frame belong to getStackTrace and the thread itself;
        // found marks that the walk has reached this class.
        boolean found = false;
        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            try {
                if (found) {
                    // startsWith also counts nested classes such as AppLog$1 as self frames, so
                    // the first frame of any other class is taken as the caller.
                    if (!stackTraceElement.getClassName().startsWith(selfClassName)) {
                        // If the class can't be loaded, the catch skips this frame and the next
                        // one is tried.
                        final Class<?> clazz = Class.forName(stackTraceElement.getClassName());
                        String className = clazz.getSimpleName();
                        // Anonymous classes have an empty simple name, so the full binary name,
                        // ending in something like $1, is used instead.
                        if (className == null || className.length() == 0)
                            className = clazz.getName();
                        return String.format(" [%s.%s(): %d]",
                                className,
                                stackTraceElement.getMethodName(),
                                stackTraceElement.getLineNumber());
                    }
                } else if (stackTraceElement.getClassName().startsWith(selfClassName))
                    found = true;
            } catch (ClassNotFoundException ignored) {
            }
        }
        // Reached when no frame outside this class follows it, which sets it apart from the empty
        // string returned when caller info is off.
        return " []";
    }

    public static void debugWithTag(final String tag, final String template, final Object... args) {
        if (enabled)
            Log.d(tag, String.format(template, args) + callerInfo());
    }

    /**
     * A throwable with no message logs as "null" plus the suffix, and its stack trace still goes
     * to Log.e.
     */
    public static void logException(final String tag, final Throwable t) {
        if (enabled)
            Log.e(tag, t.getMessage() + callerInfo(), t);
    }

    public static void configure(final String tag, final boolean enabled, final boolean callerInfoEnabled) {
        AppLog.defaultTag = tag;
        AppLog.enabled = enabled;
        AppLog.callerInfoEnabled = callerInfoEnabled;
    }

    public static void debug(final String template, final Object... args) {
        debugWithTag(defaultTag, template, args);
    }

    public static void error(final Throwable t) {
        logException(defaultTag, t);
    }

    public static void infoWithTag(String tag, String template, Object... args) {
        if (enabled)
            Log.i(tag, String.format(template, args) + callerInfo());
    }

    public static void info(String template, Object... args) {
        infoWithTag(defaultTag, template, args);
    }

    public static void warnWithTag(String tag, String template, Object... args) {
        if (enabled)
            Log.w(tag, String.format(template, args) + callerInfo());
    }

    public static void warn(String template, Object... args) {
        warnWithTag(defaultTag, template, args);
    }

    public static void errorWithTag(String tag, String template, Object... args) {
        if (enabled)
            Log.e(tag, String.format(template, args) + callerInfo());
    }

    public static void error(String template, Object... args) {
        errorWithTag(defaultTag, template, args);
    }

}
