/*
 * Carries alarms between native code and the Capacitor WebView and exposes alarm, sound,
 * monitoring and permission controls to JavaScript. A pending alarm JSON kept in AlarmPrefs goes
 * out as an "alarmTriggered" event only when the plugin is loaded, the app is in the foreground,
 * and the alarm is neither natively handled nor expired. Lifecycle hooks keep a static foreground
 * flag up to date, deliver alarms carried in intents, and re-post the full-screen notification
 * when the app is paused. Static volatile fields let services and activities outside the plugin
 * read and set UI visibility and an 8-second repost-suppression window. Permission requests run as
 * a chain (notifications, bluetooth, location, then notification settings) and wait with keepAlive
 * until the UI can be shown.
 */
package com.vellevia.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * Native Alarm-Bridge zur WebView.
 */
@CapacitorPlugin(name = "AlarmBridge", permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
        @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_CONNECT}),
        @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
})
public class AlarmBridgePlugin extends Plugin {

    private static final String TAG = "VelleVia.Alarm";

    // Set in load and static, so static entry points called from outside the plugin can reach it;
    // until load runs they see null and return early or skip the emit.
    private static volatile AlarmBridgePlugin instance;
    // Assigned only in load, so once true it stays true for the life of the process.
    private static volatile boolean bridgeReady;
    // True from handleOnResume until the next pause or stop; it gates alarm delivery, UI launches
    // and foregroundActivityOrNull.
    private static volatile boolean appInForeground;

    /** Native Alarm-UI im Vordergrund. */
    private static volatile boolean nativeAlarmUiVisible;

    /** Bis zu diesem Zeitpunkt kein Notification-Re-Post. */
    private static volatile long skipRepostUntilMs;

    // True from the start of beginPermissionFlow until finishPermissionFlow, a deferral or an
    // exception clears it; a second flow started meanwhile resolves at once with skipped: true.
    private boolean permissionFlowActive;

    /** Zurückgestellte Berechtigungsanfrage, bis die UI sichtbar ist. */
    private PluginCall pendingPermissionCall;

    // After this runs, deliverPendingAlarmIfReady can emit, provided the app is also in the
    // foreground.
    @Override
    public void load() {
        instance = this;
        bridgeReady = true;
    }

