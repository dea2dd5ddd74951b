/*
 * A single click-listener class serves six buttons of the native alarm UI. Each instance passes
 * the host and the clicked view to the static handler chosen by its kind.
 */
package com.vellevia.app;

import android.view.View;

/** Klick-Handler der nativen Alarm-UI; {@code kind} wählt die Aktion. */
public final class HostClickListener implements View.OnClickListener {
  public final int kind;
  public final AlarmNativeUi.Host host;

  public HostClickListener(AlarmNativeUi.Host host, int kind) {
    this.kind = kind;
    this.host = host;
  }

  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0:
        AlarmNativeUi.silentCloseClick(host, v);
        return;
      case 1:
        AlarmNativeUi.onKommeClick(host, v);
        return;
      case 2:
        AlarmNativeUi.onNeinClick(host, v);
        return;
      case 3:
        AlarmNativeUi.onSpaeterClick(host, v);
        return;
      case 4:
        AlarmNativeUi.onRouteClick(host, v);
        return;
      // Kind 5, higher values and negative values all reach the Verstanden handler.
      default:
        AlarmNativeUi.onVerstandenClick(host, v);
        return;
    }
  }
}
