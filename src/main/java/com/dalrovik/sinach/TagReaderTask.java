/*
 * Reads a track's tags with MediaMetadataRetriever on an AsyncTask worker and hands them, or null,
 * to the callback on the main thread.
 */
package com.dalrovik.sinach;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a track given by url or file path
public class TagReaderTask extends TrackInfoTask<String, IcyTags> {

	private final TrackMetadataCallback callback;

	public TagReaderTask(TrackMetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected IcyTags doInBackground(String... uris) {
		String uri = uris[0];
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// Only http and https addresses use the overload taking a header map, here empty;
			// anything else is treated as a local path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return IcyTags.read(retriever);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(IcyTags tags) {
		callback.onMetadata(tags);
	}
}
