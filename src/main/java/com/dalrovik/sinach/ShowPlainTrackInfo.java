/*
 * Runnable for the main thread that fills the activity's track info from an AudioItem alone and
 * opens dialog 2, after closing dialog 3 and the progress indicator. Unlike TrackTagsListener, it
 * resets the playback views before the fields are filled rather than after.
 */
package com.dalrovik.sinach;

// Shows the track info dialog with only the item's own title and description.
final class ShowPlainTrackInfo implements Runnable {

	final Audio539050 activity;
	final AudioItem item;
	
	ShowPlainTrackInfo(Audio539050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// This opens the same dialog 2 as the metadata callback, but only the item's title and
		// description are filled in; the other fields are blank.
		activity.removeDialog(3);
		activity.hideProgress();
		activity.resetPlaybackViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
