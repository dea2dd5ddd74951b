/*
 * Plays a looping alarm sound for an Einsatz through one static MediaPlayer, falling back to a
 * 60-second ToneGenerator tone when there is no source or playback fails. play() checks AlarmPrefs
 * for a muted or finished Einsatz, leaves an alarm already sounding for the same id running, then
 * requests audio focus, raises STREAM_MUSIC unless manual volume is enabled, and prepares the
 * player asynchronously. The prepared listener starts playback and may schedule an automatic stop
 * after SHORT_TONE_MS, while a volume-change receiver pushes the stream back to the target level.
 * stop() tears down timer, receiver, focus and players; stopAndRestore() also puts back the volume
 * saved before the first change.
 */
package com.vellevia.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import java.util.Calendar;

/**
 * Plays pager alert sound (loop) and releases the media player when the alarm is done.
 */
final class AlarmAudioPlayer {
  private static final String TAG = "AlarmAudioPlayer";

  private static MediaPlayer player;
  private static ToneGenerator toneGen;
  /**
   * Deadline on the elapsedRealtime clock; isFallbackPlaying compares against it to tell whether
   * the 60-second tone is still sounding.
   */
  private static long toneEndsAtElapsed;
  private static Ringtone fallbackRingtone;
  /**
   * Set from play() and cleared inside the prepared and error listeners, so isBusy sees the window
   * between prepareAsync and the callback.
   */
  private static volatile boolean preparing;
  /**
   * -1 means no Einsatz; play() compares against it to avoid restarting the alarm for the same id.
   */
  private static long playingForEinsatzId = -1;
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private static AudioFocusRequest focusRequest;
  private static AudioManager focusManager;
  /**
   * Stream volume before the first automatic change; null means there is nothing to restore. It is
   * captured only while null, so repeated enforcement never overwrites the original level.
   */
  private static Integer savedAlarmVolume;
  private static Context volumeLockCtx;
  private static BroadcastReceiver volumeLockReceiver;

  static final long SHORT_TONE_MS = 10_000L;
  private static Runnable stopRunnable;

  private AlarmAudioPlayer() {}

