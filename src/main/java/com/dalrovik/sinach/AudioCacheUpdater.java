/*
 * Marks one key as downloaded in a named cache file, as a foreground intent service. It takes the
 * map registered with AudioCacheService, or else reads the file. It then records the path, the
 * cached flag and DOWNLOADED status, and writes the file back with AudioCacheSaver.writeFile. A
 * SAVED or ERROR broadcast then repeats all the request's extras, with the key and path.
 */
package com.dalrovik.sinach;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache file other than the service's current one.
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.dalrovik.sinach.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_KEY = "com.dalrovik.sinach.extra.KEY";
	private static final String EXTRA_PATH = "com.dalrovik.sinach.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is ignored, with no broadcast.
		if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.dalrovik.sinach.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = "SAVED";
		try {
			// The registered map is the one in memory; otherwise the file is the only copy.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
					map = AudioCacheMap.read(in, null);
				} catch (FileNotFoundException notFound) {
					// A missing file starts an empty map, so the first download recorded creates
					// the file.
					map = new AudioCacheMap(null);
				}
			}
			map.setItemPath(key, path);
			map.setItemFlag(key, true);
			// Status is set last, so a status listener on a registered map sees path and flag
			// already in place.
			map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.writeFile(this, filename, map);
		} catch (IOException | RuntimeException failure) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dalrovik.sinach.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
