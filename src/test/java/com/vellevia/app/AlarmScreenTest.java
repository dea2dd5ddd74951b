package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {
  @Test
  public void einsatzScreenShowsAlarmAndKommeEndsIt() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    String sound = "http://127.0.0.1:9/sounds/pager.mp3";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
    String json = "{\"einsatz\":{\"id\":7,\"title\":\"F2 Wohnungsbrand\",\"plzOrt\":\"36304 Alsfeld\","
        + "\"adresse\":\"Marktplatz 1\",\"created_at\":\"" + java.time.Instant.now() + "\"},\"soundUrl\":\"" + sound + "\"}";
    AlarmPrefs.setPendingAlarmJson(ctx, json);
    Intent intent = new Intent(ctx, AlarmActivity.class).putExtra("cd_alarm_json", json);
    AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    ShadowLooper.idleMainLooper();
    assertEquals("F2 Wohnungsbrand", ((TextView) activity.findViewById(R.id.alarm_title)).getText().toString());
    assertEquals("Alsfeld", ((TextView) activity.findViewById(R.id.alarm_address)).getText().toString());
    assertTrue(AlarmAudioPlayer.isPlaying());
    assertTrue(AlarmBridgePlugin.isNativeAlarmUiVisible());

    activity.findViewById(R.id.btn_komme).performClick();
    Intent nav = null;
    for (int i = 0; i < 200 && nav == null; i++, Thread.sleep(20)) nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertTrue(activity.isFinishing());
    assertTrue(AlarmPrefs.isNativeHandled(ctx, 7));
    assertFalse(AlarmAudioPlayer.isPlaying());
    assertNull(AlarmPrefs.peekPendingAlarmJson(ctx));
    assertEquals("com.vellevia.app.ACTION_OPEN_NAVIGATION", nav.getAction());
  }
}
