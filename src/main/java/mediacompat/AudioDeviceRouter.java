package mediacompat;

import android.media.AudioDeviceInfo;
import android.media.MediaPlayer;

/** Routes a player to one output device. */
public final class AudioDeviceRouter {
  private AudioDeviceRouter() {}

  public static void setPreferredDevice(MediaPlayer player, AudioDeviceInfo device) {
    player.setPreferredDevice(device);
  }
}
