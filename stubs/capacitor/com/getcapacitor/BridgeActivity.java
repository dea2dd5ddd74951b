// Stand-in for Capacitor's BridgeActivity (stubs/capacitor): builds the Bridge with the registered
// plugins and forwards the activity's lifecycle and permission results to them.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  protected Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, initialPlugins);
    // This stub shows the WebView empty. Capacitor's BridgeActivity loads the bundled web app into
    // it.
    setContentView(bridge.getWebView());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    bridge.onNewIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    bridge.onResume();
  }

  @Override
  protected void onPause() {
    bridge.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    bridge.onStop();
    super.onStop();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    bridge.onRequestPermissionsResult(requestCode);
  }
}
