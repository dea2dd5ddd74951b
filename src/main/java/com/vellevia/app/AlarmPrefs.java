/*
 * Persists alarm monitoring settings and per-Einsatz suppression state in one private
 * SharedPreferences file, through static getters and setters that callers reach with any Context.
 * saveMonitoring and clearMonitoring switch monitoring on and off. The pending alarm JSON is
 * stored, peeked or consumed. Several stored Einsatz IDs (muted, natively handled, UI dismissed,
 * sound finished) are compared against a given ID to decide what to suppress. Whether an alarm is
 * still open is computed from its created_at timestamp plus the stored flash duration, which
 * remainingFlashMsFor parses through several fallback formats. Writes use apply, so they are
 * queued rather than committed before the call returns.
 */
package com.vellevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Alarm-Einstellungen und Einsatz-Status in SharedPreferences.
 * Das Alarm-Fenster läuft ab einsatz.created_at für flash_ms; ein gesetztes ended_at beendet es.
 */
final class AlarmPrefs {
    /**
     * The key strings are part of the stored file: changing one makes previously saved values
     * unreachable, and EinsatzIconLoader reads KEY_SERVER directly.
     */
    static final String KEY_ENABLED = "enabled";
    static final String KEY_VOLUME_CONTROL = "volume_control_enabled";
    static final String KEY_SHORT_TONE = "short_tone_enabled";
    static final String KEY_FSI_HINT_NEEDED = "fsi_hint_needed";
    static final String KEY_SERVER = "server_url";
    static final String KEY_TOKEN = "token";
    static final String KEY_POLL_MS = "poll_ms";
    static final String KEY_FLASH_MS = "flash_ms";
    static final String KEY_LAST_ID = "last_einsatz_id";
    static final String KEY_OPEN_NAV_ID = "open_nav_einsatz_id";

    /** Stumm-Override pro Einsatz. */
    static final String KEY_MUTED_EINSATZ_ID = "muted_einsatz_id";
    /** Nativ verarbeiteter Einsatz. */
    static final String KEY_NATIVE_HANDLED_ID = "native_handled_einsatz_id";
    /** Einsatz, dessen native UI geschlossen wurde. */
    static final String KEY_NATIVE_UI_DISMISSED_ID = "native_ui_dismissed_einsatz_id";
    static final String KEY_OPEN_NAV_LAT = "open_nav_lat";
    static final String KEY_OPEN_NAV_LNG = "open_nav_lng";
    /**
     * Every accessor goes through get, so all keys live in this single file.
     */
    static final String PREFS = "cd_alarm_bridge";
    /** Ausstehender Alarm als JSON. */
    static final String KEY_PENDING_JSON = "pending_alarm_json";

    private AlarmPrefs() {}

    /**
     * Goes through the application context, so every caller reaches the same preferences file
     * whatever Context it holds.
     */
    public static SharedPreferences get(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Monitoring counts as enabled only when the flag is true and a token is stored;
     * clearMonitoring removes the token as well as clearing the flag.
     */
    public static boolean isEnabled(Context context) {
        SharedPreferences p = get(context);
        return p.getBoolean(KEY_ENABLED, false)
                && p.getString(KEY_TOKEN, null) != null;
    }

    /**
     * Lower bounds are enforced on write: a pollMs of 500 is stored as 2000 and a flashMs of 1000
     * as 5000, while larger values pass through unchanged.
     */
    public static void saveMonitoring(
            Context context,
            String serverUrl,
            String token,
            int pollMs,
            long flashMs
    ) {
        get(context).edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_SERVER, serverUrl)
                .putString(KEY_TOKEN, token)
                .putInt(KEY_POLL_MS, Math.max(2000, pollMs))
                .putLong(KEY_FLASH_MS, Math.max(5000L, flashMs))
                .apply();
    }

    /**
     * Besides switching off, this drops the pending alarm and every suppression marker; the server
     * URL, intervals, last-seen ID and navigation entries stay.
     */
    public static void clearMonitoring(Context context) {
        get(context).edit()
                .putBoolean(KEY_ENABLED, false)
                .remove(KEY_TOKEN)
                .remove(KEY_PENDING_JSON)
                .remove(KEY_MUTED_EINSATZ_ID)
                .remove(KEY_SOUND_FINISHED_ID)
                .remove(KEY_NATIVE_HANDLED_ID)
                .remove(KEY_NATIVE_UI_DISMISSED_ID)
                .apply();
    }

