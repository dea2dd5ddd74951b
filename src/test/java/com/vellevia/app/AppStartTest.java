package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void mainActivityLoadsAlarmBridgeAndAnswersCalls() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(activity.getBridge().getPlugin("AlarmBridge"));
    JSObject[] out = new JSObject[1];
    activity.getBridge().callPluginMethod("AlarmBridge", "setShortTone",
        new PluginCall(new JSObject("{\"enabled\":true}"), (r, e) -> {}));
    activity.getBridge().callPluginMethod("AlarmBridge", "getShortTone",
        new PluginCall(new JSObject(), (r, e) -> out[0] = r));
    ShadowLooper.idleMainLooper();
    assertEquals(true, out[0].getBoolean("enabled"));
  }
}
