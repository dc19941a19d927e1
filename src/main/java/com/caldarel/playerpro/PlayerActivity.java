/*
 * Runs a full-screen media player screen on an ExoPlayer obtained from PlaybackService. onCreate
 * reads stored settings through Data, builds every view in code with buildUi, turns the shared
 * Data.queue into media items and starts playback. A tick runnable on the main-thread handler
 * repeats every 250 ms and drives the seek bar, A-B looping and periodic position saving. A
 * GestureDetector on the root view turns taps, double taps, drags and long presses into showing
 * the controls, seeking, volume, brightness and a temporary 2x speed, while moreMenu opens dialogs
 * for tracks, subtitles, audio effects, sleep timer and repeat. onStop and onDestroy save the
 * position and decide whether playback carries on in the service or is stopped and released.
 */
package com.caldarel.playerpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL;
import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT;
import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM;

public class PlayerActivity extends Activity {
    ExoPlayer player;
    Player.Listener listener;
    PlayerView pv;
    FrameLayout root, controls, audioCover;
    LinearLayout topBar, sideBar, bottom;
    TextView titleTv, curTv, durTv, speedTv, hud, audioTitle;
    SeekBar seek; ImageView playBtn, lockBtn, unlockBtn, muteBtn, hpBtn;
    List<Data.Item> q;
    /**
     * controlsOn starts true because the controls are visible once built; locked hides the
     * controls and sends single taps to the unlock button instead; dragging is true while the seek
     * bar thumb is held, which stops update from overwriting the progress and stops scheduleHide
     * from posting a hide.
     */
    boolean audioOnly, controlsOn = true, locked, dragging, muted;
    /**
     * Index into the three-entry array {FIT, ZOOM, FILL} used by onCreate and the aspect button;
     * aspectDialog sets its five modes directly on pv without touching this index.
     */
    int resizeIdx = 0;
    AudioManager am;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so scheduleHide, showControls and the listener can cancel an earlier
     * post through removeCallbacks before posting again.
     */
    Runnable hide = () -> showControls(false);
    /**
     * The speed the user chose; the long-press 2x boost goes back to this value when the finger
     * lifts.
     */
    float speed = 1f;
    /**
     * step is in seconds for the skip buttons, double taps and seekBy; ctlTime is the delay in
     * milliseconds before the controls hide while playing.
     */
    int step = 10, ctlTime = 4000;
    boolean gestures = true, holdSpeed = true, bg = true;
    boolean holding = false;
    /**
     * State of one drag, reset in onDown: the direction is fixed once the finger moves 24 pixels,
     * and gHoriz then chooses seeking over volume or brightness for the rest of that drag.
     */
    boolean gDecided = false, gHoriz = false;
    /**
     * gBase is the playback position when a horizontal drag began; seekTarget holds the position
     * picked during the drag, or -1 when no seek is pending, and is applied only when the finger
     * lifts.
     */
    long gBase = 0, seekTarget = -1;
    /**
     * Loop points in milliseconds, -1 meaning unset; update loops only while abA is at least 0 and
     * abB is greater than abA.
     */
    long abA = -1, abB = -1;
    /**
     * 0 is sensor landscape, 1 full sensor and any other value sensor portrait, as
     * applyOrientation maps it.
     */
    int orientIdx = 0;
    android.media.audiofx.Equalizer eq;
    android.media.audiofx.LoudnessEnhancer le;
    List<Uri> subs = new ArrayList<>();

