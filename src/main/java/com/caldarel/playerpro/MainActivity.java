/*
 * Turns an incoming VIEW intent, or the result of a multi-select document picker limited to audio
 * and video, into the shared queue. It then starts PlayerActivity at index 0 and closes itself.
 * Each URI gets its title from the content resolver, falling back to the path's last segment. The
 * "audio" extra comes from the first file's type alone, so a mixed queue is labelled by its first
 * item.
 */
package com.caldarel.playerpro;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: a file handed in by another app ("open with"), or the files chosen in the system
 * picker, become Data.queue, and PlayerActivity plays it from the first item.
 */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        if (Intent.ACTION_VIEW.equals(in.getAction()) && in.getData() != null) {
            // A single handed-in file skips the picker entirely.
            play(Collections.singletonList(in.getData()));
            return;
        }
        // A re-created activity already has the picker open.
        if (b != null) return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "audio/*"});
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // onActivityResult never checks request code 1, so it treats any result as the picker's.
        startActivityForResult(i, 1);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        List<Uri> files = new ArrayList<>();
        if (res == RESULT_OK && data != null) {
            ClipData cd = data.getClipData();
            // Several choices arrive as ClipData and a single one may come only through getData,
            // so both paths are read; the else belongs to the ClipData check.
            if (cd != null) for (int i = 0; i < cd.getItemCount(); i++) files.add(cd.getItemAt(i).getUri());
            else if (data.getData() != null) files.add(data.getData());
        }
        // Nothing chosen: nothing to play.
        if (files.isEmpty()) finish(); else play(files);
    }

    void play(List<Uri> files) {
        List<Data.Item> q = new ArrayList<>();
        for (Uri u : files) q.add(new Data.Item(u, name(u)));
        Data.queue = q;
        // The resolver's MIME type comes first; where it has none, the launching intent's type is
        // tried, and with neither the queue is not marked as audio.
        String type = getContentResolver().getType(files.get(0));
        if (type == null) type = getIntent().getType();
        startActivity(new Intent(this, PlayerActivity.class).putExtra("index", 0)
            .putExtra("audio", type != null && type.startsWith("audio/")));
        finish();
    }

    /** The resolver's display name where it has one, else the last path segment. */
    String name(Uri u) {
        try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {}
        return u.getLastPathSegment();
    }
}
