/*
 * Restarts the alarm poll service on each broadcast it receives, but only while alarms are enabled
 * in the stored preferences.
 */
package com.vellevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Restarts the poll service when alarms are enabled.
 */
public class AlarmPollRestartReceiver extends BroadcastReceiver {
    private static final String TAG = "VelleVia.Alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AlarmPrefs.isEnabled(context)) return;
        Log.i(TAG, "AlarmPollRestartReceiver – restarting poll service");
        // Passes the application context so the start does not depend on the short-lived receiver
        // context.
        AlarmPollService.start(context.getApplicationContext());
    }
}
