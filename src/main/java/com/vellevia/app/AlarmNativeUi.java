/*
 * Fills one of two native alarm layouts from an alarm JSON object and drives its countdown.
 * isWarntag looks for warning-day keywords in the text fields, and both layoutRes and bind use it,
 * so the layout that is inflated and the view ids that are bound always agree. Button clicks go to
 * the Host callbacks. startTimers posts a self-repeating tick on the given Handler that updates
 * the countdown views and calls Host.onAutoClose once AUTO_CLOSE_MS has passed. Timestamps are
 * parsed from several ISO-like forms and shown in the Europe/Berlin zone.
 */
package com.vellevia.app;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Gemeinsame Bind-/Timer-Logik für die nativen Alarm-Layouts (Einsatz und Warntag).
 */
final class AlarmNativeUi {

  /**
   * Start of the lock period, measured on the elapsedRealtime clock; canDismissNow and the
   * countdown ticker both compare against it.
   */
  static final long DISMISS_LOCK_MS = 10_000L;
  /**
   * Once this much time has passed, the ticker calls onAutoClose and stops reposting itself.
   */
  static final long AUTO_CLOSE_MS = 60_000L;

  private AlarmNativeUi() {}

  /**
   * Callbacks into the alarm screen; onRespond receives the fixed strings "accepted", "declined",
   * "later" or "arranged" from this class.
   */
  public interface Host {
    void onRespond(String response);
    void onRoute();
    void onSilentClose();
    void onAutoClose();
  }

  /**
   * Joins three fields with spaces and lowercases them; missing keys count as empty. A null alarm
   * gives false, so layoutRes then picks the Einsatz layout and bind calls bindEinsatz.
   */
  public static boolean isWarntag(JSONObject alarm) {
    if (alarm == null) return false;
    String text = (alarm.optString("einsatzart", "")
        + " " + alarm.optString("title", "")
        + " " + alarm.optString("beschreibung", "")).toLowerCase(Locale.GERMAN);
    return text.contains("warntag")
        || text.contains("warnungstag")
        || text.contains("bundesweiter warntag");
  }

  public static int layoutRes(JSONObject alarm) {
    return isWarntag(alarm) ? R.layout.activity_alarm_warntag : R.layout.activity_alarm;
  }

  /**
   * A null alarm still reaches bindEinsatz, which skips all text and only wires the buttons.
   */
  public static void bind(View root, JSONObject alarm, Host host) {
    if (root == null || host == null) return;
    if (isWarntag(alarm)) {
      bindWarntag(root, alarm, host);
    } else {
      bindEinsatz(root, alarm, host);
    }
  }

  /**
   * Reads alarm without a null check; bind only calls this when isWarntag was true, and that needs
   * a non-null alarm.
   */
  private static void bindWarntag(View root, JSONObject alarm, Host host) {
    TextView gebietEl = root.findViewById(R.id.warntag_gebiet);
    TextView gebietSub = root.findViewById(R.id.warntag_gebiet_sub);
    TextView artEl = root.findViewById(R.id.warntag_art);
    TextView timeEl = root.findViewById(R.id.warntag_time);
    TextView dateEl = root.findViewById(R.id.warntag_date);
    Button btnVerstanden = root.findViewById(R.id.btn_verstanden);

    String addr = firstNonEmpty(
        alarm.optString("addressLine", ""),
        alarm.optString("adresse", ""));
    String plzOrt = firstNonEmpty(
        alarm.optString("plzOrt", ""),
        alarm.optString("ort", ""));
    // Counts as nationwide when there is no address or either field mentions Deutschland. Example:
    // adresse "Hauptstr 1" and plzOrt "12345 Musterstadt" give neither, so the area shows
    // "Hauptstr 1" over "12345 Musterstadt".
    boolean deutschland = addr.isEmpty()
        || addr.toLowerCase(Locale.GERMAN).contains("deutschland")
        || plzOrt.toLowerCase(Locale.GERMAN).contains("deutschland");

    if (gebietEl != null) {
      gebietEl.setText(deutschland || addr.isEmpty() ? "Deutschlandweit" : addr);
    }
    if (gebietSub != null) {
      gebietSub.setText(deutschland || plzOrt.isEmpty() ? "Bundesrepublik Deutschland" : plzOrt);
    }

    EinsatzKategorie kat = EinsatzKategorie.fromEinsatz(alarm);
    // The "warntag_ende" kind switches the headline, the fallback type text and the subline to the
    // end-of-warning variants.
    boolean isWarntagEnd = "warntag_ende".equals(kat.kind);
    TextView headlineEl = root.findViewById(R.id.warntag_headline);
    TextView artSubEl = root.findViewById(R.id.warntag_art_sub);

    if (headlineEl != null) {
      headlineEl.setText(isWarntagEnd ? "WARNTAG BEENDET" : "WARNTAG");
    }
    if (artEl != null) {
      artEl.setText(firstNonEmpty(
          kat.testart,
          isWarntagEnd ? "Warntag beendet" : "Warntag"));
    }
    if (artSubEl != null) {
      artSubEl.setText(isWarntagEnd ? "Entwarnung" : "Warnsystem-Test");
    }

    // formatWhen returns {time, day}; if created_at is missing or can't be parsed, both parts show
    // the current time.
    String[] when = formatWhen(alarm.optString("created_at", ""));
    if (timeEl != null) timeEl.setText(when[0]);
    if (dateEl != null) dateEl.setText(when[1]);

    if (btnVerstanden != null) {
      // Button stays disabled during the dismiss lock; clicks are ignored until then.
      btnVerstanden.setOnClickListener(new HostClickListener(host, 5));
    }
  }

