/*
 * Writes debug messages to logcat under one fixed tag.
 */
package com.utility;

import android.util.Log;

public class CULogUtil {
    private static final String TAG = "CULog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
