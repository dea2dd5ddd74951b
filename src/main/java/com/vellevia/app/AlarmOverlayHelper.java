/*
 * Displays the pending alarm's native UI as a full-screen system overlay window and removes it
 * again. show runs the permission, camera/call and pending-alarm checks on the caller's thread,
 * then posts deferred work to the main looper. showOnMain inflates and binds the view, starts its
 * timers and adds the window. All state is static and shared: the showing flag, the view, the
 * window manager and the cancelTimers callback, which removeOverlayNow runs and resets before
 * clearing the rest.
 */
package com.vellevia.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Shows the native alarm UI for the pending alarm as a system overlay window.
 */
final class AlarmOverlayHelper {

    private static final String TAG = "VelleVia.Alarm";

    /**
     * Main-looper handler used both to defer the overlay work and as the timer handler passed to
     * AlarmNativeUi.startTimers.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Volatile so that a read in show, which may run off the main thread, sees the value last
     * written when the overlay was added or removed.
     */
    private static volatile boolean showing = false;
    /**
     * Id of the alarm bound to the overlay, or -1 when the payload's einsatz has no id; the Host
     * callbacks read this field when they fire, not a copy taken at bind time.
     */
    private static long overlayEinsatzId = -1L;
    private static View overlayView;
    private static WindowManager windowManager;

    /**
     * A no-op until showOnMain installs the real canceller, so running it with no overlay shown
     * does nothing.
     */
    private static Runnable cancelTimers = () -> {};
    private static long shownAtElapsed = 0L;

    private AlarmOverlayHelper() {}

    /** Whether the alarm overlay is currently on screen. */
    public static boolean isShowing() {
        return showing;
    }

    /**
     * Shows the pending alarm as a system overlay, unless it is already shown, the native alarm UI
     * is visible, overlay permission is missing or the system would hide the overlay.
     */
    public static void show(Context context) {
        Context appCtx = context.getApplicationContext();

        if (showing) {
            return;
        }

        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(appCtx)) {
            Log.i(TAG, "Overlay skipped – no SYSTEM_ALERT_WINDOW");
            return;
        }

        // Android hides overlay windows while camera or call is active.
        if (AlarmScreenGuard.overlayWouldBeHidden(appCtx)) {
            Log.i(TAG, "Overlay skipped – camera or phone call (system hides overlay windows)");
            return;
        }

        // Returns early when no pending alarm is stored or it is no longer active, so no empty
        // overlay is posted.
        String json = AlarmPrefs.peekPendingAlarmJson(appCtx);
        if (json == null || json.isEmpty()) return;
        if (!AlarmPrefs.isPendingAlarmJsonActive(appCtx, json)) return;

