/*
 * Robolectric tests of U's duration and byte-size formatting, and of how U.apply turns the stored
 * theme index into U's static colour fields.
 */
package com.caldarel.playerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: the helpers in U, as their comments say. */
@RunWith(RobolectricTestRunner.class)
public class UTest {
    @Test public void timeShowsHoursOnlyWhenNonzeroAndNegativeAsZero() {
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s; with zero hours the hour field is dropped.
        assertEquals("1:02:05", U.time(3725000));
        assertEquals("01:05", U.time(65000));
        assertEquals("00:00", U.time(-5000));
    }

    @Test public void sizeTruncatesMegabytesAndShowsGigabytesWithOneDecimal() {
        // 1536 KiB is 1.5 MiB yet prints as 1, so megabytes are cut, not rounded.
        assertEquals("1 ميجا", U.size(1536L * 1024));
        assertEquals("0 ميجا", U.size(500));
        assertEquals("1.5 جيجا", U.size(1536L * 1024 * 1024));
    }

    @Test public void applyPicksTheStoredThemeAndFallsBackToTheFirst() {
        Context c = RuntimeEnvironment.getApplication();
        // Palette 5 is expected to be light and to use a fixed accent, not its own entry.
        Data.puti(c, "theme", 5); U.apply(c);
        assertEquals(U.PALETTES[5][0], U.BG); assertTrue(U.LIGHT); assertEquals(0xFFE3B341, U.PACC);
        Data.puti(c, "theme", 1); U.apply(c);
        assertEquals(U.PALETTES[1][0], U.BG); assertFalse(U.LIGHT); assertEquals(U.PALETTES[1][4], U.PACC);
        // Index 9 is out of range, so palette 0 applies.
        Data.puti(c, "theme", 9); U.apply(c);
        assertEquals(U.PALETTES[0][0], U.BG); assertEquals(U.PALETTES[0][4], U.GOLD);
    }
}
