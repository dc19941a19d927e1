/*
 * Keeps process-wide state shared by the start screen, the player and the tests: a static queue
 * filled before PlayerActivity starts, and thin wrappers over two private SharedPreferences files.
 * One file holds settings keyed by name; the other holds playback positions keyed by the URI's
 * string form. Every write uses apply, so it is queued rather than finished when the call returns.
 */
package com.caldarel.playerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;

/**
 * The play queue that PlayerActivity plays, the settings and each file's saved position, the last
 * two kept in SharedPreferences across runs.
 */
public class Data {
    // Skip lengths in seconds; index 1 (10 s) is the default "step".
    public static final int[] STEPS = {5, 10, 15, 30};
    // Speeds offered, ascending; index 2 (1X) is the default "speed".
    public static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
    /**
     * Static, so it lasts only as long as the process; it is null until a start fills it, and
     * Play.reset sets it back to null.
     */
    public static List<Item> queue;

    public static class Item {
        public final Uri uri;
        public final String title;
        public Item(Uri uri, String title) { this.uri = uri; this.title = title; }
    }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("settings", Context.MODE_PRIVATE); }
    static SharedPreferences positions(Context c) { return c.getSharedPreferences("positions", Context.MODE_PRIVATE); }

    public static int geti(Context c, String k, int d) { return prefs(c).getInt(k, d); }
    public static boolean getb(Context c, String k, boolean d) { return prefs(c).getBoolean(k, d); }
    public static void puti(Context c, String k, int v) { prefs(c).edit().putInt(k, v).apply(); }
    public static void putb(Context c, String k, boolean v) { prefs(c).edit().putBoolean(k, v).apply(); }

    /**
     * A URI never saved reads as 0 ms, the start of the file. The key is the whole URI string, so
     * two different URIs for one file keep separate positions.
     */
    public static long getPos(Context c, Uri u) { return positions(c).getLong(u.toString(), 0); }
    public static void setPos(Context c, Uri u, long ms) { positions(c).edit().putLong(u.toString(), ms).apply(); }
}
