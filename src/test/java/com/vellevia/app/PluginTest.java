/*
 * Tests for the AlarmBridge plugin methods that the web side calls. Each test calls a method by
 * name through call() with a JSON options string while the main activity is running. It then
 * checks the effects on AlarmAudioPlayer, AlarmPrefs, the shadowed audio and permission state, and
 * the activities started on the application. The permission tests answer each dialog with a
 * denial. That shows the plugin asking for one permission at a time and moving on only after each
 * answer.
 */
package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

/** The plugin methods the web side calls. */
public class PluginTest extends AlarmTestBase {
  /**
   * Every test starts with the main activity running. The permission and settings tests then pause
   * and resume it through main() to check that requests are held back while the app is hidden.
   */
  @Before
  public void start() {
    startMain();
  }

  /**
   * call() returns the resolved object at index 0 and the rejection message at index 1. Asserting
   * that index 1 is null makes any rejection fail the test and show its message.
   */
  private JSObject resolved(String method, String options) throws Exception {
    Object[] out = call(method, options);
    assertNull(out[1]);
    return (JSObject) out[0];
  }

  @Test
  public void pagerToneSetsVolumeAndMuteStopsItForThatEinsatz() throws Exception {
    AudioManager am = app.getSystemService(AudioManager.class);
    // The stream starts at 3, so the test can later check that muting puts back the volume the
    // user had.
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    String url = new JSONObject(alarmJson(40, "")).getString("soundUrl");
    resolved("playAlarmSound", "{\"url\":\"" + url + "\",\"einsatzId\":40}");
    assertTrue(AlarmAudioPlayer.isPlaying());
    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // The tone raises the music stream to 40 % of its maximum in quiet hours and to 80 %
    // otherwise, rounded. For example, a maximum of 15 gives 6 or 12.
    assertEquals(Math.round(max * (AlarmAudioPlayer.isQuietHours() ? 0.4f : 0.8f)), am.getStreamVolume(AudioManager.STREAM_MUSIC));

    // Stopping with mute set restores the earlier volume of 3 and records einsatz 40 as the muted
    // one.
    resolved("stopAlarmSound", "{\"mute\":true,\"einsatzId\":40}");
    assertFalse(AlarmAudioPlayer.isPlaying());
    assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(40, resolved("getSoundMute", "{}").getLong("einsatzId"));
    // A second play request for the same muted einsatz leaves the player idle, so the mute holds
    // for that einsatz.
    resolved("playAlarmSound", "{\"url\":\"" + url + "\",\"einsatzId\":40}");
    assertFalse(AlarmAudioPlayer.isBusy());
  }

  @Test
  public void playAlarmSoundWithoutUrlIsRejected() throws Exception {
    // A call without a url is rejected with this message, and no playback is started.
    assertEquals("url erforderlich", call("playAlarmSound", "{\"einsatzId\":41}")[1]);
    assertFalse(AlarmAudioPlayer.isBusy());
  }

  @Test
  public void unplayableToneFallsBackToToneGenerator() throws Exception {
    // The URL cannot be played, so the player falls back to exactly one tone from ToneGenerator.
    resolved("playAlarmSound", "{\"url\":\"http://127.0.0.1:9/fehlt.mp3\",\"einsatzId\":49}");
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
  }

  @Test
  public void shortToneStopsAfterTenSeconds() throws Exception {
    resolved("setShortTone", "{\"enabled\":true}");
    ring(42);
    // With the short tone on, the tone is still playing after 9 seconds. It stops at the 10-second
    // mark, and einsatz 42 is then marked as finished sounding.
    ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
    assertTrue(AlarmAudioPlayer.isPlaying());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertFalse(AlarmAudioPlayer.isPlaying());
    assertTrue(AlarmPrefs.isSoundFinishedForEinsatz(app, 42));
  }

  @Test
  public void volumeControlIsStoredAndReadBack() throws Exception {
    resolved("setVolumeControl", "{\"enabled\":true}");
    assertTrue(resolved("getVolumeControl", "{}").getBoolean("enabled"));
  }

  @Test
  public void muteMarksAreSetReadAndCleared() throws Exception {
    AlarmPrefs.setPendingAlarmJson(app, alarmJson(43, ""));
    // handled=true marks the einsatz as handled natively and also drops the pending alarm JSON.
    // clearSoundMute later removes both the mute and that handled mark.
    resolved("setSoundMuted", "{\"einsatzId\":43,\"handled\":true}");
    assertTrue(AlarmPrefs.isNativeHandled(app, 43));
    assertNull(AlarmPrefs.peekPendingAlarmJson(app));
    assertTrue(resolved("getSoundMute", "{}").getBoolean("muted"));
    resolved("clearSoundMute", "{}");
    assertFalse(resolved("getSoundMute", "{}").getBoolean("muted"));
    assertFalse(AlarmPrefs.isNativeHandled(app, 43));

    resolved("syncLastEinsatzId", "{\"id\":44}");
    assertEquals(44, AlarmPrefs.getLastEinsatzId(app));
    // syncLastEinsatzId stores the id. When mute is true, it also mutes that einsatz.
    resolved("syncLastEinsatzId", "{\"id\":45,\"mute\":true}");
    assertEquals(45, AlarmPrefs.getLastEinsatzId(app));
    assertTrue(AlarmPrefs.isEinsatzSoundMuted(app, 45));
  }