  public static synchronized boolean isPlaying() {
    try {
      return (player != null && player.isPlaying()) || isFallbackPlaying();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Also true while a player is held but not yet audible, such as during asynchronous preparation.
   */
  public static synchronized boolean isBusy() {
    return preparing || isPlaying() || player != null;
  }

  /**
   * True for the three volume keys, letting the caller swallow them so the user cannot change the
   * alarm level by key.
   */
  public static boolean consumeVolumeKey(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_VOLUME_UP
        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
  }

  /**
   * Recording the id as finished makes later play() calls for it stop and return instead of
   * sounding again; ids of zero or below are not recorded.
   */
  static void handleShortToneTimeout(long einsatzId, Context context) {
    Log.i(TAG, "short tone auto-stop after " + SHORT_TONE_MS + "ms");
    if (einsatzId > 0) {
      AlarmPrefs.setSoundFinishedEinsatzId(context, einsatzId);
    }
    stopAndRestore(context);
  }

  static void onAudioFocusChanged(int focusChange) {
    // focus changes are not acted on
  }

  public static synchronized void play(Context context, @Nullable String serverUrl) {
    play(context, serverUrl, -1L, null);
  }

  public static synchronized void play(Context context, @Nullable String serverUrl, long einsatzId) {
    play(context, serverUrl, einsatzId, null);
  }

  public static synchronized void play(Context context, @Nullable String serverUrl, long einsatzId, @Nullable String localKey) {
    Context app = context.getApplicationContext();
    // A non-positive id falls back to the last stored Einsatz id, which may itself be non-positive
    // and then skips the muted and repeat checks.
    long id = einsatzId > 0 ? einsatzId : AlarmPrefs.getLastEinsatzId(app);
    // A muted or finished Einsatz also silences whatever is currently playing and restores the
    // volume.
    if (id > 0
        && (AlarmPrefs.isEinsatzSoundMuted(app, id)
        || AlarmPrefs.isSoundFinishedForEinsatz(app, id))) {
      CdLog.e("play() SKIP muted/finished id=" + id);
      stopAndRestore(app);
      return;
    }
    // Same id already preparing or audible: only the volume is re-applied, so repeated alarm
    // triggers do not restart the sound.
    if (id > 0 && playingForEinsatzId == id && (preparing || isPlaying() || isFallbackPlaying())) {
      enforceTargetVolume(app);
      return;
    }
    // Any other case, including a different id, first tears down the current sound, focus and
    // receiver.
    stop();
    playingForEinsatzId = id;
    preparing = true;
    CdLog.e("play() start id=" + id + " url=" + serverUrl + " lk=" + localKey);

    MediaPlayer mp = null;
    try {
      boolean hasBluetooth = hasBluetoothAudio(app);
      boolean manual = isManualVolumeEnabled(app);
      requestAlarmAudioFocus(app, hasBluetooth);
      // With manual volume the stream level is left alone and the player gain is 1.
      if (!manual) {
        applyStreamVolume(app, hasBluetooth);
      }

      // A local copy, when PagerSoundHelper finds one, is preferred over streaming the server URL.
      Uri localUri = PagerSoundHelper.localUriOrNull(app, localKey, serverUrl);
      String src = localUri != null ? localUri.toString() : serverUrl;
      // No source at all goes straight to the tone generator without creating a MediaPlayer.
      if (src == null || src.isEmpty()) {
        CdLog.e("keine Pager-URL – ToneGenerator");
        preparing = false;
        startToneGenerator(app);
        return;
      }
      if (PagerSoundHelper.isWarntagRequest(app, localKey, serverUrl)) {
        CdLog.e("play() WARNTAG sirene lokal");
      }

      mp = new MediaPlayer();
      // Media usage on STREAM_MUSIC matches the stream that applyStreamVolume and the volume lock
      // adjust.
      mp.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .setLegacyStreamType(AudioManager.STREAM_MUSIC)
              .build());
      setHttpAwareDataSource(mp, app, src);
      mp.setLooping(true);

      // On Android P and later, output is routed to a Bluetooth device when findBluetoothOutput
      // returns one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        AudioDeviceInfo bt = findBluetoothOutput(app);
        if (bt != null) {
          mp.setPreferredDevice(bt);
          Log.i(TAG, "preferred BT device: " + bt.getProductName());
        }
      }

      // Player gain multiplies the stream level; daytime 0.8 on a stream set to 80 percent gives
      // about 64 percent of full output.
      final float vol = manual ? 1f : targetPlayerVolume();
      final String alarmUrl = src;
      final long alarmEinsatzId = id;
      // Stream volume is applied again here because it may have changed while preparing; a start
      // failure falls back to the tone generator.
      mp.setOnPreparedListener(
          player -> {
            try {
              if (!manual) {
                applyStreamVolume(app, hasBluetooth);
              }
              player.setVolume(vol, vol);
              player.start();
              stopFallbackRingtone();
              preparing = false;
              AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
              int streamVol = am != null ? am.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
              int streamMax = am != null ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : -1;
              CdLog.e(
                  "MediaPlayer START quietHours="
                      + isQuietHours()
                      + " streamVol="
                      + streamVol
                      + "/"
                      + streamMax
                      + " url="
                      + alarmUrl);
              scheduleShortToneStop(app, alarmEinsatzId);
            } catch (Exception e) {
              Log.w(TAG, "start failed: " + e.getMessage());
              preparing = false;
              startFallbackRingtone(app);
            }
          });
      // Clears the field only if it still holds this player, since a newer play() may have
      // replaced it; returning true marks the error as handled before falling back to the tone.
      mp.setOnErrorListener(
          (player, what, extra) -> {
            Log.w(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
            preparing = false;
            try {
              player.release();
            } catch (Exception ignored) {
            }
            if (AlarmAudioPlayer.player == player) {
              AlarmAudioPlayer.player = null;
            }
            startFallbackRingtone(app);
            return true;
          });
      mp.prepareAsync();
      // The field is set only after prepareAsync succeeds; an exception before this leaves mp
      // unassigned for the catch block to release.
      player = mp;
      // The volume lock is registered only in automatic mode, where enforcing a target level
      // applies.
      if (!manual) {
        registerVolumeLock(app);
      }
    } catch (Exception e) {
      Log.w(TAG, "play failed: " + e.getMessage());
      // A player that never became the field (its data source failed) is released here.
      if (mp != null && mp != player) mp.release();
      preparing = false;
      startFallbackRingtone(app);
    }
  }

  private static void setHttpAwareDataSource(MediaPlayer mp, Context context, String url) throws Exception {
    // http and https URLs are passed as plain strings; any other string is parsed as a Uri and
    // resolved through the context.
    if (url.startsWith("http://") || url.startsWith("https://")) {
      mp.setDataSource(url);
    } else {
      mp.setDataSource(context, Uri.parse(url));
    }
  }

  private static void scheduleShortToneStop(Context context, long einsatzId) {
    // Cancelling first keeps at most one pending auto-stop; when the short-tone setting is off the
    // alarm loops until stopped elsewhere.
    cancelShortToneStop();
    if (!AlarmPrefs.isShortToneEnabled(context)) {
      return;
    }
    stopRunnable = new AlarmIdTask(einsatzId, context);
    mainHandler.postDelayed(stopRunnable, SHORT_TONE_MS);
  }

  private static void cancelShortToneStop() {
    if (stopRunnable != null) {
      mainHandler.removeCallbacks(stopRunnable);
      stopRunnable = null;
    }
  }

  /**
   * Exceptions from the ringtone or clock check count as not playing.
   */
  private static boolean isFallbackPlaying() {
    try {
      return (fallbackRingtone != null && fallbackRingtone.isPlaying())
          || (toneGen != null && SystemClock.elapsedRealtime() < toneEndsAtElapsed);
    } catch (Exception ignored) {
      return false;
    }
  }

  private static void startFallbackRingtone(Context context) {
    startToneGenerator(context);
  }

  /**
   * Stops any earlier tone first, raises the stream without Bluetooth handling, then sounds a tone
   * at the generator's full relative volume for 60 seconds and records the matching deadline.
   */
  private static void startToneGenerator(Context context) {
    try {
      stopToneGenerator();
      applyStreamVolume(context, false);
      toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
      toneGen.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 60_000);
      toneEndsAtElapsed = SystemClock.elapsedRealtime() + 60_000;
      CdLog.e("ToneGenerator STREAM_MUSIC gestartet");
    } catch (Exception e) {
      CdLog.e("ToneGenerator failed: " + e.getMessage());
    }
  }

