/*
 * Runs a foreground service that polls a server on its own background thread for the current
 * alarm. It then decides whether to play a pager sound and whether to raise the native alarm UI, a
 * full-screen notification or a WebView event. onStartCommand enters the foreground and starts a
 * loop: scheduleNext posts a PollServiceTask onto the worker thread, and tickSafe wraps tick in a
 * wake lock and ends by calling scheduleNext again while running stays true. Per-alarm state (last
 * seen id, mute, sound-finished, pending payload) lives in AlarmPrefs between ticks. The static
 * userRequestedStop flag and an AlarmManager restart broadcast decide whether the service revives
 * itself after timeouts, start failures or destruction.
 */
package com.vellevia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Foreground service that polls the VelleVia server for the current alarm.
 */
public class AlarmPollService extends Service {

    private static final String TAG = "VelleVia.Alarm";
    public static final String ACTION_START = "com.vellevia.app.ALARM_POLL_START";
    public static final String ACTION_STOP = "com.vellevia.app.ALARM_POLL_STOP";

    /**
     * Action set on the broadcast to AlarmPollRestartReceiver that scheduleRestart arms for a
     * delayed revival.
     */
    public static final String ACTION_RESTART = "com.vellevia.app.ALARM_POLL_RESTART";

    /**
     * Fixed request code so scheduleRestart and cancelRestart build matching PendingIntents; a new
     * schedule replaces the earlier alarm instead of adding a second one.
     */
    private static final int REQ_RESTART = 41033;
    /**
     * Static and volatile because it is shared by the static start/stop helpers and by whatever
     * service instance exists; onDestroy reads it to decide whether to arm a revival.
     */
    private static volatile boolean userRequestedStop;
    private Handler worker;
    private HandlerThread workerThread;
    /**
     * Guards the polling loop: scheduleNext posts nothing while false, and onStartCommand only
     * starts a loop when false, so repeated start commands never create parallel poll chains.
     */
    private boolean running;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        CdLog.e("PollService onCreate");
        AlarmNotificationHelper.ensureChannels(this);
        AlarmScreenGuard.startWatching(this);
        // Network calls in tick run on this dedicated thread, never on the main thread; the worker
        // Handler delivers every scheduled poll here.
        workerThread = new HandlerThread("cd-alarm-poll");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vellevia:alarm_poll");
            // Not reference counted, so one release frees the lock however many times acquire was
            // called.
            wakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service; that case is treated
        // as a start.
        String action = intent != null ? intent.getAction() : ACTION_START;
        // Foreground is entered before any branch, even a stop, because a service launched with
        // startForegroundService must call startForeground promptly or the system ends the app.
        boolean fgOk = enterForeground();
        CdLog.e("PollService onStartCommand action=" + action + " foreground=" + fgOk);

        if (ACTION_STOP.equals(action)) {
            userRequestedStop = true;
            running = false;
            cancelRestart(this);
            leaveForegroundAndStop();
            return START_NOT_STICKY;
        }

        if (!AlarmPrefs.isEnabled(this)) {
            leaveForegroundAndStop();
            return START_NOT_STICKY;
        }

        // Polling without foreground status is not attempted; instead a revival is armed 20 s out
        // through the restart broadcast.
        if (!fgOk) {
            Log.e(TAG, "Could not enter foreground – restart later");
            scheduleRestart(this, 20000L);
            leaveForegroundAndStop();
            return START_NOT_STICKY;
        }

