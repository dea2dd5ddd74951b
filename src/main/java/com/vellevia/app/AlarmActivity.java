/*
 * Shows an alarm payload full screen, also over the lock screen, and turns taps, Back and the
 * screen's timers into closing or answering the alarm. Each onCreate or onNewIntent parses the
 * payload again, stops the earlier alarm's timers, rebuilds the view through AlarmNativeUi and
 * starts new timers, so one instance can switch to a newer alarm. The Host callbacks finish the
 * screen first and hand the remaining work to a new thread. onStart and onStop keep
 * AlarmBridgePlugin's visibility flag in step with the screen.
 */
package com.vellevia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Native Alarm-Anzeige (Einsatz oder Warntag), auch über dem Sperrbildschirm.
 */
public class AlarmActivity extends Activity implements AlarmNativeUi.Host {

    /**
     * The handler is bound to the main looper, so the timers started with it post their ticks on
     * the UI thread that owns the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stops the current screen's timers. It is replaced by the runnable from startTimers each time
     * an alarm is shown, and it is run before every replacement, so an earlier alarm's countdown
     * cannot close or answer the current one.
     */
    private Runnable cancelTimers = new AlarmActionTask(0);
    /**
     * Stays -1 until a payload is shown, and is -1 again when the einsatz object has no id.
     * AlarmActions skips its per-Einsatz marks and the server post for any id of 0 or less.
     */
    private long einsatzId = -1L;
    private boolean warntag;
    /**
     * Holds elapsedRealtime from the moment the current alarm was drawn. The Back-key dismiss lock
     * counts from this value, so a new intent restarts the lock.
     */
    private long shownAtElapsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock-screen window flags are set before any content is shown. onNewIntent repeats this
        // step for a reused instance.
        AlarmNotificationHelper.applyActivityLockFlags(this);
        showAlarm(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AlarmNotificationHelper.applyActivityLockFlags(this);
        showAlarm(intent);
    }

    // The alarm in the intent wins; the stored pending alarm is the fallback.
    private void showAlarm(Intent intent) {
        String json = intent != null ? intent.getStringExtra(AlarmNotificationHelper.EXTRA_ALARM_JSON) : null;
        // An empty extra counts as missing, so the screen falls back to the stored pending alarm.
        if (json == null || json.isEmpty()) {
            json = AlarmPrefs.peekPendingAlarmJson(this);
        }
        JSONObject payload;
        JSONObject einsatz;
        try {
            payload = new JSONObject(json);
            einsatz = payload.getJSONObject("einsatz");
        } catch (Exception e) {
            finish();
            return;
        }
        // Old timers are stopped before the view is replaced; otherwise they would keep ticking
        // against views that are no longer on screen.
        cancelTimers.run();
        einsatzId = einsatz.optLong("id", -1L);
        warntag = AlarmNativeUi.isWarntag(einsatz);
        // The layout depends on the einsatz. For example, a Warntag payload gets the warntag_*
        // views, while an Einsatz gets alarm_title and alarm_countdown.
        View root = getLayoutInflater().inflate(AlarmNativeUi.layoutRes(einsatz), null);
        setContentView(root);
        AlarmNativeUi.bind(root, einsatz, this);
        shownAtElapsed = SystemClock.elapsedRealtime();
        cancelTimers = AlarmNativeUi.startTimers(handler, root, warntag, this);

        String soundUrl = payload.optString("soundUrl", "");
        // A missing soundUrl becomes "" and plays no tone. A tone that is already playing is left
        // running rather than restarted.
        if (!soundUrl.isEmpty() && !AlarmAudioPlayer.isPlaying()) {
            AlarmAudioPlayer.play(this, soundUrl, einsatzId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells the bridge that the native screen is in front; onStop clears this again.
        AlarmBridgePlugin.setNativeAlarmUiVisible(true);
    }

    @Override
    protected void onStop() {
        // The flag is cleared before super.onStop, so it turns false as soon as the screen leaves
        // the front, including after a timed auto-close.
        clearActivityState();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the timers when the activity is destroyed without going through one of the close
        // callbacks.
        cancelTimers.run();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing during the dismiss lock, then closes like "Verstanden".
        if (!AlarmNativeUi.canDismissNow(shownAtElapsed)) return;
        onSilentClose();
    }

    @Override
    public void onRespond(String response) {
        // The timers stop and the screen finishes at once. The answer is handed to a new thread
        // with the id and response captured now, because the server post in AlarmActions blocks.
        cancelTimers.run();
        finish();
        new Thread(new PendingCallTask(this, response, einsatzId, 1)).start();
    }

    @Override
    public void onRoute() {
        // Coordinates come from the stored pending alarm, not from this screen's intent; if it has
        // no lat/lng, only a toast appears.
        if (!AlarmActions.openGoogleMapsRoute(this)) {
            Toast.makeText(this, "Keine Einsatzkoordinaten für Route", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSilentClose() {
        cancelTimers.run();
        finish();
        // Works like onRespond, but the background task gets only the id and no response.
        new Thread(new AlarmIdTask(this, einsatzId, 2)).start();
    }

    @Override
    public void onAutoClose() {
        // A Warntag only records that its screen closed; an Einsatz closes silently.
        if (warntag) {
            cancelTimers.run();
            // Only the native-UI-dismissed mark is set here. No silent-close task runs on this
            // path.
            AlarmPrefs.setNativeUiDismissedEinsatzId(this, einsatzId);
            finish();
        } else {
            onSilentClose();
        }
    }

    /** The alarm screen is no longer in front. */
    static void clearActivityState() {
        AlarmBridgePlugin.setNativeAlarmUiVisible(false);
    }

    /** Silent close of the screen's Einsatz; runs off the main thread. */
    static void onActivityTimer(AlarmActivity activity, long einsatzId) {
        AlarmActions.dismissSilent(activity, einsatzId);
    }

    /** The answer given on the screen; runs off the main thread. */
    static void sendResponse(AlarmActivity activity, long einsatzId, String response) {
        AlarmActions.handle(activity, einsatzId, response);
    }
}
