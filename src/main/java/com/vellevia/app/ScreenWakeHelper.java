package com.vellevia.app;

import android.app.Activity;

/** Schaltet beim Anzeigen der Activity den Bildschirm ein. */
public abstract class ScreenWakeHelper {
  /**
   * setTurnScreenOn exists from API 27 on, so callers must check the SDK level.
   */
  public static void turnScreenOn(Activity act) {
    act.setTurnScreenOn(true);
  }
}
