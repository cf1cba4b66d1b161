/*
 * Rings an alarm through one shared static MediaPlayer on the alarm stream, with optional
 * vibration, and puts the device back as it was when ringing stops. start() first calls stop() and
 * saves the alarm stream volume. It then either waits on a ringer-mode broadcast (ringer not
 * normal and alarm.ros false) or picks a source: a playlist track, the chosen ringtone or the
 * bundled backup resource. startAlarm() sets the volume and prepares asynchronously, and once
 * prepared it requests audio focus; the focus listener then pauses, ducks, stops or resumes
 * according to playState. stop() undoes focus, volume, player, vibration and receiver, and acts
 * only while started is true.
 */
package com.jalribex.alarmbase.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.playlists.PlaylistManager;
import com.jalribex.android.utils.AudioUtils;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.NetworkUtils;
import com.jalribex.android.utils.RingtoneUtils;

import java.io.IOException;

public class AlarmRinger {

  /**
   * Player gain (0 to 1) used while a call is active; it scales on top of the stream volume set in
   * startAlarm.
   */
  private static final float IN_CALL_VOLUME = 0.125f;
  /**
   * Player gain used while another app holds focus and allows ducking; AUDIOFOCUS_GAIN puts it
   * back to 1.
   */
  private static final float DUCK_VOLUME = 0.1f;
  private static final int ALARM_STREAM = AudioManager.STREAM_ALARM;
  /**
   * Vibrator pattern in ms: a 0 ms wait, then alternating on and off (200 on, 300 off, 200 on, 400
   * off, 750 on, 550 off), so with repeat index 0 each cycle lasts 2400 ms.
   */
  private static final long[] vibratePattern = new long[] { 0, 200, 300, 200, 400, 750, 550 };
  /**
   * In a call: buzz 100 ms, then pause 5000 ms, repeated.
   */
  private static final long[] inCallVibratePattern = new long[] { 0, 100, 5000 };

  private static BroadcastReceiver ringerModeChangedReceiver;
  private static PlayState playState = PlayState.NULL;
  /**
   * -1 means nothing is saved; start() records the user's alarm stream volume before startAlarm
   * overrides it, and stop() writes it back and clears it.
   */
  private static int initialAlarmStreamVolume = -1;
  /**
   * Set at the end of start() even when sound is deferred or failed, so stop() still cancels
   * vibration and the receiver.
   */
  private static boolean started = false;
  private static MediaPlayer mediaPlayer = null;
  /**
   * True only while ringerModeChangedReceiver is registered by start(), so stop() unregisters only
   * a receiver that is live.
   */
  private static boolean unregisterRingerModeReceiver = false;
  /**
   * Created once in onPrepared and reused across restarts, so stop() abandons focus with the same
   * listener that requested it.
   */
  static AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

  public static void stop(final Context context, final AudioManager am) {
    stop(context, am, true, true);
  }

  /**
   * The flags let the focus-loss path silence playback while keeping audio focus (to still hear
   * AUDIOFOCUS_GAIN) and leaving the vibration running.
   */
  static void stop(final Context context, final AudioManager am, boolean abandonAudioFocus,
      boolean cancelVibrate) {
    if (started) {
      Logger.i("Stopping the alarm ringer");
      started = false;

      if (abandonAudioFocus) {
        Logger.i("Abandoning audio focus");
        am.abandonAudioFocus(audioFocusChangeListener);
        audioFocusChangeListener = null;
      }

      // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change itself from making a sound or buzz.
      if (initialAlarmStreamVolume != -1) {
        am.setStreamVolume(ALARM_STREAM, initialAlarmStreamVolume,
            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        initialAlarmStreamVolume = -1;
      }

      if (mediaPlayer != null) {
        try {
          // Detach the error listener, which itself calls stop(), before tearing the player down.
          mediaPlayer.setOnErrorListener(null);
          mediaPlayer.stop();
          mediaPlayer.release();
        } catch (Exception e) {
          // Ignore any errors during stop
        }

        mediaPlayer = null;
      }

      if (cancelVibrate) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
      }

      // unregisterReceiver throws if the receiver is no longer registered, hence the catch.
      if (unregisterRingerModeReceiver) {
        try {
          context.unregisterReceiver(ringerModeChangedReceiver);
        } catch (Exception e) {
          // ignore
        }
      }

      playState = PlayState.NULL;
    }

  }

  // Start an alarm.
  public static boolean start(final Context context, final AudioManager am, final AlarmInfo alarm) {
    // initPlaylist true so a fresh ring resets its playlist.
    return start(context, am, alarm, true);
  }

