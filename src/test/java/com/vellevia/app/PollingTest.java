/*
 * Runs single ticks of AlarmPollService's polling task against the test alarm server and checks
 * the outcome. A new einsatz should ring, post a notification with four actions and open
 * AlarmActivity. An einsatz that is off duty, too old, already answered or fetched with a wrong
 * token should stay silent. A poll that finds no einsatz should reset the stored ids and the tone.
 * The last test kills the service and checks that a wake alarm brings it back.
 */
package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The poll service's ticks against the alarm server stand-in. */
public class PollingTest extends AlarmTestBase {
  private AlarmPollService service;
  private NotificationManager nm;

  /**
   * Notification permission is granted so that a tick can post notifications. A fresh service is
   * created for each test.
   */
  @Before
  public void createService() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service = Robolectric.buildService(AlarmPollService.class).create().get();
    nm = app.getSystemService(NotificationManager.class);
  }

  private void tick() throws InterruptedException {
    // Kind 0 of PollServiceTask runs one poll synchronously. The wait then covers a tone that has
    // started loading but is not yet playing: it returns when the player is idle or really
    // playing.
    new PollServiceTask(service, 0).run();
    waitFor(() -> !AlarmAudioPlayer.isBusy() || AlarmAudioPlayer.isPlaying());
  }

  /**
   * Silence means no pending alarm, no audio, no posted notification and no started activity.
   */
  private void assertSilent() {
    assertNull(AlarmPrefs.peekPendingAlarmJson(app));
    assertFalse(AlarmAudioPlayer.isBusy());
    assertEquals(0, shadowOf(nm).size());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void newEinsatzRingsNotifiesAndLaunchesAlarmScreen() throws Exception {
    startServer(TOKEN).openEinsatz("{\"title\":\"F3 Scheunenbrand\",\"plzOrt\":\"36304 Alsfeld\"}");
    tick();
    // The server's first einsatz gets id 1. The notification id below is derived from it.
    assertEquals(1, einsatz(AlarmPrefs.peekPendingAlarmJson(app)).getLong("id"));
    assertTrue(AlarmAudioPlayer.isPlaying());
    Notification n = shadowOf(nm).getNotification(AlarmNotificationHelper.notificationIdForEinsatz(1));
    assertEquals("NEUER EINSATZ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The text starts with the place from plzOrt, and the actions follow in a fixed order.
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("36304 Alsfeld"));
    assertEquals("Komme", n.actions[0].title.toString());
    assertEquals("Komme später", n.actions[1].title.toString());
    assertEquals("Kann nicht", n.actions[2].title.toString());
    assertEquals("Alarm öffnen", n.actions[3].title.toString());
    assertEquals(AlarmActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void offDutyDoesNotRing() throws Exception {
    startServer(TOKEN).setOnDuty(false);
    server.openEinsatz("{\"title\":\"F1\"}");
    tick();
    assertSilent();
  }

  @Test
  public void expiredEinsatzDoesNotRing() throws Exception {
    startServer(TOKEN)
        .openEinsatz("{\"title\":\"H1\",\"created_at\":\"" + Instant.now().minusSeconds(60) + "\"}");
    tick();
    assertSilent();
    assertEquals(1, AlarmPrefs.getLastEinsatzId(app));
  }

  @Test
  public void answeredEinsatzDoesNotRingAgain() throws Exception {
    startServer(TOKEN).openEinsatz("{\"title\":\"F1\"}");
    tick();
    // After the einsatz is answered "accepted", the activity started by the first tick is cleared
    // so that assertSilent checks only the second tick.
    AlarmActions.handle(app, 1, "accepted");
    shadowOf(app).clearNextStartedActivities();
    tick();
    assertSilent();
  }

  @Test
  public void wrongTokenChangesNothing() throws Exception {
    startServer("stale-token").openEinsatz("{\"title\":\"F1\"}");
    tick();
    assertSilent();
    // With a token the server does not accept, nothing is stored, and the last id keeps its -1
    // default.
    assertEquals(-1, AlarmPrefs.getLastEinsatzId(app));
  }

  @Test
  public void noEinsatzResetsLastIdMarksAndTone() throws Exception {
    startServer(TOKEN);
    AlarmPrefs.setLastEinsatzId(app, 9);
    AlarmPrefs.setMutedEinsatzId(app, 9);
    ring(8);
    // A poll that finds no open einsatz resets the last and muted ids to -1 and stops the tone
    // ringing for einsatz 8.
    tick();
    assertEquals(-1, AlarmPrefs.getLastEinsatzId(app));
    assertEquals(-1, AlarmPrefs.getMutedEinsatzId(app));
    assertFalse(AlarmAudioPlayer.isBusy());
  }

  @Test
  public void killedServiceIsRestartedByRestartReceiver() throws Exception {
    startServer(TOKEN);
    AlarmPollService.start(app);
    Intent start = shadowOf(app).getNextStartedService();
    // Starting and then destroying the service stands for the system killing it.
    Robolectric.buildService(AlarmPollService.class, start).create().startCommand(0, 1).destroy();
    AlarmManager am = app.getSystemService(AlarmManager.class);
    // The kill leaves a wake-up alarm on elapsed time that may fire in idle mode. Firing it makes
    // the restart receiver start the service again with ACTION_START.
    ShadowAlarmManager.ScheduledAlarm restart = shadowOf(am).peekNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, restart.getType());
    assertTrue(restart.isAllowWhileIdle());
    shadowOf(am).fireAlarm(restart);
    ShadowLooper.idleMainLooper();
    assertEquals(AlarmPollService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
  }
}
