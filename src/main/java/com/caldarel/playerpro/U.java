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

/**
 * Shared theme colours and view helpers. The colour fields stay 0 until apply runs, so call it
 * before building views.
 */
public class U {
    public static int BG, SURF, SURF2, LINE, GOLD, TEXT, DIM;
    public static final int PW = -855831;
    public static int DEEP, GRAD2, ONACC;
    public static final int SCRIM = -15333872;
    public static int PACC = -1854655;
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
    static final int[][] T = {
        {-14284010, -12971482, -11920592, -11263942, -1854655, -855831, -4613464, -13758692, -14284010, -10601966},
        {-16116704, -15589329, -15256758, -14863801, -13773592, -1379590, -8480338, -15918551, -16374736, -15582387},
        {-16777216, -15395558, -14474453, -14013901, -675018, -855307, -7696741, -16119283, -15658735, -12964332},
        {-16309990, -15847385, -15448518, -14854328, -12723049, -1509905, -7359067, -16111071, -16506854, -14983606},
        {-15331546, -14411203, -13425062, -12570514, -4745994, -1053957, -5727292, -14871502, -15069136, -11915654},
        {-527896, -1, -1384496, -2306117, -7464134, -13952224, -8754576, -1055014, -1, -3561109}
    };

    public static void apply(Context c) {
        int ti = Data.geti(c, "theme", 0);
        // A stored index outside the palette table falls back to the first theme instead of
        // throwing.
        if (ti < 0 || ti >= T.length) ti = 0;
        int[] p = T[ti];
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
        // Only the last palette row counts as light, so reordering THEME_NAMES or T changes which
        // theme gets dark bar icons.
        LIGHT = (ti == 5);
        PACC = LIGHT ? -1854655 : GOLD;
    }

    public static int dp(Context c, float d) {
        // Adding .5 rounds to nearest: 10dp at density 2.625 gives 26.25 + .5, truncated to 26.
        return (int) (d * c.getResources().getDisplayMetrics().density + .5f);
    }

    public static int res(Context c, String n) {
        return c.getResources().getIdentifier("ic_" + n, "drawable", c.getPackageName());
    }

    public static ImageView icon(Context c, String n, int d, int col) {
        ImageView i = new ImageView(c);
        i.setImageResource(res(c, n));
        // SRC_IN keeps the drawable's shape and paints it entirely in col.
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
        // Negative positions show as 00:00.
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        // Hours appear only when nonzero: 3725000 ms gives "1:02:05", 65000 ms gives "01:05".
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%02d:%02d", m, sec);
    }

    public static String size(long b) {
        if (b >= 1024L * 1024L * 1024L) return String.format("%.1f جيجا", b / 1073741824.0);
        // Integer division truncates, so 1.5 MB shows "1 ميجا" and anything under 1 MB shows "0
        // ميجا".
        return (b /= 1024L * 1024L) + " ميجا";
    }

    public static View pad(Context c, View v, int l, int t, int r, int b) {
        v.setPadding(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return v;
    }

    public static void bars(Activity a) {
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
        // This replaces all visibility flags. On dark themes 0 clears the light-bar flags set by
        // an earlier light theme.
        int f = LIGHT ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0;
        a.getWindow().getDecorView().setSystemUiVisibility(f);
    }
}
