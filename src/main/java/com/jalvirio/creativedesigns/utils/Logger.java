/*
 * Thin wrappers over android.util.Log: warnings and errors use one fixed tag, debug takes the
 * caller's, and report names the place and the context's class. String.valueOf turns a null
 * message into "null".
 */
package com.jalvirio.creativedesigns.utils;

import android.content.Context;
import android.util.Log;

public class Logger {
    private static final String TAG = "CreativeDesigns";

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(Throwable e) {
        Log.w(TAG, e);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void report(Context context, String where, Throwable e) {
        Log.e(TAG, where + " (" + (context == null ? "" : context.getClass().getSimpleName()) + ")", e);
    }
}
