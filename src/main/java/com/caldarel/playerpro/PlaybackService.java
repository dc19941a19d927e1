/*
 * Keeps one ExoPlayer in static fields so any code can reach it through get, and exposes it to
 * controllers through a media session built in onCreate. onDestroy releases the session and the
 * player and nulls both, so the next get builds a new player. A sleep timer posts a pause on the
 * main-thread handler.
 */
package com.caldarel.playerpro;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public class PlaybackService extends MediaSessionService {
  static Handler handler = new Handler(Looper.getMainLooper());
  static Runnable sleep;
  static MediaSession session;
  public static ExoPlayer player;

  public static ExoPlayer get(Context c) {
    if (player == null) {
      player = new ExoPlayer.Builder(c.getApplicationContext())
        .setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true).build();
      player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
    }
    // The noisy setting is reapplied on every call, so a changed preference takes effect the next
    // time get runs; it defaults to true.
    player.setHandleAudioBecomingNoisy(Data.getb(c, "noisy", true));
    return player;
  }

  public static void setSleep(long ms) {
    // Cancelling first keeps at most one pending pause, so a zero or negative delay only clears
    // any timer.
    cancelSleep();
    if (ms <= 0) return;
    sleep = () -> {
      if (player != null) player.pause();
      // Clearing the field lets sleeping report false once the pause has fired.
      sleep = null;
    };
    handler.postDelayed(sleep, ms);
  }

  public static void cancelSleep() {
    if (sleep != null) handler.removeCallbacks(sleep);
    sleep = null;
  }

  @Override public void onCreate() {
    super.onCreate();
    session = new MediaSession.Builder(this, get(this)).build();
    addSession(session);
  }

  // With the task removed, the service ends unless the player is set to play.
  @Override public void onTaskRemoved(Intent rootIntent) {
    if (player != null && !player.getPlayWhenReady()) stopSelf();
  }

  @Override public void onDestroy() {
    cancelSleep();
    if (session != null) {session.release(); session = null;}
    if (player != null) {player.release(); player = null;}
    super.onDestroy();
  }

  public static boolean sleeping() {
    return sleep != null;
  }

  @Override
  public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
    return session;
  }
}
