/*
 * Holds the cache records of one cache file, each CacheItem keyed by its remote uri, and converts
 * them to and from a versioned binary stream. Setters create an item on first use, progress and
 * position updates touch only existing items, and lookups of an unknown key give an empty item, an
 * empty path or false. The loader and updater build maps with read, the saver and updater store
 * them with write, and AudioService asks downloadedFile for a local copy before streaming.
 */
package com.dalrovik.sinach;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// The cache records of one cache file, keyed by remote uri; written and read by the cache services.
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String filename, String filepath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/**
	 * Written first by write and checked by read; a file with any other number is rejected with an
	 * IOException.
	 */
	private static final int VERSION = 1;

	public AudioCache.StatusListener statusListener;
	public DeleteListener deleteCallback;
	// The saver and updater write maps on their worker threads, so every access holds the map's lock.
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	// Adds the other map's entries that this map lacks.
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Locks this map and then the other. Entries already here win, so a merge never overwrites
		// an item, and merged items are the same objects in both maps.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized boolean isFileCached(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.flag;
	}

	public synchronized String getItemPath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.path : "";
	}

	public synchronized void setItemPath(String key, String path) {
		CacheItem item = item(key);
		item.path = path;
		item.fileName = new File(path).getName();
	}

	public void setItemStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		// The lock covers only the update; the listener is read once and called outside the lock.
		AudioCache.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setItemFlag(String key, boolean value) {
		item(key).flag = value;
	}

	public synchronized void updateProgress(String key, int bytesRead) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.bytesRead = bytesRead;
		}
	}

	// Only an item already in the map keeps a position.
	public synchronized void setItemPosition(String key, int ms) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.position = ms;
		}
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Never null: an unknown key gets CacheItem.empty().
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	// the downloaded copy of a uri in the shared cache, or null when there is none on storage
	static String downloadedFile(String uri) {
		// Only the "audio_cache.dat" map is consulted; an item counts only when flagged cached and
		// its file still exists.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		String path = map != null && map.isFileCached(uri) ? map.getItemPath(uri) : null;
		return path != null && new File(path).exists() ? path : null;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalrovik.sinach/audio_cache").getPath();
	}

	// The url's last path segment in the cache directory; a short hash of the url is added when the
	// segment is empty or another item already uses that path.
	public synchronized String generatePath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		String hash = Integer.toHexString(url.hashCode());
		if ((name == null) || name.isEmpty()) {
			name = "audio_" + hash;
		} else if (isPathTaken(getDirectory() + "/" + name, url)) {
			int dot = name.lastIndexOf('.');
			name = (dot > 0) ? name.substring(0, dot) + "_" + hash + name.substring(dot) : name + "_" + hash;
		}
		return getDirectory() + "/" + name;
	}

	private boolean isPathTaken(String path, String url) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// A path held by the same url is not taken, so regenerating the path for an already
			// stored item keeps its name.
			if (path.equals(entry.getValue().path) && !url.equals(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Callers hold the lock; an unknown key gets a new item stored here, which is why the setters
	 * add items.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized void write(DataOutputStream out) throws IOException {
		// The field order here must match read exactly: key, status name, fileName, path, flag,
		// bytesRead as a long, position, markedForDeletion.
		out.writeInt(VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeUTF(item.fileName);
			out.writeUTF(item.path);
			out.writeBoolean(item.flag);
			out.writeLong(item.bytesRead);
			out.writeInt(item.position);
			out.writeBoolean(item.markedForDeletion);
		}
		out.flush();
	}

	public static AudioCacheMap read(DataInputStream in, DeleteListener deleteCallback) throws IOException {
		if (in.readInt() != VERSION) {
			throw new IOException("unknown cache file version");
		}
		AudioCacheMap map = new AudioCacheMap(deleteCallback);
		for (int count = in.readInt(); count > 0; count--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			try {
				// A status name with no matching constant becomes an IOException, so callers treat
				// it like any unreadable file.
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException unknownStatus) {
				throw new IOException(unknownStatus);
			}
			item.fileName = in.readUTF();
			item.path = in.readUTF();
			item.flag = in.readBoolean();
			item.bytesRead = in.readLong();
			item.position = in.readInt();
			item.markedForDeletion = in.readBoolean();
			map.items.put(key, item);
		}
		return map;
	}
}
