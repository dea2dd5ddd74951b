/*
 * Drives AlarmActivity through Robolectric with payloads built by alarmJson. It checks what the
 * screen shows, how its timers lock and close it, and what an answer or the route button leaves in
 * AlarmPrefs, the audio player and the started activities. Answers run on background threads, so
 * assertions on their effects wait through waitFor.
 */
package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The native alarm screen, its answers, timers and route. */
public class AlarmScreenTest extends AlarmTestBase {
  /**
   * Reads a TextView's current text; an id missing from the inflated layout throws a
   * NullPointerException.
   */
  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void einsatzScreenShowsAlarmAndKommeEndsIt() throws Exception {
    // plzOrt "36304 Alsfeld" is split: the place becomes the address line, and the postcode joins
    // adresse in the city line, as the asserts expect.
    String json = alarmJson(7, ",\"plzOrt\":\"36304 Alsfeld\",\"adresse\":\"Marktplatz 1\",\"lat\":50.7,\"lng\":9.3");
    // The navigation coordinates are read from the stored pending alarm, so the same payload is
    // stored as well as passed in the intent.
    AlarmPrefs.setPendingAlarmJson(app, json);
    AlarmActivity activity = openScreen(json).get();
    assertEquals("F2 Wohnungsbrand", text(activity, R.id.alarm_title));
    assertEquals("Alsfeld", text(activity, R.id.alarm_address));
    assertEquals("36304 · Marktplatz 1", text(activity, R.id.alarm_city));
    assertTrue(AlarmAudioPlayer.isPlaying());
    assertTrue(AlarmBridgePlugin.isNativeAlarmUiVisible());

    // btn_komme answers on a background thread that then starts MainActivity with the navigation
    // action, so the test waits for that start.
    activity.findViewById(R.id.btn_komme).performClick();
    Intent[] nav = new Intent[1];
    waitFor(() -> (nav[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertTrue(activity.isFinishing());
    // endAlarm has marked id 7 handled, stopped the tone and consumed the pending alarm.
    assertTrue(AlarmPrefs.isNativeHandled(app, 7));
    assertFalse(AlarmAudioPlayer.isPlaying());
    assertNull(AlarmPrefs.peekPendingAlarmJson(app));
    assertEquals("com.vellevia.app.ACTION_OPEN_NAVIGATION", nav[0].getAction());
    // The latitude 50.7 is traced from the stored payload through pendingCoords into
    // setOpenNavigation.
    assertEquals(50.7, AlarmPrefs.peekOpenNavCoords(app)[0], 1e-9);
  }

  @Test
  public void warntagScreenLocksVerstandenForTenSecondsThenClosesSilently() throws Exception {
    // The einsatzart "Bundesweiter Warntag" selects the Warntag layout; the payload has no
    // soundUrl, so no tone is started.
    AlarmActivity screen = openScreen("{\"einsatz\":{\"id\":20,\"einsatzart\":\"Bundesweiter Warntag\","
        + "\"created_at\":\"2026-03-12T10:00:00Z\"}}").get();
    assertEquals("WARNTAG", text(screen, R.id.warntag_headline));
    assertEquals("Deutschlandweit", text(screen, R.id.warntag_gebiet));
    assertEquals("Bundesrepublik Deutschland", text(screen, R.id.warntag_gebiet_sub));
    assertEquals("Warntag", text(screen, R.id.warntag_art));
    assertEquals("11:00 Uhr", text(screen, R.id.warntag_time));
    assertTrue(text(screen, R.id.warntag_date).endsWith("12. März 2026"));
    // The button shows the seconds left in the 10 s dismiss lock. A click and Back during the lock
    // must not finish the screen.
    assertEquals("Verstanden  (10)", text(screen, R.id.btn_verstanden));
    screen.findViewById(R.id.btn_verstanden).performClick();
    screen.onBackPressed();
    assertFalse(screen.isFinishing());

    // Ten seconds of main-looper time run the lock out. The button then shows ✓, and a click
    // closes the screen silently.
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    assertEquals("Verstanden  ✓", text(screen, R.id.btn_verstanden));
    screen.findViewById(R.id.btn_verstanden).performClick();
    assertTrue(screen.isFinishing());
    // The handled mark is set by the background close task, so the test waits for it.
    waitFor(() -> AlarmPrefs.isNativeHandled(app, 20));
    assertTrue(AlarmPrefs.isNativeHandled(app, 20));
  }

  @Test
  public void einsatzScreenCountsDownAndClosesAfterSixtySeconds() throws Exception {
    // alarmJson stamps created_at with the current time, so the countdown starts at full length.
    ActivityController<AlarmActivity> controller = openScreen(alarmJson(21, ""));
    AlarmActivity screen = controller.get();
    // The first 10 s are the dismiss lock; the text then switches to the auto-close countdown,
    // giving 10 + 50 = 60 s until the screen finishes.
    assertEquals("Schließen in 10 s", text(screen, R.id.alarm_countdown));
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    assertEquals("Schließt automatisch in 50 s", text(screen, R.id.alarm_countdown));
    ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
    assertTrue(screen.isFinishing());
    // Stopping the finished screen runs onStop, which clears the bridge's visibility flag.
    controller.pause().stop();
    assertFalse(AlarmBridgePlugin.isNativeAlarmUiVisible());
  }

  @Test
  public void screenShowsOverLockScreen() {
    // With the keyguard locked, the screen must still ask to show over it, both through the
    // activity API and through the window flag.
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    AlarmActivity screen = openScreen(alarmJson(22, "")).get();
    assertTrue(shadowOf(screen).getShowWhenLocked());
    assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
  }

  @Test
  public void routeOpensMapsToEinsatzOrToastsWithoutCoordinates() {
    String json = alarmJson(23, ",\"lat\":50.7,\"lng\":9.3");
    AlarmPrefs.setPendingAlarmJson(app, json);
    AlarmActivity screen = openScreen(json).get();
    screen.findViewById(R.id.btn_route).performClick();
    // Expects an ACTION_VIEW intent whose destination is lat,lng from the pending alarm.
    Intent maps = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, maps.getAction());
    assertTrue(maps.getDataString().endsWith("destination=50.7,9.3"));

    // Replacing the stored alarm with one that has no coordinates changes the route for the same
    // open screen, because openGoogleMapsRoute reads the store on each click.
    AlarmPrefs.setPendingAlarmJson(app, alarmJson(24, ""));
    screen.findViewById(R.id.btn_route).performClick();
    assertEquals("Keine Einsatzkoordinaten für Route", ShadowToast.getTextOfLatestToast());
  }
}