  // Start an alarm.
  public static boolean start(final Context context, final AudioManager am,
      final AlarmInfo alarm, boolean initPlaylist) {

    // Stays false for a null alarm; otherwise it reports whether sound was set up, and vibration
    // has no effect on it.
    boolean success = false;
    // Make sure we are stop before starting
    stop(context, am);

    if (alarm != null) {
      // Get the volume/ringtone and set/play them.
      boolean alarmSetSuccess = true;

      // Save the volume only when none is saved, so stop() restores the pre-alarm level.
      if (initialAlarmStreamVolume == -1) {
        initialAlarmStreamVolume = am.getStreamVolume(ALARM_STREAM);
      }

      final int ringerMode = am.getRingerMode();
      if (ringerMode != AudioManager.RINGER_MODE_NORMAL && !alarm.ros) {
        // The ringer isn't in normal mode and the alarm shouldn't ring on silent, so wait
        // until the ringer mode changes back to normal before playing.
        alarmSetSuccess = false;
        // Vibration and started are still set below, so a user stop() while waiting unregisters
        // this receiver.
        ringerModeChangedReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            Logger.i();
            // The broadcast fires on any mode change, e.g. silent to vibrate, so it keeps waiting
            // until the mode is normal.
            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
              context.unregisterReceiver(this);
              unregisterRingerModeReceiver = false;
              start(context, am, alarm);
            }
          }
        };
        context.registerReceiver(ringerModeChangedReceiver, new IntentFilter(
            AudioManager.RINGER_MODE_CHANGED_ACTION));
        unregisterRingerModeReceiver = true;

      } else {
        mediaPlayer = new MediaPlayer();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener that would restart playback.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.e("Error occurred while playing audio.");
            stop(context, am);
            return true;
          }
        });

        Uri alert = null;
        // A null ringtone leaves alert null, and the non-playlist branch then plays the backup
        // resource.
        if (alarm.ringtone != null) {
          alert = Uri.parse(alarm.ringtone);
        }

        try {
          // Check if the uri is a playlist or not
          if (PlaylistInfo.isPlaylist(alert)) {
            PlaylistInfo playlist = PlaylistManager.getInstance().getPlaylist(alert);
            if (playlist == null) {
              // The playlist for the alarm's URI couldn't be found. Just use the backup
              // default alarm
              setDataSourceFromResource(context.getResources(), R.raw.backup_default_alarm);
              Logger.i("Using backup ringtone for Alarm " + alarm.id + " because playlist URI"
                  + " was null or didn't exist");
            } else {
              // initPlaylist is false on the completion-driven restart below, so
              // initForMediaPlayer() runs only for the first track of a ring.
              if (initPlaylist) {
                playlist.initForMediaPlayer();
              }
              String track = playlist.getNextTrack();
              mediaPlayer.setDataSource(context, Uri.parse(track));
              Logger.i("Using " + track + " as the alarm ringtone");
              // Playlist tracks do not loop (see startAlarm); when one ends, start() runs again
              // with initPlaylist false to play the next track, and its leading stop() first
              // releases this player and restores the volume.
              mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                  start(context, am, alarm, false);
                }
              });
              mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                  start(context, am, alarm, false);
                }
              });
            }
            startAlarm(context, am, mediaPlayer, alarm);
          } else {
            // If the ringtone was empty, or you can't find the alarm, use the
            // backup ringtone instead
            if (alert == null || !RingtoneUtils.exists(context, alarm.ringtone)) {
              setDataSourceFromResource(context.getResources(), R.raw.backup_default_alarm);
              Logger.i("Using backup ringtone for Alarm " + alarm.id
                  + " because ringtone URI was null or didn't exist");
            } else {
              mediaPlayer.setDataSource(context, alert);
              Logger.i("Using " + alarm.ringtone + " as the alarm ringtone");
            }
            startAlarm(context, am, mediaPlayer, alarm);
          }
        } catch (Exception ex) {
          // Playback of the chosen ringtone failed, fall back to the backup ringtone.
          Logger.w("Alarm ringtone playback failed for Alarm " + alarm.id
              + "...use fallback ringtone", ex);
          // Any exception from setting the source or from startAlarm gets one retry with the
          // backup resource; reset() first returns the player to the idle state that setDataSource
          // requires.
          try {
            mediaPlayer.reset();
            setDataSourceFromResource(context.getResources(), R.raw.backup_default_alarm);
            startAlarm(context, am, mediaPlayer, alarm);
          } catch (Exception ex2) {
            // At this point we just don't play anything.
            alarmSetSuccess = false;
            Logger.e("Alarm ringtone playback failed for Alarm " + alarm.id + "...just give up", ex2);
            // The player is left reset without a source; started still becomes true, so stop()
            // releases it.
            mediaPlayer.reset();
          }
        }

      }

      // Start the vibrator if enabled.
      if (alarm.vibrate) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (NetworkUtils.isInCall(context)) {
          vibrator.vibrate(inCallVibratePattern, 0);
        } else {
          vibrator.vibrate(vibratePattern, 0);
        }
      }

      started = true;
      success = alarmSetSuccess;
    }

    return success;
  }

  /**
   * Sets the stream volume and configures the player, then prepares it asynchronously; focus and
   * playback happen in onPrepared. Exceptions reach start(), which falls back to the backup
   * resource.
   */
  private static void startAlarm(final Context context, final AudioManager am,
      final MediaPlayer player, final AlarmInfo alarm) throws Exception {

    // Clamp the volume percentage
    if (alarm.volume > 100) {
      // Only the upper bound is clamped, and the shared alarm object itself is changed.
      alarm.volume = 100;
    }

    // Turns the percentage into a stream volume index; per the log below it is that percent of the
    // stream maximum.
    int useVolume = AudioUtils.getWeightedStreamVolume(am, ALARM_STREAM, alarm.volume);
    am.setStreamVolume(ALARM_STREAM, useVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    Logger.i("Setting the stream volume to " + useVolume + " which is " + alarm.volume
        + "% of max stream volume");

    player.setAudioStreamType(ALARM_STREAM);
    // Single ringtones loop until stopped; playlist tracks don't, so onCompletion can advance.
    player.setLooping(PlaylistInfo.isPlaylist(alarm.ringtone) ? false : true);
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer player) {
        // now that we are ready, then focus on sound and set volume
        float alarmVolume = 1.0f;

        // check if we are in a call to play at low volume
        if (NetworkUtils.isInCall(context)) {
          alarmVolume = IN_CALL_VOLUME;
        }

        mediaPlayer.setVolume(alarmVolume, alarmVolume);

        // create the audio focus listener once, then request audio focus for the alarm
        if (audioFocusChangeListener == null) {
          audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
              switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                  Logger.i("Lost audio focus transiently and duck");
                  mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                  playState = PlayState.LOSS_TRANSIENT_DUCK;
                  break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                  Logger.i("Lost audio focus transiently");
                  mediaPlayer.pause();
                  playState = PlayState.LOSS_TRANSIENT;
                  break;

                case AudioManager.AUDIOFOCUS_LOSS:
                  Logger.i("Lost audio focus");
                  // Focus is kept here so this listener can still receive AUDIOFOCUS_GAIN; stop()
                  // resets playState to NULL, so LOSS must be set after it. started stays true, so
                  // the user's stop still cancels the vibration and abandons the focus.
                  stop(context, am, false, false);
                  started = true;
                  playState = PlayState.LOSS;
                  break;

                case AudioManager.AUDIOFOCUS_GAIN:
                  Logger.i("Gained audio focus");
                  // LOSS means stop() released the player, so a full start() rebuilds it.
                  if (playState == PlayState.LOSS) {
                    start(context, am, alarm);
                  } else if (playState == PlayState.LOSS_TRANSIENT) {
                    // LOSS_TRANSIENT paused the player, so it only needs resuming.
                    if (!mediaPlayer.isPlaying()) {
                      mediaPlayer.start();
                    }
                  } else if (playState == PlayState.LOSS_TRANSIENT_DUCK) {
                    mediaPlayer.setVolume(1f, 1f);
                  }
                  playState = PlayState.GAIN;
                  break;
              }
            }
          };
        }

        // requesting audio focus
        try {
          int focusGainResult = am.requestAudioFocus(audioFocusChangeListener, ALARM_STREAM,
              AudioManager.AUDIOFOCUS_GAIN);
          // Playback starts whatever the result; GAIN_REQUEST_FAILED only records it.
          if (focusGainResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            playState = PlayState.GAIN_REQUEST_FAILED;
            Logger.w("Request for audio focus gain failed");
          } else {
            playState = PlayState.GAIN;
          }
        } catch (Exception ex) {
          Logger.e("Got weird NPE here once and still have no clue what caused it", ex);
          playState = PlayState.GAIN;
        }
        player.start();
      }
    });
    player.prepareAsync(); // prepare async to not block main thread
  }

  /**
   * Sets the shared mediaPlayer, not a parameter, from a raw resource by offset and length,
   * because the resource lives inside the APK. The descriptor is closed once the source is set,
   * and a null descriptor leaves the player without a source.
   */
  private static void setDataSourceFromResource(Resources resources, int res) throws IOException {
    AssetFileDescriptor afd = resources.openRawResourceFd(res);
    if (afd != null) {
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
    }
  }

  /**
   * Lets AUDIOFOCUS_GAIN decide whether to rebuild, resume or restore the volume; stop() sets it
   * back to NULL.
   */
  enum PlayState {
    NULL, GAIN_REQUEST_FAILED, GAIN, LOSS, LOSS_TRANSIENT, LOSS_TRANSIENT_DUCK
  }
}
