/*
 * Turns the three alarm action broadcasts into calls to AlarmActions.handle with the response
 * string accepted, declined or later. A null intent or action returns early, and any other action
 * is logged and then ignored.
 */
package com.vellevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Alarm-Aktionen → annehmen / ablehnen / später. */
public class AlarmResponseReceiver extends BroadcastReceiver {
    private static final String TAG = "VelleVia.Alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        // The application context is passed on rather than the receiver's context.
        Context appCtx = context.getApplicationContext();
        String action = intent.getAction();
        Log.i(TAG, "AlarmResponseReceiver action=" + action);
        switch (action) {
            case "com.vellevia.app.ALARM_ACTION_ACCEPT":
                AlarmActions.handle(appCtx, "accepted");
                break;
            case "com.vellevia.app.ALARM_ACTION_DECLINE":
                AlarmActions.handle(appCtx, "declined");
                break;
            case "com.vellevia.app.ALARM_ACTION_LATER":
                AlarmActions.handle(appCtx, "later");
                break;
            default:
                break;
        }
    }
}
