/*
 * Callback through which TagReaderTask hands a track's tags back on the main thread.
 */
package com.dalrovik.sinach;

// Receives the tags of a track, or null when they could not be read
public interface TrackMetadataCallback {

	void onMetadata(IcyTags metadata);
}
