package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.time.Instant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J5 and J6: the native alarm screen shows the Einsatz, and "Komme" ends the alarm. */
public class AlarmScreenTest extends AlarmTestBase {
  @Test
  public void einsatzScreenShowsAlarmAndKommeEndsIt() throws Exception {
    String sound = "http://127.0.0.1:9/sounds/pager.mp3";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
    String json = "{\"einsatz\":{\"id\":7,\"title\":\"F2 Wohnungsbrand\",\"plzOrt\":\"36304 Alsfeld\","
        + "\"adresse\":\"Marktplatz 1\",\"lat\":50.7,\"lng\":9.3,\"created_at\":\"" + Instant.now() + "\"},"
        + "\"soundUrl\":\"" + sound + "\"}";
    AlarmPrefs.setPendingAlarmJson(app, json);
    AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class,
        new Intent(app, AlarmActivity.class).putExtra("cd_alarm_json", json)).setup().get();
    assertEquals("F2 Wohnungsbrand", ((TextView) activity.findViewById(R.id.alarm_title)).getText().toString());
    assertEquals("Alsfeld", ((TextView) activity.findViewById(R.id.alarm_address)).getText().toString());
    assertEquals("36304 · Marktplatz 1", ((TextView) activity.findViewById(R.id.alarm_city)).getText().toString());
    assertTrue(AlarmAudioPlayer.isPlaying());
    assertTrue(AlarmBridgePlugin.isNativeAlarmUiVisible());

    activity.findViewById(R.id.btn_komme).performClick();
    Intent[] nav = new Intent[1];
    waitFor(() -> (nav[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertTrue(activity.isFinishing());
    assertTrue(AlarmPrefs.isNativeHandled(app, 7));
    assertFalse(AlarmAudioPlayer.isPlaying());
    assertNull(AlarmPrefs.peekPendingAlarmJson(app));
    assertEquals("com.vellevia.app.ACTION_OPEN_NAVIGATION", nav[0].getAction());
    assertEquals(50.7, AlarmPrefs.peekOpenNavCoords(app)[0], 1e-9);
  }
}
