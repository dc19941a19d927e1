/*
 * Drives PlayerActivity on two generated 20 s tones and checks its controls, gestures, saved
 * positions, dialogs, background audio and error handling through the player's visible state. Each
 * test opens the activity with Play.open, which waits for the player to be ready. tearDown then
 * takes it through pause, stop and destroy before Play.reset clears the static state. Positions
 * are compared with tolerances because audio moves in real time.
 */
package com.caldarel.playerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.ui.AspectRatioFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 2-8, 15 and 16: the player screen on real WAV files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PlayerTest {
    Uri a, b;
    ActivityController<PlayerActivity> c;
    PlayerActivity p;

    @Before public void setUp() throws Exception { a = Play.wav("a.wav", 20); b = Play.wav("b.wav", 20); }
    /**
     * c is null when a test has already destroyed the activity itself.
     */
    @After public void tearDown() { if (c != null) c.pause().stop().destroy(); Play.reset(); }

    void open(Uri... files) { c = Play.open(null, files); p = c.get(); }
    /**
     * Waits up to 1 s for the player to report that it stopped, so later position reads stay put.
     */
    void pause() { p.player.pause(); Play.until(() -> !p.player.isPlaying(), 1000); }
    long pos() { return p.player.getCurrentPosition(); }
    /**
     * The two taps are 60 ms apart, plus the 20 ms each touch spends, so the screen receives them
     * as one double tap.
     */
    void doubleTap(float x, float y) { Play.touch(p.root, x, y); Play.until(() -> false, 60); Play.touch(p.root, x, y); }

    @Test public void controlsPlayPauseSkipStepAndSeek() {
        open(a, b);
        // Children of the play button's row are used by index: 0 steps back, 1 goes to the
        // previous item, 3 to the next, and 4 steps forward, as the assertions below show.
        ViewGroup mid = (ViewGroup) p.playBtn.getParent();
        assertTrue(Play.until(() -> p.player.isPlaying(), 2000));
        p.playBtn.performClick();
        assertTrue(Play.until(() -> !p.player.isPlaying(), 1000));
        assertEquals(R.drawable.ic_play, shadowOf(p.playBtn.getDrawable()).getCreatedFromResId());
        long at = pos();
        mid.getChildAt(4).performClick();
        // The default step is 10 s (Data.STEPS index 1), so forward adds 10000 ms, within 50.
        assertEquals(at + 10000, pos(), 50);
        mid.getChildAt(0).performClick();
        assertEquals(at, pos(), 50);
        // Progress takes effect only when tracking stops; the test expects progress 5000 to land
        // at 10000 ms of the 20000 ms file.
        p.seek.setProgress(5000);
        shadowOf(p.seek).getOnSeekBarChangeListener().onStopTrackingTouch(p.seek);
        assertEquals(10000, pos(), 50);
        // 300 ms lets the time text catch up with the position before it is compared.
        Play.until(() -> false, 300);
        assertEquals(U.time(pos()), p.curTv.getText().toString());
        assertEquals("00:20", p.durTv.getText().toString());
        mid.getChildAt(3).performClick();
        assertTrue(Play.until(() -> "b.wav".equals(p.titleTv.getText().toString()), 1000));
        // Previous, pressed just after moving to the second item, returns to index 0.
        mid.getChildAt(1).performClick();
        assertEquals(0, p.player.getCurrentMediaItemIndex());
        p.playBtn.performClick();
        assertTrue(Play.until(() -> p.player.isPlaying(), 2000));
        assertEquals(R.drawable.ic_pause, shadowOf(p.playBtn.getDrawable()).getCreatedFromResId());
    }

    @Test public void seekByStaysInsideTheFile() {
        open(a); pause();
        // seekBy clamps in both directions. Going back 10 s from 0 stays at 0, and going forward
        // 60 s in a 20 s file stops at 19500, 500 ms before the end. The HUD still shows the
        // requested +60.
        p.seekBy(-10000);
        assertEquals(0, pos());
        p.seekBy(60000);
        assertEquals(19500, pos());
        assertEquals("+60 ث", p.hud.getText().toString());
    }

    @Test public void reopeningAFileResumesUnlessPast95Percent() {
        open(a); pause();
        p.player.seekTo(7000);
        // Destroying the activity saves 7000 ms under the file's URI, and reopening resumes within
        // 1 s of it.
        c.pause().stop().destroy();
        assertEquals(7000, Data.getPos(p, a));
        open(a);
        assertEquals(7000, pos(), 1000);
        // 19200 of 20000 ms is 96%, past 95%, so save stores 0 and the file starts over next time.
        pause(); p.player.seekTo(19200);
        p.save();
        assertEquals(0, Data.getPos(p, a));
    }

    @Test public void gesturesTapDoubleTapThirdsDragsAndLongPress() {
        open(a); pause();
        View r = p.root; float w = r.getWidth(), h = r.getHeight();
        // A single tap, given 400 ms so it can be told apart from a double tap, leaves the
        // controls hidden.
        Play.touch(r, w / 2, h / 2); Play.until(() -> false, 400);
        assertEquals(View.GONE, p.controls.getVisibility());
        p.player.seekTo(10000);
        // Double taps in the left third step back 10 s (10000 to 0), in the right third step
        // forward (0 to 10000), and in the middle start playback.
        doubleTap(w / 6, h / 2);
        assertEquals(0, pos(), 50);
        doubleTap(w * 5 / 6, h / 2);
        assertEquals(10000, pos(), 50);
        doubleTap(w / 2, h / 2);
        assertTrue(p.player.getPlayWhenReady());
        pause();
        // The finger moves right by w/20 in two steps, the first only 30 px. The test expects the
        // position to gain 4500 ms, within 300.
        Play.touch(r, w / 10, h / 2, w / 10 + 30, h / 2, w / 10 + w / 20, h / 2);
        assertEquals(10000 + 4500, pos(), 300);
        AudioManager am = (AudioManager) p.getSystemService(android.content.Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Dragging up half the screen height on the right side raises music volume from 0.
        Play.touch(r, w * 3 / 4, h * 3 / 4, w * 3 / 4, h * 3 / 4 - 30, w * 3 / 4, h / 4);
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        // Dragging down a quarter of the height on the left side lowers brightness to 0.5 − 0.25 ×
        // 1.4 = 0.15, within 0.02.
        Play.touch(r, w / 4, h / 2, w / 4, h / 2 + 30, w / 4, h * 3 / 4);
        assertEquals(0.5f - 0.25f * 1.4f, p.getWindow().getAttributes().screenBrightness, 0.02f);
        long down = SystemClock.uptimeMillis();
        // A finger held still for 700 ms plays at 2X, and lifting it returns to 1X.
        r.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        Play.until(() -> false, 700);
        assertEquals(2f, p.player.getPlaybackParameters().speed, 0);
        r.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, w / 2, h / 2, 0));
        assertEquals(1f, p.player.getPlaybackParameters().speed, 0);
    }

    @Test public void lockHidesControlsIgnoresGesturesAndTapShowsUnlock() {
        open(a); pause();
        p.player.seekTo(10000);
        p.lockBtn.performClick();
        assertEquals(View.GONE, p.controls.getVisibility());
        // 2600 ms after locking, the unlock button is hidden.
        Play.until(() -> false, 2600);
        assertEquals(View.GONE, p.unlockBtn.getVisibility());
        float w = p.root.getWidth(), h = p.root.getHeight();
        // While locked, both a left double tap and a drag leave the position at 10000.
        doubleTap(w / 6, h / 2);
        Play.touch(p.root, w / 10, h / 2, w / 10 + 30, h / 2, w / 2, h / 2);
        assertEquals(10000, pos(), 50);
        // A plain tap while locked brings back only the unlock button, not the controls.
        Play.touch(p.root, w / 2, h / 2); Play.until(() -> false, 400);
        assertEquals(View.VISIBLE, p.unlockBtn.getVisibility());
        assertEquals(View.GONE, p.controls.getVisibility());
        p.unlockBtn.performClick();
        assertEquals(View.VISIBLE, p.controls.getVisibility());
        assertEquals(View.GONE, p.unlockBtn.getVisibility());
    }

    @Test public void aspectButtonDialogAndRotateButton() {
        // Stored "resize" 1 makes the screen open in zoom, and "orient" 2 makes it open in sensor
        // portrait.
        Data.puti(RuntimeEnvironment.getApplication(), "resize", 1);
        Data.puti(RuntimeEnvironment.getApplication(), "orient", 2);
        open(a);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, p.pv.getResizeMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, p.getRequestedOrientation());
        ViewGroup row = (ViewGroup) p.lockBtn.getParent();
        // Row child 1 cycles resize modes zoom, fill, fit; child 3 cycles orientation from
        // portrait to landscape to full sensor.
        row.getChildAt(1).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, p.pv.getResizeMode());
        row.getChildAt(1).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, p.pv.getResizeMode());
        // Row 4 of the aspect dialog is fixed height.
        p.aspectDialog(); Play.pick(4);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, p.pv.getResizeMode());
        row.getChildAt(3).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.getRequestedOrientation());
        row.getChildAt(3).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, p.getRequestedOrientation());
    }

    @Test public void audioOnlyMuteAndBackgroundAudio() {
        open(a);
        // The headphone button switches to audio only, which shows the cover and disables video
        // tracks. Row 11 of the more menu switches it back.
        p.hpBtn.performClick();
        assertTrue(p.audioOnly);
        assertEquals(View.VISIBLE, p.audioCover.getVisibility());
        assertTrue(p.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        p.moreMenu(); Play.pick(11);
        assertFalse(p.audioOnly);
        assertEquals(View.GONE, p.audioCover.getVisibility());
        // Mute sets the volume to 0 with the muted icon, and a second press restores it to 1.
        p.muteBtn.performClick();
        assertEquals(0f, p.player.getVolume(), 0);
        assertEquals(R.drawable.ic_voloff, shadowOf(p.muteBtn.getDrawable()).getCreatedFromResId());
        p.muteBtn.performClick();
        assertEquals(1f, p.player.getVolume(), 0);
        assertTrue(Play.until(() -> p.player.isPlaying(), 2000));
        // Without the "audio" extra, stopping the activity pauses playback and destroying it
        // clears the shared player. With the extra, playback continues through stop, and the
        // service keeps the player playing after destroy.
        c.pause().stop();
        assertFalse(p.player.getPlayWhenReady());
        c.destroy(); c = null;
        assertNull(PlaybackService.player);
        c = Play.open(new Intent().putExtra("audio", true), a); p = c.get();
        assertTrue(Play.until(() -> p.player.isPlaying(), 2000));
        c.pause().stop();
        assertTrue(p.player.getPlayWhenReady());
        c.destroy(); c = null;
        assertNotNull(PlaybackService.player);
        assertTrue(PlaybackService.player.getPlayWhenReady());
    }

    @Test public void speedAndQueueDialogs() {
        // Stored speed index 4 is 1.5X in Data.SPEEDS, and dialog row 6 is 2X.
        Data.puti(RuntimeEnvironment.getApplication(), "speed", 4);
        open(a, b);
        assertEquals(1.5f, p.player.getPlaybackParameters().speed, 0);
        p.speedDialog(); Play.pick(6);
        assertEquals(2f, p.player.getPlaybackParameters().speed, 0);
        assertEquals("2X", p.speedTv.getText().toString());
        p.queueDialog();
        // The queue dialog marks the current item with ▶; picking row 1 moves to b.wav and plays
        // it.
        assertEquals("▶ a.wav", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        Play.pick(1);
        assertTrue(Play.until(() -> "b.wav".equals(p.titleTv.getText().toString()) && p.player.isPlaying(), 2000));
        assertEquals(1, p.player.getCurrentMediaItemIndex());
    }

    @Test public void fileInfoShowsTitleFormatAndDuration() {
        open(a);
        p.infoDialog();
        String m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message starts with the title, holds an audio line with the codec, one channel and 8
        // kHz, and ends with the duration 00:20.
        assertTrue(m, m.startsWith("a.wav\n"));
        assertTrue(m, m.contains("الصوت: raw • 1 قناة • 8 kHz"));
        assertTrue(m, m.endsWith("المدة: 00:20"));
    }

    @Test public void anUnplayableFileShowsTheMessageAndTheNextPlays() throws Exception {
        File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.wav");
        // Eight bytes with no RIFF header cannot be played, so item 0 fails. The test expects a
        // toast and playback moving on to item 1 within 3 s.
        Files.write(bad.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        c = Play.open(null, Uri.fromFile(bad), a); p = c.get();
        assertTrue(Play.until(() -> p.player.getCurrentMediaItemIndex() == 1 && p.player.isPlaying(), 3000));
        assertEquals("الملف ده مش اتشغّل", ShadowToast.getTextOfLatestToast());
    }
}
