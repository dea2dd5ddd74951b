/*
 * Posts the native alarm for a new Einsatz: it sets up the notification channels, wakes the screen
 * and posts a high-priority notification with response buttons and, when allowed and the device is
 * locked, a full-screen intent to AlarmActivity. It can also start that activity directly.
 * showFullscreenAlarm drives the flow: it reads the Einsatz id from the alarm JSON, checks
 * permissions, builds one launch Intent and wraps it in several PendingIntents whose request codes
 * come from pendingRequestCode. Those codes keep the PendingIntents distinct. ensureChannels must
 * run before any notify, and both notification builders call it first. The other helpers report
 * device and permission state, or apply lock-screen window flags to an activity.
 */
package com.vellevia.app;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Native High-Importance channel + Full-Screen alarm.
 */
final class AlarmNotificationHelper {

    private static final String LOG = "VelleVia.Alarm";
    private static final String CORE = "CORE_ALARM";

    /** Foreground-service notification. */
    static final String CHANNEL_SERVICE = "vellevia_alarm_service";

    /** Full-Screen alarm. */
    static final String CHANNEL_ALARM = "vellevia_alarm_fs_v13";

    static final int NOTIF_SERVICE_ID = 41001;

    /** Fallback when einsatz id unknown. */
    static final int NOTIF_ALARM_ID = 41002;

    static final String EXTRA_OPEN_NAV = "cd_open_nav";
    static final String EXTRA_EINSATZ_ID = "cd_einsatz_id";
    static final String EXTRA_ALARM_JSON = "cd_alarm_json";
    static final String EXTRA_FROM_FSI = "cd_from_fsi";

    private AlarmNotificationHelper() {}

    /**
     * Maps an Einsatz id to a notification id in 41002..51001, so each Einsatz gets its own slot
     * and reposting the same Einsatz replaces its notification. For example, id 123456 gives
     * 123456 % 10000 = 3456, and the result is 41002 + 3456 = 44458. Ids of zero or below fall
     * back to NOTIF_ALARM_ID, and so does an id of 10000.
     */
    public static int notificationIdForEinsatz(long einsatzId) {
        if (einsatzId <= 0) return NOTIF_ALARM_ID;
        return NOTIF_ALARM_ID + (int) (Math.abs(einsatzId) % 10000);
    }

    /**
     * Folds the 64-bit id into an int by XOR-ing its high and low halves, then XORs in the slot.
     * The mask clears the sign bit so the code is never negative. With id 5, slots 1 to 6 give 4,
     * 7, 6, 1, 0 and 3. Because XOR with different slots gives different results, one Einsatz's
     * PendingIntents never share a request code, and so FLAG_UPDATE_CURRENT does not overwrite one
     * with another.
     */
    public static int pendingRequestCode(long einsatzId, int slot) {
        int base = einsatzId > 0 ? (int) (einsatzId ^ (einsatzId >>> 32)) : NOTIF_ALARM_ID;
        return (base ^ slot) & 0x7fffffff;
    }

