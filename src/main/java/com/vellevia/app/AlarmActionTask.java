/*
 * Wraps six static calls that take no arguments in a Runnable, so they can be posted to a handler
 * or executor. The int given at construction fixes which call run makes.
 */
package com.vellevia.app;

/** Parameterlose Aufgabe; {@code kind} wählt das Ziel. */
public final class AlarmActionTask implements Runnable {
  public final int kind;

  public AlarmActionTask(int kind) {
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        AlarmNativeUi.noOp();
        return;
      case 1:
        AlarmOverlayHelper.showOverlayOnMain();
        return;
      case 2:
        AlarmOverlayHelper.removeOverlayNow();
        return;
      case 3:
        AlarmOverlayHelper.refreshOverlayOnMain();
        return;
      case 4:
        AlarmActivity.clearActivityState();
        return;
      // Any kind outside 0 to 4, including negative values, runs this branch.
      default:
        AlarmBridgePlugin.deliverPendingAlarmIfReady();
        return;
    }
  }
}
