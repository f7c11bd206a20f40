/*
 * Reads embedded tags from a bundled asset on a background thread and hands them to the callback
 * when done, or hands it null on any failure.
 */
package com.dalrovik.sinach;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

// Reads the tags of a bundled asset, closing its descriptor
public class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, IcyTags> {

	private final TrackMetadataCallback callback;

	public AssetTagReaderTask(TrackMetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected IcyTags doInBackground(AssetFileDescriptor... afds) {
		// Only the first descriptor passed is used; try-with-resources closes it and the retriever
		// even when reading fails.
		try (AssetFileDescriptor afd = afds[0];
				MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
