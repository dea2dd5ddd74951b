package compat;

import android.app.ActivityOptions;

/** Background-activity-start modes of ActivityOptions (API 34+). */
public final class ActivityOptionsAccess {
  private ActivityOptionsAccess() {}

  public static void setCreatorBackgroundStartMode(ActivityOptions options, int mode) {
    options.setPendingIntentCreatorBackgroundActivityStartMode(mode);
  }

  public static void setBackgroundStartMode(ActivityOptions options, int mode) {
    options.setPendingIntentBackgroundActivityStartMode(mode);
  }
}
