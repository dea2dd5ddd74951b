package util;

import android.util.Log;

/** Logs an exception at error level after the caller's message prefix. */
public final class ErrorLogger {
  private ErrorLogger() {}

  public static void log(Throwable e, StringBuilder prefix, String tag) {
    Log.e(tag, prefix.append(e.getMessage()).toString(), e);
  }
}
