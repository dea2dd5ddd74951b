package com.capacitorjs.plugins.localnotifications;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * One-line platform calls of AlarmNotificationHelper and AlarmAudioPlayer: the settings of the
 * service and alarm notification channels, the removal of older alarm channels, keyguard
 * dismissal, audio focus and receiver registration.
 */
public final class a_2 {
  private a_2() {}

  // ---- service channel ----

  public static void s(NotificationChannel channel) {
    channel.setDescription("Hält die Einsatzüberwachung im Hintergrund aktiv");
  }

  public static void C(NotificationChannel channel) {
    channel.enableLights(false);
  }

  public static void D(NotificationChannel channel) {
    channel.enableVibration(false);
  }

  /** Both channels stay silent: the pager tone is played by AlarmAudioPlayer. */
  public static void B(NotificationChannel channel) {
    channel.setSound(null, null);
  }

  // ---- alarm channel ----

  public static void k(NotificationChannel channel) {
    channel.setDescription("Vollbild-Alarmierung bei neuen Einsätzen");
  }

  public static void q(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }

  public static void u(NotificationChannel channel) {
    channel.enableLights(true);
  }

  public static void w(NotificationChannel channel) {
    channel.setLightColor(0xFFDC2626);
  }

  public static void y(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  public static void A(NotificationChannel channel) {
    channel.setBypassDnd(true);
  }

  public static NotificationChannel b(NotificationManager nm) {
    return nm.getNotificationChannel("vellevia_alarm_fs_v13");
  }

  // ---- older alarm channels (v3..v8 are in NotificationChannels) ----

  public static void x(NotificationManager nm) {
    nm.deleteNotificationChannel("vellevia_alarm_fs_v1");
  }

  public static void z(NotificationManager nm) {
    nm.deleteNotificationChannel("vellevia_alarm_fs_v2");
  }

  public static void m(NotificationManager nm) {
    nm.deleteNotificationChannel("vellevia_alarm_fs_v9");
  }

  public static void r(NotificationManager nm) {
    nm.deleteNotificationChannel("vellevia_alarm_fs_v10");
  }

  public static void t(NotificationManager nm) {
    nm.deleteNotificationChannel("vellevia_alarm_fs_v11");
  }

  public static void v(NotificationManager nm) {
    nm.deleteNotificationChannel("vellevia_alarm_fs_v12");
  }

  // ---- keyguard, audio focus, receivers ----

  public static void j(KeyguardManager km, Activity activity) {
    km.requestDismissKeyguard(activity, null);
  }

  /** Nothing has to be prepared before the focus request on API 26+; kept as the caller's hook. */
  public static void i() {}

  public static AudioFocusRequest.Builder c() {
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
  }

  public static void o(AudioManager am, AudioFocusRequest request) {
    am.abandonAudioFocusRequest(request);
  }

  public static void n(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
    ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }
}
