/*
 * Runnable that carries an operation id, a Context and a kind, so a delayed post still holds the
 * id it was created with. Its run method passes the id and context to one of three static
 * handlers.
 */
package com.vellevia.app;

import android.content.Context;

/** Aufgabe zu einer Einsatz-ID; {@code kind} wählt das Ziel. */
public final class AlarmIdTask implements Runnable {
  public final int kind;
  public final long einsatzId;
  public final Context context;

  /**
   * The two-argument form always sets kind 0, which is the short-tone timeout.
   */
  public AlarmIdTask(long einsatzId, Context context) {
    this.kind = 0;
    this.einsatzId = einsatzId;
    this.context = context;
  }

  public AlarmIdTask(Context context, long einsatzId, int kind) {
    this.kind = kind;
    this.context = context;
    this.einsatzId = einsatzId;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        AlarmAudioPlayer.handleShortToneTimeout(einsatzId, context);
        return;
      case 1:
        AlarmActions.dismissSilent(context, einsatzId);
        return;
      // Every kind other than 0 and 1 casts the context to AlarmActivity. Such tasks must be built
      // with that activity, or run throws ClassCastException.
      default:
        AlarmActivity.onActivityTimer((AlarmActivity) context, einsatzId);
        return;
    }
  }
}
