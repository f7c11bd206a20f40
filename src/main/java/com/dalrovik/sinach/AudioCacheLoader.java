/*
 * Loads one cache file on a worker thread: the map is read from the app's private file and, unless
 * the load was cancelled meanwhile, registered with AudioCacheService under the file's name. Each
 * outcome goes out as a local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR, carrying the filename and the caller's merge-and-delete flag.
 */
package com.dalrovik.sinach;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache file from the app's private files and registers its map under the file's name.
public class AudioCacheLoader extends CancellableIntentService {
	static final String ACTION_CANCEL = "com.dalrovik.sinach.AudioCacheLoader.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.dalrovik.sinach.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dalrovik.sinach.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader", ACTION_CANCEL, EXTRA_FILENAME);
	}

	@Override
	void handle(Intent intent, String filename) {
		String result;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			AudioCacheMap map = AudioCacheMap.read(in, null);
			// Cancellation is checked after the read, so a cancelled load still reads the file but
			// never registers its map.
			if (isCancelled(filename)) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException notFound) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException failure) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dalrovik.sinach.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag is only passed through for the receiver; when absent it is false.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
