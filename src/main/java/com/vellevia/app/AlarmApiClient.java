/*
 * Sends the user's response to an Einsatz to the configured server as a JSON POST, authenticated
 * with a token stored in AlarmPrefs. postEinsatzResponse reads server and token through
 * readCredentials, builds the body with optional coordinates, writes it with a fixed length, reads
 * and discards the reply and reports success only for a 2xx status. Missing credentials and every
 * exception yield false, so callers get no exception from this class.
 */
package com.vellevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AlarmApiClient {
  private static final String TAG = "VelleVia.Alarm";

  private AlarmApiClient() {}

  /** Posts the response for an Einsatz; true on a 2xx reply. */
  public static boolean postEinsatzResponse(
      Context context,
      long einsatzId,
      String responseValue,
      Double lat,
      Double lng
  ) {
    SharedCredentials creds = readCredentials(context);
    // With no usable server or token nothing is sent and the call reports failure at once.
    if (creds == null) return false;

    String base = creds.server.replaceAll("/+$", "");
    try {
      JSONObject json = new JSONObject();
      json.put("response", responseValue);
      // Coordinates are sent only as a pair; if either is null both are left out.
      if (lat != null && lng != null) {
        json.put("lat", lat);
        json.put("lng", lng);
      }

      String urlStr = base + "/api/mobile/einsatz/" + einsatzId + "/response";
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(urlStr).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-VelleVia-App", "1");
        connection.setRequestProperty("X-Mobile-Token", creds.token);

        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so non-ASCII response text
        // still matches the declared Content-Length.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream os = connection.getOutputStream()) {
          os.write(payload);
        }

        int code = connection.getResponseCode();
        // For 4xx and 5xx replies getInputStream throws, so the error stream is read instead; the
        // body is only drained and discarded because the status code alone decides the result.
        InputStream errStream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (errStream != null) {
          try (BufferedReader reader = new BufferedReader(
              new InputStreamReader(errStream, StandardCharsets.UTF_8))) {
            while (reader.readLine() != null) {
              // drain body
            }
          }
        }
        Log.i(TAG, "postEinsatzResponse id=" + einsatzId + " resp=" + responseValue + " code=" + code);
        // Only 200 to 299 count as success; for example 204 gives true, while 302 or 401 give
        // false.
        return code >= 200 && code < 300;
      } finally {
        if (connection != null) connection.disconnect();
      }
    } catch (Exception e) {
      Log.w(TAG, "postEinsatzResponse failed: " + e.getMessage());
      return false;
    }
  }

  @Nullable
  private static SharedCredentials readCredentials(Context context) {
    SharedPreferences p = AlarmPrefs.get(context);
    String server = p.getString(AlarmPrefs.KEY_SERVER, null);
    String token = p.getString(AlarmPrefs.KEY_TOKEN, null);
    // Both values must be present and non-empty; an empty string in either is treated the same as
    // a missing preference.
    if (server == null || token == null || server.isEmpty() || token.isEmpty()) return null;
    return new SharedCredentials(server, token);
  }

  /**
   * Pair of server base URL and token read from preferences; the package-private fields are read
   * directly by postEinsatzResponse.
   */
  public static final class SharedCredentials {
    final String server;
    final String token;

    public SharedCredentials(String server, String token) {
      this.server = server;
      this.token = token;
    }
  }
}
