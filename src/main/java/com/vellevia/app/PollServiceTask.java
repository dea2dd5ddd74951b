/*
 * Runnable bound to one poll service instance. Kind 0 calls tickSafe; any other kind calls
 * ensureNativeAlarmVisible.
 */
package com.vellevia.app;

/** Aufgabe des Poll-Dienstes; {@code kind} wählt das Ziel. */
public final class PollServiceTask implements Runnable {
  public final int kind;
  public final AlarmPollService service;

  public PollServiceTask(AlarmPollService service, int kind) {
    this.kind = kind;
    this.service = service;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        service.tickSafe();
        return;
      default:
        service.ensureNativeAlarmVisible();
        return;
    }
  }
}
