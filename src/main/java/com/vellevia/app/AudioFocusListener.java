/*
 * Passes every audio-focus change code from AudioManager, unchanged, to AlarmAudioPlayer's static
 * handler.
 */
package com.vellevia.app;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
  @Override
  public void onAudioFocusChange(int focusChange) {
    AlarmAudioPlayer.onAudioFocusChanged(focusChange);
  }
}
