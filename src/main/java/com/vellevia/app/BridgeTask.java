/*
 * Runnable with four untyped slots whose meaning depends on kind. Kind 0 posts a fullscreen alarm
 * through a poll service; any other kind invokes a Capacitor plugin method through the bridge.
 */
package com.vellevia.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import org.json.JSONObject;

/** Aufgabe mit drei Objekten und einem Namen; {@code kind} wählt Ziel und Typen. */
public final class BridgeTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object argument;
  public final String name;
  public final Object extra;

  public BridgeTask(Object target, Object argument, String name, Object extra, int kind) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
    this.name = name;
    this.extra = extra;
  }

  @Override
  public void run() {
    // The casts happen only when run is called. A task built with slot types that don't match
    // fails with ClassCastException then, not at construction. For kind 0, target must be an
    // AlarmPollService, argument a JSONObject and extra a String.
    switch (kind) {
      case 0:
        ((AlarmPollService) target).postFullscreenAlarm((JSONObject) argument, name, (String) extra);
        return;
      // Here target must be a Bridge, argument a PluginHandle and extra a PluginCall.
      default:
        Bridge.invokePluginMethod((Bridge) target, (PluginHandle) argument, name, (PluginCall) extra);
        return;
    }
  }
}
