/*
 * Static helpers that write to the platform log under one tag, plus a debuggable-build test and a
 * rethrow switch that a constant holds off.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.common.base.Throwables;

import javax.annotation.Nullable;

public final class Debug {
    /**
     * Off: when set, TristanLogger rethrows every error it is given.
     */
    public static final boolean DEBUG = false;

    private static final String TAG = "Debug";

    private Debug() {
    }

    public static boolean isDebugBuild(Context context) {
        // Reads the debuggable flag the installed application carries, not the DEBUG constant.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void print(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(Throwable t, @Nullable String message) {
        // A null message is logged as the text "null".
        Log.e(TAG, String.valueOf(message), t);
    }

    public static void throwIfDebug(Exception e) {
        if (DEBUG) {
            throw Throwables.propagate(e);
        }
    }
}
