package lifecycle;

import android.app.Service;

/** Takes a service out of the foreground and removes its notification. */
public final class ForegroundController {
  private ForegroundController() {}

  public static void detach(Service service) {
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
  }
}
