/*
 * Repeats a user's start from the command line. One path becomes a VIEW intent with a MIME type
 * guessed from its name, and several become a picker result handed to MainActivity. The intent
 * MainActivity then starts is used to build PlayerActivity, which is sampled once per second of
 * real playback. The window at the first sample is drawn to a PNG, and at the end the activity is
 * torn down and shared state reset.
 */
package com.caldarel.playerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

/**
 * Starts the program as its user would, Robolectric standing in for the Android host:
 * {@code mvn -q test -Dtest=Run -Dmedia=a.wav[,b.mp3…] [-Dseconds=5]}. One file is handed in
 * with "open with" (a VIEW intent); several are chosen in the launcher's picker. It prints what
 * the player screen shows each second and saves the first second's screen as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class, qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {
    @Test public void run() throws Exception {
        // An unset media property gives one empty path, so it takes the single-file branch.
        String[] files = System.getProperty("media", "").split(",");
        Uri first = Uri.fromFile(new File(files[0]).getAbsoluteFile());
        MainActivity m;
        if (files.length == 1) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            // The guessed type may be null for an unknown extension. The intent's type is what
            // MainActivity falls back on when deciding whether the file is audio.
            view.setDataAndType(first, URLConnection.guessContentTypeFromName(files[0]));
            m = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        } else {
            m = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            // The first file opens the ClipData and the rest are added as items, the shape a
            // picker returns for several choices.
            ClipData cd = ClipData.newRawUri("", first);
            for (int i = 1; i < files.length; i++) cd.addItem(new ClipData.Item(Uri.fromFile(new File(files[i]).getAbsoluteFile())));
            Intent res = new Intent(); res.setClipData(cd);
            // The picker request must be taken from the started-for-result list before a result
            // can be delivered to it.
            shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, res);
        }
        Intent play = shadowOf(m).getNextStartedActivity();
        // MainActivity finishes without starting the player when nothing came back, so there is
        // nothing to sample.
        if (play == null || !play.getComponent().getClassName().endsWith("PlayerActivity")) {
            System.out.println("the start closed: nothing to play"); return; }
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        PlayerActivity p = c.get();
        // Runs 5 seconds unless the seconds property says otherwise.
        for (int s = 0; s < Integer.getInteger("seconds", 5); s++) {
            Play.until(() -> false, 1000);
            System.out.println(p.titleTv.getText() + "  " + p.curTv.getText() + " / " + p.durTv.getText()
                + "  " + (p.player.isPlaying() ? "playing" : "paused") + (p.audioOnly ? ", audio only" : "")
                + (p.controls.getVisibility() == View.VISIBLE ? ", controls shown" : ""));
            if (s == 0) save(p.getWindow().getDecorView());
        }
        c.pause().stop().destroy();
        Play.reset();
    }

    /** Draws the screen as it is now into target/screen.png. */
    static void save(View d) throws Exception {
        // createBitmap needs a nonzero width and height, so the window must already be laid out,
        // which setup and a second of looper time have done.
        Bitmap bmp = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen saved: target/screen.png");
    }
}
