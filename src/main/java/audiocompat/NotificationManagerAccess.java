package audiocompat;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/** The audio output devices now connected. */
public final class NotificationManagerAccess {
  private NotificationManagerAccess() {}

  public static AudioDeviceInfo[] getDevices(AudioManager am) {
    return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
  }
}
