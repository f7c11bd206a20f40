/*
 * Copies three fields of a MediaMetadataRetriever into a plain holder. Each field is null when the
 * media has no such tag, and the retriever is neither released nor closed here.
 */
package com.dalrovik.sinach;

import android.media.MediaMetadataRetriever;

// The tags read from a track: artist, album and year
public class IcyTags {

	public String artist;
	public String album;
	public String year;

	// reads the tags from a retriever that has its data source set
	static IcyTags read(MediaMetadataRetriever retriever) {
		IcyTags tags = new IcyTags();
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return tags;
	}
}
