/*
 * Chooses the pager sound for an alarm. A warntag siren is used when the file or text name, or the
 * stored pending alarm, marks a warning drill. Otherwise one of four regional raw resources is
 * chosen by keyword. httpsUrl builds a URL from an API base and either a given path or a regional
 * default.
 */
package com.vellevia.app;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import org.json.JSONObject;

/** Pager-Ton als lokale Raw-Ressource oder HTTPS-URL; erkennt den Warntag auch über den ausstehenden Alarm. */
final class PagerSoundHelper {

  private PagerSoundHelper() {}

  public static boolean isWarntagRequest(Context context, String filename, String textName) {
    String combined = (filename != null ? filename : "") + " " + (textName != null ? textName : "");
    combined = combined.toLowerCase(Locale.GERMAN);
    // Keywords in the file or text name decide first; the pending alarm is checked only when
    // neither contains one.
    if (combined.contains("warntag") || combined.contains("warnungstag")) return true;
    // Malformed pending JSON, or any exception during the check, counts as not a warntag.
    try {
      String pending = AlarmPrefs.peekPendingAlarmJson(context);
      if (pending != null && !pending.isEmpty()) {
        return AlarmNativeUi.isWarntag(new JSONObject(pending).optJSONObject("einsatz"));
      }
    } catch (Exception ignored) {}
    return false;
  }

  public static Uri localUriOrNull(Context context, String filename, String textName) {
    if (isWarntagRequest(context, filename, textName)) {
      return warntagUri(context);
    }
    String raw = rawNameFor(filename, textName);
    int resId = context.getResources().getIdentifier(raw, "raw", context.getPackageName());
    // getIdentifier returns 0 when no raw resource has that name, and this method then returns
    // null.
    if (resId == 0) return null;
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
  }

  public static Uri warntagUri(Context context) {
    int resId = context.getResources().getIdentifier("warntag_siren", "raw", context.getPackageName());
    if (resId == 0) return null;
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
  }

  public static String rawNameFor(String filename, String textName) {
    String f = (filename != null ? filename : "") + " " + (textName != null ? textName : "");
    // Keywords are tested in order, so a name containing both schwalm and fulda maps to
    // Schwalm-Eder. Anything unmatched, including empty input, maps to Vogelsberg.
    f = f.toLowerCase();
    if (f.contains("schwalm")) return "pager_schwalm_eder_kreis";
    if (f.contains("hersfeld") || f.contains("rotenburg")) return "pager_hersfeld_rotenburg";
    if (f.contains("fulda")) return "pager_landkreis_fulda";
    return "pager_vogelsbergkreis";
  }

  public static String httpsUrl(String apiBase, String soundUrl, String textName) {
    // Any value that starts with http, including plain http, is returned unchanged.
    if (soundUrl != null && soundUrl.startsWith("http")) return soundUrl;
    String rel = soundUrl;
    if (rel == null || rel.isEmpty()) {
      // Only textName is matched here; it is passed as the first argument.
      String raw = rawNameFor(textName, "");
      if ("pager_schwalm_eder_kreis".equals(raw)) rel = "/sounds/pager/pager_Schwalm_Eder_Kreis.mp3";
      else if ("pager_hersfeld_rotenburg".equals(raw)) rel = "/sounds/pager/pager_Hersfeld_Rotenburg.mp3";
      else if ("pager_landkreis_fulda".equals(raw)) rel = "/sounds/pager/pager_Landkreis_Fulda.mp3";
      else rel = "/sounds/pager/pager_Vogelsbergkreis.mp3";
    }
    // Trailing slashes are stripped from the base and a leading slash is added to the path, so
    // exactly one slash joins them. For example, base "api/" and path "s.mp3" give "api/s.mp3". A
    // null base leaves just the path.
    String base = apiBase != null ? apiBase.replaceAll("/+$", "") : "";
    if (!rel.startsWith("/")) rel = "/" + rel;
    return base + rel;
  }
}
