/*
 * Brings the full-screen AlarmActivity to the user by several routes: a full-screen PendingIntent,
 * a direct startActivity, and a delayed overlay watchdog on the main thread.
 * ensureNativeAlarmVisible is the main entry point. It reads the pending alarm, tries a direct
 * start, and then arms either the 1500 ms watchdog or a 450 ms retry, depending on whether
 * overlays would be hidden and whether the app UI is in front. The watchdog runnable is shared
 * static state: each schedule replaces it, and cancelScheduled removes it. On Android 14 and
 * later, the background start paths attach ActivityOptions that allow background activity starts.
 */
package com.vellevia.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Einheitlicher Start fuer {@link AlarmActivity} -- FSI, direkter Start, PendingIntent.
 */
final class AlarmLaunchHelper {

    private static final String TAG = "AlarmLaunch";

    /**
     * cancelScheduled rebuilds PendingIntents with these request codes to cancel matching
     * AlarmManager entries; a PendingIntent matches only with the same request code and a
     * filter-equal intent.
     */
    private static final int REQ_ALARM_CLOCK_OP = 41017;
    private static final int REQ_ALARM_CLOCK_SHOW = 41018;
    private static final int REQ_EXACT_ACTIVITY = 41019;

    /**
     * Bound to the main looper, so every posted or delayed task here runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one watchdog is tracked at a time; it is replaced on each schedule and nulled when it
     * fires or is cancelled.
     */
    private static Runnable overlayWatchdog;

    private AlarmLaunchHelper() {}

    /**
     * Copies the payload so its extras carry over without changing the caller's intent, then
     * retargets the copy to AlarmActivity. CLEAR_TOP together with SINGLE_TOP reuses an
     * AlarmActivity already in the task instead of stacking a second one.
     */
    public static Intent buildLaunchIntent(Context ctx, Intent payload) {
        Intent launch = payload != null ? new Intent(payload) : new Intent();
        launch.setClass(ctx, AlarmActivity.class);
        launch.setAction("com.vellevia.app.ACTION_FULLSCREEN_ALARM");
        launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return launch;
    }

    /**
     * Same as buildLaunchIntent, except that REORDER_TO_FRONT replaces CLEAR_TOP, so an existing
     * AlarmActivity is moved forward without finishing the activities above it; used when an
     * Activity does the starting.
     */
    public static Intent buildForegroundLaunchIntent(Context ctx, Intent payload) {
        Intent launch = payload != null ? new Intent(payload) : new Intent();
        launch.setClass(ctx, AlarmActivity.class);
        launch.setAction("com.vellevia.app.ACTION_FULLSCREEN_ALARM");
        launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return launch;
    }

    public static PendingIntent activityPendingIntent(Context ctx, Intent payload, int requestCode) {
        Intent launch = buildLaunchIntent(ctx, payload);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // newest alarm payload wins.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Creator options exist only from Android 14; when they are null, the overload without
        // options is used.
        Bundle opts = creatorBalOptionsOrNull();
        if (opts != null) {
            return PendingIntent.getActivity(ctx, requestCode, launch, flags, opts);
        }
        return PendingIntent.getActivity(ctx, requestCode, launch, flags);
    }

    /**
     * Activities and services are returned unchanged so that the start is issued from that
     * component; any other context becomes the application context, and null stays null.
     */
    public static Context starterContext(Context ctx) {
        if (ctx == null) return null;
        if (ctx instanceof Activity || ctx instanceof Service) {
            return ctx;
        }
        return ctx.getApplicationContext();
    }

    public static int backgroundActivityStartMode() {
        return ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;
    }

    public static Bundle creatorBalOptionsOrNull() {
        // Returns null below Android 14 or when building the options throws, so callers must
        // handle null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null;
        try {
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setPendingIntentCreatorBackgroundActivityStartMode(backgroundActivityStartMode());
            return opts.toBundle();
        } catch (Throwable t) {
            Log.w(TAG, "creatorBalOptions: " + t.getMessage());
            return null;
        }
    }

