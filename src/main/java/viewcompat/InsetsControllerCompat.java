package viewcompat;

import android.view.Window;

import insetscompat.InsetsControllerBase;
import viewaccess.DecorViewAccess;

/** Insets controller for API 30 and up (level 1), or below API 23 (level 0). */
public final class InsetsControllerCompat extends InsetsControllerBase {
  public InsetsControllerCompat(Window window, DecorViewAccess decor, int level) {
    super(window, decor);
  }
}