  /**
   * Clears the field even if stopTone or release throws, so a later start always creates a fresh
   * generator.
   */
  private static void stopToneGenerator() {
    try {
      if (toneGen != null) {
        toneGen.stopTone();
        toneGen.release();
      }
    } catch (Exception ignored) {
    }
    toneGen = null;
  }

  private static void stopFallbackRingtone() {
    try {
      if (fallbackRingtone != null) {
        fallbackRingtone.stop();
      }
    } catch (Exception ignored) {
    }
    fallbackRingtone = null;
    stopToneGenerator();
  }

  /**
   * Does not restore the stream volume; callers that want the previous level use stopAndRestore.
   */
  public static synchronized void stop() {
    cancelShortToneStop();
    unregisterVolumeLock();
    abandonAlarmAudioFocus();
    stopFallbackRingtone();
    preparing = false;
    playingForEinsatzId = -1;
    if (player != null) {
      try {
        if (player.isPlaying()) {
          player.stop();
        }
      } catch (Exception ignored) {
      }
      try {
        player.release();
      } catch (Exception ignored) {
      }
      player = null;
    }
  }

  public static synchronized void stopAndRestore(Context context) {
    stop();
    restoreStreamVolume(context);
  }

  /**
   * Does nothing unless a level was saved; the saved value is cleared afterwards so a second call
   * is a no-op.
   */
  public static synchronized void restoreStreamVolume(Context context) {
    if (savedAlarmVolume == null) {
      return;
    }
    try {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am != null) {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, savedAlarmVolume, 0);
      }
    } catch (Exception ignored) {
    }
    savedAlarmVolume = null;
  }

  public static boolean isManualVolumeEnabled(@Nullable Context context) {
    return context != null && AlarmPrefs.isVolumeControlEnabled(context);
  }

  /**
   * The applyingVolume flag stops re-entry from the volume receiver, since setStreamVolume itself
   * raises a volume-changed broadcast.
   */
  private static void applyStreamVolume(Context context, boolean hasBluetooth) {
    if (isManualVolumeEnabled(context)) return;
    if (applyingVolume) return;
    applyingVolume = true;
    try {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) return;
      try {
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
      } catch (Exception ignored) {
      }
      int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      if (maxVol <= 0) return;
      if (savedAlarmVolume == null) {
        savedAlarmVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
      }
      // For a maximum of 15 the daytime target is round(12.0) = 12 and quiet hours round(6.0) = 6;
      // with maximum 1 in quiet hours round(0.4) = 0 is lifted to 1.
      int target = isQuietHours()
          ? Math.max(1, Math.round(maxVol * 0.4f))
          : Math.max(1, Math.round(maxVol * 0.80f));
      am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
      try {
        // With Bluetooth the speakerphone is cleared so sound goes to the headset; without it the
        // mode is reset only when AlarmScreenGuard reports no call, so an ongoing call keeps its
        // mode.
        if (hasBluetooth) {
          disableSpeakerphoneCompat(am);
          am.setMode(AudioManager.MODE_NORMAL);
        } else if (!AlarmScreenGuard.isInCall(context)) {
          am.setMode(AudioManager.MODE_NORMAL);
        }
      } catch (Exception ignored) {
      }
    } catch (Exception e) {
      Log.w(TAG, "volume adjust: " + e.getMessage());
    } finally {
      applyingVolume = false;
    }
  }

  /**
   * Quiet hours run from 22:00 to 05:59 local time; hour 5 counts, hour 6 does not.
   */
  public static boolean isQuietHours() {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    return hour >= 22 || hour < 6;
  }

  public static float targetPlayerVolume() {
    return isQuietHours() ? 0.4f : 0.8f;
  }

  /**
   * True only while applyStreamVolume runs; checked by the volume receiver to ignore broadcasts
   * caused by its own change.
   */
  private static boolean applyingVolume;

  private static void requestAlarmAudioFocus(Context context, boolean hasBluetooth) {
    try {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) return;
      focusManager = am;
      // Alarm usage is requested on the speaker; with Bluetooth media usage is used instead, and
      // transient may-duck focus lets other audio lower its volume rather than stop.
      @SuppressLint("WrongConstant")
      int usage = hasBluetooth ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM;
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(usage)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener(new AudioFocusListener())
            .build();
        int r = am.requestAudioFocus(focusRequest);
        Log.i(TAG, "audioFocus result=" + r);
      } else {
        int stream = hasBluetooth ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM;
        int r = am.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        Log.i(TAG, "audioFocus(legacy) result=" + r);
      }
    } catch (Exception e) {
      Log.w(TAG, "audioFocus: " + e.getMessage());
    }
  }

  private static void abandonAlarmAudioFocus() {
    try {
      if (focusManager != null) {
        // The request object is needed to abandon focus on Android O and later; otherwise the
        // legacy call is used. Both fields are cleared even if abandoning throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
          focusManager.abandonAudioFocusRequest(focusRequest);
        } else {
          focusManager.abandonAudioFocus(null);
        }
      }
    } catch (Exception ignored) {
    }
    focusRequest = null;
    focusManager = null;
  }

  public static boolean hasBluetoothAudio(@Nullable Context context) {
    try {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) return false;
      // On Android M and later the output device types are checked; if none match, the adapter's
      // A2DP and headset connection states are still consulted below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
          int t = device.getType();
          if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
              || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
              || t == AudioDeviceInfo.TYPE_BLE_HEADSET
              || t == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
            return true;
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && t == AudioDeviceInfo.TYPE_BLE_BROADCAST) {
            return true;
          }
        }
      } else if (am.isBluetoothA2dpOn() || am.isBluetoothScoOn()) {
        return true;
      }
      BluetoothAdapter adapter = getBluetoothAdapter(context);
      if (adapter != null && adapter.isEnabled()) {
        int a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        return a2dp == BluetoothProfile.STATE_CONNECTED
            || headset == BluetoothProfile.STATE_CONNECTED;
      }
    } catch (Exception e) {
      Log.w(TAG, "bt check: " + e.getMessage());
    }
    return false;
  }

  @SuppressLint("MissingPermission")
  @Nullable
  private static AudioDeviceInfo findBluetoothOutput(Context context) {
    // An A2DP output is returned at once; otherwise the last SCO or BLE headset or speaker found
    // is returned, or null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
    try {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) return null;
      AudioDeviceInfo fallback = null;
      for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        int t = device.getType();
        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return device;
        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || t == AudioDeviceInfo.TYPE_BLE_HEADSET
            || t == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
          fallback = device;
        }
      }
      return fallback;
    } catch (Exception ignored) {
      return null;
    }
  }

  private static void disableSpeakerphoneCompat(AudioManager am) {
    if (am == null) return;
    // On Android S and later clearing the communication device replaces the deprecated
    // speakerphone switch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        am.clearCommunicationDevice();
      } catch (Exception ignored) {
      }
      return;
    }
    setSpeakerphoneOffLegacy(am);
  }

  @SuppressWarnings("deprecation")
  private static void setSpeakerphoneOffLegacy(AudioManager am) {
    am.setSpeakerphoneOn(false);
  }

  private static BluetoothAdapter getBluetoothAdapter(Context context) {
    try {
      BluetoothManager btm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      if (btm != null) {
        return btm.getAdapter();
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  private static void registerVolumeLock(Context context) {
    unregisterVolumeLock();
    // The application context is kept so the receiver can be unregistered later from the same
    // context.
    volumeLockCtx = context.getApplicationContext();
    volumeLockReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctx, Intent intent) {
        // Broadcasts that arrive without a player or during this class's own adjustment are
        // ignored.
        if (player != null && !applyingVolume) {
          enforceTargetVolume(ctx);
        }
      }
    };
    IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        volumeLockCtx.registerReceiver(volumeLockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        volumeLockCtx.registerReceiver(volumeLockReceiver, filter);
      }
    } catch (Exception ignored) {
      volumeLockReceiver = null;
      volumeLockCtx = null;
    }
  }

  private static void unregisterVolumeLock() {
    if (volumeLockReceiver != null && volumeLockCtx != null) {
      try {
        volumeLockCtx.unregisterReceiver(volumeLockReceiver);
      } catch (Exception ignored) {
      }
    }
    volumeLockReceiver = null;
    volumeLockCtx = null;
  }

  public static synchronized void enforceTargetVolume(Context context) {
    if (context == null || player == null) return;
    if (isManualVolumeEnabled(context)) return;
    // Bluetooth presence is checked on every call, since a headset may connect or disconnect while
    // the alarm sounds.
    boolean bt = hasBluetoothAudio(context);
    applyStreamVolume(context.getApplicationContext(), bt);
    try {
      float vol = targetPlayerVolume();
      player.setVolume(vol, vol);
    } catch (Exception ignored) {
    }
  }

  public static boolean consumeVolumeKey(Context context, int keyCode) {
    // In manual mode volume keys pass through so the user can change the level.
    if (isManualVolumeEnabled(context)) return false;
    return consumeVolumeKey(keyCode);
  }
}
