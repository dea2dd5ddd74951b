/*
 * Runnable that defers one of two static calls. It carries a target object and a Serializable
 * payload whose actual types depend on kind.
 */
package com.vellevia.app;

import android.content.Context;
import android.os.Handler;

import java.io.Serializable;

/** Verzögerte Aufgabe; {@code kind} wählt Ziel und Typ der Argumente. */
public final class DeferredTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Serializable payload;

  public DeferredTask(Object target, Serializable payload, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public void run() {
    switch (kind) {
      // Kind 0 expects a Handler and a Runnable array. Arrays implement Serializable, so the
      // constructor accepts the array.
      case 0:
        AlarmNativeUi.cancelTimers((Handler) target, (Runnable[]) payload);
        return;
      // Every other kind expects a Context and a String.
      default:
        AlarmOverlayHelper.showOnMain((Context) target, (String) payload);
        return;
    }
  }
}