        // A service that is now running cancels any pending revival so it cannot trigger a
        // duplicate start later.
        cancelRestart(this);
        if (!running) {
            running = true;
            // 500 ms is requested, but scheduleNext clamps delays to at least 1000 ms, so the
            // first poll runs after about one second.
            scheduleNext(500);
        }
        // Sticky so the system recreates the service after killing it, arriving with the null
        // intent handled above.
        return START_STICKY;
    }

    private boolean enterForeground() {
        Notification notification = AlarmNotificationHelper.buildServiceNotification(this);
        try {
            // From Android 14 the data-sync foreground type is passed explicitly; older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(AlarmNotificationHelper.NOTIF_SERVICE_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(AlarmNotificationHelper.NOTIF_SERVICE_ID, notification);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed: " + e.getMessage());
        }
        // If the typed call threw, one untyped attempt follows; the method returns false only when
        // both attempts throw.
        try {
            startForeground(AlarmNotificationHelper.NOTIF_SERVICE_ID, notification);
            return true;
        } catch (Exception e2) {
            Log.e(TAG, "startForeground fallback failed: " + e2.getMessage());
            return false;
        }
    }

    /**
     * Called when a time-limited foreground service uses up its allowance; both overloads share
     * handleFgsTimeout.
     */
    @Override
    public void onTimeout(int startId) {
        Log.w(TAG, "onTimeout(startId) – stopping to avoid crash");
        handleFgsTimeout();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "onTimeout type=" + fgsType + " – stopping to avoid crash");
        handleFgsTimeout();
    }

    /**
     * Stops polling, drops queued polls, removes the notification and arms a revival 10 s later;
     * the application context is used because the alarm outlives this service.
     */
    private void handleFgsTimeout() {
        running = false;
        if (worker != null) worker.removeCallbacksAndMessages(null);
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {}
        scheduleRestart(getApplicationContext(), 10000L);
        stopSelf();
    }

    private void leaveForegroundAndStop() {
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {}
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so a tick finishing in tickSafe's finally block sees running false and
        // posts no further poll.
        running = false;
        AlarmScreenGuard.stopWatching();
        if (worker != null) {
            worker.removeCallbacksAndMessages(null);
        }
        if (workerThread != null) {
            // quitSafely drops delayed messages that are not yet due, ending the loop thread.
            workerThread.quitSafely();
            workerThread = null;
        }
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {}
        // Revival only when the user did not ask to stop and monitoring is still enabled; after a
        // timeout this 30 s schedule replaces the 10 s one, since both use the same PendingIntent.
        if (!userRequestedStop && AlarmPrefs.isEnabled(this)) {
            scheduleRestart(getApplicationContext(), 30000L);
        }
        super.onDestroy();
    }

    private void scheduleNext(long delayMs) {
        if (!running || worker == null) return;
        // Clearing the queue keeps at most one pending poll; delays are clamped, e.g. 500 becomes
        // 1000 while 10000 stays 10000.
        worker.removeCallbacksAndMessages(null);
        worker.postDelayed(new PollServiceTask(this, 0), Math.max(1000, delayMs));
    }

    private void tick() throws Exception {
        SharedPreferences prefs = AlarmPrefs.get(this);
        String serverUrl = prefs.getString(AlarmPrefs.KEY_SERVER, null);
        String token = prefs.getString(AlarmPrefs.KEY_TOKEN, null);
        // A missing or empty server URL or token ends the whole service, not just this tick.
        if (serverUrl == null || token == null || serverUrl.isEmpty() || token.isEmpty()) {
            CdLog.e("tick STOP – kein server/token");
            running = false;
            leaveForegroundAndStop();
            return;
        }

        String baseUrl = serverUrl.replaceAll("/+$", "");

        JSONObject dutyData = httpGetJson(baseUrl + "/api/mobile/duty", token);
        // Only an explicit onDuty false skips the tick; a failed request (null) or a missing field
        // falls through to the alarm check.
        if (dutyData != null && !dutyData.optBoolean("onDuty", true)) {
            CdLog.e("tick – nicht im Dienst, skip");
            return;
        }

        JSONObject data = httpGetJson(baseUrl + "/api/monitor/current", token);
        // A failed or unsuccessful response ends the tick quietly; the next poll retries.
        if (data == null || !data.optBoolean("success", false)) {
            CdLog.e("tick – monitor API fehlgeschlagen data=" + (data == null));
            return;
        }

        JSONObject einsatz = data.optJSONObject("einsatz");
        // No active alarm: the last id is reset to -1 so the next alarm counts as new, per-alarm
        // suppression is cleared and any sound is stopped.
        if (einsatz == null) {
            CdLog.e("tick – kein aktiver Einsatz");
            AlarmPrefs.setLastEinsatzId(this, -1L);
            AlarmPrefs.clearAllSuppressForAlarm(this);
            AlarmAudioPlayer.stopAndRestore(this);
            return;
        }

        long einsatzId = einsatz.optLong("id", -1L);
        if (einsatzId < 0) return;
        // Mute and sound-finished markers apply to one alarm id; when one exists but does not
        // apply to the current id it is cleared so it cannot suppress this alarm.
        if (AlarmPrefs.getMutedEinsatzId(this) > 0
            && !AlarmPrefs.isEinsatzSoundMuted(this, einsatzId)) {
            AlarmPrefs.clearMutedEinsatzId(this);
        }
        if (AlarmPrefs.getSoundFinishedEinsatzId(this) > 0
            && !AlarmPrefs.isSoundFinishedForEinsatz(this, einsatzId)) {
            AlarmPrefs.clearSoundFinishedEinsatzId(this);
        }
        // An alarm already answered in the native UI is recorded as seen, its sound is stopped,
        // and no UI is raised.
        if (AlarmPrefs.isNativeHandled(this, einsatzId)) {
            AlarmPrefs.setLastEinsatzId(this, einsatzId);
            if (AlarmAudioPlayer.isPlaying()) {
                AlarmAudioPlayer.stopAndRestore(this);
            }
            CdLog.e("SKIP – bereits beantwortet nativeHandled id=" + einsatzId);
            return;
        }

        String pagerSound = einsatz.optString("pagerSound", "");
        // District code falls back to the control-centre field, then to an empty string.
        String landkreisCode = einsatz.optString("landkreis", einsatz.optString("leitstelle", ""));
        String soundUrl = PagerSoundHelper.httpsUrl(baseUrl, pagerSound, landkreisCode);
        // Window length defaults to the stored preference (45 s if unset); a server value
        // overrides it but is floored, e.g. 2000 becomes 5000.
        long flashMs = prefs.getLong(AlarmPrefs.KEY_FLASH_MS, 45_000L);
        if (data.has("alarmFlashMs")) {
            flashMs = Math.max(5_000L, data.optLong("alarmFlashMs", flashMs));
        }
        String createdAt = einsatz.optString("created_at", null);
        long ageMs = remainingMs(createdAt, flashMs);
        CdLog.e("tick einsatz id=" + einsatzId + " remainingMs=" + ageMs
            + " flashMs=" + flashMs + " created=" + createdAt);

        // Under 400 ms left counts as expired: the id is marked seen, the pending payload and
        // notification are dropped, and audio is stopped only if muted or finished, so otherwise a
        // playing sound continues.
        if (ageMs < 400) {
            CdLog.e("SKIP – Alarmfenster abgelaufen remaining=" + ageMs
                + " (Live-Karte kann trotzdem sichtbar sein)");
            AlarmPrefs.setLastEinsatzId(this, einsatzId);
            AlarmPrefs.consumePendingAlarmJson(this);
            AlarmNotificationHelper.cancelAlarmNotification(this);
            if (AlarmPrefs.isEinsatzSoundMuted(this, einsatzId)
                || AlarmPrefs.isSoundFinishedForEinsatz(this, einsatzId)) {
                AlarmAudioPlayer.stopAndRestore(this);
            }
            return;
        }

        // The payload persisted and handed to the UI carries the alarm with its soundUrl, the
        // optional map and the soundUrl at top level; the same string goes to the WebView, the
        // bridge task and the full-screen notification.
        JSONObject map = data.optJSONObject("map");
        try {
            einsatz.put("soundUrl", soundUrl);
        } catch (Exception ignored) {}
        JSONObject pendingPayload = new JSONObject();
        pendingPayload.put("einsatz", einsatz);
        if (map != null) pendingPayload.put("map", map);
        pendingPayload.put("soundUrl", soundUrl);
        String pendingJson = pendingPayload.toString();
        AlarmPrefs.setPendingAlarmJson(this, pendingJson);

        String title = einsatz.optString("title", einsatz.optString("einsatzart", "NEUER EINSATZ"));
        String addressLine = einsatz.optString("addressLine", "").trim();
        String plzOrt = einsatz.optString("plzOrt", "").trim();
        // Street line is preferred; the postal/town line is appended when not already contained,
        // ignoring case, e.g. "Main St 1" plus "12345 Town" gives "Main St 1 · 12345 Town"; with
        // both empty the title is shown.
        String displayAddr = addressLine.isEmpty() ? plzOrt : addressLine;
        if (!plzOrt.isEmpty() && !displayAddr.isEmpty()
            && !displayAddr.toLowerCase(Locale.ROOT).contains(plzOrt.toLowerCase(Locale.ROOT))) {
            displayAddr = displayAddr + " · " + plzOrt;
        }
        if (displayAddr.isEmpty()) displayAddr = title;

        long lastId = AlarmPrefs.getLastEinsatzId(this);
        // Whether this is a new alarm is decided only by comparing with the last stored id.
        boolean isNewEinsatz = einsatzId != lastId;

        boolean soundAlreadyDone = AlarmPrefs.isSoundFinishedForEinsatz(this, einsatzId);
        boolean dialogVisible = AlarmBridgePlugin.isAppUiVisible(this);
        boolean nativeUi = AlarmBridgePlugin.isNativeAlarmUiVisible();
        boolean muted = AlarmPrefs.isEinsatzSoundMuted(this, einsatzId);

        // Checked on every tick, so the sound is started whenever the player is idle and the alarm
        // is neither muted nor finished.
        if (soundAlreadyDone || muted || AlarmAudioPlayer.isBusy()) {
            if (muted) {
                CdLog.e("play SKIP muted id=" + einsatzId);
            }
        } else {
            CdLog.e("play pager url=" + soundUrl + " lk=" + landkreisCode);
            AlarmAudioPlayer.play(this, soundUrl, einsatzId, landkreisCode);
        }

        if (isNewEinsatz) {
            // Storing the id first makes the next tick treat this alarm as a repeat; the WebView
            // event is an extra path, and the BridgeTask is posted to the main thread in every
            // case.
            AlarmPrefs.setLastEinsatzId(this, einsatzId);
            CdLog.e("NEUER EINSATZ id=" + einsatzId + " uiVisible=" + dialogVisible
                + " → FSI + AlarmActivity");
            Log.i(TAG, "Alarm received: ID=" + einsatzId);
            Log.i(TAG, "Android SDK: " + Build.VERSION.SDK_INT);
            Log.i(TAG, "App state: " + (dialogVisible ? "FOREGROUND" : "BACKGROUND"));

            if (dialogVisible) {
                Log.i(TAG, "Emitting alarmTriggered to WebView overlay (parallel)");
                AlarmBridgePlugin.emitAlarmTriggered(pendingJson);
            }
            new Handler(Looper.getMainLooper()).post(new BridgeTask(this, einsatz, displayAddr, pendingJson, 0));
        } else {
            // On repeat ticks without the native UI: nothing if it was dismissed, a mode-1 task on
            // the main thread if the app is visible, otherwise a notification repost unless a
            // native launch is already pending.
            if (!nativeUi) {
                if (AlarmPrefs.isNativeUiDismissed(this, einsatzId)) {
                    CdLog.e("UI auto-dismissed – Ton weiter, kein Relunch id=" + einsatzId);
                } else if (dialogVisible) {
                    Log.i(TAG, "Re-launch native alarm UI while app visible id=" + einsatzId);
                    new Handler(Looper.getMainLooper()).post(new PollServiceTask(this, 1));
                } else if (!AlarmBridgePlugin.isNativeLaunchPending()) {
                    AlarmBridgePlugin.repostAlarmNotificationIfNeeded(this);
                }
            }
        }
    }

    void ensureNativeAlarmVisible() {
        AlarmLaunchHelper.ensureNativeAlarmVisible(this);
    }

    /**
     * Runs one poll: the wake lock, with a 30 s cap, keeps the CPU awake during the network calls,
     * any exception is logged and swallowed, and the finally block releases it and reschedules
     * with the stored interval (default 10000 ms), so errors never end the loop.
     */
    void tickSafe() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire(30_000L);
            }
            tick();
        } catch (Exception e) {
            CdLog.e("tick error: " + e.getMessage());
            Log.w(TAG, "tick error: " + e.getMessage());
        } finally {
            try {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception ignored) {}
            scheduleNext(AlarmPrefs.get(this).getInt(AlarmPrefs.KEY_POLL_MS, 10000));
        }
    }


    void postFullscreenAlarm(JSONObject einsatz, String displayAddr, String pendingJson) {
        Log.i(TAG, "Posting Full-Screen alarm notification + native launch");
        // The native alarm screen is launched before the full-screen notification is posted with a
        // title derived from the alarm's category.
        ensureNativeAlarmVisible();
        final String titleFsi = fsiTitleFor(einsatz);
        AlarmNotificationHelper.showFullscreenAlarm(this, titleFsi, displayAddr, pendingJson);
    }

    private static String fsiTitleFor(JSONObject einsatz) {
        EinsatzKategorie k = EinsatzKategorie.fromEinsatz(einsatz);
        // The end-of-warning-day kind is checked before the warning-day kind, and the native UI's
        // own test can also select the warning-day title.
        if ("warntag_ende".equals(k.kind)) return "WARNTAG BEENDET";
        if ("warntag".equals(k.kind) || AlarmNativeUi.isWarntag(einsatz)) return "WARNTAG";
        return "NEUER EINSATZ";
    }

    /**
     * Sends the token in a header, reads the error stream for status 400 and above, and reads the
     * full body before checking the status; 401 and other errors return null, while a malformed
     * success body throws to tickSafe.
     */
    private static JSONObject httpGetJson(String urlStr, String token) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(12_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-VelleVia-App", "1");
            conn.setRequestProperty("X-Mobile-Token", token);

            int code = conn.getResponseCode();
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream can yield null when the error response has no body.
            if (is == null) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            reader.close();

            if (code == 401) {
                Log.w(TAG, "token expired");
                return null;
            }
            if (code >= 400) return null;
            return new JSONObject(body.toString());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Restzeit basierend auf Server-created_at + flash_ms. */
    private static long remainingMs(String createdAt, long flashMs) {
        // The remaining-window calculation is delegated to AlarmPrefs.
        return AlarmPrefs.remainingFlashMsFor(createdAt, flashMs);
    }

    private static PendingIntent restartPendingIntent(Context context) {
        Intent restart = new Intent(context, AlarmPollRestartReceiver.class);
        restart.setAction(ACTION_RESTART);
        return PendingIntent.getBroadcast(
            context, REQ_RESTART, restart,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Plant Neustart des Foreground-Polls. */
    public static void scheduleRestart(Context context, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = restartPendingIntent(context);
            // Delays are floored at 5 s, e.g. 2000 becomes 5000, and measured on the
            // elapsed-realtime clock with a wakeup alarm so deep sleep does not defer it.
            long at = SystemClock.elapsedRealtime() + Math.max(5000, delayMs);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6 the alarm may fire during Doze; any failure, such as a refused
                // exact alarm, is only logged.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } else {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
            Log.i(TAG, "Poll service restart scheduled in " + delayMs + "ms");
        } catch (Exception e) {
            Log.e(TAG, "scheduleRestart: " + e.getMessage(), e);
        }
    }

    public static void cancelRestart(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(restartPendingIntent(context));
        } catch (Exception ignored) {}
    }

    public static void start(Context context) {
        // Nothing starts while monitoring is disabled; otherwise the stop flag is cleared before
        // the start so a later destruction may arm revivals again.
        if (!AlarmPrefs.isEnabled(context)) {
            CdLog.e("PollService.start ABBRUCH – Monitoring nicht aktiv (kein Token/nicht enabled)");
            return;
        }
        CdLog.e("PollService.start – startForegroundService");
        userRequestedStop = false;
        Intent intent = new Intent(context, AlarmPollService.class);
        intent.setAction(ACTION_START);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            CdLog.e("startForegroundService failed: " + e.getMessage());
            Log.e(TAG, "startForegroundService failed: " + e.getMessage(), e);
            // A refused start, for example from a background restriction, is retried through the
            // restart broadcast 15 s later.
            scheduleRestart(context, 15_000L);
        }
    }

    public static void stop(Context context) {
        // Set before stopping so onDestroy sees the request and arms no revival; the pending
        // revival is also cancelled.
        userRequestedStop = true;
        cancelRestart(context);
        try {
            Intent intent = new Intent(context, AlarmPollService.class);
            intent.setAction(ACTION_STOP);
            context.stopService(intent);
        } catch (Exception e) {
            Log.e(TAG, "stop service: " + e.getMessage(), e);
        }
    }
}
