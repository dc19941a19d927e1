/*
 * Holds the app's current colour theme in static fields and builds themed views, drawables and
 * text from it. apply reads the saved theme index, copies one PALETTES row into the colour fields,
 * and sets LIGHT and PACC. The other helpers only read those fields, so apply has to run before
 * any view or bar colouring. Also provides dp conversion, drawable lookup by name and time and
 * size formatting.
 */
package com.caldarel.playerpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class U {
    /**
     * These colour fields stay zero until apply runs, and each helper that colours something uses
     * whatever apply last set.
     */
    public static int BG, SURF, SURF2, LINE, GOLD, TEXT, DIM;
    public static final int PW = 0xFFF2F0E9;
    public static int DEEP, GRAD2, ONACC;
    public static final int SCRIM = 0xFF160610;
    public static int PACC = 0xFFE3B341;
    public static boolean LIGHT;

    public static final String[] THEME_NAMES = {
        "نبيتي ودهبي (الأساسي)",
        "كحلي وفيروزي",
        "أسود وذهبي (أموليد)",
        "أخضر زمردي",
        "بنفسجي ليلي",
        "فاتح كريمي"
    };

    // One palette per THEME_NAMES entry: BG, SURF, SURF2, LINE, GOLD, TEXT, DIM, DEEP, ONACC, GRAD2
    static final int[][] PALETTES = {
        {0xFF260B16, 0xFF3A1226, 0xFF4A1B30, 0xFF54203A, 0xFFE3B341, 0xFFF2F0E9, 0xFFB99AA8, 0xFF2E0F1C, 0xFF260B16, 0xFF5E3A12},
        {0xFF0A1420, 0xFF12202F, 0xFF17334A, 0xFF1D3247, 0xFF2DD4E8, 0xFFEAF2FA, 0xFF7E99AE, 0xFF0D1A29, 0xFF062430, 0xFF123B4D},
        {0xFF000000, 0xFF15151A, 0xFF23232B, 0xFF2A2A33, 0xFFF5B336, 0xFFF2F2F5, 0xFF8A8E9B, 0xFF0A0A0D, 0xFF111111, 0xFF3A2E14},
        {0xFF07211A, 0xFF0E3027, 0xFF14463A, 0xFF1D5748, 0xFF3DDC97, 0xFFE8F5EF, 0xFF8FB5A5, 0xFF0A2A21, 0xFF04201A, 0xFF1B5E4A},
        {0xFF160F26, 0xFF241A3D, 0xFF33265A, 0xFF40306E, 0xFFB794F6, 0xFFEFEAFB, 0xFFA89BC4, 0xFF1D1432, 0xFF1A1030, 0xFF4A2E7A},
        {0xFFF7F1E8, 0xFFFFFFFF, 0xFFEADFD0, 0xFFDCCFBB, 0xFF8E1B3A, 0xFF2B1B20, 0xFF7A6A70, 0xFFEFE6DA, 0xFFFFFFFF, 0xFFC9A96B}
    };

    public static void apply(Context c) {
        int ti = Data.geti(c, "theme", 0);
        // Both a negative index and one past the last row fall back to palette 0.
        if (ti < 0 || ti >= PALETTES.length) ti = 0;
        int[] p = PALETTES[ti];
        BG = p[0];
        SURF = p[1];
        SURF2 = p[2];
        LINE = p[3];
        GOLD = p[4];
        TEXT = p[5];
        DIM = p[6];
        DEEP = p[7];
        ONACC = p[8];
        GRAD2 = p[9];
        // Only the last palette row counts as light, so reordering THEME_NAMES or PALETTES changes
        // which theme gets dark bar icons.
        LIGHT = (ti == 5);
        // The light theme's accent is the fixed gold rather than its own GOLD entry. Dark themes
        // reuse GOLD.
        PACC = LIGHT ? 0xFFE3B341 : GOLD;
    }

    public static int dp(Context c, float d) {
        // Adding .5 before truncating rounds to the nearest pixel. For example, 3dp at density 1.5
        // gives 4.5 + .5 = 5px.
        return (int) (d * c.getResources().getDisplayMetrics().density + .5f);
    }

    public static int res(Context c, String n) {
        // Looks up the drawable "ic_" + n by name. getIdentifier returns 0 when no such drawable
        // exists.
        return c.getResources().getIdentifier("ic_" + n, "drawable", c.getPackageName());
    }

    public static ImageView icon(Context c, String n, int d, int col) {
        ImageView i = new ImageView(c);
        i.setImageResource(res(c, n));
        // SRC_IN repaints every visible pixel in col but keeps the icon's alpha shape.
        i.setColorFilter(col, PorterDuff.Mode.SRC_IN);
        int s = dp(c, d);
        i.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return i;
    }

    public static GradientDrawable round(int col, float r, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(col);
        g.setCornerRadius(dp(c, r));
        return g;
    }

    public static GradientDrawable circle(int col) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(col);
        return g;
    }

    public static TextView text(Context c, String s, float sp, int col, boolean b) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(col);
        if (b) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    public static String time(long ms) {
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        // The hour field appears only when it is nonzero. For example, 3725000 ms gives s=3725,
        // h=1, m=2, sec=5, so "1:02:05", while 65000 ms gives "01:05".
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%02d:%02d", m, sec);
    }

    public static String size(long b) {
        // From 1 GiB up, the size shows one decimal, so 1610612736 bytes gives 1.5. Below that,
        // integer division truncates to whole MiB, so 1.9 MiB shows as 1.
        if (b >= 1024L * 1024L * 1024L) return String.format("%.1f جيجا", b / 1073741824.0);
        return b / (1024L * 1024L) + " ميجا";
    }

    public static View pad(Context c, View v, int l, int t, int r, int b) {
        v.setPadding(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return v;
    }

    public static void bars(Activity a) {
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
        // With a flag value of zero the light-bar bits are cleared, so dark themes get light bar
        // icons. The call replaces the decor view's previous visibility flags.
        int f = LIGHT ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0;
        a.getWindow().getDecorView().setSystemUiVisibility(f);
    }
}
