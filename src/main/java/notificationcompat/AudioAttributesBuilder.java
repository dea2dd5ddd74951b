package notificationcompat;

import android.media.AudioAttributes;

/** Chained AudioAttributes.Builder calls for the alarm notification. */
public final class AudioAttributesBuilder {
  private AudioAttributesBuilder() {}

  public static AudioAttributes.Builder createBuilder() {
    return new AudioAttributes.Builder();
  }

  public static AudioAttributes.Builder setContentType(AudioAttributes.Builder b, int type) {
    return b.setContentType(type);
  }

  public static AudioAttributes.Builder setUsage(AudioAttributes.Builder b, int usage) {
    return b.setUsage(usage);
  }

  public static AudioAttributes build(AudioAttributes.Builder b) {
    return b.build();
  }
}
