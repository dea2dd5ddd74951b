/*
 * Capacitor host activity that keeps the app in portrait, full screen and usable over the lock
 * screen. It hands alarms that arrive with the launch intent or a new intent to the alarm UI.
 * handleAlarmExtras reads the alarm JSON from the intent, or else from the stored pending alarm.
 * It drops the alarm if it was already handled natively or is no longer active. Touches and volume
 * keys are intercepted, so a tap silences the sound and volume keys cannot change the volume while
 * the alarm plays.
 */
package com.vellevia.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  private void applyLockScreenFlags() {
    AlarmNotificationHelper.applyActivityLockFlags(this);
  }

  private void enableWebViewCookies() {
    // Drittanbieter-Cookies im WebView der Bridge erlauben
    CookieManager cookieManager = CookieManager.getInstance();
    // Called from onStart, after super.onCreate has built the bridge. If the WebView is still
    // null, no cookie setting is changed.
    WebView webView = getBridge().getWebView();
    if (webView != null) {
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
  }

  private void enableImmersiveMode() {
    Window window = getWindow();
    // Content is drawn edge to edge, so hiding the bars leaves no empty insets.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    WindowInsetsControllerCompat controller =
      new WindowInsetsControllerCompat(window, window.getDecorView());
    // Status-, Navigations- und Caption-Leiste
    controller.hide(WindowInsetsCompat.Type.systemBars());
    // A swipe shows the bars only briefly. Reapplying this on start and whenever focus returns
    // restores the hidden state after dialogs or other activities.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugin must be registered before super.onCreate, which creates the bridge with the
    // plugins registered so far.
    registerPlugin(AlarmBridgePlugin.class);
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    applyLockScreenFlags();
    enableImmersiveMode();
    handleAlarmExtras(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent instead of the launch
    // intent.
    setIntent(intent);
    applyLockScreenFlags();
    handleAlarmExtras(intent);
  }

  /**
   * Übergibt den Alarm aus dem Intent oder den ausstehenden Alarm an die Alarm-UI,
   * sofern er noch aktiv und nicht bereits nativ behandelt ist.
   */
  private void handleAlarmExtras(Intent intent) {
    // An intent that opens navigation discards the pending alarm and shows no alarm UI.
    if (intent != null && "com.vellevia.app.ACTION_OPEN_NAVIGATION".equals(intent.getAction())) {
      AlarmPrefs.consumePendingAlarmJson(this);
      return;
    }

    boolean fromFsi = intent != null && intent.getBooleanExtra(AlarmNotificationHelper.EXTRA_FROM_FSI, false);
    String json = intent != null ? intent.getStringExtra(AlarmNotificationHelper.EXTRA_ALARM_JSON) : null;
    // When the intent carries no alarm JSON, the stored pending alarm is used instead.
    if (json == null || json.isEmpty()) {
      json = AlarmPrefs.peekPendingAlarmJson(this);
    }
    if (json == null || json.isEmpty()) return;

    long id = AlarmNotificationHelper.parseEinsatzId(json);
    // Ids of 0 or below skip this check, so such alarms go straight on to the active test.
    if (id > 0 && AlarmPrefs.isNativeHandled(this, id)) {
      AlarmPrefs.consumePendingAlarmJson(this);
      return;
    }

    // A stale alarm is cleared everywhere it lives: the stored JSON, the notification and the
    // sound.
    if (!AlarmPrefs.isPendingAlarmJsonActive(this, json)) {
      AlarmPrefs.consumePendingAlarmJson(this);
      AlarmNotificationHelper.cancelAlarmNotification(this);
      AlarmAudioPlayer.stopAndRestore(this);
      return;
    }

    if (fromFsi && intent != null) {
      // The flag is removed before the alarm UI is requested, so it is no longer set when this
      // intent object is read again.
      intent.removeExtra(AlarmNotificationHelper.EXTRA_FROM_FSI);
    }
    AlarmBridgePlugin.requestAlarmUi(this, json);
  }

  @Override
  public void onStart() {
    super.onStart();
    enableWebViewCookies();
    enableImmersiveMode();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) enableImmersiveMode();
  }

  /** Tap auf den Bildschirm → Ton des letzten Einsatzes sofort stumm. */
  private void silenceNativePagerOnUserTap() {
    // Records the last operation id as both muted and sound-finished. With no id (0 or below), the
    // sound is still stopped if the player is busy.
    long id = AlarmPrefs.getLastEinsatzId(this);
    if (id > 0) {
      AlarmPrefs.setMutedEinsatzId(this, id);
      AlarmPrefs.setSoundFinishedEinsatzId(this, id);
    }
    if (id > 0 || AlarmAudioPlayer.isBusy()) {
      AlarmAudioPlayer.stopAndRestore(this);
      Log.e("CORE_ALARM", "MainActivity tap – nativer Pager stumm id=" + id);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Only ACTION_DOWN triggers silencing, so one gesture silences once. The event is still passed
    // on to the views.
    if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
      silenceNativePagerOnUserTap();
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // While the alarm plays, a volume key that the player consumes is swallowed and the target
    // volume is set again, so the key does not change the volume.
    if (event != null && AlarmAudioPlayer.isPlaying()
      && AlarmAudioPlayer.consumeVolumeKey(event.getKeyCode())) {
      AlarmAudioPlayer.enforceTargetVolume(this);
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The same guard for key-down events. It is reached only when dispatchKeyEvent passed the
    // event on.
    if (AlarmAudioPlayer.isPlaying() && AlarmAudioPlayer.consumeVolumeKey(keyCode)) {
      AlarmAudioPlayer.enforceTargetVolume(this);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