    @SuppressLint("ClickableViewAccessibility")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        U.apply(this);
        // An empty or missing queue closes the screen before any view or player is touched, so all
        // later code can rely on q holding at least one item.
        q = Data.queue; if (q == null || q.isEmpty()) { finish(); return; }
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the window extend into display cutouts on the short edges, so the video can use the
        // whole screen.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        audioOnly = getIntent().getBooleanExtra("audio", false);
        // The stored index is clamped to 0..3 before it picks an entry of Data.STEPS; a stored 7
        // becomes 3 and a stored -1 becomes 0.
        step = Data.STEPS[Math.max(0, Math.min(3, Data.geti(this, "step", 1)))];
        // Same clamping for the hide delay: a stored 1 gives 4000 ms, a stored -2 gives index 0
        // and so 2000 ms.
        ctlTime = new int[]{2000, 4000, 6000, 10000}[Math.max(0, Math.min(3, Data.geti(this, "ctltime", 1)))];
        gestures = Data.getb(this, "gestures", true);
        holdSpeed = Data.getb(this, "holdspeed", true);
        bg = Data.getb(this, "bgaudio", true);
        orientIdx = Data.geti(this, "orient", 0);
        applyOrientation();
        // The flag was added unconditionally above, so the "keepon" setting has to clear it here
        // when it is off.
        if (Data.getb(this, "keepon", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // buildUi must run before the player is wired, because the listener, styleSubs and
        // applyAudioMode below all use pv, playBtn, hpBtn and audioCover.
        buildUi();

        // player من خدمة الخلفية
        player = PlaybackService.get(this);
        // A failure to start the service is ignored; the activity keeps using the player it
        // already got.
        try { startService(new Intent(this, PlaybackService.class)); } catch (Exception ignored) {}
        pv.setPlayer(player);
        styleSubs();
        resizeIdx = Data.geti(this, "resize", 0);
        // Math.min caps the stored index at 2, the last of the three modes in this array.
        pv.setResizeMode(new int[]{RESIZE_MODE_FIT, RESIZE_MODE_ZOOM, RESIZE_MODE_FILL}[Math.min(2, resizeIdx)]);

        List<MediaItem> items = new ArrayList<>();
        // One MediaItem per queue entry in the same order, so player item indices match q indices;
        // refreshTitle, save, queueDialog and infoDialog rely on that.
        for (Data.Item it : q) items.add(new MediaItem.Builder().setUri(it.uri)
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(it.title).build()).build());
        // The requested start index is clamped into the queue; with 3 items a requested index of 9
        // becomes 2.
        int start = Math.max(0, Math.min(q.size() - 1, getIntent().getIntExtra("index", 0)));
        // The saved position of the start item is used only when "resume" is on; otherwise
        // playback starts at 0.
        long pos = Data.getb(this, "resume", true) ? Data.getPos(this, q.get(start).uri) : 0;
        player.setMediaItems(items, start, pos);
        int rep = Data.geti(this, "repeat", 0);
        // Stored 1 means repeat one, 2 repeat all, anything else off; moreMenu later relies on
        // these player constants being 0, 1 and 2.
        player.setRepeatMode(rep == 1 ? Player.REPEAT_MODE_ONE : rep == 2 ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        // With "autonext" off the player pauses at the end of each item instead of moving on.
        player.setPauseAtEndOfMediaItems(!Data.getb(this, "autonext", true));
        // Default index 2, clamped to the bounds of Data.SPEEDS before use.
        speed = Data.SPEEDS[Math.max(0, Math.min(Data.SPEEDS.length - 1, Data.geti(this, "speed", 2)))];
        player.setPlaybackSpeed(speed);
        player.setVolume(1f);
        player.addListener(listener = new Player.Listener() {
            // A-B points are positions in the previous item, so they are cleared whenever the item
            // changes.
            @Override public void onMediaItemTransition(MediaItem m, int r) { refreshTitle(); abA = -1; abB = -1; }
            // Equalizer and loudness effects are bound to an audio session id, so a new session
            // needs them rebuilt.
            @Override public void onAudioSessionIdChanged(int id) { initFx(); }
            @Override public void onIsPlayingChanged(boolean p) {
                playBtn.setImageResource(U.res(PlayerActivity.this, p ? "pause" : "play"));
                // Auto-hide runs only while playing; on pause the pending hide is cancelled so the
                // controls stay on screen.
                if (p) scheduleHide(); else handler.removeCallbacks(hide);
            }
            // After a playback error the player is left stopped, so it moves to the next item and
            // prepares again; on the last item it only shows the message.
            @Override public void onPlayerError(PlaybackException e) {
                Toast.makeText(PlayerActivity.this, "الملف ده مش اتشغّل", Toast.LENGTH_LONG).show();
                // كمان هنقفز تلقائي للي بعده عشان ميوقفش
                if (player != null && player.hasNextMediaItem()) {
                    player.seekToNextMediaItem(); player.prepare();
                }
            }
        });
        // prepare and play-when-ready come after setMediaItems, so the first item loads at the
        // resume position chosen above.
        player.prepare(); player.setPlayWhenReady(true);
        applyAudioMode();
        applySubs();
        initFx();
        refreshTitle();
        // Starts the periodic UI refresh; onDestroy removes it with every other handler callback.
        handler.post(tick);
    }

    /**
     * Reposts itself every 250 ms, so update and its save check run about four times a second.
     */
    Runnable tick = new Runnable() { public void run() { update(); handler.postDelayed(this, 250); } };

    void applyOrientation() {
        setRequestedOrientation(orientIdx == 0
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : orientIdx == 1
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Returns early when the PlayerView has no subtitle view. The colour index is clamped to 0..2
     * and the size index to 0..3, with default 1 giving 0.0533 of the view height; "subbg"
     * switches a translucent black background behind the text on.
     */
    void styleSubs() {
        if (pv.getSubtitleView() == null) return;
        int[] colors = {Color.WHITE, 0xffE3B341, 0xffFFEB3B};
        float[] sizes = {0.04f, 0.0533f, 0.07f, 0.09f};
        int col = colors[Math.max(0, Math.min(2, Data.geti(this, "subcolor", 0)))];
        boolean bgsub = Data.getb(this, "subbg", false);
        pv.getSubtitleView().setStyle(new CaptionStyleCompat(col,
            bgsub ? 0xB3000000 : Color.TRANSPARENT, Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null));
        pv.getSubtitleView().setFractionalTextSize(sizes[Math.max(0, Math.min(3, Data.geti(this, "subsize", 1)))]);
    }

    /**
     * Text tracks are turned off when "subauto" is off; otherwise Arabic then English is
     * preferred, and tracks of undetermined language may still be picked.
     */
    void applySubs() {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !Data.getb(this, "subauto", true))
            .setPreferredTextLanguages("ar", "en")
            .setSelectUndeterminedTextLanguage(true).build());
    }

    /**
     * Builds a square icon button: an icon of dp size padded by pad on every side, so the view is
     * dp + 2 * pad; for example ib("more", 22, 9) gives a 40dp square.
     */
    ImageView ib(String key, int dp, int pad) {
        ImageView v = U.icon(this, key, dp, U.PW);
        v.setPadding(U.dp(this, pad), U.dp(this, pad), U.dp(this, pad), U.dp(this, pad));
        v.getLayoutParams().width = U.dp(this, dp + pad * 2);
        v.getLayoutParams().height = U.dp(this, dp + pad * 2);
        return v;
    }

    /**
     * Skip button built from the same arc icon, mirrored horizontally for forward, with step
     * written on top; step is read when the view is built, so onCreate sets it before calling
     * buildUi.
     */
    FrameLayout skipBtn(boolean fwd) {
        FrameLayout f = new FrameLayout(this);
        ImageView arc = U.icon(this, "replay", 40, U.PW);
        if (fwd) arc.setScaleX(-1);
        f.addView(arc, new FrameLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40), Gravity.CENTER));
        TextView n = U.text(this, String.valueOf(step), 10, U.PW, true);
        f.addView(n, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        // The seek offset is step seconds converted to milliseconds, negative for the backward
        // button.
        f.setOnClickListener(v -> { seekBy((fwd ? step : -step) * 1000L); scheduleHide(); });
        return f;
    }

    @SuppressLint("ClickableViewAccessibility")
    void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Forcing LTR keeps the left and right gravity and alignment rules below placing buttons
        // the same way under a right-to-left locale.
        root.setLayoutDirection(android.util.LayoutDirection.LTR);

