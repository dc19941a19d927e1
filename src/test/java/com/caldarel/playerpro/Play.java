/*
 * Shared helpers for the tests. wav writes a mono 16-bit tone, and until moves the main looper
 * forward in step with real sleeps. open seeds Data.queue and builds PlayerActivity, and touch
 * replays a finger gesture. reset releases the static player and session, cancels the sleep timer
 * and clears the queue; without it, PlaybackService's static state would carry from one test into
 * the next.
 */
package com.caldarel.playerpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.Player;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: WAV tones made on the spot, and the main looper run while real time passes. */
class Play {
    static Uri wav(String name, int seconds) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // At 8000 Hz, 16-bit and one channel, each second is 16000 bytes, so a 20 s file holds
        // 320000 data bytes after the 44-byte header.
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF/WAVE header fields in order are: chunk size 36 plus the data length, fmt size
        // 16, PCM format 1, one channel, the rate, the byte rate (rate × 2), block align 2, 16
        // bits per sample, and then the data chunk length.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        // Each sample is a 440 Hz sine scaled to 6000, well inside the 16-bit range of ±32767.
        for (int i = 0; i < n; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        Files.write(f.toPath(), b.array());
        return Uri.fromFile(f);
    }

    /** Runs the main looper in 10 ms steps until c holds or ms of real time have passed. */
    static boolean until(BooleanSupplier c, long ms) {
        // Both a real sleep and a looper advance are needed. RealTimeAudioTrack moves its play
        // head by wall-clock time, while posted work runs only when the shadow looper is idled.
        for (long t = 0; t < ms; t += 10) {
            if (c.getAsBoolean()) return true;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // One last check after the time runs out, so a condition met on the final step still
        // counts.
        return c.getAsBoolean();
    }

    /** Sets the queue as the start does and opens PlayerActivity on it, ready to play. */
    static ActivityController<PlayerActivity> open(Intent extras, Uri... files) {
        List<Data.Item> q = new ArrayList<>();
        // Titles here are the last path segment; MainActivity asks the resolver instead.
        for (Uri u : files) q.add(new Data.Item(u, u.getLastPathSegment()));
        Data.queue = q;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        if (extras != null) i.putExtras(extras);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        // The wait's result is ignored, so a file that never gets ready still returns after 5 s;
        // tests that care check the state themselves.
        until(() -> c.get().player.getPlaybackState() == Player.STATE_READY, 5000);
        return c;
    }

    /** Clicks row i of the dialog shown last. */
    static void pick(int i) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); }

    /** A finger put down at (x, y), moved through the points xy and lifted, each 20 ms apart. */
    static void touch(View v, float x, float y, float... xy) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < xy.length; i += 2) {
            // until with a condition that is always false just lets 20 ms of real and looper time
            // pass between events.
            until(() -> false, 20);
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        // The lift happens where the last move ended, or where the finger went down if there were
        // no moves.
        if (xy.length > 0) { x = xy[xy.length - 2]; y = xy[xy.length - 1]; }
        until(() -> false, 20);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** PlaybackService keeps the shared player and session in static fields: clear them. */
    static void reset() {
        // Each object is released before its field is nulled. The session goes first because it
        // wraps the player.
        if (PlaybackService.session != null) { PlaybackService.session.release(); PlaybackService.session = null; }
        if (PlaybackService.player != null) { PlaybackService.player.release(); PlaybackService.player = null; }
        PlaybackService.cancelSleep();
        Data.queue = null;
    }
}
