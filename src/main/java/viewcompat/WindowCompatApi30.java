package viewcompat;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** Edge-to-edge switch for API 30 and up. */
public final class WindowCompatApi30 {
  private WindowCompatApi30() {}

  public static void setDecorFits(Window window, boolean fits) {
    WindowCompat.setDecorFitsSystemWindows(window, fits);
  }
}
