/*
 * Starts MainActivity in several ways and checks which pending alarms reach the web side's
 * alarmTriggered listener and which are dropped. It also checks how volume keys and a touch act on
 * a ringing pager tone.
 */
package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** MainActivity's start and its silencing by touch and volume keys. */
public class MainActivityTest extends AlarmTestBase {
  @Test
  public void alarmInLaunchIntentReachesWebSide() throws Exception {
    // The alarm is passed in the launch intent under the same extra that AlarmActivity reads.
    MainActivity activity = startMain(new Intent(app, MainActivity.class).putExtra("cd_alarm_json", alarmJson(11, "")));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // The listener registers after the start and still receives the alarm, so a late listener does
    // not miss the event.
    List<JSONObject> events = listen();
    assertFalse(events.isEmpty());
    assertEquals(11, einsatz(events.get(0).toString()).getLong("id"));
  }

  @Test
  public void handledExpiredOrNavigationAlarmIsNotDelivered() throws Exception {
    // An alarm already handled natively is not delivered, and its stored copy is consumed.
    AlarmPrefs.setPendingAlarmJson(app, alarmJson(12, ""));
    AlarmPrefs.setNativeHandledEinsatzId(app, 12);
    startMain();
    assertTrue(listen().isEmpty());
    assertNull(AlarmPrefs.peekPendingAlarmJson(app));

    // An Einsatz with ended_at set is over, so a new intent drops its stored alarm.
    AlarmPrefs.setPendingAlarmJson(app, alarmJson(13, ",\"ended_at\":\"2026-01-01 10:00:00\""));
    main().newIntent(new Intent(app, MainActivity.class));
    assertNull(AlarmPrefs.peekPendingAlarmJson(app));

    AlarmPrefs.setPendingAlarmJson(app, alarmJson(14, ""));
    // The navigation intent consumes the pending alarm without delivering it.
    main().newIntent(new Intent("com.vellevia.app.ACTION_OPEN_NAVIGATION"));
    assertNull(AlarmPrefs.peekPendingAlarmJson(app));
    assertTrue(listen().isEmpty());
  }

  @Test
  public void volumeKeysAreSwallowedAndTapMutesRingingPager() throws Exception {
    MainActivity activity = startMain();
    AlarmPrefs.setLastEinsatzId(app, 5);
    ring(5);
    AudioManager am = app.getSystemService(AudioManager.class);
    // The expected restore level is 80 % of the stream maximum, or 40 % in quiet hours. For
    // example, a maximum of 15 gives round(12.0) = 12, or round(6.0) = 6.
    int target = Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (AlarmAudioPlayer.isQuietHours() ? 0.4f : 0.8f));
    // The volume is first turned down to 1, so the reset to the target level can be seen.
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
    // While the tone rings, volume-down is consumed (true) and the volume is set back to the
    // target.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    assertEquals(target, am.getStreamVolume(AudioManager.STREAM_MUSIC));

    // A touch mutes the pager and marks Einsatz 5, the stored last Einsatz id, as muted.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertFalse(AlarmAudioPlayer.isPlaying());
    assertTrue(AlarmPrefs.isEinsatzSoundMuted(app, 5));
    // Once no tone is playing, volume keys pass through (false).
    assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
  }
}
