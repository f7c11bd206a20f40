package com.dalrovik.sinach;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Reads a cache file from the app's private files and registers its map under the file's name.
public class AudioCacheLoader extends IntentService {
	static final String ACTION_CANCEL = "com.dalrovik.sinach.AudioCacheLoader.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.dalrovik.sinach.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dalrovik.sinach.extra.MERGE_AND_DELETE";

	// Names whose running or queued load is cancelled; the CANCEL intent clears its name when its
	// own turn in the queue comes, after every load it could apply to.
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<>());

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_FILENAME));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(filename);
			return;
		}
		String result;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			AudioCacheMap map = AudioCacheMap.read(in, null);
			if (cancelled.contains(filename)) {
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
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
