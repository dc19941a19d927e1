/*
 * head is the single clock for this class. While playing it adds the elapsed nanoseconds times the
 * sample rate to played, never past written, and it resets mark on every call. play and pause call
 * it first, so time up to the switch is counted at the old state. A write takes only the frames
 * that fit in the buffer beside those not yet played and returns bytes, so the decoder must wait
 * for room.
 */
package com.caldarel.playerpro;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's audio output (test code): Robolectric's own AudioTrack shadow counts
 * every written frame as played at once, so a file would end as soon as it is decoded. Here the
 * play head moves with real time while playing, and a write takes only what the buffer has room for.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    boolean playing;
    long written, played, mark;

    long head() {
        long now = System.nanoTime();
        // At 8000 Hz, 250 ms since the last mark adds 2000 frames, never past what was written.
        if (playing) played = Math.min(written, played + (now - mark) * track.getSampleRate() / 1_000_000_000L);
        mark = now;
        return played;
    }

    @Implementation protected void play() { head(); playing = true; super.play(); }
    @Implementation protected void pause() { head(); playing = false; }
    /**
     * Dropping both counts makes the head start again from zero with nothing queued.
     */
    @Implementation protected void flush() { written = played = 0; super.flush(); }
    @Implementation protected int getPlaybackHeadPosition() { return (int) head(); }

    @Implementation
    protected int native_write_native_bytes(ByteBuffer b, int pos, int size, int format, boolean blocking) {
        // Bytes per frame are the channel count times 4 for float, 1 for 8-bit and 2 otherwise, so
        // mono 16-bit is 2.
        int frame = track.getChannelCount() * (format == AudioFormat.ENCODING_PCM_FLOAT ? 4 : format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        // Room is the buffer size less the frames written but not yet played. A 4000-frame buffer
        // with 3000 pending leaves 1000, and a negative room becomes 0 below.
        long room = track.getBufferSizeInFrames() - (written - head());
        int frames = (int) Math.max(0, Math.min(size / frame, room));
        written += frames;
        return frames * frame;
    }
}
