/*
 * Declares the operations of the audio cache, whose items are addressed by key.
 */
package com.dalrovik.sinach;

import android.app.PendingIntent;

// What the audio cache service offers: downloads, deletions and the state of cached items.
public interface AudioCache {
	/**
	 * Receives an item's new status each time it changes, as AudioCacheMap.setItemStatus reports
	 * it.
	 */
	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.Status status);
	}

	boolean download(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteItem(String key);

	void setItemStatus(String key, CacheItem.Status status);

	void updateProgress(String key, int bytesRead);

	void setItemFlag(String key, boolean value);

	boolean downloadItem(String key);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isFileCached(String key);

	String getItemPath(String key);
}
