/*
 * Runnable that carries a Context and an Intent to one of three static launch steps, chosen by
 * kind, so the pair can be posted or delayed together.
 */
package com.vellevia.app;

import android.content.Context;
import android.content.Intent;

/** Aufgabe mit Context und Intent; {@code kind} wählt das Ziel. */
public final class IntentTask implements Runnable {
  public final int kind;
  public final Context context;
  public final Intent intent;

  public IntentTask(Context context, Intent intent, int kind) {
    this.kind = kind;
    this.context = context;
    this.intent = intent;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        AlarmLaunchHelper.runDirectStartOnMain(context, intent);
        return;
      case 1:
        AlarmLaunchHelper.runDelayedStart(context, intent);
        return;
      // Every kind other than 0 and 1 launches the alarm UI immediately.
      default:
        AlarmNotificationHelper.launchAlarmUiNow(context, intent);
        return;
    }
  }
}
