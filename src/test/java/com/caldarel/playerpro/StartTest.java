/*
 * Checks the start's three outcomes. Chosen files fill Data.queue and the PlayerActivity that is
 * started plays the first one. A cancelled picker finishes without a queue, and PlayerActivity
 * with no queue finishes at once. This class uses Robolectric's own AudioTrack shadow, so it
 * checks readiness and metadata, not positions over time.
 */
package com.caldarel.playerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the start fills the play queue and PlayerActivity plays it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After public void tearDown() { Play.reset(); }

    @Test public void chosenFilesBecomeTheQueueAndTheFirstPlays() throws Exception {
        Uri a = Play.wav("one.wav", 3), b = Play.wav("two.wav", 3);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The picker's intent is read back and its action checked before a result is fed to it.
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Intent res = new Intent(); ClipData cd = ClipData.newRawUri("", a); cd.addItem(new ClipData.Item(b));
        res.setClipData(cd);
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, res);
        // The expected title equals the file's last path segment.
        assertEquals(2, Data.queue.size());
        assertEquals("two.wav", Data.queue.get(1).title);
        assertTrue(m.isFinishing());
        Intent play = shadowOf(m).getNextStartedActivity();
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        PlayerActivity p = c.get();
        assertTrue(Play.until(() -> p.player.getPlaybackState() == Player.STATE_READY, 5000));
        assertEquals("one.wav", p.titleTv.getText().toString());
        assertEquals(0, p.player.getCurrentMediaItemIndex());
        // Three seconds at 8000 Hz is 24000 frames, so the duration is 3000 ms, within 50.
        assertEquals(3000, p.player.getDuration(), 50);
        assertTrue(p.player.getPlayWhenReady());
        c.destroy();
    }

    @Test public void nothingChosenClosesWithoutAQueue() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(m.isFinishing());
        // play never ran, so the queue is still the null that reset left.
        assertNull(Data.queue);
    }

    @Test public void anEmptyQueueClosesThePlayer() {
        // Built with no intent while the queue is null, the player screen closes itself.
        assertTrue(Robolectric.buildActivity(PlayerActivity.class).setup().get().isFinishing());
    }
}