        main.post(new DeferredTask(appCtx, json, 1));
    }

    static void showOnMain(Context appCtx, String json) {
        // Checked again because the overlay or the native UI may have appeared between the post in
        // show and this run.
        if (showing) return;
        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) {
            return;
        }

        try {
            JSONObject payload  = new JSONObject(json);
            JSONObject einsatz  = payload.optJSONObject("einsatz");
            if (einsatz == null) return;

            overlayEinsatzId = einsatz.optLong("id", -1L);
            final boolean warntag = AlarmNativeUi.isWarntag(einsatz);

            windowManager = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return;

            // API 26+ requires TYPE_APPLICATION_OVERLAY for overlay windows.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            int baseFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            // The lock-screen flags are added only if the keyguard is up right now; locking the
            // device later does not change the flags of this window.
            if (AlarmNotificationHelper.isKeyguardShowing(appCtx)) {
                baseFlags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            }

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    baseFlags,
                    android.graphics.PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.CENTER;
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            Context themed = new ContextThemeWrapper(appCtx, R.style.AppTheme_Alarm);
            View root = LayoutInflater.from(themed).inflate(AlarmNativeUi.layoutRes(einsatz), null);

            AlarmNativeUi.Host host = new AlarmNativeUi.Host() {
                @Override
                public void onRespond(String status) {
                    respond(appCtx, overlayEinsatzId, status);
                }

                @Override
                public void onAutoClose() {
                    // A warntag auto-close records the id as dismissed and removes the overlay
                    // without starting the background task that silentClose starts; other alarms
                    // go through silentClose.
                    if (warntag) {
                        cancelTimers.run();
                        AlarmPrefs.setNativeUiDismissedEinsatzId(appCtx, overlayEinsatzId);
                        dismiss(appCtx);
                    } else {
                        silentClose(appCtx, overlayEinsatzId);
                    }
                }

                @Override
                public void onRoute() {
                    if (!AlarmActions.openGoogleMapsRoute(appCtx)) {
                        Toast.makeText(appCtx,
                                "Keine Einsatzkoordinaten für Route",
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSilentClose() {
                    silentClose(appCtx, overlayEinsatzId);
                }
            };

            AlarmNativeUi.bind(root, einsatz, host);

            shownAtElapsed = SystemClock.elapsedRealtime();
            // Timers start before addView; if addView throws, the catch below runs
            // removeOverlayNow, which cancels them.
            cancelTimers = AlarmNativeUi.startTimers(main, root, warntag, host);

            windowManager.addView(root, params);
            overlayView = root;
            // Set only after addView succeeds, so a failed add lets a later show try again.
            showing = true;
            AlarmBridgePlugin.markNativeLaunchPending();

            Log.i(TAG, "Alarm overlay shown id=" + overlayEinsatzId + " warntag=" + warntag);

            // Start alarm audio unless it is already playing
            try {
                // Audio failures are caught here on their own, so they cannot reach the outer
                // catch and remove an overlay that is already on screen.
                String soundUrl = payload.optString("soundUrl", "");
                if (!soundUrl.isEmpty() && !AlarmAudioPlayer.isPlaying()) {
                    AlarmAudioPlayer.play(appCtx, soundUrl, overlayEinsatzId);
                }
            } catch (Exception ignored) {}

        } catch (Exception e) {
            Log.e(TAG, "overlay show failed: " + e.getMessage(), e);
            // Timers of an overlay that was never added must not auto-close the alarm.
            removeOverlayNow();
        }
    }

    private static void respond(Context context, long einsatzId, String status) {
        // Timers are cancelled at once while the removal is only posted, so no auto-close can fire
        // in between; the status is then handled on a new thread off the main looper.
        cancelTimers.run();
        dismiss(context);
        new Thread(new PendingCallTask(context, status, einsatzId, 0)).start();
    }

    private static void silentClose(Context context, long einsatzId) {
        cancelTimers.run();
        dismiss(context);
        new Thread(new AlarmIdTask(context, einsatzId, 1)).start();
    }

    static void removeOverlayNow() {
        cancelTimers.run();
        // Reset to a no-op so that a second call does not run the old canceller again.
        cancelTimers = () -> {};
        try {
            if (overlayView != null && windowManager != null) {
                windowManager.removeViewImmediate(overlayView);
            }
        } catch (Exception ignored) {}
        // Cleared even if the removal threw, so a stale showing flag cannot block the next show.
        overlayView   = null;
        windowManager = null;
        showing       = false;
    }

    /** Makes a shown overlay visible again; main thread only. */
    static void showOverlayOnMain() {
        if (overlayView != null) overlayView.setVisibility(View.VISIBLE);
    }

    /** Lays a shown overlay out again with its window parameters; main thread only. */
    static void refreshOverlayOnMain() {
        if (overlayView != null && windowManager != null) {
            windowManager.updateViewLayout(overlayView, overlayView.getLayoutParams());
        }
    }

    /**
     * Removes the overlay; the removal runs on the main thread.
     */
    public static void dismiss(Context context) {
        // The removal is posted, so a caller on any thread returns before the overlay disappears.
        main.post(new AlarmActionTask(2));
    }
}
