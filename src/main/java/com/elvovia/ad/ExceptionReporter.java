/*
 * Logs an unexpected exception at error level under Logger.TAG, together with its stack trace.
 */
package com.elvovia.ad;

import android.util.Log;

public class ExceptionReporter {
    public static void report(Throwable e) {
        Log.e(Logger.TAG, "unexpected exception", e);
    }
}
