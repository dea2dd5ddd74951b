/*
 * Calls startMonitoring and stopMonitoring through the bridge. It checks the stored settings, the
 * start and stop of the poll service, and the rejection of a call without a token.
 */
package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.AlarmServer;

/** startMonitoring and stopMonitoring through the bridge. */
public class MonitoringTest extends AlarmTestBase {
  @Test
  public void startStoresSettingsAndRunsPollServiceInForeground() throws Exception {
    server = new AlarmServer(0, TOKEN);
    startMain();
    // The requested 500 ms poll and 1000 ms flash times are stored as 2000 and 5000, as the
    // asserts below show.
    Object[] started = call("startMonitoring", "{\"serverUrl\":\"" + server.url() + "\",\"token\":\"" + TOKEN
        + "\",\"pollMs\":500,\"alarmFlashMs\":1000}");
    assertNull(started[1]);
    assertEquals(server.url(), AlarmPrefs.get(app).getString(AlarmPrefs.KEY_SERVER, null));
    assertEquals(2000, AlarmPrefs.get(app).getInt(AlarmPrefs.KEY_POLL_MS, 0));
    assertEquals(5000, AlarmPrefs.getFlashMs(app));
    // The service intent the plugin started is replayed into a real service instance, so its
    // foreground notification can be checked.
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(AlarmPollService.ACTION_START, start.getAction());
    AlarmPollService service = Robolectric.buildService(AlarmPollService.class, start).create().startCommand(0, 1).get();
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    // stopMonitoring clears the enabled flag and stops AlarmPollService.
    call("stopMonitoring", "{}");
    assertFalse(AlarmPrefs.isEnabled(app));
    assertEquals(AlarmPollService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void startWithoutTokenIsRejected() throws Exception {
    startMain();
    // Given only serverUrl, the call fails with this error and monitoring stays disabled.
    assertEquals("serverUrl und token erforderlich",
        call("startMonitoring", "{\"serverUrl\":\"http://127.0.0.1:1\"}")[1]);
    assertFalse(AlarmPrefs.isEnabled(app));
  }
}
