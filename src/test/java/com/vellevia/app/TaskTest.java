/*
 * Checks that each numbered kind of the small task and listener classes does its own job. The jobs
 * are showing and removing the overlay, marking an einsatz as handled, launching AlarmActivity,
 * posting the alarm notification, sending answers to the server, calling plugin methods and
 * delivering the pending alarm, and routing button clicks to the UI host. The same class with a
 * different kind number does different work, so each test runs the kinds one after another and
 * checks the effect of each.
 */
package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Each kind of the task classes runs the work its name says. */
public class TaskTest extends AlarmTestBase {
  /**
   * Returns the class name of the next started activity, or null when none was started, and
   * consumes it from the shadow's queue.
   */
  private String startedActivity() {
    Intent i = shadowOf(app).getNextStartedActivity();
    return i != null ? i.getComponent().getClassName() : null;
  }

  @Test
  public void overlayTasksShowRefreshAndRemoveTheOverlay() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    String json = alarmJson(60, "");
    AlarmPrefs.setPendingAlarmJson(app, json);
    // Kind 1 of DeferredTask shows the overlay for the pending alarm, and kind 2 of
    // AlarmActionTask removes it.
    new DeferredTask(app, json, 1).run();
    assertTrue(AlarmOverlayHelper.isShowing());
    new AlarmActionTask(2).run();
    assertFalse(AlarmOverlayHelper.isShowing());
    new AlarmIdTask(app, 60, 1).run();
    // Kind 1 of AlarmIdTask marks the einsatz as handled asynchronously, so the test waits for the
    // mark.
    waitFor(() -> AlarmPrefs.isNativeHandled(app, 60));
    assertTrue(AlarmPrefs.isNativeHandled(app, 60));
  }

  @Test
  public void launchTasksBringUpTheAlarmScreen() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String json = alarmJson(61, "");
    AlarmPrefs.setPendingAlarmJson(app, json);
    Intent launch = AlarmNotificationHelper.buildAlarmLaunchIntent(app, json, 61);
    // Kinds 0 to 2 of IntentTask each start AlarmActivity from the same launch intent.
    for (int kind = 0; kind < 3; kind++) {
      new IntentTask(app, launch, kind).run();
      assertEquals(AlarmActivity.class.getName(), startedActivity());
    }
    AlarmPollService service = Robolectric.buildService(AlarmPollService.class).create().get();
    new PollServiceTask(service, 1).run();
    assertEquals(AlarmActivity.class.getName(), startedActivity());
    // Kind 0 of BridgeTask, built from the service, posts the alarm notification for einsatz 61.
    new BridgeTask(service, new JSONObject(json).getJSONObject("einsatz"), "Alsfeld", json, 0).run();
    assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(AlarmNotificationHelper.notificationIdForEinsatz(61)));
  }

  @Test
  public void answerAndTimerTasksEndTheAlarm() throws Exception {
    startServer(TOKEN);
    long first = server.openEinsatz("{\"title\":\"F1\"}").getLong("id");
    long second = server.openEinsatz("{\"title\":\"F2\"}").getLong("id");
    // Kind 0 sends its answer with the application context, and kind 1 sends it from the open
    // alarm screen. The server records both in the order they were sent.
    new PendingCallTask(app, "arranged", first, 0).run();
    AlarmActivity screen = openScreen(alarmJson(second, "")).get();
    new PendingCallTask(screen, "later", second, 1).run();
    assertEquals("arranged", server.answers().getJSONObject(0).getString("response"));
    assertEquals("later", server.answers().getJSONObject(1).getString("response"));

    // Kind 2 marks einsatz 62 as handled and shows the native alarm UI. Kind 4 of AlarmActionTask
    // hides that UI again.
    new AlarmIdTask(screen, 62, 2).run();
    assertTrue(AlarmPrefs.isNativeHandled(app, 62));
    assertTrue(AlarmBridgePlugin.isNativeAlarmUiVisible());
    new AlarmActionTask(4).run();
    assertFalse(AlarmBridgePlugin.isNativeAlarmUiVisible());
    ring(63);
    // The two-argument AlarmIdTask stops the ringing for einsatz 63 and marks its sound as
    // finished.
    new AlarmIdTask(63, app).run();
    assertFalse(AlarmAudioPlayer.isPlaying());
    assertTrue(AlarmPrefs.isSoundFinishedForEinsatz(app, 63));
  }

  @Test
  public void bridgeTasksCallThePluginAndDeliverThePendingAlarm() throws Exception {
    MainActivity activity = startMain();
    Object[] out = new Object[1];
    // Kind 1 of this BridgeTask invokes the named plugin method with the call. The callback keeps
    // the result in out[0], so the default volume-control flag can be read back.
    new BridgeTask(activity.getBridge(), activity.getBridge().getPlugin("AlarmBridge"), "getVolumeControl",
        new PluginCall(new JSObject(), (r, e) -> out[0] = r), 1).run();
    assertFalse(((JSObject) out[0]).getBoolean("enabled"));
    List<JSONObject> events = listen();
    AlarmPrefs.setPendingAlarmJson(app, alarmJson(64, ""));
    // Kind 5 of AlarmActionTask delivers the pending alarm to the event listener registered just
    // before.
    new AlarmActionTask(5).run();
    assertEquals(64, events.get(0).getJSONObject("einsatz").getLong("id"));
  }

  @Test
  public void clickListenersAndTimerStopperReachTheHost() {
    List<String> calls = new ArrayList<>();
    AlarmNativeUi.Host host = new AlarmNativeUi.Host() {
      public void onRespond(String response) { calls.add(response); }
      public void onRoute() { calls.add("route"); }
      public void onSilentClose() { calls.add("close"); }
      public void onAutoClose() { calls.add("auto"); }
    };
    Button button = new Button(app);
    // Kinds 0 to 5 map in turn to close, accepted, declined, later, route and close. The extra
    // click on the disabled button adds no entry, so disabled buttons are ignored.
    for (int kind = 0; kind <= 5; kind++) new HostClickListener(host, kind).onClick(button);
    button.setEnabled(false);
    new HostClickListener(host, 5).onClick(button);
    assertEquals(List.of("close", "accepted", "declined", "later", "route", "close"), calls);

    calls.clear();
    View root = new View(app);
    // startTimers returns a runnable that stops the timers. Running it at once means that 61
    // seconds later no host callback, auto-close included, has fired.
    AlarmNativeUi.startTimers(new Handler(Looper.getMainLooper()), root, true, host).run();
    ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
    assertTrue(calls.isEmpty());
  }
}
