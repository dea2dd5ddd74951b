package com.vellevia.app;

import android.util.Log;

/** Loggt auf Error-Level unter den Tags CORE_ALARM und CDALARM. */
final class CdLog {
    static final String TAG = "CDALARM";

    private CdLog() {}

    /**
     * Each message is logged twice, once per tag, both at error level.
     */
    public static void e(String msg) {
        Log.e("CORE_ALARM", msg);
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e("CORE_ALARM", msg, t);
        Log.e(TAG, msg, t);
    }
}
