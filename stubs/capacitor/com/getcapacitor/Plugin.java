// Stand-in for Capacitor's Plugin (stubs/capacitor): context, lifecycle hooks, events to listeners,
// permission requests.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
  Bridge bridge;
  private final Map<String, List<PluginCall>> listeners = new HashMap<>();
  private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();
  private PluginCall permissionCall;
  private String permissionCallback;

  public void load() {}

  public Context getContext() {
    return bridge.getActivity();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  protected void handleOnNewIntent(Intent intent) {}

  protected void handleOnResume() {}

  protected void handleOnPause() {}

  protected void handleOnStop() {}

  /** The web side listens for an event; events kept for it are delivered now. */
  @PluginMethod
  public void addListener(PluginCall call) {
    String eventName = call.getString("eventName");
    call.setKeepAlive(true);
    listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
    List<JSObject> kept = retainedEvents.remove(eventName);
    if (kept != null) {
      for (JSObject data : kept) call.resolve(data);
    }
  }

  /** Sends an event to its listeners; without one it is kept for the next when retain is true. */
  protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
    List<PluginCall> calls = listeners.get(eventName);
    if (calls == null || calls.isEmpty()) {
      if (retainUntilConsumed) {
        retainedEvents.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
      }
      return;
    }
    for (PluginCall call : calls) call.resolve(data);
  }

  /** Asks Android for the alias's permissions; the named @PermissionCallback runs on the answer. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    List<String> strings = new ArrayList<>();
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (p.alias().equals(alias)) strings.addAll(List.of(p.strings()));
    }
    permissionCall = call;
    permissionCallback = callbackName;
    bridge.requestPermissions(this, strings.toArray(new String[0]));
  }

  void onPermissionResult() throws ReflectiveOperationException {
    PluginCall call = permissionCall;
    if (call == null) return;
    permissionCall = null;
    Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
    callback.setAccessible(true);
    callback.invoke(this, call);
  }
}
