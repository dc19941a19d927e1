/*
 * Exercises PlayerActivity's menus and stored settings on a 20 s tone, with equalizer presets from
 * PresetEqualizer and audio moving in real time. The last test drives PlaybackService's session
 * directly. Most tests call a dialog method, pick a row by its position with Play.pick, and assert
 * player state, stored preferences, or the latest toast or HUD text. Reordering a dialog's rows
 * therefore changes what these picks select.
 */
package com.caldarel.playerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.session.MediaController;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 9-14, 17 and 18: the player's dialogs, its settings and the media session, on real WAV files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeAudioTrack.class, PresetEqualizer.class})
public class ToolsTest {
    Uri a;
    ActivityController<PlayerActivity> c;
    PlayerActivity p;

    @Before public void setUp() throws Exception { a = Play.wav("a.wav", 20); }
    @After public void tearDown() { if (c != null) c.pause().stop().destroy(); Play.reset(); }

    void open() { c = Play.open(null, a); p = c.get(); }
    // Returns the first text track group, or null before any subtitle is loaded.
    Tracks.Group text() {
        for (Tracks.Group g : p.player.getCurrentTracks().getGroups()) if (g.getType() == C.TRACK_TYPE_TEXT) return g;
        return null;
    }

    @Test public void subtitlesLoadSelectTurnOffAndStyle() throws Exception {
        File srt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "class.srt");
        Files.write(srt.toPath(), "1\n00:00:00,000 --> 00:00:19,000\nمرحبا\n".getBytes("UTF-8"));
        open();
        p.player.pause(); p.player.seekTo(4000);
        // Request code 5 is passed straight to onActivityResult as if the subtitle picker had
        // returned a file. The item is reloaded with the subtitle while staying at index 0 and
        // position 4000.
        p.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        assertTrue(Play.until(() -> text() != null && text().isSelected(), 3000));
        assertEquals(0, p.player.getCurrentMediaItemIndex());
        assertEquals(4000, p.player.getCurrentPosition(), 50);
        // The MIME type follows the .srt extension, and the .vtt URI below gives text/vtt.
        assertEquals("application/x-subrip", p.player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).mimeType);
        // Subtitle dialog row 0 turns subtitles off, row 1 selects the loaded track, and row 2
        // opens the document picker.
        p.subsDialog(); Play.pick(0);
        assertTrue(Play.until(() -> !text().isSelected(), 2000));
        p.subsDialog(); Play.pick(1);
        assertTrue(Play.until(() -> text().isSelected(), 2000));
        p.subsDialog(); Play.pick(2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(p).getNextStartedActivityForResult().intent.getAction());
        p.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/b.vtt")));
        assertEquals("text/vtt", p.player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).mimeType);
        // Style rows 2, 5 and 7 together give text size 0.07 of the view, the asserted foreground
        // colour, a 0xB3 (about 70%) opaque black background, and subbg stored as true.
        p.subStyleDialog(); Play.pick(2);
        p.subStyleDialog(); Play.pick(5);
        p.subStyleDialog(); Play.pick(7);
        SubtitleView sv = p.pv.getSubtitleView();
        assertEquals(0.07f, (float) ReflectionHelpers.getField(sv, "defaultTextSize"), 0);
        CaptionStyleCompat st = ReflectionHelpers.getField(ReflectionHelpers.getField(sv, "innerSubtitleView"), "style");
        assertEquals(0xffE3B341, st.foregroundColor);
        assertEquals(0xB3000000, st.backgroundColor);
        assertTrue(Data.getb(p, "subbg", false));
    }

    @Test public void audioTrackDialogSelectsTheTrackOrSaysThereIsNone() {
        open();
        p.audioTrackDialog();
        // The row shows track number, channel count and a check mark on the selected track;
        // picking it adds one selection override.
        assertEquals("مسار 1 • 1 قناة  ✓", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        Play.pick(0);
        assertEquals(1, p.player.getTrackSelectionParameters().overrides.size());
        // With the playlist cleared there are no tracks, so the dialog shows a toast instead of
        // opening.
        p.player.stop(); p.player.clearMediaItems();
        assertTrue(Play.until(() -> p.player.getCurrentTracks().isEmpty(), 1000));
        p.audioTrackDialog();
        assertEquals("مفيش مسارات صوت متعددة في الملف ده", ShadowToast.getTextOfLatestToast());
    }

    @Test public void equalizerAndBoostAreStoredAndApplied() {
        open();
        assertTrue(p.eq != null && p.le != null);
        p.eqDialog();
        // Row 0 turns the effect off and the presets follow it, so row 2 is Rock, stored as preset
        // 1.
        assertEquals("Rock", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(2).toString());
        Play.pick(2);
        assertEquals(1, Data.geti(p, "eqpreset", -1));
        assertEquals(1, p.eq.getCurrentPreset());
        assertTrue(p.eq.getEnabled());
        // Boost row 3 stores 9 and the expected target gain is 900, 100 per stored unit; stored 6
        // in the settings test likewise gives 600.
        p.boostDialog(); Play.pick(3);
        assertEquals(9, Data.geti(p, "boost", 0));
        assertEquals(900, p.le.getTargetGain(), 0);
        assertTrue(p.le.getEnabled());
        p.eqDialog(); Play.pick(0);
        assertFalse(p.eq.getEnabled());
        // With both null, each dialog shows its not-available toast instead of opening.
        p.eq = null; p.le = null;
        p.eqDialog();
        assertEquals("المعادل مش متاح على الجهاز ده", ShadowToast.getTextOfLatestToast());
        p.boostDialog();
        assertEquals("مش متاح على الجهاز ده", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sleepTimerPausesWhenTheTimeIsUpAndCancelStopsIt() {
        open();
        assertTrue(Play.until(() -> p.player.isPlaying(), 2000));
        // Row 0 starts the timer and row 5 cancels it. After the cancel, 16 minutes leave playback
        // on; after a new row 0, 15 minutes pause it and end the timer.
        p.sleepDialog(); Play.pick(0);
        assertTrue(PlaybackService.sleeping());
        p.sleepDialog(); Play.pick(5);
        assertFalse(PlaybackService.sleeping());
        // idleFor moves only the looper clock, so the timer fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertTrue(p.player.getPlayWhenReady());
        p.sleepDialog(); Play.pick(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertFalse(p.player.getPlayWhenReady());
        assertFalse(PlaybackService.sleeping());
    }

    @Test public void abRepeatLoopsAndRepeatModeCycles() {
        open();
        p.player.pause(); p.player.seekTo(2000);
        // B at 2000 with no A is refused with a HUD message. So is B at 1000 once A is 2000, since
        // B must come after A.
        p.abDialog(); Play.pick(1);
        assertEquals("حدد A الأول وقبل B", p.hud.getText().toString());
        p.abDialog(); Play.pick(0);
        p.player.seekTo(1000);
        p.abDialog(); Play.pick(1);
        assertEquals("حدد A الأول وقبل B", p.hud.getText().toString());
        p.player.seekTo(5000);
        p.abDialog(); Play.pick(1);
        // With B at 5000, an update at 6000, past B, jumps back to A at 2000.
        assertEquals(5000, p.abB);
        p.player.seekTo(6000);
        p.update();
        assertEquals(2000, p.player.getCurrentPosition());
        for (int mode : new int[]{Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_OFF}) {
            // More-menu row 9 cycles repeat from off to one to all and back to off.
            p.moreMenu(); Play.pick(9);
            assertEquals(mode, p.player.getRepeatMode());
        }
    }

    @Test public void goToParsesHoursMinutesSecondsAndRefusesBadText() throws Exception {
        File f = new File(a.getPath());
        // Two hours long, silent after the tone (a sparse file), so the player takes seeks that far.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // Offset 40 is the data chunk length, stored little-endian, hence reverseBytes before
            // the big-endian writeInt; 8000 × 2 × 7200 is 115,200,000 bytes.
            r.seek(40); r.writeInt(Integer.reverseBytes(8000 * 2 * 7200)); r.setLength(44 + 8000 * 2 * 7200); }
        open();
        List<Long> seeks = new ArrayList<>();
        p.player.addListener(new Player.Listener() {
            @Override public void onPositionDiscontinuity(Player.PositionInfo o, Player.PositionInfo n, int r) { seeks.add(n.positionMs); }
        });
        goTo("1:05:00");
        goTo("12:30");
        // 1:05:00 is 3600 + 300 = 3900 s and 12:30 is 750 s, so both h:m:s and m:s are read; the
        // bad text adds no seek.
        assertEquals(List.of(3900000L, 750000L), seeks);
        goTo("1:x");
        assertEquals("الصيغة مش مفهومة", ShadowToast.getTextOfLatestToast());
    }

    // Fills the dialog's text field, presses OK and idles the looper so the seek reaches the
    // listener before it is read.
    void goTo(String t) {
        p.gotoDialog();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(t);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsSavedAsAPngOrRefusedInAudioOnlyMode() throws Exception {
        // Registering under the media store authority sends shot's insert and file write to store.
        MediaStoreStub store = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        open();
        p.shot();
        // The test waits up to 2 s for the HUD to confirm the save.
        assertTrue(Play.until(() -> "اتحفظت اللقطة في الصور".equals(p.hud.getText().toString()), 2000));
        assertEquals("image/png", store.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/PlayerPro", store.rows.get(0).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        byte[] png = Files.readAllBytes(store.file(1).toPath());
        // A PNG starts with byte 0x89 and then "PNG", so bytes 1 to 3 are checked.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        p.hpBtn.performClick();
        // In audio-only mode shot only shows a toast, and no second row is inserted.
        p.shot();
        assertEquals("اللقطة بتشتغل مع الفيديو بس", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.rows.size());
    }

    @Test public void storedSettingsChangeWhatThePlayerDoes() throws Exception {
        Context x = RuntimeEnvironment.getApplication();
        Data.setPos(x, a, 7000);
        // All eight switches are turned off, and the stored values are step index 3 (30 s),
        // control time 0, repeat 2, preset 1 and boost 6.
        for (String k : new String[]{"gestures", "holdspeed", "bgaudio", "keepon", "resume", "autonext", "subauto", "noisy"})
            Data.putb(x, k, false);
        int[] v = {3, 0, 2, 1, 6};
        String[] k = {"step", "ctltime", "repeat", "eqpreset", "boost"};
        for (int i = 0; i < k.length; i++) Data.puti(x, k[i], v[i]);
        c = Play.open(new Intent().putExtra("audio", true), a); p = c.get();
        // With resume off, the saved 7000 ms is ignored and playback starts at 0.
        assertEquals(0, p.player.getCurrentPosition(), 1000);
        // The forward button's second child shows the 30 s step.
        assertEquals("30", ((TextView) ((ViewGroup) ((ViewGroup) p.playBtn.getParent()).getChildAt(4)).getChildAt(1)).getText());
        // Stored repeat 2 gives REPEAT_MODE_ALL, and autonext off pauses at the end of each item.
        assertEquals(Player.REPEAT_MODE_ALL, p.player.getRepeatMode());
        assertTrue(p.player.getPauseAtEndOfMediaItems());
        assertTrue(p.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertEquals(0, p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1, p.eq.getCurrentPreset());
        assertEquals(600, p.le.getTargetGain(), 0);
        assertTrue(Play.until(() -> p.player.isPlaying(), 2000));
        // Control time 0 still has the controls hidden within 2.2 s.
        assertTrue(Play.until(() -> p.controls.getVisibility() == View.GONE, 2200));
        // With noisy off, the audio-becoming-noisy broadcast leaves playback running.
        x.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Play.until(() -> false, 200);
        assertTrue(p.player.isPlaying());
        p.player.pause(); p.player.seekTo(5000);
        float w = p.root.getWidth(), h = p.root.getHeight();
        // With gestures and holdspeed off, a drag leaves the position at 5000 and a long hold
        // keeps 1X.
        Play.touch(p.root, w / 10, h / 2, w / 10 + 30, h / 2, w / 2, h / 2);
        long down = SystemClock.uptimeMillis();
        p.root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        Play.until(() -> false, 700);
        assertEquals(1f, p.player.getPlaybackParameters().speed, 0);
        assertEquals(5000, p.player.getCurrentPosition(), 50);
        p.player.play();
        // With bgaudio off, stop pauses playback even though the audio extra is set.
        c.pause().stop();
        assertFalse(p.player.getPlayWhenReady());
    }

    @Test public void mediaSessionDrivesTheSharedPlayerAndTheServiceEnds() throws Exception {
        ServiceController<PlaybackService> sc = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService s = sc.get();
        // PlaybackService.get hands back the same player that the session wraps.
        assertSame(PlaybackService.get(s), PlaybackService.session.getPlayer());
        s.onGetSession(null).getPlayer().setMediaItem(MediaItem.fromUri(a));
        PlaybackService.player.prepare();
        // The controller connects through the session token asynchronously; looping until isDone
        // lets the connection finish.
        ListenableFuture<MediaController> f = new MediaController.Builder(s, PlaybackService.session.getToken()).buildAsync();
        assertTrue(Play.until(f::isDone, 3000));
        MediaController mc = f.get();
        mc.play();
        assertTrue(Play.until(() -> PlaybackService.player.isPlaying(), 2000));
        // onTaskRemoved keeps the service running while playing and stops it once playback is
        // paused.
        s.onTaskRemoved(null);
        assertFalse(shadowOf(s).isStoppedBySelf());
        mc.pause();
        assertTrue(Play.until(() -> !PlaybackService.player.getPlayWhenReady(), 2000));
        s.onTaskRemoved(null);
        assertTrue(shadowOf(s).isStoppedBySelf());
        mc.release();
        // Destroying the service clears both static fields.
        sc.destroy();
        assertNull(PlaybackService.session);
        assertNull(PlaybackService.player);
    }
}