  private static void bindEinsatz(View root, JSONObject alarm, Host host) {
    TextView titleEl = root.findViewById(R.id.alarm_title);
    TextView receivedEl = root.findViewById(R.id.alarm_received);
    TextView addrEl = root.findViewById(R.id.alarm_address);
    TextView cityEl = root.findViewById(R.id.alarm_city);
    TextView katLabelEl = root.findViewById(R.id.alarm_kat_label);
    TextView katSubEl = root.findViewById(R.id.alarm_kat_sub);
    TextView extraEl = root.findViewById(R.id.alarm_extra);
    View extraCard = root.findViewById(R.id.alarm_extra_card);
    Button btnKomme = root.findViewById(R.id.btn_komme);
    Button btnRoute = root.findViewById(R.id.btn_route);
    Button btnSpaeter = root.findViewById(R.id.btn_spaeter);
    Button btnArranged = root.findViewById(R.id.btn_arranged);
    Button btnNein = root.findViewById(R.id.btn_nein);
    ImageView einsatzMark = root.findViewById(R.id.alarm_einsatz_icon);
    ImageView katIconEl = root.findViewById(R.id.alarm_kat_icon);

    if (alarm != null) {
      // Uses einsatzart when it isn't blank, then title; "Neuer Einsatz" appears only when the
      // title key is absent.
      String einsatzart = firstNonEmpty(alarm.optString("einsatzart", ""), alarm.optString("title", "Neuer Einsatz"));
      if (titleEl != null) titleEl.setText(einsatzart);
      if (receivedEl != null) receivedEl.setText(formatReceived(alarm.optString("created_at", "")));

      EinsatzKategorie kat = EinsatzKategorie.fromEinsatz(alarm);
      if (katLabelEl != null) katLabelEl.setText(kat.categoryLabel);
      if (katSubEl != null) {
        // The subline falls back to groupLabel and is hidden when both values are blank.
        String sub = firstNonEmpty(kat.categorySub, kat.groupLabel);
        katSubEl.setText(sub);
        katSubEl.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
      }

      String ort = firstNonEmpty(alarm.optString("plzOrt", ""), alarm.optString("ort", ""));
      String adresse = firstNonEmpty(alarm.optString("adresse", ""), "");
      // Splits a leading 4–5 digit postcode off the place. Example: "12345 Musterstadt" gives plz
      // "12345" and stadt "Musterstadt"; "Musterstadt" alone doesn't match, so stadt keeps the
      // whole string and plz stays "".
      Matcher m = Pattern.compile("^(\\d{4,5})\\s+(.*)$").matcher(ort);
      String plz = "";
      String stadt = ort;
      if (m.matches()) {
        plz = m.group(1);
        stadt = m.group(2);
      }
      if (addrEl != null) {
        // The main line prefers the city, then the street, then a dash, so the view is never left
        // blank.
        addrEl.setText(!stadt.isEmpty() ? stadt : (!adresse.isEmpty() ? adresse : "–"));
      }
      if (cityEl != null) {
        // Joins the postcode and street with " · ", for example "12345 · Hauptstr 1"; the view is
        // hidden when both are empty.
        StringBuilder sub = new StringBuilder();
        if (!plz.isEmpty()) sub.append(plz);
        if (!adresse.isEmpty()) {
          if (sub.length() > 0) sub.append(" · ");
          sub.append(adresse);
        } else if (!ort.isEmpty() && stadt.equals(ort) && !adresse.isEmpty()) {
          sub.append(adresse);
        }
        if (sub.length() == 0) {
          cityEl.setVisibility(View.GONE);
        } else {
          cityEl.setText(sub.toString());
          cityEl.setVisibility(View.VISIBLE);
        }
      }

      // Trimmed first, so a description of only whitespace hides the card; "**" markers are
      // removed before display.
      String desc = alarm.optString("beschreibung", "").trim();
      if (extraCard != null) {
        if (desc.isEmpty()) {
          extraCard.setVisibility(View.GONE);
        } else {
          extraCard.setVisibility(View.VISIBLE);
          if (extraEl != null) {
            extraEl.setText(desc.replace("**", ""));
          }
        }
      }

      EinsatzIconLoader.bind(root.getContext(), katIconEl, alarm);
      if (einsatzMark != null) {
        einsatzMark.setImageResource(R.drawable.ic_stat_alarm);
      }
    }

    // Each button gets a HostClickListener with its own numeric code; only the arranged button
    // calls the host directly through a lambda.
    if (btnRoute != null) {
      btnRoute.setOnClickListener(new HostClickListener(host, 4));
    }
    if (btnKomme != null) {
      btnKomme.setOnClickListener(new HostClickListener(host, 1));
    }
    if (btnSpaeter != null) {
      btnSpaeter.setOnClickListener(new HostClickListener(host, 3));
    }
    if (btnArranged != null) {
      btnArranged.setOnClickListener(v -> host.onRespond("arranged"));
    }
    if (btnNein != null) {
      btnNein.setOnClickListener(new HostClickListener(host, 2));
    }
  }