  @Test
  public void pendingAlarmIsReturnedUnlessHandledAndClearDropsIt() throws Exception {
    AlarmPrefs.setPendingAlarmJson(app, alarmJson(46, ""));
    // The pending alarm comes back wrapped under "einsatz". After clearPendingAlarm, the answer is
    // an empty object with length 0.
    assertEquals(46, resolved("consumePendingAlarm", "{}").getJSONObject("einsatz").getLong("id"));
    resolved("clearPendingAlarm", "{}");
    assertEquals(0, resolved("consumePendingAlarm", "{}").length());

    AlarmPrefs.setPendingAlarmJson(app, alarmJson(47, ""));
    // A pending alarm whose einsatz was already handled natively is not returned, and it is
    // removed anyway, as the peek that follows shows.
    AlarmPrefs.setNativeHandledEinsatzId(app, 47);
    assertEquals(0, resolved("consumePendingAlarm", "{}").length());
    assertNull(AlarmPrefs.peekPendingAlarmJson(app));
  }

  @Test
  public void permissionStatusAndFullScreenHint() throws Exception {
    AlarmPrefs.setFullScreenIntentHintNeeded(app, true);
    JSObject status = resolved("getPermissionStatus", "{}");
    // Neither permission has been granted in this test, so both report false. The hint flag
    // mirrors AlarmPrefs until clearFullScreenIntentHint resets it.
    assertEquals(35, status.getInt("targetSdk"));
    assertFalse(status.getBoolean("notifications"));
    assertFalse(status.getBoolean("location"));
    assertTrue(status.getBoolean("fullScreenIntentHintNeeded"));
    resolved("clearFullScreenIntentHint", "{}");
    assertFalse(resolved("getPermissionStatus", "{}").getBoolean("fullScreenIntentHintNeeded"));
  }

  /** The system's answer to the permission dialog in front: denied. */
  private String denyRequestedPermission() {
    ShadowActivity.PermissionsRequest request = shadowOf(main().get()).getLastRequestedPermission();
    // Every requested permission gets a denial, so the results array must match the number of
    // names.
    int[] denied = new int[request.requestedPermissions.length];
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied);
    // The result is fed back through the shadow as the system permission screen would answer. It
    // reaches the activity's onRequestPermissionsResult and from there the plugin.
    shadowOf(main().get()).internalCallDispatchActivityResult("@android:requestPermissions:",
        request.requestCode, Activity.RESULT_OK, answer);
    // The first name is returned so that callers can check which permission this step asked for.
    return request.requestedPermissions[0];
  }

  @Test
  public void permissionRequestAsksNotificationsBluetoothLocationThenOpensSettings() throws Exception {
    // The plugin asks for notifications, then Bluetooth, then location, and asks for each only
    // after the previous answer. When all three are denied, it resolves with notifications false
    // and opens the app's notification settings.
    Object[] out = call("requestAlarmPermissions", "{}");
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, denyRequestedPermission());
    assertEquals(Manifest.permission.BLUETOOTH_CONNECT, denyRequestedPermission());
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, denyRequestedPermission());
    assertFalse(((JSObject) out[0]).getBoolean("notifications"));
    Intent started;
    // Other started activities are skipped until the notification settings intent appears. If none
    // was started, started becomes null and the test fails with an exception.
    do {
      started = shadowOf(app).getNextStartedActivity();
    } while (!Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(started.getAction()));
  }

  @Test
  public void permissionRequestWaitsUntilAppIsVisible() throws Exception {
    main().pause();
    call("requestAlarmPermissions", "{}");
    // While paused, no permission dialog is requested. Resuming issues the deferred request,
    // starting with notifications.
    assertNull(shadowOf(main().get()).getLastRequestedPermission());
    main().resume();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(main().get()).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void navigationHandOffIsReturnedOnce() throws Exception {
    AlarmPrefs.setOpenNavigation(app, 48, 50.7, 9.3);
    // The navigation hand-off is returned once with its einsatz id and coordinates. A second call
    // finds it consumed and returns an empty object.
    JSObject nav = resolved("consumeNavigationIntent", "{}");
    assertEquals(48, nav.getLong("einsatzId"));
    assertEquals(9.3, nav.getDouble("lng"), 1e-9);
    assertEquals(0, resolved("consumeNavigationIntent", "{}").length());
  }

  @Test
  public void settingsScreensOpenOnlyWhileAppIsVisible() throws Exception {
    resolved("openOverlaySettings", "{}");
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    resolved("openFullScreenIntentSettings", "{}");
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(app).getNextStartedActivity().getAction());
    main().pause();
    // After pause, no settings screen is opened, although the call still resolves.
    resolved("openNotificationSettings", "{}");
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