        pv = new PlayerView(this);
        // The built-in controller is disabled; every control below is a custom view.
        pv.setUseController(false);
        pv.setShutterBackgroundColor(Color.BLACK);
        // Children of root draw in the order added: video, audio cover, hud, controls, then the
        // unlock button on top.
        root.addView(pv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // غطاء وضع الصوت فقط
        audioCover = new FrameLayout(this);
        audioCover.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xff4A1428, 0xff260B16, 0xff5E3A12}));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        FrameLayout disc = new FrameLayout(this);
        disc.setBackground(U.circle(0xff3A1226));
        disc.addView(U.icon(this, "headphones", 56, U.PACC),
            new FrameLayout.LayoutParams(U.dp(this, 56), U.dp(this, 56), Gravity.CENTER));
        col.addView(disc, new LinearLayout.LayoutParams(U.dp(this, 110), U.dp(this, 110)));
        audioTitle = U.text(this, "", 16, U.PACC, true);
        audioTitle.setGravity(Gravity.CENTER);
        U.pad(this, audioTitle, 60, 14, 60, 0);
        col.addView(audioTitle);
        TextView modeTv = U.text(this, "وضع الصوت فقط", 12, U.DIM, false);
        modeTv.setGravity(Gravity.CENTER); U.pad(this, modeTv, 0, 4, 0, 0);
        col.addView(modeTv);
        audioCover.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        root.addView(audioCover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // A single transient label reused by every hudShow call for seek, volume, brightness and
        // mode messages.
        hud = U.text(this, "", 16, U.PACC, true);
        hud.setBackground(U.round(0xcc160610, 12, this));
        U.pad(this, hud, 18, 10, 18, 10);
        hud.setVisibility(View.GONE);
        root.addView(hud, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        // All controls sit in one container, so showControls and setLocked can show or hide them
        // with a single visibility change.
        controls = new FrameLayout(this);
        View shadeT = new View(this);
        shadeT.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xcc160610, 0}));
        controls.addView(shadeT, new FrameLayout.LayoutParams(MATCH_PARENT, U.dp(this, 110), Gravity.TOP));
        View shadeB = new View(this);
        shadeB.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xe6160610, 0}));
        controls.addView(shadeB, new FrameLayout.LayoutParams(MATCH_PARENT, U.dp(this, 170), Gravity.BOTTOM));

        // شريط علوي: إعدادات يسار — عنوان — رجوع يمين
        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        U.pad(this, topBar, 18, 14, 18, 0);
        ImageView more = ib("more", 22, 9); more.setOnClickListener(v -> moreMenu());
        ImageView queue = ib("queue", 24, 9); queue.setOnClickListener(v -> queueDialog());
        ImageView ccB = ib("cc", 26, 9); ccB.setOnClickListener(v -> subsDialog());
        topBar.addView(more); topBar.addView(queue); topBar.addView(ccB);
        titleTv = U.text(this, "", 15, U.PW, true);
        titleTv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        titleTv.setTextDirection(View.TEXT_DIRECTION_RTL);
        U.pad(this, titleTv, 14, 0, 14, 0);
        // Width 0 with weight 1 lets the title take whatever width the buttons on both sides
        // leave.
        topBar.addView(titleTv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageView back = ib("back", 24, 9);
        back.setOnClickListener(v -> finish());
        topBar.addView(back);
        controls.addView(topBar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        // أزرار اليمين: السرعة، الصوت فقط، الكتم
        sideBar = new LinearLayout(this);
        sideBar.setGravity(Gravity.CENTER_VERTICAL);
        speedTv = U.text(this, "1X", 14, U.PW, true); speedTv.setGravity(Gravity.CENTER);
        speedTv.setBackground(U.circle(0x99160610)); speedTv.setOnClickListener(v -> speedDialog());
        hpBtn = ib("headphones", 22, 11); hpBtn.setBackground(U.circle(0x99160610));
        // Toggles audio-only mode, which applyAudioMode turns into track parameters, the cover and
        // the button tint.
        hpBtn.setOnClickListener(v -> { audioOnly = !audioOnly; applyAudioMode();
            hudShow(audioOnly ? "صوت فقط" : "فيديو"); scheduleHide(); });
        muteBtn = ib("volup", 22, 11); muteBtn.setBackground(U.circle(0x99160610));
        // Muting sets the player volume rather than the stream volume, so the system volume and
        // the volume gesture stay as they are.
        muteBtn.setOnClickListener(v -> { muted = !muted; player.setVolume(muted ? 0f : 1f);
            muteBtn.setImageResource(U.res(this, muted ? "voloff" : "volup")); scheduleHide(); });
        sideBar.addView(speedTv, new LinearLayout.LayoutParams(U.dp(this, 46), U.dp(this, 46)));
        LinearLayout.LayoutParams h = new LinearLayout.LayoutParams(U.dp(this, 46), U.dp(this, 46));
        h.leftMargin = U.dp(this, 12); sideBar.addView(hpBtn, h);
        LinearLayout.LayoutParams m = new LinearLayout.LayoutParams(U.dp(this, 46), U.dp(this, 46));
        m.leftMargin = U.dp(this, 12); sideBar.addView(muteBtn, m);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        sp.topMargin = U.dp(this, 78); sp.rightMargin = U.dp(this, 22);
        controls.addView(sideBar, sp);

        // شريط سفلي
        bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL);
        U.pad(this, bottom, 22, 0, 22, 10);
        LinearLayout tline = new LinearLayout(this); tline.setGravity(Gravity.CENTER_VERTICAL);
        curTv = U.text(this, "00:00", 12, U.PW, false);
        durTv = U.text(this, "00:00", 12, U.PW, false);
        // Progress is the fraction of the duration in steps of 1/10000; with a 200000 ms duration,
        // progress 2500 means 50000 ms.
        seek = new SeekBar(this); seek.setMax(10000);
        seek.setProgressTintList(ColorStateList.valueOf(U.PACC));
        seek.setThumbTintList(ColorStateList.valueOf(U.PACC));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF));
        seek.setSecondaryProgressTintList(ColorStateList.valueOf(0x55E3B341));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // While the user drags, only the time label previews the target; the actual seek
                // happens when tracking stops.
                if (u) { long dur = player.getDuration();
                    if (dur > 0) curTv.setText(U.time(dur * p / 10000L)); } }
            // Stops update from moving the thumb under the finger and cancels any pending hide
            // during the drag.
            public void onStartTrackingTouch(SeekBar s) { dragging = true; handler.removeCallbacks(hide); }
            public void onStopTrackingTouch(SeekBar s) { dragging = false;
                long dur = player.getDuration();
                // A duration of zero or less (unknown) skips the seek, since the progress fraction
                // cannot be turned into a position.
                if (dur > 0) player.seekTo(dur * s.getProgress() / 10000L);
                scheduleHide(); }
        });
        tline.addView(curTv); tline.addView(seek, new LinearLayout.LayoutParams(0, U.dp(this, 36), 1)); tline.addView(durTv);
        bottom.addView(tline);

        // صف التحكم: أزرار التشغيل في المنتصف
        RelativeLayout row = new RelativeLayout(this);
        LinearLayout mid = new LinearLayout(this); mid.setGravity(Gravity.CENTER);
        // A generated id gives the middle group an identity inside the RelativeLayout row.
        mid.setId(View.generateViewId());
        ImageView prev = ib("prev", 32, 8);
        prev.setOnClickListener(v -> { player.seekToPreviousMediaItem(); scheduleHide(); });
        ImageView next = ib("next", 32, 8);
        next.setOnClickListener(v -> { player.seekToNextMediaItem(); scheduleHide(); });
        playBtn = U.icon(this, "pause", 34, U.PW);
        playBtn.setBackground(ring()); playBtn.setPadding(U.dp(this, 14), U.dp(this, 14),
            U.dp(this, 14), U.dp(this, 14));
        playBtn.getLayoutParams().width = U.dp(this, 62); playBtn.getLayoutParams().height = U.dp(this, 62);
        playBtn.setOnClickListener(v -> { if (player.isPlaying()) player.pause(); else player.play(); scheduleHide(); });
        mid.addView(skipBtn(false), new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 52)));
        mid.addView(prev);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(U.dp(this, 62), U.dp(this, 62));
        pl.setMargins(U.dp(this, 8), 0, U.dp(this, 8), 0);
        mid.addView(playBtn, pl);
        mid.addView(next);
        mid.addView(skipBtn(true), new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 52)));
        RelativeLayout.LayoutParams ml = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); ml.addRule(RelativeLayout.CENTER_IN_PARENT);
        row.addView(mid, ml);
        // زر نسبة العرض يسار
        ImageView aspect = ib("aspect", 24, 8);
        aspect.setOnClickListener(v -> {
            // Cycles 0, 1, 2, 0 through the same three modes onCreate uses and shows the mode's
            // name.
            resizeIdx = (resizeIdx + 1) % 3;
            pv.setResizeMode(new int[]{RESIZE_MODE_FIT, RESIZE_MODE_ZOOM, RESIZE_MODE_FILL}[resizeIdx]);
            hudShow(new String[]{"احتواء", "تكبير", "ملء"}[resizeIdx]); scheduleHide(); });
        RelativeLayout.LayoutParams al = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        al.addRule(RelativeLayout.ALIGN_PARENT_LEFT); al.addRule(RelativeLayout.CENTER_VERTICAL);
        row.addView(aspect, al);
        lockBtn = ib("lock", 24, 8);
        lockBtn.setOnClickListener(v -> setLocked(true));
        RelativeLayout.LayoutParams kl = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        kl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); kl.addRule(RelativeLayout.CENTER_VERTICAL);
        row.addView(lockBtn, kl);
        ImageView rot = ib("rotate", 24, 8);
        rot.setOnClickListener(v -> { orientIdx = (orientIdx + 1) % 3; applyOrientation();
            hudShow(new String[]{"أفقي", "تلقائي", "رأسي"}[orientIdx]); scheduleHide(); });
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT); rl.addRule(RelativeLayout.CENTER_VERTICAL);
        // Also aligned to the parent's left, but pushed 52dp right so it sits beside the aspect
        // button instead of on top of it.
        rl.leftMargin = U.dp(this, 52); row.addView(rot, rl);
        bottom.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        controls.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        root.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // زر فتح القفل: دائري على اليمين
        unlockBtn = ib("unlock", 26, 12);
        unlockBtn.setBackground(U.circle(0xaa160610));
        unlockBtn.setColorFilter(U.PACC);
        unlockBtn.setVisibility(View.GONE);
        unlockBtn.setOnClickListener(v -> setLocked(false));
        FrameLayout.LayoutParams ul = new FrameLayout.LayoutParams(
            U.dp(this, 52), U.dp(this, 52), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        ul.rightMargin = U.dp(this, 26);
        root.addView(unlockBtn, ul);

        // إيماءات
        final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Resets the drag state and records the starting volume and brightness; a
            // screenBrightness below 0 means the window follows the system setting, so 0.5 is used
            // as the start. Returning true lets the detector report the rest of the gesture.
            @Override public boolean onDown(MotionEvent e) { gDecided = false; gHoriz = false;
                startVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                float b = getWindow().getAttributes().screenBrightness;
                startBri = b < 0 ? 0.5f : b; return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // While locked, a tap toggles the unlock button, and a delayed check hides it
                // again after 2.5 s if the screen is still locked.
                if (locked) { unlockBtn.setVisibility(unlockBtn.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                    handler.postDelayed(() -> { if (locked) unlockBtn.setVisibility(View.GONE); }, 2500); }
                else showControls(!controlsOn); return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Zones by thirds of the width: on a 1200-pixel width, x below 400 seeks back, x
                // above 800 seeks forward, and the middle toggles play and pause.
                if (locked) return true; float w = root.getWidth();
                if (e.getX() < w/3) seekBy(-step * 1000L);
                else if (e.getX() > w*2/3) seekBy(step * 1000L);
                else { if (player.isPlaying()) player.pause(); else player.play(); }
                return true; }
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                // a is the down event, so tx and ty below are the total movement since the touch
                // began, not the per-event dx and dy.
                if (locked || a == null || !gestures) return false;
                float tx = b.getX() - a.getX(), ty = b.getY() - a.getY();
                // Movement under 24 pixels on both axes is consumed without acting; the first move
                // past it fixes the direction and captures the base position.
                if (!gDecided) { if (Math.abs(tx) < 24 && Math.abs(ty) < 24) return true;
                    gDecided = true; gHoriz = Math.abs(tx) > Math.abs(ty);
                    gBase = player.getCurrentPosition(); }
                if (gHoriz) { long dur = player.getDuration();
                    // A drag across the full width moves 90 seconds; on a 1080-pixel width, tx =
                    // 540 gives gBase + 45000 ms, then clamped to the duration and to 0.
                    long target = gBase + (long) ((tx / root.getWidth()) * 90000);
                    if (dur > 0) target = Math.min(target, dur); target = Math.max(0, target);
                    // Only recorded here; the touch listener performs the seek on finger up, so
                    // the player is not sought on every move event.
                    seekTarget = target;
                    hudShow(U.time(target) + "  ("
                        + (target >= gBase ? "+" : "-") + Math.abs((target - gBase) / 1000) + " ث)");
                    return true; }
                // Upward movement gives a positive delta, as a fraction of the root height.
                float delta = (a.getY() - b.getY()) / root.getHeight();
                if (a.getX() > root.getWidth() / 2f) {
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Right half controls volume: a full-height swipe changes it by 1.4 times the
                    // maximum. With max 15, start 5 and delta 0.25: 5 + 5.25 = 10.25, rounded to
                    // 10, then clamped to 0..max.
                    int vol = Math.max(0, Math.min(max, Math.round(startVol + delta * max * 1.4f)));
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                    hudShow("الصوت " + (vol * 100 / max) + "%");
                } else { float nb = Math.max(0.02f, Math.min(1f, startBri + delta * 1.4f));
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = nb; getWindow().setAttributes(lp);
                    hudShow("الإضاءة " + (int)(nb * 100) + "%"); }
                return true; }
            @Override public void onLongPress(MotionEvent e) {
                if (locked || !holdSpeed) return;
                // The 2x speed lasts only until the finger lifts, where the touch listener
                // restores the chosen speed.
                holding = true; player.setPlaybackSpeed(2f); hudShow("2X"); }
        });
        root.setOnTouchListener((v, e) -> {
            boolean r = gd.onTouchEvent(e);
            // Lift and cancel end any long-press boost and apply a pending horizontal seek;
            // without this the speed would stay at 2x and drag seeks would never happen.
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                if (holding) { holding = false; player.setPlaybackSpeed(speed); }
                if (seekTarget >= 0) { player.seekTo(seekTarget); seekTarget = -1; }
            }
            return r; });

        setContentView(root);
        // Immersive mode is set once the content view is attached, and onWindowFocusChanged sets
        // it again later.
        hideSystem();
        scheduleHide();
    }

    Drawable ring() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(0x66160610);
        d.setStroke(U.dp(this, 2), U.PACC); return d;
    }

    /**
     * Captured in onDown and used as the base for every scroll event of that gesture, so volume
     * and brightness follow the total drag instead of adding up per event.
     */
    float startVol, startBri;

    /**
     * Sticky immersive flags hide the status and navigation bars; a swipe shows them only for a
     * moment.
     */
    void hideSystem() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Dialogs and system interactions can bring the bars back, so they are hidden again whenever
     * the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) hideSystem(); }

    void showControls(boolean show) {
        controlsOn = show; controls.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) scheduleHide();
    }

    /**
     * Always cancels the pending hide first, then reposts it only while playing and not dragging,
     * so a paused player keeps its controls visible.
     */
    void scheduleHide() {
        handler.removeCallbacks(hide);
        if (player != null && player.isPlaying() && !dragging) handler.postDelayed(hide, ctlTime);
    }

    /**
     * Locking hides the controls and shows the unlock button, which hides itself after 2.5 s if
     * still locked; unlocking brings the controls back with the usual auto-hide.
     */
    void setLocked(boolean l) {
        locked = l; controls.setVisibility(l ? View.GONE : View.VISIBLE); controlsOn = !l;
        unlockBtn.setVisibility(l ? View.VISIBLE : View.GONE);
        if (l) handler.postDelayed(() -> { if (locked) unlockBtn.setVisibility(View.GONE); }, 2500);
        else scheduleHide();
    }

    /**
     * Each call restarts the 900 ms timer, so rapid updates during a gesture keep the label
     * visible until the last one.
     */
    void hudShow(String s) {
        hud.setText(s); hud.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hudHide); handler.postDelayed(hudHide, 900);
    }
    Runnable hudHide = () -> hud.setVisibility(View.GONE);

    /**
     * The target is clamped to 0 and, when the duration is known, to 500 ms before the end; at
     * 95000 ms of 100000 a +10000 seek gives 105000, which becomes 99500.
     */
    void seekBy(long ms) {
        long to = Math.max(0, player.getCurrentPosition() + ms);
        long dur = player.getDuration(); if (dur > 0) to = Math.min(to, dur - 500);
        player.seekTo(to); hudShow((ms > 0 ? "+" : "-") + Math.abs(ms / 1000) + " ث");
    }

    /**
     * Disabling the video track type keeps only audio decoding; the cover and the accent tint on
     * the headphones button show the mode.
     */
    void applyAudioMode() {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, audioOnly).build());
        audioCover.setVisibility(audioOnly ? View.VISIBLE : View.GONE);
        hpBtn.setColorFilter(audioOnly ? U.PACC : U.PW);
    }

    /**
     * Indices outside q are ignored, which also covers the player reporting no current item.
     */
    void refreshTitle() {
        int i = player.getCurrentMediaItemIndex();
        if (i < 0 || i >= q.size()) return;
        Data.Item it = q.get(i);
        titleTv.setText(it.title);
        audioTitle.setText(it.title);
        Data.getPos(this, it.uri);
        speedTv.setText(fmtSpeed(speed));
    }

    /**
     * Whole speeds drop the decimal part: 2.0 gives "2X", 1.25 gives "1.25X".
     */
    String fmtSpeed(float s) { return (s == (int) s ? String.valueOf((int) s) : String.valueOf(s)) + "X"; }

    void update() {
        if (player == null) return;
        long dur = player.getDuration(), pos = player.getCurrentPosition();
        // A-B
        if (abA >= 0 && abB > abA && pos >= abB) { player.seekTo(abA); }
        if (dur > 0 && !dragging) {
            // Playback and buffered positions are scaled to the 0..10000 range of the seek bar;
            // skipped while dragging or while the duration is unknown.
            seek.setProgress((int)(pos * 10000 / dur)); seek.setSecondaryProgress((int)(player.getBufferedPosition() * 10000 / dur));
            curTv.setText(U.time(pos));
        }
        // An unknown duration is negative, so it is shown as zero.
        durTv.setText(U.time(Math.max(0, dur)));
        int idx = player.getCurrentMediaItemIndex();
        // Saves while the wall-clock second is a multiple of 5; since tick runs every 250 ms, that
        // happens about four times within each such second.
        if (idx >= 0 && idx < q.size() && (System.currentTimeMillis() / 1000) % 5 == 0) save();
    }

    void save() {
        int i = player.getCurrentMediaItemIndex();
        if (i < 0 || i >= q.size()) return;
        long dur = player.getDuration(), pos = player.getCurrentPosition();
        // Within the last 5% the position is stored as 0 so a finished file starts over; with
        // 600000 ms, a position of 580000 is past 570000 and saves 0.
        Data.setPos(this, q.get(i).uri, (dur > 0 && pos > dur * 0.95) ? 0 : pos);
    }

    void speedDialog() {
        String[] names = new String[Data.SPEEDS.length];
        for (int i = 0; i < names.length; i++) names[i] = fmtSpeed(Data.SPEEDS[i]);
        new AlertDialog.Builder(this).setTitle("سرعة التشغيل")
            .setItems(names, (d, which) -> { speed = Data.SPEEDS[which];
                player.setPlaybackSpeed(speed); speedTv.setText(fmtSpeed(speed)); }).show();
    }

    void queueDialog() {
        String[] names = new String[q.size()];
        // The current item is marked; choosing an entry jumps to the start of that item and plays.
        for (int i = 0; i < names.length; i++) names[i] =
            (i == player.getCurrentMediaItemIndex() ? "▶ " : "") + q.get(i).title;
        new AlertDialog.Builder(this).setTitle("قائمة التشغيل")
            .setItems(names, (d, which) -> { player.seekTo(which, 0); player.play(); }).show();
    }

    /**
     * Entry 0 turns text off, the last entry opens a file picker, and entry n in between maps to
     * gl.get(n - 1); labels fall back from label to language to the group's count.
     */
    void subsDialog() {
        List<Tracks.Group> gl = new ArrayList<>(); List<String> names = new ArrayList<>();
        names.add("بدون ترجمة");
        for (Tracks.Group g : player.getCurrentTracks().getGroups())
            if (g.getType() == C.TRACK_TYPE_TEXT) {
                gl.add(g);
                String lang = g.getTrackFormat(0).language, lab = g.getTrackFormat(0).label;
                names.add("ترجمة: " + (lab != null ? lab : lang != null ? lang : String.valueOf(gl.size())));
            }
        names.add("تحميل ملف ترجمة (SRT / VTT)…");
        new AlertDialog.Builder(this).setTitle("الترجمة")
            .setItems(names.toArray(new String[0]), (d, which) -> {
                if (which == 0) {
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                } else if (which == names.size() - 1) {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
                    // Request code 5 is matched in onActivityResult, which attaches the picked
                    // file.
                    startActivityForResult(i, 5);
                } else { Tracks.Group g = gl.get(which - 1);
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), 0)).build()); }
            }).show();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful result for request 5 carrying a uri is handled.
        if (req != 5 || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri su = data.getData();
        // The MIME type is guessed from the extension the URI ends with. Anything not ending in
        // ".vtt", ".ass" or ".ssa" is treated as SubRip.
        String lower = su.toString().toLowerCase();
        String mime = lower.endsWith(".vtt") ? "text/vtt"
            : lower.endsWith(".ass") || lower.endsWith(".ssa") ? "text/x-ssa" : "application/x-subrip";
        // Index and position are captured before the item is swapped, so the seek below returns to
        // the same item and position.
        int idx = player.getCurrentMediaItemIndex();
        long pos = player.getCurrentPosition();
        MediaItem cur = player.getCurrentMediaItem();
        // Copies the current item with a single subtitle configuration flagged default, replacing
        // any earlier one.
        MediaItem nw = cur.buildUpon()
            .setSubtitleConfigurations(Collections.singletonList(
                new MediaItem.SubtitleConfiguration.Builder(su).setMimeType(mime)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()))
            .build();
        // Attaching a subtitle means replacing the current item: removed and added again, since
        // replaceMediaItem keeps the old media source for the same uri and never reads the
        // subtitle. The seek then returns to the same item and position.
        player.removeMediaItem(idx); player.addMediaItem(idx, nw);
        player.seekTo(idx, pos);
        // Text is enabled explicitly because "no subtitles" or "subauto" may have disabled it.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build());
        hudShow("اتحملت الترجمة");
    }

    /**
     * Releases the effects of the old session before building new ones; release errors are ignored
     * and both fields are nulled so nothing stale stays referenced.
     */
    void initFx() {
        try {
            if (eq != null) eq.release(); if (le != null) le.release();
        } catch (Exception ignored) {}
        eq = null; le = null;
        try {
            int sid = player.getAudioSessionId();
            // Without a valid session id no effects are created, and eqDialog and boostDialog
            // report them as unavailable.
            if (sid == 0 || sid == C.AUDIO_SESSION_ID_UNSET) return;
            eq = new android.media.audiofx.Equalizer(0, sid);
            int pr = Data.geti(this, "eqpreset", -1);
            if (pr >= 0 && pr < eq.getNumberOfPresets()) eq.usePreset((short) pr);
            // A stored preset of -1 means off, so the equalizer is created but left disabled.
            eq.setEnabled(pr >= 0);
            le = new android.media.audiofx.LoudnessEnhancer(sid);
            int boost = Data.geti(this, "boost", 0);   // 0..12 ديسيبل
            // The gain is set in millibels, so the stored dB value times 100; 6 dB gives 600. If
            // construction throws, the fields created before the failure stay and the rest remain
            // null.
            le.setTargetGain(boost * 100); le.setEnabled(boost > 0);
        } catch (Exception ignored) {}
    }

    void moreMenu() {
        // Two parallel lists in the same order, so the chosen row index picks the matching action.
        List<String> names = new ArrayList<>(); List<Runnable> acts = new ArrayList<>();
        names.add("نسبة الصورة (الحجم)"); acts.add(this::aspectDialog);
        names.add("مسار الصوت"); acts.add(this::audioTrackDialog);
        names.add("الترجمة"); acts.add(this::subsDialog);
        names.add("حجم ولون الترجمة"); acts.add(this::subStyleDialog);
        names.add("سرعة التشغيل"); acts.add(this::speedDialog);
        names.add("المعادل (Equalizer)"); acts.add(this::eqDialog);
        names.add("تضخيم الصوت"); acts.add(this::boostDialog);
        names.add("مؤقت النوم" + (PlaybackService.sleeping() ? " (شغال)" : "")); acts.add(this::sleepDialog);
        names.add("تكرار مقطع A-B" + (abA >= 0 ? " (شغال)" : "")); acts.add(this::abDialog);
        // Indexing by getRepeatMode relies on off, one and all being 0, 1 and 2.
        names.add("التكرار: " + new String[]{"متوقف", "الملف الحالي", "القائمة كلها"}[player.getRepeatMode()]);
        // Cycles off, one, all and back; the new mode is applied to the player but not written to
        // Data.
        acts.add(() -> { int m = (player.getRepeatMode() + 1) % 3; player.setRepeatMode(m);
            hudShow(new String[]{"بدون تكرار", "كرر الملف", "كرر القائمة"}[m]); });
        names.add("الانتقال لوقت معيّن"); acts.add(this::gotoDialog);
        names.add(audioOnly ? "التحويل إلى فيديو" : "التحويل إلى صوت فقط");
        acts.add(() -> { audioOnly = !audioOnly; applyAudioMode(); });
        names.add("لقطة شاشة"); acts.add(this::shot);
        names.add("معلومات الملف"); acts.add(this::infoDialog);

        new AlertDialog.Builder(this).setTitle("خيارات التشغيل")
            .setItems(names.toArray(new String[0]), (d, which) -> acts.get(which).run()).show();
    }

    /**
     * Offers two extra modes beyond the button cycle; resizeIdx is not changed here, so the aspect
     * button continues from its own index.
     */
    void aspectDialog() {
        String[] n = {"احتواء (الأصلي)", "تكبير (قص الأطراف)", "ملء الشاشة (تمطيط)",
            "عرض ثابت", "ارتفاع ثابت"};
        int[] m = {RESIZE_MODE_FIT, RESIZE_MODE_ZOOM, RESIZE_MODE_FILL,
            RESIZE_MODE_FIXED_WIDTH, RESIZE_MODE_FIXED_HEIGHT};
        new AlertDialog.Builder(this).setTitle("نسبة الصورة")
            .setItems(n, (d, which) -> pv.setResizeMode(m[which])).show();
    }

    void audioTrackDialog() {
        List<Tracks.Group> gl = new ArrayList<>(); List<String> names = new ArrayList<>();
        for (Tracks.Group g : player.getCurrentTracks().getGroups())
            if (g.getType() == C.TRACK_TYPE_AUDIO) {
                gl.add(g); Format f = g.getTrackFormat(0);
                // A track without label or language is named by its position among the audio
                // groups.
                String label = f.label != null ? f.label : (f.language != null ? f.language : "مسار " + gl.size());
                names.add(label + (f.channelCount > 0 ? " • " + f.channelCount + " قناة" : "")
                    + (g.isSelected() ? "  ✓" : ""));
            }
        // No audio groups means nothing to choose, so only a message is shown.
        if (gl.isEmpty()) { Toast.makeText(this, "مفيش مسارات صوت متعددة في الملف ده", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this).setTitle("مسار الصوت")
            .setItems(names.toArray(new String[0]), (d, w) -> {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setOverrideForType(new TrackSelectionOverride(gl.get(w).getMediaTrackGroup(), 0)).build());
            }).show();
    }

    void subStyleDialog() {
        new AlertDialog.Builder(this).setTitle("الترجمة")
            .setItems(new String[]{"حجم: صغير", "حجم: وسط", "حجم: كبير", "حجم: كبير جداً",
                "لون: أبيض", "لون: ذهبي", "لون: أصفر", "خلفية داكنة: تشغيل/إيقاف"}, (d, w) -> {
                // Rows 0-3 store the size index, rows 4-6 store the colour index (row minus 4),
                // row 7 toggles the background; styleSubs then applies the stored values at once.
                if (w < 4) Data.puti(this, "subsize", w);
                else if (w < 7) Data.puti(this, "subcolor", w - 4);
                else Data.putb(this, "subbg", !Data.getb(this, "subbg", false));
                styleSubs();
            }).show();
    }

    void eqDialog() {
        if (eq == null) { Toast.makeText(this, "المعادل مش متاح على الجهاز ده", Toast.LENGTH_SHORT).show(); return; }
        int n = eq.getNumberOfPresets();
        String[] names = new String[n + 1]; names[0] = "متوقف";
        for (int i = 0; i < n; i++) names[i + 1] = eq.getPresetName((short) i);
        // Stored preset -1 maps to row 0 ("off"), and preset i to row i + 1.
        int cur = Data.geti(this, "eqpreset", -1) + 1;
        new AlertDialog.Builder(this).setTitle("المعادل").setSingleChoiceItems(names, cur, (d, w) -> {
            // Stores the row minus 1, so "off" saves -1, matching what initFx reads.
            int pr = w - 1; Data.puti(this, "eqpreset", pr);
            try { if (w == 0) eq.setEnabled(false); else { eq.usePreset((short) pr); eq.setEnabled(true); } }
            catch (Exception ignored) {}
            d.dismiss();
        }).show();
    }

    void boostDialog() {
        if (le == null) { Toast.makeText(this, "مش متاح على الجهاز ده", Toast.LENGTH_SHORT).show(); return; }
        String[] names = {"بدون", "+3 ديسيبل", "+6 ديسيبل", "+9 ديسيبل", "+12 ديسيبل"};
        // The stored value is in dB in steps of 3, so dividing by 3 gives the row: 9 dB selects
        // row 3.
        int cur = Data.geti(this, "boost", 0) / 3;
        new AlertDialog.Builder(this).setTitle("تضخيم الصوت").setSingleChoiceItems(names, cur, (d, w) -> {
            // Row w stores w * 3 dB and sets w * 300 millibels, the same scale initFx uses; row 2
            // gives 6 dB and 600.
            Data.puti(this, "boost", w * 3);
            try { le.setTargetGain(w * 300); le.setEnabled(w > 0); } catch (Exception ignored) {}
            d.dismiss();
        }).show();
    }

    void sleepDialog() {
        String[] n = {"15 دقيقة", "30 دقيقة", "45 دقيقة", "60 دقيقة", "90 دقيقة", "إلغاء المؤقت"};
        new AlertDialog.Builder(this).setTitle("مؤقت النوم").setItems(n, (d, w) -> {
            long[] m = {15, 30, 45, 60, 90, 0};
            // Minutes converted to milliseconds; the last row passes 0.
            PlaybackService.setSleep(m[w] * 60_000L);
            hudShow(m[w] > 0 ? "هيقف بعد " + m[w] + " د" : "اتلغى المؤقت");
        }).show();
    }

    void abDialog() {
        String a = abA >= 0 ? "A: " + U.time(abA) : "A: مش محدد";
        String b = abB >= 0 ? "B: " + U.time(abB) : "B: مش محدد";
        new AlertDialog.Builder(this).setTitle("تكرار مقطع (" + a + " | " + b + ")")
            .setItems(new String[]{"حدد البداية A هنا", "حدد النهاية B هنا", "إلغاء التكرار"}, (d, w) -> {
                long p = player.getCurrentPosition();
                // Setting A at or after the current B clears B, so the loop never has B at or
                // before A.
                if (w == 0) { abA = p; if (abB <= p) abB = -1; hudShow("A = " + U.time(p)); }
                else if (w == 1) { if (abA < 0 || p <= abA) hudShow("حدد A الأول وقبل B");
                    else { abB = p; hudShow("بيكرر " + U.time(abA) + " - " + U.time(abB)); } }
                else { abA = -1; abB = -1; hudShow("اتلغى التكرار"); }
            }).show();
    }

    void gotoDialog() {
        EditText et = new EditText(this); et.setHint("مثال: 12:30 أو 1:05:00");
        et.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        new AlertDialog.Builder(this).setTitle("اذهب إلى").setView(et)
            .setPositiveButton("تمام", (d, w) -> {
                try {
                    String[] pp = et.getText().toString().trim().split(":");
                    // Colon-separated fields are read in base 60: "12:30" gives 750 s and
                    // "1:05:00" gives 3900 s; any non-numeric field throws and shows the format
                    // message.
                    long sec = 0; for (String s : pp) sec = sec * 60 + Long.parseLong(s.trim());
                    player.seekTo(sec * 1000);
                } catch (Exception e) { Toast.makeText(this, "الصيغة مش مفهومة", Toast.LENGTH_SHORT).show(); }
            }).setNegativeButton("إلغاء", null).show();
    }

    void shot() {
        View sv = pv.getVideoSurfaceView();
        // Capture needs video on a SurfaceView that has been laid out; audio-only mode or another
        // surface type gets a message instead.
        if (audioOnly || !(sv instanceof android.view.SurfaceView) || sv.getWidth() == 0) {
            Toast.makeText(this, "اللقطة بتشتغل مع الفيديو بس", Toast.LENGTH_SHORT).show(); return; }
        final android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
            sv.getWidth(), sv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        try {
            // PixelCopy fills the bitmap from the surface and calls back on handler, the main
            // thread, so toasts and hudShow are safe to call there.
            android.view.PixelCopy.request((android.view.SurfaceView) sv, bmp, r -> {
                if (r != android.view.PixelCopy.SUCCESS) {
                    Toast.makeText(this, "معرفتش آخد اللقطة", Toast.LENGTH_SHORT).show(); return; }
                try {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME,
                        "playerpro_" + System.currentTimeMillis() + ".png");
                    cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                    // Saved as a timestamped PNG in a Pictures subfolder through MediaStore.
                    cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PlayerPro");
                    Uri u = getContentResolver().insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    try (java.io.OutputStream os = getContentResolver().openOutputStream(u)) {
                        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os); }
                    hudShow("اتحفظت اللقطة في الصور");
                } catch (Exception e) { Toast.makeText(this, "معرفتش أحفظ اللقطة", Toast.LENGTH_SHORT).show(); }
            }, handler);
        } catch (Exception e) { Toast.makeText(this, "معرفتش آخد اللقطة", Toast.LENGTH_SHORT).show(); }
    }

    void infoDialog() {
        StringBuilder sb = new StringBuilder();
        int idx = player.getCurrentMediaItemIndex();
        if (idx >= 0 && idx < q.size()) sb.append(q.get(idx).title).append("\n\n");
        // Either format is null when that kind of track is not playing, so each block is added
        // only when present.
        Format v = player.getVideoFormat(), a = player.getAudioFormat();
        if (v != null) {
            sb.append("الفيديو: ").append(v.width).append("×").append(v.height);
            if (v.frameRate > 0) sb.append(" • ").append(Math.round(v.frameRate)).append(" إطار/ث");
            if (v.sampleMimeType != null) sb.append("\nالترميز: ").append(v.sampleMimeType.replace("video/", ""));
            if (v.bitrate > 0) sb.append("\nمعدل البيانات: ").append(v.bitrate / 1000).append(" kbps");
            sb.append("\n\n");
        }
        if (a != null) {
            sb.append("الصوت: ").append(a.sampleMimeType != null ? a.sampleMimeType.replace("audio/", "") : "");
            if (a.channelCount > 0) sb.append(" • ").append(a.channelCount).append(" قناة");
            if (a.sampleRate > 0) sb.append(" • ").append(a.sampleRate / 1000).append(" kHz");
            sb.append("\n\n");
        }
        sb.append("المدة: ").append(U.time(player.getDuration()));
        new AlertDialog.Builder(this).setTitle("معلومات الملف").setMessage(sb.toString())
            .setPositiveButton("تمام", null).show();
    }

    @Override protected void onStop() {
        super.onStop();
        if (player != null) {
            save();
            // Playback continues after the screen stops only in audio-only mode with background
            // audio on; otherwise it pauses.
            if (!audioOnly || !bg) player.pause();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears tick, the hide runnables and any pending unlock-button check, so none runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        try { if (eq != null) eq.release(); if (le != null) le.release(); } catch (Exception ignored) {}
        if (player != null) {
            save();
            // The listener and the view are detached because the player comes from the service and
            // may outlive this activity.
            player.removeListener(listener);
            pv.setPlayer(null);
            // The service keeps playing only in audio-only mode with background audio on, while
            // still playing and not during a configuration change; in every other case, rotation
            // included, the service is stopped and its player released.
            boolean stopAll = !(audioOnly && bg) || !player.isPlaying() || isChangingConfigurations();
            if (stopAll) {
                stopService(new Intent(this, PlaybackService.class));
                if (PlaybackService.player != null) { PlaybackService.player.release(); PlaybackService.player = null; }
            }
            player = null;
        }
    }
}
