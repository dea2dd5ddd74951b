// Stand-in for Capacitor's Bridge (stubs/capacitor): the WebView, the loaded plugins and the
// dispatch of calls to them.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  private final Activity activity;
  private final WebView webView;
  private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
  private final List<Plugin> permissionRequesters = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    webView = new WebView(activity);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        PluginHandle handle = new PluginHandle(this, pluginClass);
        plugins.put(handle.getId(), handle);
        handle.getInstance().load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Plugin " + pluginClass.getName() + " cannot be created", e);
      }
    }
  }

  public WebView getWebView() {
    return webView;
  }

  public Activity getActivity() {
    return activity;
  }

  public PluginHandle getPlugin(String pluginId) {
    return plugins.get(pluginId);
  }

  /** A call from the web side: runs the plugin's method on the main thread. */
  public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
    PluginHandle handle = plugins.get(pluginId);
    if (handle == null) {
      call.reject("Plugin " + pluginId + " not implemented");
      return;
    }
    // This stub posts plugin calls to the main looper. Capacitor posts them to its own background
    // plugin thread instead, so here the method bodies run only when the main looper idles.
    handler.post(() -> invokePluginMethod(this, handle, methodName, call));
  }

  /** Invokes one plugin method for a call. */
  public static void invokePluginMethod(Bridge bridge, PluginHandle handle, String methodName, PluginCall call) {
    handle.invoke(methodName, call);
  }

  void requestPermissions(Plugin plugin, String[] permissions) {
    permissionRequesters.add(plugin);
    activity.requestPermissions(permissions, permissionRequesters.size());
  }

  void onRequestPermissionsResult(int requestCode) {
    if (requestCode < 1 || requestCode > permissionRequesters.size()) return;
    try {
      permissionRequesters.get(requestCode - 1).onPermissionResult();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  void onNewIntent(Intent intent) {
    for (PluginHandle h : plugins.values()) h.getInstance().handleOnNewIntent(intent);
  }

  void onResume() {
    for (PluginHandle h : plugins.values()) h.getInstance().handleOnResume();
  }

  void onPause() {
    for (PluginHandle h : plugins.values()) h.getInstance().handleOnPause();
  }

  void onStop() {
    for (PluginHandle h : plugins.values()) h.getInstance().handleOnStop();
  }
}
