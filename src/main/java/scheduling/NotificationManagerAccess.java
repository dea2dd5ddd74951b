package scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;

/** Exact wake-up alarm on the elapsed-realtime clock that also fires while the device idles. */
public final class NotificationManagerAccess {
  private NotificationManagerAccess() {}

  public static void scheduleExact(AlarmManager am, long atElapsed, PendingIntent intent) {
    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsed, intent);
  }
}
