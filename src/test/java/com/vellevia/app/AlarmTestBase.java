package com.vellevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AlarmServer;

/**
 * Starts the app and the alarm server stand-in for a test, and puts the app's statics back after
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlarmTestBase {
  static final String TOKEN = "crew-token";
  protected final Application app = RuntimeEnvironment.getApplication();
  protected AlarmServer server;
  private ActivityController<MainActivity> main;

  /** The alarm server stand-in on a free loopback port, with the app's monitoring pointed at it. */
  protected AlarmServer startServer(String appToken) throws Exception {
    server = new AlarmServer(0, TOKEN);
    AlarmPrefs.saveMonitoring(app, server.url(), appToken, 2000, 45000);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/sounds/pager/pager_Vogelsbergkreis.mp3"),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    return server;
  }

  protected MainActivity startMain() {
    return startMain(new Intent(app, MainActivity.class));
  }

  protected MainActivity startMain(Intent intent) {
    main = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return main.get();
  }

  /** The native alarm screen, opened as the notification or a direct start opens it. */
  protected ActivityController<AlarmActivity> openScreen(String alarmJson) {
    return Robolectric.buildActivity(AlarmActivity.class,
        new Intent(app, AlarmActivity.class).putExtra("cd_alarm_json", alarmJson)).setup();
  }

  protected ActivityController<MainActivity> main() {
    return main;
  }

  /** The web side listens for alarmTriggered; the list fills as events arrive. */
  protected List<JSONObject> listen() throws Exception {
    List<JSONObject> events = new ArrayList<>();
    main.get().getBridge().callPluginMethod("AlarmBridge", "addListener",
        new PluginCall(new JSObject("{\"eventName\":\"alarmTriggered\"}"), (result, error) -> events.add(result)));
    shadowOf(Looper.getMainLooper()).idle();
    return events;
  }

  /** A pending-alarm payload opened now, with a playable sound. */
  protected static String alarmJson(long id, String extraFields) {
    String sound = "http://127.0.0.1:9/sounds/pager" + id + ".mp3";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
    return "{\"einsatz\":{\"id\":" + id + ",\"title\":\"F2 Wohnungsbrand\",\"created_at\":\"" + Instant.ofEpochMilli(System.currentTimeMillis()) + "\""
        + extraFields + "},\"soundUrl\":\"" + sound + "\"}";
  }

  /** The pager tone rings for an Einsatz, as the poll service starts it. */
  protected void ring(long id) throws Exception {
    AlarmAudioPlayer.play(app, new JSONObject(alarmJson(id, "")).getString("soundUrl"), id);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls AlarmBridge through the bridge as the web side does: {result} or {null, error}. */
  protected Object[] call(String method, String options) throws Exception {
    Object[] out = new Object[2];
    main.get().getBridge().callPluginMethod("AlarmBridge", method,
        new PluginCall(new JSObject(options), (result, error) -> {
          out[0] = result;
          out[1] = error;
        }));
    shadowOf(Looper.getMainLooper()).idle();
    return out;
  }

  protected static JSONObject einsatz(String pendingJson) throws Exception {
    return new JSONObject(pendingJson).getJSONObject("einsatz");
  }

  /** Lets the main looper and the app's threads run until the condition holds (at most 5 s). */
  protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
  }

  @After
  public void resetApp() {
    if (main != null) main.pause().stop().destroy();
    AlarmAudioPlayer.stopAndRestore(app);
    AlarmBridgePlugin.resetNativeUiVisibilityFlags();
    AlarmOverlayHelper.removeOverlayNow();
    AlarmScreenGuard.stopWatching();
    if (server != null) server.stop();
  }
}
