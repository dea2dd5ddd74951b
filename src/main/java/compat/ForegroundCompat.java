package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** startForeground with the service type that API 34 requires (data sync, ended by onTimeout). */
public final class ForegroundCompat {
  private ForegroundCompat() {}

  public static void startForegroundCompat(Service service, Notification notification) {
    service.startForeground(41001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
  }
}
