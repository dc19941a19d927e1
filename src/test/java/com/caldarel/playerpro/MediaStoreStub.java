/*
 * Serves as a minimal provider for the media store authority. insert records the given values and
 * returns the base URI with the row count appended, so ids start at 1. openFile maps that id to a
 * file in the cache folder, which lets the caller write its bytes there. A test then reads the
 * values from rows and the bytes through file(id).
 */
package com.caldarel.playerpro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider (test code): Robolectric has none. It keeps the values
 * of each inserted row, and the row's bytes in a file of the cache folder.
 */
public class MediaStoreStub extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    /**
     * The first insert gets id 1, which is why the screenshot test reads store.file(1).
     */
    @Override public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(ContentUris.parseId(u)), ParcelFileDescriptor.parseMode(mode));
    }
    File file(long id) { return new File(getContext().getCacheDir(), "media-" + id); }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
