package viewaccess;

import android.view.View;

/** The window's decor view, which the insets controllers act on. */
public final class DecorViewAccess {
  public final View view;

  public DecorViewAccess(View view) {
    this.view = view;
  }
}
