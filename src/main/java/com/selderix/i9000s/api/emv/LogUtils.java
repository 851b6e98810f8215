package com.selderix.i9000s.api.emv;

import android.util.Log;

/**
 * Log helper of the EMV API: every message goes to the system log under one tag.
 */
public class LogUtils {
    private static final String TAG = "emvlog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
