/*
 * Runnable that carries an operation id and a response type. Kind 0 passes them to
 * AlarmActions.handle; any other kind sends them through an AlarmActivity.
 */
package com.vellevia.app;

import android.content.Context;

/** Rückmeldung zu einem Einsatz; {@code kind} wählt das Ziel. */
public final class PendingCallTask implements Runnable {
  public final int kind;
  public final Context context;
  public final long einsatzId;
  public final String responseType;

  public PendingCallTask(Context context, String type, long einsatzId, int kind) {
    this.kind = kind;
    this.context = context;
    this.einsatzId = einsatzId;
    this.responseType = type;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        AlarmActions.handle(context, einsatzId, responseType);
        return;
      // Every non-zero kind needs the context to be an AlarmActivity, or run throws
      // ClassCastException.
      default:
        AlarmActivity.sendResponse((AlarmActivity) context, einsatzId, responseType);
        return;
    }
  }
}
