/*
 * Returns the newest cached location across the enabled providers as a latitude/longitude pair,
 * without requesting a new fix. The permission check runs first. A missing permission, no
 * LocationManager, no cached fix or any exception each yields null instead of an error.
 */
package com.vellevia.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Letzte bekannte Position ohne GPS-Abfrage beim Alarm.
 */
final class AlarmLocationHelper {

    private AlarmLocationHelper() {}

    /**
     * The result is a two-element array {latitude, longitude} or null, so callers must check for
     * null.
     */
    public static Double[] getLastKnownLatLng(Context ctx) {
        if (!hasLocationPermission(ctx)) return null;
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;

            Location best = null;
            // getProviders(true) lists only enabled providers. Fixes are compared only by getTime,
            // so a fix with time 5000 beats one with time 3000 whatever their accuracy.
            for (String provider : lm.getProviders(true)) {
                // A failing provider is skipped so that the remaining providers can still supply a
                // fix.
                try {
                    @SuppressWarnings("MissingPermission")
                    Location loc = lm.getLastKnownLocation(provider);
                    if (loc == null) continue;
                    if (best == null || loc.getTime() > best.getTime()) {
                        best = loc;
                    }
                } catch (Exception ignored) {
                    // Provider nicht verfuegbar
                }
            }
            if (best == null) return null;
            return new Double[]{ best.getLatitude(), best.getLongitude() };
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean hasLocationPermission(Context ctx) {
        // Before Android 6 permissions were granted at install, so no runtime check applies; from
        // then on, either fine or coarse permission is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
