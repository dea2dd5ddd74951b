package systemservice;

import android.app.NotificationManager;
import android.content.Context;

/** The NotificationManager system service. */
public final class NotificationManagerAccess {
  private NotificationManagerAccess() {}

  public static NotificationManager getNotificationManager(Context context) {
    return context.getSystemService(NotificationManager.class);
  }
}