  /**
   * Each helper below passes a click on to exactly one Host callback, with a fixed response string
   * where there is one.
   */
  static void silentCloseClick(Host host, View v) {
    host.onSilentClose();
  }

  static void onKommeClick(Host host, View v) {
    host.onRespond("accepted");
  }

  static void onNeinClick(Host host, View v) {
    host.onRespond("declined");
  }

  static void onSpaeterClick(Host host, View v) {
    host.onRespond("later");
  }

  static void onRouteClick(Host host, View v) {
    host.onRoute();
  }

  /** Verstanden: clicks during the dismiss lock are ignored; afterwards it closes silently. */
  static void onVerstandenClick(Host host, View v) {
    // applyCountdown disables the button while the lock is running, so this check ties the click
    // to the countdown; v must not be null.
    if (!v.isEnabled()) return;
    silentCloseClick(host, v);
  }

  /**
   * lockedAtRealtime must come from SystemClock.elapsedRealtime. Example: locked at 5000 gives
   * false at 14999 (a difference of 9999) and true at 15000.
   */
  public static boolean canDismissNow(long lockedAtRealtime) {
    return SystemClock.elapsedRealtime() - lockedAtRealtime >= DISMISS_LOCK_MS;
  }

  /** Starts the countdown ticker; the returned runnable stops it. */
  public static Runnable startTimers(Handler handler, View root, boolean warntag, Host host) {
    // Without a handler or a host, no tick is posted.
    if (handler == null || host == null) return new AlarmActionTask(0);
    final long start = SystemClock.elapsedRealtime();
    // A one-element array lets the lambda refer to itself when it reposts, and gives cancelTimers
    // the same instance to remove.
    final Runnable[] tick = new Runnable[1];
    tick[0] = () -> {
      long elapsed = SystemClock.elapsedRealtime() - start;
      // Example: elapsed 2300 gives unlockMs 7700, shown as 8 s, and autoMs 57700, shown as 58 s;
      // both are floored at 0.
      long unlockMs = Math.max(0, DISMISS_LOCK_MS - elapsed);
      long autoMs = Math.max(0, AUTO_CLOSE_MS - elapsed);
      applyCountdown(root, warntag, unlockMs, autoMs);
      // The last tick still shows both remainders at zero before onAutoClose; since it doesn't
      // repost, onAutoClose runs once per start.
      if (elapsed >= AUTO_CLOSE_MS) {
        host.onAutoClose();
        return;
      }
      handler.postDelayed(tick[0], 250);
    };
    // The first tick runs right away, so the countdown text is set before the first 250 ms delay.
    handler.post(tick[0]);
    return new DeferredTask(handler, tick, 0);
  }

