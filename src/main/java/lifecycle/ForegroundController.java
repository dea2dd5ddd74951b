package lifecycle;

import android.app.Service;

import androidx.core.app.ServiceCompat;

/** Takes a service out of the foreground and removes its notification. */
public final class ForegroundController {
  private ForegroundController() {}

  public static void detach(Service service) {
    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
  }
}
