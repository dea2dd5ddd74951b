package compat;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

/** PendingIntent.send with activity options. */
public final class NotificationManagerAccess {
  private NotificationManagerAccess() {}

  public static void sendWithOptions(PendingIntent intent, Context context, Bundle options)
      throws PendingIntent.CanceledException {
    intent.send(context, 0, null, null, null, null, options);
  }
}
