package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Answers given on the alarm screen or by a notification action reach the server. */
public class AnswerTest extends AlarmTestBase {
  @Test
  public void answerOnAlarmScreenIsPostedWithPosition() throws Exception {
    // The location permission and a fresh GPS fix give AlarmLocationHelper a position to attach to
    // the answer.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(50.75);
    fix.setLongitude(9.27);
    fix.setTime(System.currentTimeMillis());
    shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    JSONObject einsatz = startServer(TOKEN).openEinsatz("{\"title\":\"F2\"}");
    String json = new JSONObject().put("einsatz", einsatz).toString();
    AlarmActivity screen = openScreen(json).get();

    // btn_spaeter sends the response "later".
    screen.findViewById(R.id.btn_spaeter).performClick();
    waitFor(() -> server.answers().length() > 0);
    JSONObject answer = server.answers().getJSONObject(0);
    assertEquals("later", answer.getString("response"));
    // lat/lng come from the last known fix, not from the Einsatz.
    assertEquals(50.75, answer.getDouble("lat"), 1e-9);
    assertEquals(9.27, answer.getDouble("lng"), 1e-9);
  }

  @Test
  public void notificationActionAnswerIsPostedAndEndsAlarm() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    startServer(TOKEN).openEinsatz("{\"title\":\"F2\"}");
    // One run of the poll task picks up the open Einsatz, starts its tone and posts the alarm
    // notification, whose id is derived from Einsatz id 1.
    new PollServiceTask(Robolectric.buildService(AlarmPollService.class).create().get(), 0).run();
    waitFor(AlarmAudioPlayer::isPlaying);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getNotification(AlarmNotificationHelper.notificationIdForEinsatz(1));

    // The third action sends "declined".
    n.actions[2].actionIntent.send();
    waitFor(() -> server.answers().length() > 0);
    JSONObject answer = server.answers().getJSONObject(0);
    assertEquals(1, answer.getLong("einsatzId"));
    assertEquals("declined", answer.getString("response"));
    // No location permission was granted in this test, so the post carries no lat.
    assertFalse(answer.has("lat"));
    assertTrue(AlarmPrefs.isNativeHandled(app, 1));
    assertFalse(AlarmAudioPlayer.isPlaying());
    // The alarm notification has been cancelled, and no notification remains.
    assertEquals(0, shadowOf(nm).size());
  }
}
