/*
 * A plain mutable record with public fields and no logic of its own. Until a caller fills it,
 * status is NONE, fileName and path are empty, flag is false, and bytesRead and position are 0.
 */
package com.dalrovik.sinach;

// The cache record of one remote audio file: its state, where it is stored and where playback stopped.
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public Status status = Status.NONE;
	// file name part of path
	public String fileName = "";
	public String path = "";
	// true while the file at path holds the complete download
	public boolean flag;
	public long bytesRead;
	// resume position in milliseconds
	public int position;
	public boolean markedForDeletion;

	// A fresh item each call, so a caller changing it changes no shared state.
	public static CacheItem empty() {
		return new CacheItem();
	}
}