  static void noOp() {}

  static void cancelTimers(Handler handler, Runnable[] tick) {
    // Removes only a pending repost; a tick that is already running can still post the next one.
    handler.removeCallbacks(tick[0]);
  }

  /**
   * In the warntag layout only the Verstanden button changes; the Einsatz layout shows the lock
   * countdown first, then the auto-close countdown.
   */
  private static void applyCountdown(View root, boolean warntag, long unlockMs, long autoMs) {
    if (warntag) {
      Button btn = root.findViewById(R.id.btn_verstanden);
      if (btn == null) return;
      if (unlockMs > 0) {
        // Rounds up, so any remainder between 1 and 1000 ms still shows 1 rather than 0.
        int sec = (int) Math.ceil(unlockMs / 1000.0);
        btn.setEnabled(false);
        btn.setText("Verstanden  (" + sec + ")");
        btn.setTextColor(0xFF94A3B8);
      } else {
        btn.setEnabled(true);
        btn.setText("Verstanden  ✓");
        btn.setTextColor(0xFFF8FAFC);
      }
      return;
    }
    TextView el = root.findViewById(R.id.alarm_countdown);
    if (el == null) return;
    if (unlockMs > 0) {
      el.setVisibility(View.VISIBLE);
      el.setText("Schließen in " + (int) Math.ceil(unlockMs / 1000.0) + " s");
    } else {
      el.setVisibility(View.VISIBLE);
      el.setText("Schließt automatisch in " + (int) Math.ceil(autoMs / 1000.0) + " s");
    }
  }

  /**
   * Returns the first value that isn't blank, trimmed, or "" when neither qualifies, so callers
   * never get null.
   */
  private static String firstNonEmpty(String a, String b) {
    if (a != null && !a.trim().isEmpty()) return a.trim();
    if (b != null && !b.trim().isEmpty()) return b.trim();
    return "";
  }

  public static String formatReceived(String createdAt) {
    Date d = parseCreated(createdAt);
    if (d == null) d = new Date();
    // Always formats in Europe/Berlin, whatever the device zone; if parsing fails, the current
    // time is shown.
    DateFormat fmt = new SimpleDateFormat("'Eingegangen am' dd.MM.yyyy 'um' HH:mm 'Uhr'", Locale.GERMAN);
    fmt.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
    return fmt.format(d);
  }

  public static String[] formatWhen(String createdAt) {
    Date d = parseCreated(createdAt);
    if (d == null) d = new Date();
    SimpleDateFormat t = new SimpleDateFormat("HH:mm 'Uhr'", Locale.GERMAN);
    SimpleDateFormat day = new SimpleDateFormat("EEE, d. MMM yyyy", Locale.GERMAN);
    TimeZone tz = TimeZone.getTimeZone("Europe/Berlin");
    t.setTimeZone(tz);
    day.setTimeZone(tz);
    String dayStr = day.format(d);
    // Uppercases only the first character of the day text; the check keeps substring safe when the
    // text is empty.
    if (!dayStr.isEmpty()) {
      dayStr = dayStr.substring(0, 1).toUpperCase(Locale.GERMAN) + dayStr.substring(1);
    }
    return new String[] { t.format(d), dayStr };
  }

  /**
   * Patterns are tried in order and the first that parses wins, so the longer forms with
   * milliseconds or an offset come first. Forms without an offset or 'Z' are read in the device's
   * default time zone. Returns null when nothing matches, and callers then show the current time.
   * Fraction digits past the milliseconds are cut, and an offset such as +0100 gets its colon.
   */
  private static Date parseCreated(String createdAt) {
    if (createdAt == null || createdAt.isEmpty()) return null;
    createdAt = createdAt.replaceFirst("(\\.\\d{3})\\d+", "$1")
        .replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
    String[] patterns = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss"
    };
    for (String p : patterns) {
      try {
        SimpleDateFormat fmt = new SimpleDateFormat(p, Locale.US);
        // Only the literal-'Z' patterns need UTC set here; the XXX patterns take the zone from the
        // offset in the text.
        if (p.contains("'Z'")) {
          fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        // parse(String) accepts a matching prefix and ignores text after it, so an earlier pattern
        // that matches the start of the input wins.
        return fmt.parse(createdAt);
      } catch (Exception ignored) {}
    }
    return null;
  }
}
