package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;

import org.junit.Test;

/** The app starts as Android starts it, through the Capacitor stand-in bridge. */
public class AppStartTest extends AlarmTestBase {
  @Test
  public void mainActivityLoadsAlarmBridgeAndAnswersCalls() throws Exception {
    assertNotNull(startMain().getBridge().getPlugin("AlarmBridge"));
    call("setShortTone", "{\"enabled\":true}");
    assertEquals(true, ((JSObject) call("getShortTone", "{}")[0]).getBoolean("enabled"));
  }
}
