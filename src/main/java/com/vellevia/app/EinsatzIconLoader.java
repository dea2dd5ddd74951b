/*
 * Loads an Einsatz icon into an ImageView on a background thread pool. It first tries the
 * Einsatz's own iconUrl2x or iconUrl, made absolute with the stored server URL. Otherwise it asks
 * the server's einsatz-icon endpoint for a URL by einsatzart (or title) and source_type, then
 * downloads and decodes the bitmap. The result is posted back to the main thread and applied only
 * if the view's tag still holds this request's sequence number. Any failure leaves the current
 * image in place.
 */
package com.vellevia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Lädt das Einsatz-Icon (direkt oder über den Server-Endpunkt einsatz-icon) in ein ImageView.
 * Tint und Farbfilter werden entfernt, damit das Icon in Originalfarben erscheint.
 */
final class EinsatzIconLoader {

    private static final String TAG = "VelleVia.Alarm";
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A counter shared by all views; each bind takes the next value, and that value identifies the
     * newest request.
     */
    private static int seq;

    private EinsatzIconLoader() {}

    /**
     * Lädt das Icon im Hintergrund; gesetzt wird nur das zuletzt für den View angeforderte.
     */
    public static void bind(Context ctx, ImageView icon, JSONObject einsatz) {
        if (icon == null || einsatz == null) return;
        final int mySeq = ++seq;
        // Views without an id are tagged under the alarm_einsatz_icon resource id.
        final int viewKey = icon.getId() != View.NO_ID
                ? icon.getId()
                : R.id.alarm_einsatz_icon;
        icon.setTag(viewKey, mySeq);
        final String preferredUrl = firstNonEmpty(
                einsatz.optString("iconUrl2x", ""),
                einsatz.optString("iconUrl", ""));
        final String einsatzart = firstNonEmpty(
                einsatz.optString("einsatzart", ""),
                einsatz.optString("title", ""));
        final String source = einsatz.optString("source_type", "");

        // URL resolution and download run on the cached pool; only the final view update goes back
        // to MAIN.
        IO.execute(() -> {
            Bitmap bmp = null;
            try {
                String url = toAbsolute(ctx, preferredUrl);
                // The lookup request is made only when the Einsatz carries no usable icon URL of
                // its own.
                if (url == null || url.isEmpty()) {
                    url = fetchIconUrl(ctx, einsatzart, source);
                }
                if (url != null && !url.isEmpty()) {
                    bmp = downloadBitmap(url);
                }
            } catch (Exception e) {
                Log.w(TAG, "icon load: " + e.getMessage());
            }
            final Bitmap finalBmp = bmp;
            MAIN.post(() -> {
                Object tag = icon.getTag(viewKey);
                // Drops stale results: if bind runs twice on one view, the tag holds 2, and a late
                // result from request 1 is discarded.
                if (!(tag instanceof Integer) || (int) tag != mySeq) return;
                if (finalBmp != null) {
                    icon.setImageTintList(null);
                    icon.setColorFilter(null);
                    icon.setImageBitmap(finalBmp);
                }
                // null: Platzhalter bleibt.
            });
        });
    }

    private static String fetchIconUrl(Context ctx, String einsatzart, String sourceType) {
        String base = serverBase(ctx);
        if (base == null) return null;
        HttpURLConnection conn = null;
        try {
            // Null inputs are sent as empty query values rather than being omitted.
            String encodedArt =
                    URLEncoder.encode(einsatzart != null ? einsatzart : "", "UTF-8");
            String encodedSrc =
                    URLEncoder.encode(sourceType != null ? sourceType : "", "UTF-8");
            String urlStr =
                    base + "/api/mobile/einsatz-icon?einsatzart=" + encodedArt + "&source=" + encodedSrc;
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Any non-2xx status, like any exception below, ends in null, so the caller skips the
            // download.
            if (code < 200 || code >= 300) return null;
            String body = readAll(conn.getInputStream());
            JSONObject meta = new JSONObject(body);
            String url = firstNonEmpty(
                    meta.optString("iconUrl2x", ""),
                    meta.optString("iconUrl", ""));
            return toAbsolute(ctx, url);
        } catch (Exception e) {
            Log.w(TAG, "einsatz-icon meta: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static Bitmap downloadBitmap(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Redirects are followed, so the icon may be served from a URL other than the one
            // requested.
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream in = conn.getInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeStream returns null for data it cannot decode, which the caller treats as no
            // icon.
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            conn.disconnect();
        }
    }

    private static String toAbsolute(Context ctx, String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        // The literal text "null", as produced for JSON nulls, counts as no URL.
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return null;
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed;
        String base = serverBase(ctx);
        if (base == null) return null;
        // A relative path such as icons/a.png becomes /icons/a.png before being appended to the
        // server base.
        if (!trimmed.startsWith("/")) trimmed = "/" + trimmed;
        return base + trimmed;
    }

    private static String firstNonEmpty(String a, String b) {
        // Returns an empty string, never null, when neither value is usable.
        if (a != null && !a.isEmpty() && !"null".equalsIgnoreCase(a)) return a;
        if (b != null && !b.isEmpty() && !"null".equalsIgnoreCase(b)) return b;
        return "";
    }

    private static String readAll(InputStream in) throws Exception {
        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        return sb.toString();
    }

    private static String serverBase(Context ctx) {
        String server = AlarmPrefs.get(ctx).getString(AlarmPrefs.KEY_SERVER, null);
        if (server == null || server.isEmpty()) return null;
        // All trailing slashes are stripped, so joining with a path that starts with a slash gives
        // exactly one slash.
        return server.replaceAll("/+$", "");
    }
}
