/*
 * Tracks whether the alarm overlay would be covered: by a call, judged from the AudioManager mode,
 * or by a camera in use, judged from a CameraManager availability callback that fills shared
 * static sets. startWatching registers the callback once and stopWatching unregisters it and
 * resets all state. When the last busy camera becomes available, retryPendingAlarm posts a check
 * to the main looper. That check re-shows the native alarm only if it is not already visible and
 * the pending JSON is still within its flash window.
 */
package com.vellevia.app;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Erkennt Telefonate und belegte Kameras, die den Alarm verdecken könnten,
 * und zeigt den ausstehenden Alarm nach Freigabe der Kamera erneut an.
 */
final class AlarmScreenGuard {

    private static final String TAG = "VelleVia.Alarm";
    /**
     * The same main-looper handler delivers camera callbacks and runs retries, so set changes and
     * retries both happen on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static CameraManager cameraManager;
    private static CameraManager.AvailabilityCallback cameraCb;
    private static boolean cameraWatching;

    /**
     * Holds the IDs of cameras currently reported unavailable; any entry at all makes
     * isCameraInUse true.
     */
    private static final Set<String> unavailableCameras =
            Collections.synchronizedSet(new HashSet<>());
    /**
     * A camera is recorded as unavailable only after it has been reported available at least once,
     * so a camera first seen as unavailable is not counted.
     */
    private static final Set<String> seenAvailable =
            Collections.synchronizedSet(new HashSet<>());

    private AlarmScreenGuard() {}

    // ---- Telefonie / Kamera-Erkennung (für Retry-Entscheidungen) ---------------

    public static boolean isInCall(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            // Ringtone and in-communication modes count as a call too; a missing service or any
            // exception yields false.
            int m = am.getMode();
            return m == AudioManager.MODE_IN_CALL
                    || m == AudioManager.MODE_IN_COMMUNICATION
                    || m == AudioManager.MODE_RINGTONE;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCameraInUse() {
        return !unavailableCameras.isEmpty();
    }

    public static boolean overlayWouldBeHidden(Context ctx) {
        return isInCall(ctx) || isCameraInUse();
    }

    // ---- Retry ------------------------------------------------------------------

    private static void ensurePendingAlarmVisible(Context ctx) {
        // Returns early if the native alarm UI is already shown, if no alarm is pending, or if the
        // pending alarm's window has expired.
        if (AlarmBridgePlugin.isNativeAlarmUiVisible()) return;
        String pending = AlarmPrefs.peekPendingAlarmJson(ctx);
        if (pending == null || pending.isEmpty()) return;
        if (!AlarmPrefs.isPendingAlarmJsonActive(ctx, pending)) return;
        AlarmLaunchHelper.ensureNativeAlarmVisible(ctx);
    }

    /**
     * Zeigt einen noch aktiven ausstehenden Alarm erneut an (auf dem Main-Thread).
     */
    public static void retryPendingAlarm(Context ctx) {
        if (ctx == null) return;
        // Posting moves the check onto the main thread from any caller thread; it runs later, not
        // before this method returns.
        main.post(() -> ensurePendingAlarmVisible(ctx));
    }

    // ---- Status-Callbacks ------------------------------------------------------

    public static void startWatching(Context ctx) {
        // A second call while already watching does nothing; cameraWatching is set only once
        // registration succeeds.
        if (ctx == null || cameraWatching) return;
        try {
            cameraManager = (CameraManager) ctx.getApplicationContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) return;
            cameraCb = new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(String id) {
                    if (id == null) return;
                    // The in-use state is sampled before the removal, so a retry fires only on the
                    // change from some busy cameras to none. With two busy cameras, releasing the
                    // first does nothing and releasing the second triggers the retry.
                    boolean wasUnavailable = isCameraInUse();
                    seenAvailable.add(id);
                    unavailableCameras.remove(id);
                    if (wasUnavailable && !isCameraInUse()) {
                        Log.i(TAG, "Camera released – retry native alarm");
                        retryPendingAlarm(ctx.getApplicationContext());
                    }
                }

                @Override
                public void onCameraUnavailable(String id) {
                    if (id == null) return;
                    if (seenAvailable.contains(id)) {
                        unavailableCameras.add(id);
                    }
                }
            };
            // Below API 23 nothing is registered, so cameraWatching stays false and isCameraInUse
            // stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.registerAvailabilityCallback(cameraCb, main);
                cameraWatching = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "camera watch: " + e.getMessage());
        }
    }

    public static void stopWatching() {
        try {
            if (cameraManager != null && cameraCb != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.unregisterAvailabilityCallback(cameraCb);
            }
        } catch (Exception ignored) {}
        // State is reset even if unregistering threw, so a later startWatching registers afresh.
        cameraWatching = false;
        cameraCb = null;
        cameraManager = null;
        unavailableCameras.clear();
        seenAvailable.clear();
    }
}
