package viewcompat;

import android.view.Window;

import insetscompat.InsetsControllerBase;
import viewaccess.DecorViewAccess;

/** Insets controller for API 23 to 25. */
public final class InsetsControllerApi23 extends InsetsControllerBase {
  public InsetsControllerApi23(Window window, DecorViewAccess decor, int level) {
    super(window, decor);
  }
}
