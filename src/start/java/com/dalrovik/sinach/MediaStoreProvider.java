/*
 * In-memory content provider: insert appends the values and returns an id, and openFile opens a
 * cache-dir file named by the uri's last segment. Every other call does nothing.
 */
package com.dalrovik.sinach;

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
 * Stands in for the device's media store (authority "media"): Robolectric's own keeps its rows in
 * native SQLite, which not every machine here has. Rows are kept in memory, files in the cache dir.
 */
public class MediaStoreProvider extends ContentProvider {

	final List<ContentValues> rows = new ArrayList<>();

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(values);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The row list is not consulted, so ".../3" opens cacheDir/3 whether or not row 3 exists;
		// the mode string, such as "w", goes through parseMode.
		return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
				ParcelFileDescriptor.parseMode(mode));
	}

	@Override public boolean onCreate() { return true; }
	@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
	@Override public String getType(Uri u) { return null; }
	@Override public int delete(Uri u, String s, String[] a) { return 0; }
	@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
