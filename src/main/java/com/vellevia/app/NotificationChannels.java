/*
 * Static wrappers around Android APIs newer than the base level. They create a low-importance
 * service channel and a high-importance alarm channel, delete older alarm channel ids, set
 * Configuration.colorMode and start a foreground service.
 */
package com.vellevia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/** Aufrufe neuerer Android-APIs: Notification-Kanäle, Vordergrund-Dienst, Farbmodus. */
public abstract class NotificationChannels {
  public static NotificationChannel createServiceChannel() {
    // The returned channel is not registered yet; the caller must pass it to
    // NotificationManager.createNotificationChannel. Low importance means its notifications make
    // no sound.
    return new NotificationChannel(
      "vellevia_alarm_service",
      "Alarm-Überwachung",
      NotificationManager.IMPORTANCE_LOW
    );
  }

  public static void deleteChannelV3(NotificationManager mgr) {
    mgr.deleteNotificationChannel("vellevia_alarm_fs_v3");
  }

  public static void setColorMode(Configuration cfg, int mode) {
    cfg.colorMode = mode;
  }

  public static void deleteChannelV6(NotificationManager mgr) {
    mgr.deleteNotificationChannel("vellevia_alarm_fs_v6");
  }

  public static void deleteChannelV4(NotificationManager mgr) {
    mgr.deleteNotificationChannel("vellevia_alarm_fs_v4");
  }

  public static void deleteChannelV8(NotificationManager mgr) {
    mgr.deleteNotificationChannel("vellevia_alarm_fs_v8");
  }

  public static NotificationChannel createAlarmChannel() {
    // The id carries a version suffix. Android does not let an app change a channel's importance
    // after creation, so new settings need a new id. The deleteChannelV methods remove the older
    // ids.
    return new NotificationChannel(
      "vellevia_alarm_fs_v13",
      "VelleVia Alarmierungen",
      NotificationManager.IMPORTANCE_HIGH
    );
  }

  public static void deleteChannelV5(NotificationManager mgr) {
    mgr.deleteNotificationChannel("vellevia_alarm_fs_v5");
  }

  public static void startForegroundService(Context ctx, Intent intent) {
    // The service started this way must call startForeground within the system's time limit.
    ctx.startForegroundService(intent);
  }

  public static void deleteChannelV7(NotificationManager mgr) {
    mgr.deleteNotificationChannel("vellevia_alarm_fs_v7");
  }
}