    // Reads the stored alarm with peek and clears it here only when it is natively handled or
    // expired; a delivered alarm stays stored, so consumePendingAlarm can still return it. Off the
    // main thread it posts an AlarmActionTask to the main looper and returns without checking
    // anything.
    static void deliverPendingAlarmIfReady() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new AlarmActionTask(5));
            return;
        }
        AlarmBridgePlugin plugin = instance;
        if (plugin == null || !bridgeReady || !appInForeground) return;
        Context context = plugin.getContext();
        if (context == null) return;
        String pending = AlarmPrefs.peekPendingAlarmJson(context);
        if (pending == null || pending.isEmpty()) return;
        // Ids of zero or below skip the natively-handled check and go straight to the expiry test.
        long alarmId = AlarmNotificationHelper.parseEinsatzId(pending);
        if (alarmId > 0 && AlarmPrefs.isNativeHandled(context, alarmId)) {
            AlarmPrefs.consumePendingAlarmJson(context);
            return;
        }
        // An expired alarm is cleared together with its notification and its audio, so nothing
        // keeps ringing for a window that has closed.
        if (!AlarmPrefs.isPendingAlarmJsonActive(context, pending)) {
            Log.i(TAG, "Pending alarm expired – discard");
            AlarmPrefs.consumePendingAlarmJson(context);
            AlarmNotificationHelper.cancelAlarmNotification(context);
            AlarmAudioPlayer.stopAndRestore(context);
            return;
        }
        Log.i(TAG, "Delivering pending alarm to WebView");
        emitAlarmTriggered(pending);
    }

    // Opens an 8000 ms window in which repostAlarmNotificationIfNeeded returns early. Example: a
    // call at t = 1000 ms blocks reposts until t = 9000 ms.
    public static void markNativeLaunchPending() {
        skipRepostUntilMs = System.currentTimeMillis() + 8000L;
    }

    // Showing the native UI also opens the 8-second window; hiding it closes the window at once,
    // so a pause right afterwards can repost again.
    public static void setNativeAlarmUiVisible(boolean visible) {
        nativeAlarmUiVisible = visible;
        if (visible) {
            skipRepostUntilMs = System.currentTimeMillis() + 8000L;
        } else {
            skipRepostUntilMs = 0L;
        }
    }

    public static boolean isNativeAlarmUiVisible() {
        return nativeAlarmUiVisible;
    }

    // The window is open only while the current time is before skipRepostUntilMs; the reset value
    // 0 makes this false.
    public static boolean isNativeLaunchPending() {
        return System.currentTimeMillis() < skipRepostUntilMs;
    }

    public static void resetNativeUiVisibilityFlags() {
        nativeAlarmUiVisible = false;
        skipRepostUntilMs = 0L;
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    // The native alarm UI counts as visible on its own. Otherwise both the foreground flag and a
    // loaded plugin are required, and the process whose name equals the package name must have an
    // importance at or below IMPORTANCE_FOREGROUND (lower numbers mean more important). A missing
    // service, a null list, no matching process or an exception all fall back to the foreground
    // flag.
    public static boolean isAppUiVisible(Context context) {
        if (nativeAlarmUiVisible) return true;
        if (!appInForeground || instance == null) return false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return appInForeground;
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null) return appInForeground;
            String pkg = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (pkg.equals(p.processName)) {
                    return p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Exception ignored) {
        }
        return appInForeground;
    }

    // Returns the plugin's activity only while in the foreground and while it is neither finishing
    // nor destroyed; any exception yields null.
    public static Activity foregroundActivityOrNull() {
        AlarmBridgePlugin plugin = instance;
        if (plugin == null || !appInForeground) return null;
        try {
            Activity a = plugin.getActivity();
            if (a == null || a.isFinishing()) return null;
            if (a.isDestroyed()) return null;
            return a;
        } catch (Exception ignored) {
            return null;
        }
    }

    // The handled and expired checks run before the thread hop and run again after it, because the
    // posted lambda calls this whole method. Unlike deliverPendingAlarmIfReady, the expired branch
    // here does not stop audio. An exception inside the checks is swallowed and the emit still
    // goes ahead. A null or empty json skips the checks but still reaches the emit step.
    public static void emitAlarmTriggered(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                AlarmBridgePlugin plugin = instance;
                Context context = plugin != null ? plugin.getContext() : null;
                if (context != null) {
                    long alarmId = AlarmNotificationHelper.parseEinsatzId(json);
                    if (alarmId > 0 && AlarmPrefs.isNativeHandled(context, alarmId)) {
                        Log.i(TAG, "Skip emitAlarmTriggered – native handled id=" + alarmId);
                        AlarmPrefs.consumePendingAlarmJson(context);
                        return;
                    }
                    if (!AlarmPrefs.isPendingAlarmJsonActive(context, json)) {
                        Log.i(TAG, "Skip emitAlarmTriggered – alarm window expired");
                        AlarmPrefs.consumePendingAlarmJson(context);
                        AlarmNotificationHelper.cancelAlarmNotification(context);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> emitAlarmTriggered(json));
            return;
        }
        AlarmBridgePlugin plugin = instance;
        if (plugin == null) return;
        try {
            // The third argument asks Capacitor to keep the event for listeners that register
            // later. Text that does not parse as a JSON object is sent under "raw".
            JSObject o = new JSObject(json);
            plugin.notifyListeners("alarmTriggered", o, true);
        } catch (Exception e) {
            JSObject o = new JSObject();
            o.put("raw", json);
            plugin.notifyListeners("alarmTriggered", o, true);
        }
    }

    // The new intent replaces the activity's intent, so later getIntent calls see it.
    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (getActivity() != null && intent != null) {
            getActivity().setIntent(intent);
        }
        deliverIntentAlarm(intent);
    }

    private void deliverIntentAlarm(Intent intent) {
        if (intent == null) return;
        String json = intent.getStringExtra(AlarmNotificationHelper.EXTRA_ALARM_JSON);
        if (json == null || json.isEmpty()) return;
        // Removing the extra from the intent object means the read in handleOnResume finds
        // nothing, so one intent is not delivered twice.
        intent.removeExtra(AlarmNotificationHelper.EXTRA_ALARM_JSON);
        requestAlarmUi(getContext(), json);
    }

    // If the id is already natively handled, the stored pending alarm is cleared and the web
    // overlay is skipped. Otherwise the json replaces any stored pending alarm. When delivery
    // cannot happen yet, the json stays stored for the next resume.
    public static void requestAlarmUi(Context context, String json) {
        if (json == null || json.isEmpty()) return;
        long intentId = AlarmNotificationHelper.parseEinsatzId(json);
        if (intentId > 0 && AlarmPrefs.isNativeHandled(context, intentId)) {
            Log.i(TAG, "Skip Web overlay – native already handled id=" + intentId);
            AlarmPrefs.consumePendingAlarmJson(context);
            return;
        }
        AlarmPrefs.setPendingAlarmJson(context, json);
        deliverPendingAlarmIfReady();
    }

    // The foreground flag must be set first, because both delivery paths check it. The deferred
    // permission request is flushed last, after alarm delivery and the native alarm check.
    @Override
    public void handleOnResume() {
        super.handleOnResume();
        appInForeground = true;
        deliverIntentAlarm(getActivity() != null ? getActivity().getIntent() : null);
        deliverPendingAlarmIfReady();
        try {
            // An activity context is preferred for the launch, and the application context is used
            // only when no activity is attached.
            Context launchCtx = getActivity() != null ? getActivity() : getContext();
            AlarmLaunchHelper.ensureNativeAlarmVisible(launchCtx);
        } catch (Exception e) {
            Log.e(TAG, "ensureNativeAlarmVisible on resume: " + e.getMessage(), e);
        }
        flushPendingPermissionRequest();
    }

    // The flag is cleared before the repost, so isAppUiVisible reports visible only through the
    // native UI flag, and the notification is re-posted unless that UI is showing.
    @Override
    public void handleOnPause() {
        appInForeground = false;
        try {
            Context ctx = getContext();
            if (ctx != null) {
                repostAlarmNotificationIfNeeded(ctx);
            }
        } catch (Exception ignored) {
        }
        super.handleOnPause();
    }

    @Override
    public void handleOnStop() {
        appInForeground = false;
        super.handleOnStop();
    }

    /**
     * Sendet die Vollbild-Alarm-Notification erneut, wenn die App-UI nicht sichtbar ist
     * und der ausstehende Alarm noch nicht nativ behandelt wurde.
     */
    public static void repostAlarmNotificationIfNeeded(Context context) {
        // The checks run in order: UI visibility, the suppression window, a positive last id, not
        // natively handled, and a stored pending JSON. Any one of them failing stops the repost.
        if (context == null || nativeAlarmUiVisible || isAppUiVisible(context)) return;
        if (System.currentTimeMillis() < skipRepostUntilMs) return;
        long lastId = AlarmPrefs.getLastEinsatzId(context);
        if (lastId <= 0) return;
        if (AlarmPrefs.isNativeHandled(context, lastId)) return;
        String pending = AlarmPrefs.peekPendingAlarmJson(context);
        if (pending == null || pending.isEmpty()) return;
        try {
            JSONObject root = new JSONObject(pending);
            JSONObject einsatz = root.optJSONObject("einsatz");
            if (einsatz == null) return;
            // optString uses its fallback only when the key is absent, so a present but empty
            // "title" gives "" and the einsatzart and "NEUER EINSATZ" fallbacks are not used.
            String title = einsatz.optString("title", einsatz.optString("einsatzart", "NEUER EINSATZ"));
            // Example: addressLine "" and plzOrt "12345 Ort" give " · 12345 Ort". Trimming leaves
            // "· 12345 Ort", and stripping the separator leaves "12345 Ort"; a trailing separator
            // goes the same way. If both fields are empty, the line falls back to the title.
            String line = (einsatz.optString("addressLine", "") + " · " + einsatz.optString("plzOrt", "")).trim();
            if (line.startsWith("·")) line = line.substring(1).trim();
            if (line.endsWith("·")) line = line.substring(0, line.length() - 1).trim();
            if (line.isEmpty()) line = title;
            Log.i(TAG, "Re-posting Full-Screen alarm notification einsatzId=" + lastId);
            AlarmNotificationHelper.showFullscreenAlarm(context, title, line, pending, false);
        } catch (Exception e) {
            Log.e(TAG, "repostAlarmNotificationIfNeeded: " + e.getMessage(), e);
        }
    }

    // pollMs defaults to 8000 and alarmFlashMs to 45000; a missing or empty serverUrl or token
    // rejects the call before anything is stored. The two toggles are written only when the caller
    // supplies them, so existing values survive otherwise. Visibility flags and alarm suppression
    // are reset before the poll service starts.
    @PluginMethod
    public void startMonitoring(PluginCall call) {
        String server = call.getString("serverUrl", "");
        String token = call.getString("token", "");
        Integer pollMs = call.getInt("pollMs", 8000);
        Integer flashMs = call.getInt("alarmFlashMs", 45000);
        if (server == null || server.isEmpty() || token == null || token.isEmpty()) {
            call.reject("serverUrl und token erforderlich");
            return;
        }
        AlarmPrefs.saveMonitoring(getContext(), server, token, pollMs != null ? pollMs : 8000, flashMs != null ? flashMs.longValue() : 45000L);
        Boolean shortTone = call.getBoolean("shortTone");
        if (shortTone != null) AlarmPrefs.setShortToneEnabled(getContext(), shortTone);
        Boolean volumeControl = call.getBoolean("volumeControl");
        if (volumeControl != null) AlarmPrefs.setVolumeControlEnabled(getContext(), volumeControl);
        AlarmNotificationHelper.ensureChannels(getContext());
        resetNativeUiVisibilityFlags();
        AlarmPrefs.clearAllSuppressForAlarm(getContext());
        AlarmPollService.start(getContext());
        CdLog.e("startMonitoring ok pollMs=" + (pollMs != null ? pollMs : 8000));
        call.resolve();
    }

    // Clears the stored monitoring settings, silences audio, removes the notification and stops
    // the poll service.
    @PluginMethod
    public void stopMonitoring(PluginCall call) {
        AlarmPrefs.clearMonitoring(getContext());
        AlarmAudioPlayer.stopAndRestore(getContext());
        AlarmNotificationHelper.cancelAlarmNotification(getContext());
        AlarmPollService.stop(getContext());
        call.resolve();
    }

    // Returns the stored alarm JSON without clearing it; the alarm is cleared only when it is
    // natively handled or expired, and both of those cases resolve an empty object. Nothing stored
    // also gives an empty object.
    @PluginMethod
    public void consumePendingAlarm(PluginCall call) {
        Context context = getContext();
        String peek = AlarmPrefs.peekPendingAlarmJson(context);
        if (peek != null && !peek.isEmpty()) {
            long pendingId = AlarmNotificationHelper.parseEinsatzId(peek);
            if (pendingId > 0 && AlarmPrefs.isNativeHandled(context, pendingId)) {
                AlarmPrefs.consumePendingAlarmJson(context);
                call.resolve(new JSObject());
                return;
            }
            if (!AlarmPrefs.isPendingAlarmJsonActive(context, peek)) {
                AlarmPrefs.consumePendingAlarmJson(context);
                AlarmNotificationHelper.cancelAlarmNotification(context);
                AlarmAudioPlayer.stopAndRestore(context);
                call.resolve(new JSObject());
                return;
            }
        }
        // The store is read again after the checks, so a cleared alarm resolves empty.
        String json = AlarmPrefs.peekPendingAlarmJson(context);
        if (json == null || json.isEmpty()) {
            call.resolve(new JSObject());
            return;
        }
        try {
            call.resolve(new JSObject(json));
        } catch (Exception e) {
            JSObject o = new JSObject();
            o.put("raw", json);
            call.resolve(o);
        }
    }

    @PluginMethod
    public void getPermissionStatus(PluginCall call) {
        // Building the status can also clear the stored full-screen-intent hint (see
        // buildPermissionStatus).
        call.resolve(buildPermissionStatus());
    }

    @PluginMethod
    public void requestAlarmPermissions(PluginCall call) {
        // With keepAlive set, the call can be resolved later from handleOnResume. Only one
        // deferred call is held, so a later one replaces it, and the replaced call resolves at
        // once with the current status and skipped: true.
        if (!canLaunchUi()) {
            call.setKeepAlive(true);
            if (pendingPermissionCall != null) {
                JSObject replaced = buildPermissionStatus();
                replaced.put("skipped", true);
                pendingPermissionCall.resolve(replaced);
            }
            pendingPermissionCall = call;
            Log.i(TAG, "Defer requestAlarmPermissions until foreground");
            return;
        }
        beginPermissionFlow(call);
    }

    // On Android 13 and above, a missing POST_NOTIFICATIONS grant triggers the system request, and
    // notifPermCallback continues the chain. If the UI has gone meanwhile, the flag is cleared and
    // the call is stored for flushPendingPermissionRequest. Any exception ends the flow with the
    // current status.
    private void beginPermissionFlow(PluginCall call) {
        if (permissionFlowActive) {
            Log.w(TAG, "Permission flow already active – skip");
            JSObject result = buildPermissionStatus();
            result.put("skipped", true);
            call.resolve(result);
            return;
        }
        permissionFlowActive = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (!canLaunchUi()) {
                        permissionFlowActive = false;
                        call.setKeepAlive(true);
                        pendingPermissionCall = call;
                        Log.i(TAG, "Defer POST_NOTIFICATIONS until foreground");
                        return;
                    }
                    requestPermissionForAlias("notifications", call, "notifPermCallback");
                    return;
                }
            }
            continueAfterNotifications(call);
        } catch (Exception e) {
            permissionFlowActive = false;
            Log.e(TAG, "beginPermissionFlow: " + e.getMessage(), e);
            call.resolve(buildPermissionStatus());
        }
    }

    // Requires the foreground flag, a live activity and a visible app UI; a null context does not
    // block the launch.
    private boolean canLaunchUi() {
        if (!appInForeground) return false;
        Activity a = getActivity();
        if (a == null || a.isFinishing()) return false;
        if (a.isDestroyed()) return false;
        Context c = getContext();
        return c == null || isAppUiVisible(c);
    }

    // Waits while a flow is running or the UI cannot launch. The field is cleared before the flow
    // starts, so a deferral inside beginPermissionFlow can store the call again.
    private void flushPendingPermissionRequest() {
        if (pendingPermissionCall == null || permissionFlowActive) return;
        if (!canLaunchUi()) return;
        PluginCall call = pendingPermissionCall;
        pendingPermissionCall = null;
        Log.i(TAG, "Flush deferred permission request");
        beginPermissionFlow(call);
    }

    // The chain goes on whether or not the permission was granted.
    @PermissionCallback
    private void notifPermCallback(PluginCall call) {
        continueAfterNotifications(call);
    }

    @PermissionCallback
    private void btPermCallback(PluginCall call) {
        continueAfterBluetooth(call);
    }

    // BLUETOOTH_CONNECT is requested only on Android 12 and above and only when not yet granted.
    // Without a visible UI the remaining steps are skipped and the call resolves.
    private void continueAfterNotifications(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            if (!canLaunchUi()) {
                Log.w(TAG, "Skip BLUETOOTH_CONNECT (no UI) – finish permission flow");
                finishPermissionFlow(call);
                return;
            }
            requestPermissionForAlias("bluetooth", call, "btPermCallback");
            return;
        }
        continueAfterBluetooth(call);
    }

    // Location is requested only when neither fine nor coarse location is granted; either one
    // counts as enough.
    private void continueAfterBluetooth(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!canLaunchUi()) {
                Log.w(TAG, "Skip location (no UI) – finish permission flow");
                finishPermissionFlow(call);
                return;
            }
            requestPermissionForAlias("location", call, "locPermCallback");
            return;
        }
        finishPermissionFlow(call);
    }

    @PermissionCallback
    private void locPermCallback(PluginCall call) {
        finishPermissionFlow(call);
    }

    // The call resolves inside openMissingSettings, and the flag is cleared afterwards.
    private void finishPermissionFlow(PluginCall call) {
        openMissingSettings(call);
        permissionFlowActive = false;
    }

    // Notifications count as granted below Android 13, and battery optimization counts as ignored
    // below Android 6. When the full-screen intent is usable, the stored hint is cleared as a side
    // effect and the earlier hint field is overwritten with false.
    private JSObject buildPermissionStatus() {
        Context context = getContext();
        JSObject result = new JSObject();
        result.put("sdkInt", Build.VERSION.SDK_INT);
        result.put("targetSdk", 35);
        result.put("overlay", AlarmNotificationHelper.canDrawOverlays(context));
        result.put("fullScreenIntent", AlarmNotificationHelper.canUseFullScreenIntent(context));
        result.put("needsFullScreenIntentGrant", AlarmNotificationHelper.needsFullScreenIntentGrant(context));
        result.put("fullScreenIntentHintNeeded", AlarmPrefs.isFullScreenIntentHintNeeded(context));
        boolean notifOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        result.put("notifications", notifOk);
        result.put("notificationsEnabled", AlarmNotificationHelper.areNotificationsEnabled(context));
        boolean battOk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            battOk = pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        result.put("batteryOptimizationIgnored", battOk);
        boolean locOk = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        result.put("location", locOk);
        if (AlarmNotificationHelper.canUseFullScreenIntent(context)) {
            AlarmPrefs.setFullScreenIntentHintNeeded(context, false);
            result.put("fullScreenIntentHintNeeded", false);
        }
        return result;
    }

    // Opens the app's notification settings only when notifications are disabled, and only if
    // startActivitySafely finds the UI visible. The call resolves with the status either way.
    private void openMissingSettings(PluginCall call) {
        Context context = getContext();
        try {
            if (!AlarmNotificationHelper.areNotificationsEnabled(context)) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                startActivitySafely(intent);
            }
        } catch (Exception ignored) {
        }
        call.resolve(buildPermissionStatus());
    }

    // JavaScript numbers arrive as Double, and longValue drops any fraction. Without einsatzId,
    // the last stored id is used. For ids above zero, playback is skipped when the sound already
    // finished or was muted for that id.
    @PluginMethod
    public void playAlarmSound(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) {
            call.reject("url erforderlich");
            return;
        }
        Double einsatzDouble = call.getDouble("einsatzId");
        long einsatzId = einsatzDouble != null ? einsatzDouble.longValue() : AlarmPrefs.getLastEinsatzId(getContext());
        if (einsatzId > 0 && (AlarmPrefs.isSoundFinishedForEinsatz(getContext(), einsatzId)
                || AlarmPrefs.isEinsatzSoundMuted(getContext(), einsatzId))) {
            call.resolve();
            return;
        }
        AlarmAudioPlayer.play(getContext(), url, einsatzId);
        call.resolve();
    }

    @PluginMethod
    public void setShortTone(PluginCall call) {
        // A missing "enabled" turns the setting off.
        Boolean enabled = call.getBoolean("enabled", false);
        AlarmPrefs.setShortToneEnabled(getContext(), Boolean.TRUE.equals(enabled));
        call.resolve();
    }

    @PluginMethod
    public void getShortTone(PluginCall call) {
        JSObject o = new JSObject();
        o.put("enabled", AlarmPrefs.isShortToneEnabled(getContext()));
        call.resolve(o);
    }

    @PluginMethod
    public void setVolumeControl(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled", false);
        AlarmPrefs.setVolumeControlEnabled(getContext(), Boolean.TRUE.equals(enabled));
        call.resolve();
    }

    @PluginMethod
    public void getVolumeControl(PluginCall call) {
        JSObject o = new JSObject();
        o.put("enabled", AlarmPrefs.isVolumeControlEnabled(getContext()));
        call.resolve(o);
    }

    // With mute set, the id (or the last stored id, if positive) is recorded as muted and
    // finished, and the pending alarm is cleared. In every case audio stops and the notification
    // is removed.
    @PluginMethod
    public void stopAlarmSound(PluginCall call) {
        Boolean mute = call.getBoolean("mute", false);
        Double einsatzDouble = call.getDouble("einsatzId");
        if (Boolean.TRUE.equals(mute)) {
            long einsatzId = einsatzDouble != null ? einsatzDouble.longValue()
                    : AlarmPrefs.getLastEinsatzId(getContext());
            if (einsatzId > 0) {
                AlarmPrefs.setMutedEinsatzId(getContext(), einsatzId);
                AlarmPrefs.setSoundFinishedEinsatzId(getContext(), einsatzId);
            }
            AlarmPrefs.consumePendingAlarmJson(getContext());
        }
        AlarmAudioPlayer.stopAndRestore(getContext());
        AlarmNotificationHelper.cancelAlarmNotification(getContext());
        call.resolve();
    }

    // muted defaults to true and handled to false. A call without einsatzId, or with muted false,
    // clears all suppression instead. Marking an id handled also makes later delivery paths drop
    // the alarm.
    @PluginMethod
    public void setSoundMuted(PluginCall call) {
        Double einsatzDouble = call.getDouble("einsatzId");
        Boolean muted = call.getBoolean("muted", true);
        Boolean handled = call.getBoolean("handled", false);
        if (einsatzDouble != null && muted != null && muted) {
            long einsatzId = einsatzDouble.longValue();
            AlarmPrefs.setMutedEinsatzId(getContext(), einsatzId);
            if (handled != null && handled) {
                AlarmPrefs.setNativeHandledEinsatzId(getContext(), einsatzId);
                AlarmPrefs.setSoundFinishedEinsatzId(getContext(), einsatzId);
            }
            AlarmAudioPlayer.stopAndRestore(getContext());
            AlarmNotificationHelper.cancelAlarmNotification(getContext());
            AlarmPrefs.consumePendingAlarmJson(getContext());
            AlarmLaunchHelper.cancelScheduled(getContext());
        } else {
            AlarmPrefs.clearAllSuppressForAlarm(getContext());
        }
        call.resolve();
    }

    @PluginMethod
    public void getSoundMute(PluginCall call) {
        JSObject o = new JSObject();
        long mutedId = AlarmPrefs.getMutedEinsatzId(getContext());
        // Ids at or below zero are reported as a null einsatzId with muted false.
        o.put("einsatzId", mutedId > 0 ? Long.valueOf(mutedId) : null);
        o.put("muted", mutedId > 0);
        call.resolve(o);
    }

    // Without an id nothing happens. With mute, the id goes to muteForTriggerer and audio,
    // notification and scheduled launch are cancelled; otherwise the id is only stored as the last
    // id.
    @PluginMethod
    public void syncLastEinsatzId(PluginCall call) {
        Double id = call.getDouble("id");
        Boolean mute = call.getBoolean("mute", false);
        if (id != null) {
            long einsatzId = id.longValue();
            if (mute != null && mute) {
                AlarmPrefs.muteForTriggerer(getContext(), einsatzId);
                AlarmAudioPlayer.stopAndRestore(getContext());
                AlarmNotificationHelper.cancelAlarmNotification(getContext());
                AlarmLaunchHelper.cancelScheduled(getContext());
            } else {
                AlarmPrefs.setLastEinsatzId(getContext(), einsatzId);
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void clearPendingAlarm(PluginCall call) {
        Context ctx = getContext();
        AlarmPrefs.consumePendingAlarmJson(ctx);
        AlarmNotificationHelper.cancelAlarmNotification(ctx);
        AlarmAudioPlayer.stopAndRestore(ctx);
        call.resolve();
    }

    @PluginMethod
    public void clearFullScreenIntentHint(PluginCall call) {
        AlarmPrefs.setFullScreenIntentHintNeeded(getContext(), false);
        call.resolve();
    }

    @PluginMethod
    public void clearSoundMute(PluginCall call) {
        AlarmPrefs.clearAllSuppressForAlarm(getContext());
        call.resolve();
    }

    // Launching is skipped unless canLaunchUi holds. Starting from a non-activity context needs
    // FLAG_ACTIVITY_NEW_TASK. Launch failures are logged and not passed back to the caller.
    private void startActivitySafely(Intent intent) {
        if (intent == null) return;
        if (!canLaunchUi()) {
            Log.w(TAG, "Skip startActivity – app not visible (would BAL_BLOCK)");
            return;
        }
        Activity activity = getActivity();
        try {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "startActivity failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void openOverlaySettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        startActivitySafely(intent);
        call.resolve();
    }

    // Below Android 14 this resolves without opening anything.
    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            startActivitySafely(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        startActivitySafely(intent);
        call.resolve();
    }

    // Coordinates are only peeked, while the id is consumed. An id at or below zero resolves an
    // empty object. lat and lng are included only when the array has at least two values, and each
    // is left out if it is NaN.
    @PluginMethod
    public void consumeNavigationIntent(PluginCall call) {
        Context context = getContext();
        double[] coords = AlarmPrefs.peekOpenNavCoords(context);
        long einsatzId = AlarmPrefs.consumeOpenNavEinsatzId(context);
        JSObject o = new JSObject();
        if (einsatzId <= 0) {
            call.resolve(o);
            return;
        }
        o.put("einsatzId", einsatzId);
        if (coords != null && coords.length >= 2) {
            if (!Double.isNaN(coords[0])) o.put("lat", coords[0]);
            if (!Double.isNaN(coords[1])) o.put("lng", coords[1]);
        }
        call.resolve(o);
    }
}
