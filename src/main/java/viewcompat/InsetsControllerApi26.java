package viewcompat;

import android.view.Window;

import insetscompat.InsetsControllerBase;
import viewaccess.DecorViewAccess;

/** Insets controller for API 26 to 29. */
public final class InsetsControllerApi26 extends InsetsControllerBase {
  public InsetsControllerApi26(Window window, DecorViewAccess decor, int level) {
    super(window, decor);
  }
}