    public static boolean canPostNotifications(Context ctx) {
        // The runtime POST_NOTIFICATIONS permission only exists from API 33, so older releases
        // count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Master toggle for this app under system notification settings, plus runtime permission. */
    public static boolean areNotificationsEnabled(Context ctx) {
        // Both conditions must hold: the per-app master switch, which is checked from API 24, and
        // the runtime permission. If the master-switch query throws, the result rests on the
        // permission check alone.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                if (nm != null && !nm.areNotificationsEnabled()) return false;
            }
        } catch (Exception ignored) {}
        return canPostNotifications(ctx);
    }

    public static boolean canDrawOverlays(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.canDrawOverlays(ctx);
    }

    public static boolean canUseFullScreenIntent(Context ctx) {
        // Below API 34 the full-screen intent needs no runtime grant. From API 34, a missing
        // NotificationManager counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.canUseFullScreenIntent();
    }

    public static boolean needsFullScreenIntentGrant(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !canUseFullScreenIntent(ctx);
    }

    /**
     * Expects JSON shaped like {"einsatz":{"id":42}} and returns 42 for it. Null, empty or
     * malformed input returns -1, as does a missing "einsatz" object or "id" key. So does an id
     * that optLong cannot read as a number. Callers treat any value of zero or below as unknown.
     */
    public static long parseEinsatzId(String alarmJson) {
        try {
            if (alarmJson == null || alarmJson.isEmpty()) return -1L;
            JSONObject root = new JSONObject(alarmJson);
            JSONObject e = root.optJSONObject("einsatz");
            if (e == null) return -1L;
            return e.has("id") ? e.optLong("id", -1L) : -1L;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Thresholds are inclusive, so IMPORTANCE_MAX is also labelled HIGH, and anything below LOW,
     * including NONE, is labelled MIN.
     */
    private static String channelImportanceLabel(int imp) {
        if (imp >= NotificationManager.IMPORTANCE_HIGH) return "HIGH";
        if (imp >= NotificationManager.IMPORTANCE_DEFAULT) return "DEFAULT";
        if (imp >= NotificationManager.IMPORTANCE_LOW) return "LOW";
        return "MIN";
    }

    public static String permissionLabel(boolean granted) {
        return granted ? "GRANTED" : "DENIED";
    }

    private static void log(String msg) {
        Log.i(LOG, msg);
    }

    private static void logW(String msg) {
        Log.w(LOG, msg);
    }

    /**
     * Diagnostic lines go out at error level under the CORE_ALARM tag and are also passed to
     * CdLog.e.
     */
    private static void core(String msg) {
        Log.e(CORE, msg);
        CdLog.e(msg);
    }

    /**
     * Channels exist only from API 26, so earlier releases return at once. The app cannot change a
     * channel's sound, vibration or importance once it has been created, which is why alarm
     * behaviour is bound to the id in CHANNEL_ALARM.
     */
    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel service = NotificationChannels.createServiceChannel();
        service.setDescription("Hält die Einsatzüberwachung im Hintergrund aktiv");
        service.enableLights(false);
        service.enableVibration(false);
        // A null sound keeps the foreground-service channel silent.
        service.setSound(null, null);
        nm.createNotificationChannel(service);

        // Removes the other alarm-channel ids listed here so they no longer appear in the app's
        // notification settings. Deleting an id that does not exist has no effect. Any exception
        // is swallowed so the current alarm channel below is still created.
        try {
            nm.deleteNotificationChannel("vellevia_alarm_fs_v1");
            nm.deleteNotificationChannel("vellevia_alarm_fs_v2");
            NotificationChannels.deleteChannelV3(nm);
            NotificationChannels.deleteChannelV4(nm);
            NotificationChannels.deleteChannelV5(nm);
            NotificationChannels.deleteChannelV6(nm);
            NotificationChannels.deleteChannelV7(nm);
            NotificationChannels.deleteChannelV8(nm);
            nm.deleteNotificationChannel("vellevia_alarm_fs_v9");
            nm.deleteNotificationChannel("vellevia_alarm_fs_v10");
            nm.deleteNotificationChannel("vellevia_alarm_fs_v11");
            nm.deleteNotificationChannel("vellevia_alarm_fs_v12");
        } catch (Exception ignored) {}

        NotificationChannel alarm = NotificationChannels.createAlarmChannel();
        alarm.setDescription("Vollbild-Alarmierung bei neuen Einsätzen");
        alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alarm.enableLights(true);
        alarm.setLightColor(0xFFDC2626);
        alarm.enableVibration(true);
        // Kept in its own try so that a failure here cannot stop the channel from being
        // registered.
        try {
            alarm.setBypassDnd(true);
        } catch (Exception ignored) {}
        // The channel has no sound. The pattern means no delay, vibrate 400 ms, pause 200 ms, then
        // vibrate 400 ms.
        alarm.setSound(null, null);
        alarm.setVibrationPattern(new long[]{0, 400, 200, 400});
        nm.createNotificationChannel(alarm);
        // Read back after creation because creating an existing channel does not reset the
        // importance the user has chosen. The logged value is what the system will actually use.
        NotificationChannel savedChannel = nm.getNotificationChannel(CHANNEL_ALARM);
        if (savedChannel != null) {
            log("Notification channel importance: " + channelImportanceLabel(savedChannel.getImportance()));
            core("Channel vellevia_alarm_fs_v13 importance=" + savedChannel.getImportance()
                + " sound=" + (savedChannel.getSound() != null));
        }
    }

    public static Notification buildServiceNotification(Context ctx) {
        // Ensures the service channel exists before the builder refers to it by id.
        ensureChannels(ctx);
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_SERVICE);
        b.setSmallIcon(AppResources.drawable.ic_stat_alarm);
        b.setContentTitle("VelleVia");
        b.setContentText("Einsatzüberwachung aktiv");
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        b.setContentIntent(contentIntent);
        b.setPriority(NotificationCompat.PRIORITY_LOW);
        b.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // Asks the system to show the service notification immediately rather than deferring it.
        b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    public static void cancelAlarmNotification(Context ctx) {
        // Each step has its own try so that a failure in cancelling the scheduled launch still
        // lets the notifications be removed.
        try {
            AlarmLaunchHelper.cancelScheduled(ctx);
        } catch (Exception ignored) {}
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The alarm may be posted under the per-Einsatz id or the fallback id, so both are
            // cancelled. When the stored id is zero or below, both calls target 41002.
            long eid = AlarmPrefs.getLastEinsatzId(ctx);
            nm.cancel(notificationIdForEinsatz(eid));
            nm.cancel(NOTIF_ALARM_ID);
        } catch (Exception ignored) {}
    }

    /**
     * True only when the screen is interactive and no keyguard is showing. Any failure returns
     * false, so callers treat the device as locked and keep waking it and attaching the
     * full-screen intent.
     */
    public static boolean isUnlockedAndAwake(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null || !pm.isInteractive()) return false;
            return !isKeyguardShowing(ctx);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Treats a showing keyguard or a locked device as locked. A missing service or an exception
     * reports not locked.
     */
    public static boolean isKeyguardShowing(Context ctx) {
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) return false;
            if (km.isKeyguardLocked()) return true;
            if (km.isDeviceLocked()) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * The lock-screen behaviour follows the keyguard state at the moment of the call. From API 27,
     * setShowWhenLocked and ScreenWakeHelper handle it. The window flags cover older releases the
     * same way.
     */
    public static void applyActivityLockFlags(Activity activity) {
        if (activity == null) return;
        boolean keyguardShowing = isKeyguardShowing(activity);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(keyguardShowing);
                ScreenWakeHelper.turnScreenOn(activity);
            }
            if (keyguardShowing) {
                // When locked, the window shows over the keyguard, turns the screen on and keeps
                // it on, and then asks the system to dismiss the keyguard.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dismissKeyguard(activity);
            } else {
                // When unlocked, the lock-related flags are cleared, but the screen is still kept
                // on while the alarm window is shown.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            logW("applyActivityLockFlags: " + e.getMessage());
        }
    }

    public static void dismissKeyguard(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                if (km != null) {
                    // A null callback means the result of the dismiss request is not observed. The
                    // request applies from API 26 only.
                    km.requestDismissKeyguard(activity, null);
                }
            }
        } catch (Exception ignored) {}
    }

    public static void wakeScreen(Context ctx) {
        try {
            // No wake lock is taken when the device is already awake and unlocked.
            if (isUnlockedAndAwake(ctx)) return;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "vellevia:alarm_wake"
            );
            // ACQUIRE_CAUSES_WAKEUP switches the screen on. The 20-second timeout releases the
            // lock on its own, so no reference is kept and no release call is needed.
            wl.acquire(20_000L);
        } catch (Exception e) {
            logW("wakeScreen failed: " + e.getMessage());
        }
    }

    /**
     * Startet AlarmActivity direkt und zeigt das Overlay, immer auf dem Main-Thread.
     */
    private static void forceLaunchAlarmUi(Context ctx, Intent alarmIntent) {
        // Null input does nothing. Otherwise the IntentTask runs inline when already on the main
        // thread and is posted to the main looper from any other thread.
        if (ctx != null && alarmIntent != null) {
            Runnable launch = new IntentTask(ctx, alarmIntent, 2);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                launch.run();
            } else {
                new Handler(Looper.getMainLooper()).post(launch);
            }
        }
    }

    static void launchAlarmUiNow(Context ctx, Intent alarmIntent) {
        // Avoids starting a second alarm screen when AlarmActivity already reports itself visible.
        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) {
            log("forceLaunchAlarmUi: AlarmActivity already visible");
            return;
        }
        log("forceLaunchAlarmUi: direct start + overlay (if permitted)");
        AlarmLaunchHelper.tryDirectStart(ctx, alarmIntent);
        // The overlay is shown only when AlarmScreenGuard says it would not be hidden. Per the log
        // below, that covers camera or call situations.
        if (!AlarmScreenGuard.overlayWouldBeHidden(ctx.getApplicationContext())) {
            AlarmOverlayHelper.show(ctx);
        } else {
            log("forceLaunchAlarmUi: skip overlay (camera/call)");
        }
    }

    public static Intent buildAlarmLaunchIntent(Context ctx, String alarmJson, long einsatzId) {
        // The JSON is saved to preferences before the Intent is built, so AlarmActivity can still
        // get it if the extra is missing.
        if (alarmJson != null && !alarmJson.isEmpty()) {
            AlarmPrefs.setPendingAlarmJson(ctx, alarmJson);
        }
        Intent intent = new Intent(ctx, AlarmActivity.class);
        intent.setAction("com.vellevia.app.ACTION_FULLSCREEN_ALARM");
        // NEW_TASK allows the start from a non-activity context. CLEAR_TOP together with
        // SINGLE_TOP reuses a running AlarmActivity instead of stacking a new one. NO_USER_ACTION
        // marks the start as not user-initiated.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra(EXTRA_FROM_FSI, true);
        intent.putExtra("alarm", true);
        // Extras are added only for meaningful values: an id above zero and non-empty JSON.
        if (einsatzId > 0) {
            intent.putExtra(EXTRA_EINSATZ_ID, einsatzId);
        }
        if (alarmJson != null && !alarmJson.isEmpty()) {
            intent.putExtra(EXTRA_ALARM_JSON, alarmJson);
        }
        return intent;
    }

    private static PendingIntent alarmActivityPendingIntent(
            Context ctx, Intent base, int requestCode) {
        return AlarmLaunchHelper.activityPendingIntent(ctx, base, requestCode);
    }

    /** Quittier- und Antworten-Buttons der Benachrichtigung. */
    private static PendingIntent responseBroadcastPendingIntent(Context ctx,
            String action, long einsatzId, int requestSlot) {
        // Each button uses its own slot, so the three broadcasts get distinct request codes for
        // the same Einsatz, even though their Intents differ only in action.
        Intent intent = new Intent(ctx, AlarmResponseReceiver.class);
        intent.setAction(action);
        if (einsatzId > 0) intent.putExtra(EXTRA_EINSATZ_ID, einsatzId);
        int reqCode = pendingRequestCode(einsatzId, requestSlot);
        return PendingIntent.getBroadcast(ctx, reqCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Postet die Alarm-Notification (mit FullScreenIntent, falls erlaubt) und startet {@link AlarmActivity}.
     */
    public static void showFullscreenAlarm(Context ctx, String title, String text, String alarmJson) {
        // Also starts AlarmActivity directly after posting.
        showFullscreenAlarm(ctx, title, text, alarmJson, true);
    }

    /**
     * @param launchActivityFallback true → AlarmActivity zusätzlich direkt starten.
     */
    public static void showFullscreenAlarm(Context ctx, String title, String text, String alarmJson,
            boolean launchActivityFallback) {
        // Uses the application context for all system services and preferences. The screen is
        // woken before the checks and logging so a locked device lights up as early as possible.
        Context app = ctx.getApplicationContext();
        ensureChannels(app);
        wakeScreen(app);

        long einsatzId = parseEinsatzId(alarmJson);
        boolean postOk = canPostNotifications(app);

        // Read separately from notificationsAllowed so the logs and warnings can tell a disabled
        // master switch apart from a denied permission.
        boolean systemNotificationsEnabled = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager nmPre = app.getSystemService(NotificationManager.class);
                if (nmPre != null) {
                    systemNotificationsEnabled = nmPre.areNotificationsEnabled();
                }
            }
        } catch (Exception ignored) {}

        boolean notificationsAllowed = areNotificationsEnabled(app);
        boolean canFullScreen = canUseFullScreenIntent(app);

        boolean isForeground = AlarmBridgePlugin.isAppUiVisible(app);
        String appState = isForeground ? "FOREGROUND" : "BACKGROUND";
        core("=================================");
        core("ALARM WIRD AUSGELOEST");
        core("Channel: " + CHANNEL_ALARM);
        core("einsatzId=" + einsatzId + " state=" + appState);
        core("POST_NOTIFICATIONS=" + permissionLabel(postOk));
        core("SYSTEM_NOTIFICATIONS=" + systemNotificationsEnabled);
        core("FSI erlaubt = " + canFullScreen);
        core("OVERLAY=" + canDrawOverlays(app));

        log("Alarm received: ID=" + einsatzId);
        log("App state: " + appState);
        log("Android SDK: " + Build.VERSION.SDK_INT);
        log("POST_NOTIFICATIONS: " + permissionLabel(postOk));
        log("SYSTEM_NOTIFICATIONS_ENABLED: " + systemNotificationsEnabled);
        log("USE_FULL_SCREEN_INTENT: " + permissionLabel(canFullScreen));

        // Returns before any pending-launch mark, Intent or notification is created, so an alarm
        // screen already showing is left as it is.
        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) {
            core("SKIP – AlarmActivity already visible");
            log("Native alarm UI already visible – skip notification");
            return;
        }

        // The pending-launch mark is set before the launch Intent and the PendingIntents that can
        // start AlarmActivity are created.
        AlarmBridgePlugin.markNativeLaunchPending();
        Intent launchIntent = buildAlarmLaunchIntent(app, alarmJson, einsatzId);
        try {
            // Slots 1 to 3 wrap the same launch Intent for the content tap, the full-screen intent
            // and the open button. Their distinct request codes keep three separate
            // PendingIntents.
            int reqContent = pendingRequestCode(einsatzId, 1);
            int reqFullScreen = pendingRequestCode(einsatzId, 2);
            int reqOpen = pendingRequestCode(einsatzId, 3);
            PendingIntent contentIntent = alarmActivityPendingIntent(app, launchIntent, reqContent);
            PendingIntent fullScreenIntent = alarmActivityPendingIntent(app, launchIntent, reqFullScreen);
            PendingIntent openIntent = alarmActivityPendingIntent(app, launchIntent, reqOpen);
            core("FullScreenPendingIntent erstellt");

            PendingIntent accept = responseBroadcastPendingIntent(
                app, "com.vellevia.app.ALARM_ACTION_ACCEPT", einsatzId, 4);
            PendingIntent reject = responseBroadcastPendingIntent(
                app, "com.vellevia.app.ALARM_ACTION_DECLINE", einsatzId, 5);
            PendingIntent later = responseBroadcastPendingIntent(
                app, "com.vellevia.app.ALARM_ACTION_LATER", einsatzId, 6);

            String heading = title != null ? title : "NEUER EINSATZ";
            String body = text != null && !text.isEmpty()
                ? text : "VelleVia Alarmierung";

            // Without permission nothing is posted. A hint flag is stored and the UI is started
            // directly when the fallback is allowed. Returning here skips the notification
            // entirely.
            if (!notificationsAllowed) {
                core("FAIL – cannot notify (permission/system off)");
                if (!systemNotificationsEnabled) {
                    logW("App notifications DISABLED in system settings – FSI notify would be suppressed");
                } else {
                    logW("POST_NOTIFICATIONS denied – cannot post Full-Screen notification");
                }
                AlarmPrefs.setFullScreenIntentHintNeeded(app, true);
                if (launchActivityFallback) {
                    forceLaunchAlarmUi(ctx, launchIntent);
                }
                core("=================================");
                return;
            }
            // A missing full-screen grant still posts an ordinary alarm notification, with
            // instructions appended to its text and the hint flag set.
            if (!canFullScreen) {
                core("WARN – FSI erlaubt = false (Notification ohne FullScreenIntent)");
                logW("FullScreenIntent permission NOT GRANTED");
                body += "\n\nVollbild-Benachrichtigungen in den Systemeinstellungen aktivieren.";
                AlarmPrefs.setFullScreenIntentHintNeeded(app, true);
            } else {
                log("Creating FullScreenIntent");
            }

            NotificationCompat.Builder b =
                new NotificationCompat.Builder(app, CHANNEL_ALARM);
            b.setSmallIcon(AppResources.drawable.ic_stat_alarm);
            b.setContentTitle(heading);
            b.setContentText(body);
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            b.setPriority(NotificationCompat.PRIORITY_MAX);
            b.setCategory(NotificationCompat.CATEGORY_ALARM);
            b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            b.setContentIntent(contentIntent);
            b.setAutoCancel(false);
            b.setOngoing(true);
            b.setOnlyAlertOnce(false);
            b.setShowWhen(true);
            // No default sound and a null sound keep the notification silent. On API 26 and later,
            // vibration comes from the channel. The builder pattern here alternates 400 ms of
            // vibration with 200 ms pauses three times.
            b.setDefaults(0);
            b.setSound(null);
            b.setVibrate(new long[]{0, 400, 200, 400, 200, 400});
            b.setColor(0xFFDC2626);

            // Button order is accept, later, decline, open, each bound to its own PendingIntent.
            b.addAction(AppResources.drawable.ic_stat_alarm, "Komme", accept);
            b.addAction(AppResources.drawable.ic_stat_alarm, "Komme später", later);
            b.addAction(AppResources.drawable.ic_stat_alarm, "Kann nicht", reject);
            b.addAction(AppResources.drawable.ic_stat_alarm, "Alarm öffnen", openIntent);

            boolean unlocked = isUnlockedAndAwake(app);
            // The full-screen intent is attached only when it is allowed and the device is locked
            // or asleep. If it is not allowed on a locked device, neither branch applies and no
            // log line is written.
            if (canFullScreen && !unlocked) {
                b.setFullScreenIntent(fullScreenIntent, true);
                log("PendingIntent created (FSI → AlarmActivity)");
            } else if (unlocked) {
                log("Skip FullScreenIntent – Gerät entsperrt, kein Lockscreen");
            }

            int notifId = notificationIdForEinsatz(einsatzId);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                core("Notification wird jetzt gesendet id=" + notifId);
                // Posting under the same id as an earlier alarm for this Einsatz replaces that
                // notification rather than adding one.
                nm.notify(notifId, b.build());
                log("Alarm notification posted id=" + notifId);
                core("Notification posted OK");
                // The full-screen PendingIntent is also sent explicitly, but only in the case
                // where it was attached above and direct launches are allowed.
                if (canFullScreen && !unlocked && launchActivityFallback) {
                    AlarmLaunchHelper.sendFullScreenPendingIntent(ctx, fullScreenIntent);
                }
            } else {
                core("FAIL – NotificationManager null");
                logW("NotificationManager null – skip notify");
            }
            core("=================================");

            // When the fallback is off, the call only updates the posted notification and starts
            // no activity.
            if (launchActivityFallback) {
                forceLaunchAlarmUi(ctx, launchIntent);
            } else {
                log("Alarm notification refreshed (no extra launch)");
            }
        } catch (Exception ex) {
            core("FAIL – showFullscreenAlarm: " + ex.getMessage());
            logW("showFullscreenAlarm failed: " + ex.getMessage());
            // launchIntent is built before the try, so the direct launch can still be attempted
            // when building or posting the notification fails.
            if (launchActivityFallback) {
                forceLaunchAlarmUi(ctx, launchIntent);
            }
        }
    }
}
