/*
 * Acts as a fallback when a watchdog broadcast arrives for a pending alarm. If neither the native
 * alarm UI nor the overlay is showing, it reads the stored pending alarm JSON, drops it when it is
 * no longer active, and shows the overlay. It also starts the alarm sound when the JSON has a
 * soundUrl and nothing is already playing. The receiver keeps no state of its own and works only
 * through AlarmPrefs, AlarmOverlayHelper and AlarmAudioPlayer.
 */
package com.vellevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

/**
 * Watchdog-Fallback-Receiver: Falls weder die Alarm-UI noch das Overlay sichtbar ist,
 * zeigt er das Overlay fuer den ausstehenden Alarm und startet ggf. den Alarmton.
 */
public class AlarmClockReceiver extends BroadcastReceiver {

    private static final String TAG = "VelleVia.Alarm";

    /**
     * Public action name for intents aimed at this receiver; onReceive does not compare the
     * incoming action against it.
     */
    public static final String ACTION_ALARM_CLOCK =
            "com.vellevia.app.ACTION_ALARM_CLOCK_FIRE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is used for every later call, because a receiver's own context
        // is only meant to be used during onReceive.
        Context app = context.getApplicationContext();
        Log.i(TAG, "AlarmClockReceiver fired (watchdog)");

        // If either surface is already visible, the alarm has reached the user and the watchdog
        // does nothing.
        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) return;
        if (AlarmOverlayHelper.isShowing()) return;

        String pendingJson = AlarmPrefs.peekPendingAlarmJson(app);
        if (pendingJson == null || pendingJson.isEmpty()) return;
        // An inactive pending entry is consumed so that later watchdog runs do not find it again.
        if (!AlarmPrefs.isPendingAlarmJsonActive(app, pendingJson)) {
            AlarmPrefs.consumePendingAlarmJson(app);
            return;
        }

        long einsatzId = AlarmNotificationHelper.parseEinsatzId(pendingJson);
        Intent launchIntent = AlarmNotificationHelper.buildAlarmLaunchIntent(app, pendingJson, einsatzId);

        AlarmOverlayHelper.show(app);

        // Starting the sound is best-effort: malformed JSON or a failure inside play is swallowed
        // after the overlay is already shown. A missing or empty soundUrl gives "" and no
        // playback.
        try {
            JSONObject j = new JSONObject(pendingJson);
            String soundUrl = j.optString("soundUrl", "");
            if (!soundUrl.isEmpty() && !AlarmAudioPlayer.isPlaying()) {
                AlarmAudioPlayer.play(app, soundUrl, einsatzId);
            }
        } catch (Exception ignored) {
        }
    }
}