    public static boolean isVolumeControlEnabled(Context context) {
        return get(context).getBoolean(KEY_VOLUME_CONTROL, false);
    }

    public static void setVolumeControlEnabled(Context context, boolean enabled) {
        get(context).edit().putBoolean(KEY_VOLUME_CONTROL, enabled).apply();
    }

    public static boolean isShortToneEnabled(Context context) {
        return get(context).getBoolean(KEY_SHORT_TONE, false);
    }

    public static void setShortToneEnabled(Context context, boolean enabled) {
        get(context).edit().putBoolean(KEY_SHORT_TONE, enabled).apply();
    }

    /** Hinweis „Vollbild freigeben“ erforderlich. */
    public static boolean isFullScreenIntentHintNeeded(Context context) {
        return get(context).getBoolean(KEY_FSI_HINT_NEEDED, false);
    }

    public static void setFullScreenIntentHintNeeded(Context context, boolean needed) {
        get(context).edit().putBoolean(KEY_FSI_HINT_NEEDED, needed).apply();
    }

    /** Ausstehenden Alarm (JSON) merken. */
    public static void setPendingAlarmJson(Context context, String alarmJson) {
        get(context).edit().putString(KEY_PENDING_JSON, alarmJson).apply();
    }

    public static String peekPendingAlarmJson(Context context) {
        return get(context).getString(KEY_PENDING_JSON, null);
    }

    /**
     * Reads and then removes the value, so a pending alarm is handed out once and a second call
     * returns null.
     */
    public static String consumePendingAlarmJson(Context context) {
        SharedPreferences prefs = get(context);
        String json = prefs.getString(KEY_PENDING_JSON, null);
        if (json != null) {
            prefs.edit().remove(KEY_PENDING_JSON).apply();
        }
        return json;
    }

