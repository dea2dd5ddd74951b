/*
 * Exercises AlarmOverlayHelper's window over other apps, driven by the pending alarm stored before
 * each test. It covers showing the overlay and answering on it, the cases where it is not shown, a
 * window manager that refuses the view, the AlarmClockReceiver broadcast and AlarmScreenGuard's
 * camera check. Whether the overlay is shown is read both from isShowing and from the views the
 * shadow window manager holds.
 */
package com.vellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The overlay window, the watchdog receiver and the camera / call guard. */
public class OverlayTest extends AlarmTestBase {
  @Before
  public void pendingAlarm() {
    // plzOrt gives the overlay its address. Overlay permission is granted by default, and tests
    // revoke it where they need to.
    AlarmPrefs.setPendingAlarmJson(app, alarmJson(30, ",\"plzOrt\":\"36304 Alsfeld\""));
    ShadowSettings.setCanDrawOverlays(true);
  }

  private List<View> overlays() {
    // Returns the views currently added to the app's window manager; the list is empty once the
    // overlay is removed.
    ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
    return wm.getViews();
  }

  @Test
  public void overlayShowsAlarmAndTakesAnswer() throws Exception {
    AlarmOverlayHelper.show(app);
    // The overlay is only present after the main looper runs.
    ShadowLooper.idleMainLooper();
    assertTrue(AlarmOverlayHelper.isShowing());
    View root = overlays().get(0);
    assertEquals("Alsfeld", ((TextView) root.findViewById(R.id.alarm_address)).getText().toString());
    assertTrue(AlarmAudioPlayer.isPlaying());

    // btn_nein answers; the handled mark is set off the main thread, and the overlay is gone by
    // then.
    root.findViewById(R.id.btn_nein).performClick();
    waitFor(() -> AlarmPrefs.isNativeHandled(app, 30));
    assertFalse(AlarmOverlayHelper.isShowing());
    assertTrue(overlays().isEmpty());
    assertTrue(AlarmPrefs.isNativeHandled(app, 30));
  }

  @Test
  public void overlaySkippedWithoutPermissionOrDuringCall() {
    ShadowSettings.setCanDrawOverlays(false);
    AlarmOverlayHelper.show(app);
    ShadowLooper.idleMainLooper();
    assertFalse(AlarmOverlayHelper.isShowing());

    ShadowSettings.setCanDrawOverlays(true);
    // The permission is granted, but the phone is in a call, so the overlay still stays hidden.
    app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
    AlarmOverlayHelper.show(app);
    ShadowLooper.idleMainLooper();
    assertFalse(AlarmOverlayHelper.isShowing());
  }

  @Test
  public void refusedOverlayWindowLeavesNoTimerToCloseTheAlarm() {
    // Every WindowManager method throws BadTokenException, so adding the overlay view fails.
    WindowManager refusing = (WindowManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { WindowManager.class }, (proxy, method, args) -> {
          throw new WindowManager.BadTokenException("refused");
        });
    // The wrapper hands out the refusing manager only for WINDOW_SERVICE; every other service
    // still comes from the app.
    Context ctx = new ContextWrapper(app) {
      @Override
      public Object getSystemService(String name) {
        return Context.WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
      }
    };
    AlarmOverlayHelper.showOnMain(ctx, alarmJson(31, ",\"einsatzart\":\"Warntag\""));
    // Runs 1 s past the auto-close time. Had a close timer survived the failed add, the Warntag
    // would now be marked dismissed.
    ShadowLooper.idleMainLooper(AlarmNativeUi.AUTO_CLOSE_MS + 1000, TimeUnit.MILLISECONDS);
    assertFalse(AlarmOverlayHelper.isShowing());
    assertFalse(AlarmPrefs.isNativeUiDismissed(app, 31));
  }

  @Test
  public void watchdogBroadcastShowsOverlayAndStartsTone() {
    // setPackage limits the broadcast to this app's receivers.
    app.sendBroadcast(new Intent(AlarmClockReceiver.ACTION_ALARM_CLOCK).setPackage(app.getPackageName()));
    ShadowLooper.idleMainLooper();
    assertTrue(AlarmOverlayHelper.isShowing());
    assertTrue(AlarmAudioPlayer.isPlaying());
  }

  @Test
  public void busyCameraHidesOverlayAndReleaseShowsAlarmAgain() {
    // With the guard watching, adding and then removing camera 0 makes it report the camera as
    // busy, so show keeps the overlay hidden.
    AlarmScreenGuard.startWatching(app);
    CameraManager cameras = app.getSystemService(CameraManager.class);
    shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    shadowOf(cameras).removeCamera("0");
    ShadowLooper.idleMainLooper();
    AlarmOverlayHelper.show(app);
    ShadowLooper.idleMainLooper();
    assertFalse(AlarmOverlayHelper.isShowing());

    // Once the camera is available again, the guard starts AlarmActivity for the alarm that is
    // still pending.
    shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    ShadowLooper.idleMainLooper();
    assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
