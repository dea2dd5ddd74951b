/*
 * Checks the pure rules that the alarm jobs depend on. These cover the alarm window for an einsatz
 * from its timestamps and the flash time, category matching from free text and explicit fields,
 * pager tone names and URLs by district, notification ids and request codes, and the time shown
 * for an alarm. Most checks call static helpers directly. Only the window checks go through prefs
 * saved by saveMonitoring.
 */
package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: alarm window, categories, pager tones, notification ids, texts. */
public class RulesTest extends AlarmTestBase {
  /**
   * Builds a minimal einsatz with created_at and, when given, ended_at, and asks whether its alarm
   * window is open.
   */
  private boolean active(String createdAt, String endedAt) throws Exception {
    JSONObject einsatz = new JSONObject().put("created_at", createdAt);
    if (endedAt != null) einsatz.put("ended_at", endedAt);
    return AlarmPrefs.isAlarmWindowActive(app, einsatz);
  }

  @Test
  public void alarmWindowRunsFromCreatedAtForFlashTime() throws Exception {
    AlarmPrefs.saveMonitoring(app, "http://127.0.0.1:1", TOKEN, 500, 1000);
    assertEquals(5000, AlarmPrefs.getFlashMs(app));
    long now = System.currentTimeMillis();
    // With a 5000 ms flash time, an einsatz created 4000 ms ago is active but one created 4700 ms
    // ago is not. The window therefore closes before the full flash time has passed.
    assertTrue(active(Instant.ofEpochMilli(now - 4000).toString(), null));
    assertFalse(active(Instant.ofEpochMilli(now - 4700).toString(), null));
    // A local timestamp with no zone, as the server may send, is accepted as well.
    String local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now - 2000));
    assertTrue(active(local, null));
    // An ended_at of the text "null" counts as not ended, while a real end time closes the window.
    assertTrue(active(local, "null"));
    assertFalse(active(local, "2026-12-16 10:00:00"));
    // An unparsable created_at leaves the full flash time. Old timestamps give 0 whether the
    // offset is written with a colon or without one.
    assertEquals(5000, AlarmPrefs.remainingFlashMsFor("kein Datum", 1000));
    assertEquals(0, AlarmPrefs.remainingFlashMsFor("2020-01-01T00:00:00+01:00", 45000));
    assertEquals(0, AlarmPrefs.remainingFlashMsFor("2020-01-01T00:00:00+0100", 45000));
  }

  @Test
  public void categoryResolvesInOrder() {
    // "Warntag beendet" must resolve to warntag_ende rather than warntag, so the end-of-drill
    // pattern is checked first. Text that matches nothing falls back to the label "Einsatz".
    assertEquals("warntag_ende", EinsatzKategorie.resolve("Warntag beendet").kind);
    assertEquals("warntag", EinsatzKategorie.resolve("Probealarm Warntag").kind);
    assertEquals("Gefahrstoffe / Gas", EinsatzKategorie.resolve("H-Gas / Ölspur").categorySub);
    assertEquals("Brandeinsatz", EinsatzKategorie.resolve("F-1 Kleinbrand").categoryLabel);
    assertEquals("Unwettereinsatz", EinsatzKategorie.resolve("Unwetter Baum").categoryLabel);
    assertEquals("Hilfeleistungseinsatz", EinsatzKategorie.resolve("H 1 Türöffnung").categoryLabel);
    assertEquals("Einsatz", EinsatzKategorie.resolve("Sonstiges").categoryLabel);
  }

  @Test
  public void categoryFieldsWinOverText() throws Exception {
    // An explicit kategorieLabel wins over the label derived from the einsatzart text, while kind
    // stays "einsatz".
    EinsatzKategorie k = EinsatzKategorie.fromEinsatz(new JSONObject()
        .put("einsatzart", "F2 Brand").put("kategorieLabel", "Sonderlage"));
    assertEquals("Sonderlage", k.categoryLabel);
    assertEquals("einsatz", k.kind);
  }

  @Test
  public void pagerToneFollowsLandkreisAndUrlsJoinServer() {
    // The tone name comes from whichever argument names a district. When both are null, it falls
    // back to pager_vogelsbergkreis.
    assertEquals("pager_schwalm_eder_kreis", PagerSoundHelper.rawNameFor("Schwalm-Eder", ""));
    assertEquals("pager_hersfeld_rotenburg", PagerSoundHelper.rawNameFor("", "Rotenburg"));
    assertEquals("pager_landkreis_fulda", PagerSoundHelper.rawNameFor("LK Fulda", null));
    assertEquals("pager_vogelsbergkreis", PagerSoundHelper.rawNameFor(null, null));
    // An empty path builds the pager file path from the third argument and collapses the server's
    // trailing slashes. A relative path is joined to the server, and an absolute URL is kept as it
    // is.
    assertEquals("http://s/sounds/pager/pager_Landkreis_Fulda.mp3", PagerSoundHelper.httpsUrl("http://s//", "", "fulda"));
    assertEquals("http://s/x.mp3", PagerSoundHelper.httpsUrl("http://s", "x.mp3", ""));
    assertEquals("https://cdn/x.mp3", PagerSoundHelper.httpsUrl("http://s", "https://cdn/x.mp3", ""));
    assertTrue(PagerSoundHelper.isWarntagRequest(app, "warntag.mp3", null));
  }

  @Test
  public void notificationIdsAndRequestCodesStayApart() {
    // Notification ids are derived from the einsatz id, and id 0 maps to the base alarm
    // notification id. Request codes add the slot to the base, as in 1000 + 2, and stay
    // non-negative even for a negative base.
    assertEquals(44458, AlarmNotificationHelper.notificationIdForEinsatz(123456));
    assertEquals(AlarmNotificationHelper.NOTIF_ALARM_ID, AlarmNotificationHelper.notificationIdForEinsatz(0));
    assertEquals(1002, AlarmNotificationHelper.pendingRequestCode(1000, 2));
    assertTrue(AlarmNotificationHelper.pendingRequestCode(-5, 1) >= 0);
    // An alarm JSON whose einsatz has no id gives -1.
    assertEquals(-1, AlarmNotificationHelper.parseEinsatzId("{\"einsatz\":{}}"));
  }

  @Test
  public void receivedTimeIsShownInBerlinTime() {
    // The UTC instant 12:05 in July is shown as 14:05 Berlin summer time. The -02:00 case is 12:05
    // UTC, which gives the same 14:05. Fractions of 3 and 6 digits are both parsed.
    assertEquals("Eingegangen am 01.07.2026 um 14:05 Uhr", AlarmNativeUi.formatReceived("2026-07-01T12:05:00Z"));
    assertEquals("14:05 Uhr", AlarmNativeUi.formatWhen("2026-07-01T12:05:00.000Z")[0]);
    assertEquals("14:05 Uhr", AlarmNativeUi.formatWhen("2026-07-01T12:05:00.987654+00:00")[0]);
    assertEquals("14:05 Uhr", AlarmNativeUi.formatWhen("2026-07-01T10:05:00-0200")[0]);
  }
}
