package viewcompat;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** Edge-to-edge switch for below API 30. */
public final class LegacyWindowCompat {
  private LegacyWindowCompat() {}

  public static void setDecorFits(Window window, boolean fits) {
    WindowCompat.setDecorFitsSystemWindows(window, fits);
  }
}