    /** Nur wenn echt offener Alarm (ended_at NULL, Flash-Fenster aktiv). */
    public static boolean isPendingAlarmJsonActive(Context context, String alarmJson) {
        // Null, empty or malformed JSON, or a missing einsatz object, all yield false.
        if (alarmJson == null || alarmJson.isEmpty()) return false;
        try {
            JSONObject root = new JSONObject(alarmJson);
            JSONObject einsatz = root.optJSONObject("einsatz");
            return isAlarmWindowActive(context, einsatz);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Server-Payload: einsatz.created_at = Eröffnung des Einsatzes.
     * Offen solange ended_at fehlt und created_at + flash_ms noch mindestens 400 ms entfernt ist.
     */
    public static boolean isAlarmWindowActive(Context context, JSONObject einsatz) {
        if (einsatz == null) return false;
        // A JSON null, an empty string and the literal text "null" all count as not ended; any
        // other ended_at value closes the window immediately.
        if (einsatz.has("ended_at") && !einsatz.isNull("ended_at")) {
            String endedAt = einsatz.optString("ended_at", "");
            if (endedAt != null && !endedAt.isEmpty() && !"null".equalsIgnoreCase(endedAt)) {
                return false;
            }
        }
        // created_at is read first and createdAt is the fallback key; if neither is usable,
        // remainingFlashMsFor returns the full flash duration, so an Einsatz without a start time
        // counts as open.
        String created = einsatz.optString("created_at", einsatz.optString("createdAt", ""));
        // A window with under 400 ms left is already treated as closed: with a flash of 45000 ms
        // and a start 44700 ms ago, 300 ms remain and the result is false.
        return remainingFlashMs(context, created) >= 400L;
    }

    public static long getFlashMs(Context context) {
        // Defaults to 45000 ms when unset and is floored again at 5000 ms, so a smaller value
        // written directly under KEY_FLASH_MS is never returned.
        return Math.max(5000L, get(context).getLong(KEY_FLASH_MS, 45_000L));
    }

    /**
     * Verbleibende Overlay-Sichtbarkeit relativ zum Einsatz-Start (created_at).
     */
    public static long remainingFlashMsFor(String createdAt, long flashMs) {
        // The result is the start time plus flash, minus now, and is never negative: with a flash
        // of 45000 ms and a start 30000 ms ago it is 15000. A start in the future yields more than
        // flash.
        long flash = Math.max(5000L, flashMs);
        // Blank input gives the full flash, as do strings that no branch below can parse.
        if (createdAt == null || createdAt.trim().isEmpty()) {
            return flash;
        }
        String trimmed = createdAt.trim();
        // Strings with a zone marker (Z or a ±hh:mm offset) are read as absolute instants. A space
        // separator is turned into T first, and an offset such as +0100 gets its colon.
        if (trimmed.endsWith("Z") || trimmed.endsWith("z")
                || trimmed.contains("+") || trimmed.matches(".*[+-]\\d{2}:\\d{2}$")) {
            try {
                Instant start = OffsetDateTime.parse(trimmed.replace(' ', 'T')
                        .replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2")).toInstant();
                long endMs = start.toEpochMilli() + flash;
                return Math.max(0L, endMs - System.currentTimeMillis());
            } catch (Exception ignored) {
                // A failed parse in the zoned branch returns flash at once, without trying the
                // local-time branches.
                return flash;
            }
        }
        // Text without a zone marker is read as device-local time; T becomes a space and
        // everything from the first dot on is dropped, so fractional seconds such as .123 are
        // ignored.
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getDefault());
            String clean = trimmed.replace('T', ' ').replaceAll("\\..*$", "");
            // DateFormat.parse reads from the start of the text and need not consume all of it; if
            // it throws, control falls through to the ISO LocalDateTime attempt, which also uses
            // the system default zone.
            Date parsed = fmt.parse(clean);
            if (parsed != null) {
                return Math.max(0L, parsed.getTime() + flash - System.currentTimeMillis());
            }
        } catch (Exception ignored) {
        }
        long startMs;
        try {
            LocalDateTime ldt = LocalDateTime.parse(
                    trimmed.replace(' ', 'T').replaceAll("\\..*$", ""));
            ZonedDateTime z = ldt.atZone(ZoneId.systemDefault());
            startMs = z.toInstant().toEpochMilli();
        } catch (Exception ignored) {
            return flash;
        }
        long endMs = startMs + flash;
        return Math.max(0L, endMs - System.currentTimeMillis());
    }

    public static long remainingFlashMs(Context context, String createdAt) {
        return remainingFlashMsFor(createdAt, getFlashMs(context));
    }

    public static long getLastEinsatzId(Context context) {
        return get(context).getLong(KEY_LAST_ID, -1L);
    }

    /**
     * Storing an ID that differs from the previous one also drops the natively-handled marker, so
     * a new Einsatz is not suppressed by the old marker; re-storing the same ID keeps it.
     */
    public static void setLastEinsatzId(Context context, long id) {
        SharedPreferences p = get(context);
        long previous = p.getLong(KEY_LAST_ID, -1L);
        SharedPreferences.Editor e = p.edit().putLong(KEY_LAST_ID, id);
        if (previous != id) {
            e.remove(KEY_NATIVE_HANDLED_ID);
        }
        e.apply();
    }

    public static long getMutedEinsatzId(Context context) {
        return get(context).getLong(KEY_MUTED_EINSATZ_ID, -1L);
    }

    public static void setMutedEinsatzId(Context context, long id) {
        get(context).edit().putLong(KEY_MUTED_EINSATZ_ID, id).apply();
    }

    public static void clearMutedEinsatzId(Context context) {
        get(context).edit().remove(KEY_MUTED_EINSATZ_ID).apply();
    }

    /**
     * Einsatz stumm schalten, als zuletzt gesehen merken und den ausstehenden Alarm verwerfen.
     */
    public static void muteForTriggerer(Context context, long einsatzId) {
        // IDs of zero or below are ignored; the three changes share one edit, so they are applied
        // together.
        if (einsatzId <= 0) return;
        get(context).edit()
                .putLong(KEY_MUTED_EINSATZ_ID, einsatzId)
                .putLong(KEY_LAST_ID, einsatzId)
                .remove(KEY_PENDING_JSON)
                .apply();
    }

    /**
     * Nativ bereits behandelter Einsatz.
     */
    public static long getNativeHandledEinsatzId(Context context) {
        return get(context).getLong(KEY_NATIVE_HANDLED_ID, -1L);
    }

    /**
     * Markiert den Einsatz, dessen native UI geschlossen wurde.
     */
    public static void setNativeUiDismissedEinsatzId(Context context, long id) {
        get(context).edit().putLong(KEY_NATIVE_UI_DISMISSED_ID, id).apply();
    }

    /**
     * Only positive IDs can match, so the default of -1 never matches.
     */
    public static boolean isNativeUiDismissed(Context context, long id) {
        return id > 0 && get(context).getLong(KEY_NATIVE_UI_DISMISSED_ID, -1L) == id;
    }

    public static void setNativeHandledEinsatzId(Context context, long id) {
        get(context).edit().putLong(KEY_NATIVE_HANDLED_ID, id).apply();
    }

    /** Markierung „nativ behandelt“ entfernen. */
    public static void clearNativeHandled(Context context) {
        get(context).edit().remove(KEY_NATIVE_HANDLED_ID).apply();
    }

    /** Alle Unterdrückungs-Markierungen für den Alarm entfernen. */
    public static void clearAllSuppressForAlarm(Context context) {
        // Removes the same marker set as clearMonitoring, but leaves the enabled flag, token and
        // pending alarm untouched.
        SharedPreferences p = get(context);
        p.edit()
                .remove(KEY_MUTED_EINSATZ_ID)
                .remove(KEY_SOUND_FINISHED_ID)
                .remove(KEY_NATIVE_HANDLED_ID)
                .remove(KEY_NATIVE_UI_DISMISSED_ID)
                .apply();
    }

    public static boolean isEinsatzSoundMuted(Context context, long einsatzId) {
        // Negative IDs never match, while 0 is accepted here; isNativeHandled rejects it.
        if (einsatzId < 0) return false;
        return getMutedEinsatzId(context) == einsatzId;
    }

    public static boolean isNativeHandled(Context context, long einsatzId) {
        if (einsatzId <= 0) return false;
        return getNativeHandledEinsatzId(context) == einsatzId;
    }

    /** Navigation nach Öffnen der App. KEY_OPEN_NAV_ID + optional LAT/LNG. */
    public static void setOpenNavigation(Context context, long einsatzId, double latitude, double longitude) {
        // The ID is always written. Each coordinate is written only when it is not NaN, stored as
        // raw long bits because SharedPreferences has no double type; this keeps full precision.
        SharedPreferences.Editor e = get(context).edit().putLong(KEY_OPEN_NAV_ID, einsatzId);
        if (!Double.isNaN(latitude)) {
            e.putLong(KEY_OPEN_NAV_LAT, Double.doubleToRawLongBits(latitude));
        }
        if (!Double.isNaN(longitude)) {
            e.putLong(KEY_OPEN_NAV_LNG, Double.doubleToRawLongBits(longitude));
        }
        e.apply();
    }

    /** Koordinaten aus letzter Nav-Anfrage. */
    public static double[] peekOpenNavCoords(Context context) {
        SharedPreferences prefs = get(context);
        // Both coordinates must be present; if only one is stored, the method returns null.
        if (!prefs.contains(KEY_OPEN_NAV_LAT) || !prefs.contains(KEY_OPEN_NAV_LNG)) {
            return null;
        }
        return new double[]{
                Double.longBitsToDouble(prefs.getLong(KEY_OPEN_NAV_LAT, 0L)),
                Double.longBitsToDouble(prefs.getLong(KEY_OPEN_NAV_LNG, 0L)),
        };
    }

    /** Einsatz-ID entnehmen (genau einmal). */
    public static long consumeOpenNavEinsatzId(Context context) {
        SharedPreferences prefs = get(context);
        long id = prefs.getLong(KEY_OPEN_NAV_ID, -1L);
        // Only a positive ID is cleared, together with both coordinates; with nothing stored the
        // method returns -1 and writes nothing.
        if (id > 0) {
            prefs.edit()
                    .remove(KEY_OPEN_NAV_ID)
                    .remove(KEY_OPEN_NAV_LAT)
                    .remove(KEY_OPEN_NAV_LNG)
                    .apply();
        }
        return id;
    }

    public static long getSoundFinishedEinsatzId(Context context) {
        return get(context).getLong(KEY_SOUND_FINISHED_ID, -1L);
    }

    public static void setSoundFinishedEinsatzId(Context context, long id) {
        get(context).edit().putLong(KEY_SOUND_FINISHED_ID, id).apply();
    }

    public static void clearSoundFinishedEinsatzId(Context context) {
        get(context).edit().remove(KEY_SOUND_FINISHED_ID).apply();
    }

    public static boolean isSoundFinishedForEinsatz(Context context, long einsatzId) {
        // As with the muted check, negative IDs never match.
        if (einsatzId < 0) return false;
        return getSoundFinishedEinsatzId(context) == einsatzId;
    }

    static final String KEY_SOUND_FINISHED_ID = "sound_finished_einsatz_id";
}
