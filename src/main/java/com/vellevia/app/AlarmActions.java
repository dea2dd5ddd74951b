package com.vellevia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * Antworten auf einen Einsatz: beendet den Alarm auf dem Gerät und meldet die Antwort an den
 * Server. "accepted" übergibt den Einsatz zusätzlich an die Navigation der App.
 */
final class AlarmActions {

    private static final String TAG = "VelleVia.Alarm";

    private AlarmActions() {}

    /** Answer for the last Einsatz (notification actions); the work runs off the main thread. */
    public static void handle(Context ctx, String response) {
        Context app = ctx.getApplicationContext();
        long einsatzId = AlarmPrefs.getLastEinsatzId(app);
        new Thread(new PendingCallTask(app, response, einsatzId, 0)).start();
    }

    /** Blocks for the network call, so callers run it off the main thread. */
    public static void handle(Context ctx, long einsatzId, String response) {
        Context app = ctx.getApplicationContext();
        double[] coords = pendingCoords(app);
        endAlarm(app, einsatzId);
        if ("accepted".equals(response) && einsatzId > 0) {
            openNavigation(app, einsatzId, coords);
        }
        if (einsatzId <= 0) return;
        Double[] pos = AlarmLocationHelper.getLastKnownLatLng(app);
        boolean ok = AlarmApiClient.postEinsatzResponse(app, einsatzId, response,
                pos != null ? pos[0] : null, pos != null ? pos[1] : null);
        Log.i(TAG, "Antwort " + response + " id=" + einsatzId + " gesendet=" + ok);
    }

    /** Closes the alarm on the device without an answer to the server. */
    public static void dismissSilent(Context ctx, long einsatzId) {
        endAlarm(ctx.getApplicationContext(), einsatzId);
    }

    /** Route to the pending Einsatz in a maps app; false when it has no coordinates. */
    public static boolean openGoogleMapsRoute(Context ctx) {
        double[] coords = pendingCoords(ctx);
        if (coords == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.google.com/maps/dir/?api=1&travelmode=driving&destination="
                        + coords[0] + "," + coords[1]));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "route: " + e.getMessage());
            return false;
        }
    }

    private static void endAlarm(Context app, long einsatzId) {
        if (einsatzId > 0) {
            AlarmPrefs.setMutedEinsatzId(app, einsatzId);
            AlarmPrefs.setSoundFinishedEinsatzId(app, einsatzId);
            AlarmPrefs.setNativeHandledEinsatzId(app, einsatzId);
        }
        AlarmAudioPlayer.stopAndRestore(app);
        // Also cancels the launch watchdog and removes the overlay.
        AlarmNotificationHelper.cancelAlarmNotification(app);
        AlarmPrefs.consumePendingAlarmJson(app);
    }

    private static void openNavigation(Context app, long einsatzId, double[] coords) {
        AlarmPrefs.setOpenNavigation(app, einsatzId,
                coords != null ? coords[0] : Double.NaN, coords != null ? coords[1] : Double.NaN);
        Intent intent = new Intent(app, MainActivity.class);
        intent.setAction("com.vellevia.app.ACTION_OPEN_NAVIGATION");
        intent.putExtra(AlarmNotificationHelper.EXTRA_OPEN_NAV, true);
        intent.putExtra(AlarmNotificationHelper.EXTRA_EINSATZ_ID, einsatzId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        app.startActivity(intent);
    }

    /** Einsatz lat/lng of the pending alarm, else those of its map; null when there are none. */
    private static double[] pendingCoords(Context ctx) {
        try {
            JSONObject root = new JSONObject(AlarmPrefs.peekPendingAlarmJson(ctx));
            for (JSONObject o : new JSONObject[] {root.optJSONObject("einsatz"), root.optJSONObject("map")}) {
                if (o == null) continue;
                double lat = o.optDouble("lat");
                double lng = o.optDouble("lng");
                if (!Double.isNaN(lat) && !Double.isNaN(lng)) return new double[] {lat, lng};
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
