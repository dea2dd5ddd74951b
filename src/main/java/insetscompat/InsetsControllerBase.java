package insetscompat;

import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import viewaccess.DecorViewAccess;

/**
 * Hides system bars and lets a swipe show them for a while; androidx.core's
 * WindowInsetsControllerCompat picks the way that fits the API level.
 */
public abstract class InsetsControllerBase {
  private final WindowInsetsControllerCompat controller;

  protected InsetsControllerBase(Window window, DecorViewAccess decor) {
    controller = new WindowInsetsControllerCompat(window, decor.view);
  }

  /** Types as in WindowInsetsCompat.Type: 1 status bars, 2 navigation bars, 4 caption bar. */
  public void hide(int types) {
    controller.hide(types);
  }

  public void applyBehavior() {
    controller.setSystemBarsBehavior(
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