    /**
     * A null PendingIntent is ignored; any send failure, including a cancelled PendingIntent, is
     * only logged.
     */
    public static void sendFullScreenPendingIntent(Context ctx, PendingIntent fsi) {
        if (fsi == null) return;
        Context bal = starterContext(ctx);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setPendingIntentBackgroundActivityStartMode(backgroundActivityStartMode());
                // From Android 14 the sender must also opt in to a background activity start, and
                // this bundle carries that opt-in.
                fsi.send(bal, 0, null, null, null, null, opts.toBundle());
            } else {
                fsi.send();
            }
            Log.i(TAG, "FSI PendingIntent.send() OK from " + bal.getClass().getSimpleName());
        } catch (Exception e) {
            Log.w(TAG, "FSI PendingIntent.send() FAIL: " + e.getMessage());
        }
    }

    /**
     * Runs immediately when already on the main thread and otherwise posts to it, so
     * tryDirectStartOnMain always executes on the UI thread.
     */
    public static void tryDirectStart(Context ctx, Intent payload) {
        Context bal = starterContext(ctx);
        StartTask task = new StartTask(bal, payload, StartTask.MODE_DIRECT);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /**
     * Starts nothing itself: it only re-arms the 1500 ms overlay watchdog, using the application
     * context.
     */
    public static void scheduleImmediateLaunch(Context ctx, Intent payload) {
        Context app = ctx.getApplicationContext();
        ensureOverlayWatchdog(app, payload);
    }

    public static void ensureNativeAlarmVisible(Context ctx) {
        if (ctx == null) return;
        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) return;

        Context app = ctx.getApplicationContext();
        String pendingJson = AlarmPrefs.peekPendingAlarmJson(app);
        if (pendingJson == null || pendingJson.isEmpty()) return;
        if (!AlarmPrefs.isPendingAlarmJsonActive(app, pendingJson)) return;

        long einsatzId = AlarmNotificationHelper.parseEinsatzId(pendingJson);
        // An id of 0 or less skips the handled check, so such alarms are not filtered out here.
        if (einsatzId > 0 && AlarmPrefs.isNativeHandled(app, einsatzId)) return;

        Intent launchIntent = AlarmNotificationHelper.buildAlarmLaunchIntent(app, pendingJson, einsatzId);

        Log.i(TAG, "ensureNativeAlarmVisible id=" + einsatzId
                + " overlayHidden=" + AlarmScreenGuard.overlayWouldBeHidden(app));

        // The direct start is tried in every path that gets past the guards above; the checks
        // below only choose which fallback to add.
        tryDirectStart(ctx, launchIntent);

        // When a camera or call would hide overlays, the overlay is removed and only the watchdog
        // remains; the watchdog then retries the direct start instead of showing an overlay.
        if (AlarmScreenGuard.overlayWouldBeHidden(app)) {
            AlarmOverlayHelper.dismiss(app);
            scheduleImmediateLaunch(ctx, launchIntent);
            return;
        }

        if (AlarmOverlayHelper.isShowing()) return;

        // If the app UI is in front, a single retry is posted 450 ms later; otherwise the 1500 ms
        // watchdog is armed.
        boolean foreground = AlarmBridgePlugin.isAppUiVisible(app);
        if (foreground) {
            handler.postDelayed(new IntentTask(ctx, launchIntent, 1), 450);
        } else {
            scheduleImmediateLaunch(ctx, launchIntent);
        }
    }

    /** The 450 ms retry of ensureNativeAlarmVisible while the app UI is in front. */
    static void runDelayedStart(Context ctx, Intent launchIntent) {
        Context app = ctx.getApplicationContext();
        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) return;
        tryDirectStart(ctx, launchIntent);
        // The overlay is shown as the fallback only when the activity is still not reported
        // visible and nothing would hide the overlay.
        if (!AlarmBridgePlugin.isNativeAlarmUiVisible()
                && !AlarmScreenGuard.overlayWouldBeHidden(app)) {
            AlarmOverlayHelper.show(app);
        }
    }

    public static void runDirectStartOnMain(Context ctx, Intent payload) {
        directStartOnMain(ctx, payload);
    }

    /**
     * Runs the watchdog body immediately; it nulls the tracked reference but does not remove a
     * runnable that is already posted to the handler.
     */
    public static void runOverlayWatchdog(Context app, Intent launchIntent) {
        overlayWatchdogFired(app, launchIntent);
    }

    /** Alias fuer {@link #scheduleImmediateLaunch}. */
    public static void scheduleFallbackIfNeeded(Context ctx, Intent payload) {
        Context app = ctx.getApplicationContext();
        ensureOverlayWatchdog(app, payload);
    }

    private static void ensureOverlayWatchdog(Context ctx, Intent launchIntent) {
        // Removing the old runnable first makes repeated calls push the watchdog back. For
        // example, calls at t=0 ms and t=1000 ms give a single run at t=2500 ms.
        if (overlayWatchdog != null) {
            handler.removeCallbacks(overlayWatchdog);
        }
        overlayWatchdog = new StartTask(ctx, launchIntent, StartTask.MODE_OVERLAY_WATCHDOG);
        handler.postDelayed(overlayWatchdog, 1500);
    }

    public static void cancelScheduled(Context ctx) {
        if (overlayWatchdog != null) {
            handler.removeCallbacks(overlayWatchdog);
            overlayWatchdog = null;
        }
        // Cancels are best-effort. AlarmManager matches by request code and intent filter equality
        // (action, class, data), not by extras, so the bare probe matches entries that carry any
        // payload.
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent probe = new Intent(ctx, AlarmActivity.class);
            am.cancel(activityPendingIntent(ctx, probe, REQ_ALARM_CLOCK_OP));
            am.cancel(activityPendingIntent(ctx, probe, REQ_ALARM_CLOCK_SHOW));
            am.cancel(activityPendingIntent(ctx, probe, REQ_EXACT_ACTIVITY));
        } catch (Exception e) {
            // ignore
        }
        // Reached after the cancels or after a swallowed exception, but not when getSystemService
        // returned null, because that path returns early.
        AlarmOverlayHelper.dismiss(ctx);
    }

    private static void overlayWatchdogFired(Context ctx, Intent launchIntent) {
        // Nulled first so that a later ensureOverlayWatchdog does not try to remove a runnable
        // that has already run.
        overlayWatchdog = null;
        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) return;

        // An overlay that would be hidden is useless, so the watchdog falls back to another direct
        // start.
        if (AlarmScreenGuard.overlayWouldBeHidden(ctx)) {
            Log.i(TAG, "Overlay watchdog skipped \u2013 camera/call hides overlays");
            tryDirectStart(ctx, launchIntent);
            return;
        }

        if (AlarmOverlayHelper.isShowing()) return;
        Log.i(TAG, "Overlay watchdog \u2013 Activity not visible");
        AlarmOverlayHelper.show(ctx);
    }

    private static void directStartOnMain(Context ctx, Intent payload) {
        StartTask.runOnMain(ctx, payload);
    }

    /**
     * Carries the start context and payload, and its mode chooses between a direct start and the
     * watchdog body; any other mode value does nothing.
     */
    private static final class StartTask implements Runnable {
        static final int MODE_DIRECT = 0;
        static final int MODE_OVERLAY_WATCHDOG = 1;

        private final Context ctx;
        private final Intent payload;
        private final int mode;

        StartTask(Context ctx, Intent payload, int mode) {
            this.ctx = ctx;
            this.payload = payload;
            this.mode = mode;
        }

        static void runOnMain(Context ctx, Intent payload) {
            tryDirectStartOnMain(ctx, payload);
        }

        @Override
        public void run() {
            switch (mode) {
                case MODE_DIRECT:
                    tryDirectStartOnMain(ctx, payload);
                    break;
                case MODE_OVERLAY_WATCHDOG:
                    overlayWatchdogFired(ctx, payload);
                    break;
            }
        }
    }

    /**
     * Start order: the given Activity, then the plugin's foreground Activity if it is not
     * finishing (both with the reorder-to-front intent), otherwise a Service or the application
     * context with the clear-top intent. Exceptions are logged and swallowed, so callers get no
     * failure signal.
     */
    private static void tryDirectStartOnMain(Context ctx, Intent payload) {
        Context app = ctx.getApplicationContext();
        try {
            Intent launch = buildForegroundLaunchIntent(app, payload);

            if (ctx instanceof Activity) {
                ((Activity) ctx).startActivity(launch);
                Log.i(TAG, "Direct startActivity (from Activity)");
                return;
            }

            Activity pluginActivity = AlarmBridgePlugin.foregroundActivityOrNull();
            if (pluginActivity != null && !pluginActivity.isFinishing()) {
                pluginActivity.startActivity(launch);
                Log.i(TAG, "Direct startActivity (plugin Activity)");
                return;
            }

            launch = buildLaunchIntent(app, payload);
            // Contexts that are not a Service fall back to the application context, which can
            // start activities because the launch intent carries NEW_TASK.
            Context startCtx = ctx instanceof Service ? ctx : app;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setPendingIntentBackgroundActivityStartMode(backgroundActivityStartMode());
                startCtx.startActivity(launch, opts.toBundle());
            } else {
                startCtx.startActivity(launch);
            }
            Log.i(TAG, "Direct startActivity (from " + startCtx.getClass().getSimpleName() + ")");
        } catch (Exception e) {
            Log.w(TAG, "direct start failed: " + e.getMessage());
        }
    }
}
