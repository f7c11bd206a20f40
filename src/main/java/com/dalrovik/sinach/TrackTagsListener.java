/*
 * Main-thread receiver for one AudioItem's tags: it copies the item's title and description and
 * the tags' artist, album and year into the activity's track info fields. It then refreshes them
 * and opens dialog 2 with showingTrackInfo set.
 */
package com.dalrovik.sinach;

// Track metadata callback: fills in the track info and shows its dialog
final class TrackTagsListener implements TrackMetadataCallback {
	
	final Audio539050 activity;
	final AudioItem item;
	
	TrackTagsListener(Audio539050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(IcyTags metadata) {
		// Dialog 3 and the progress indicator are closed before dialog 2 opens.
		activity.removeDialog(3);
		activity.hideProgress();

		activity.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with the artist, album and year left blank.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path always leaves the shoutcast field blank.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		// Playback views are reset after the fields are filled, the reverse of
		// ShowPlainTrackInfo's order.
		activity.resetPlaybackViews();
		activity.showDialog(2);
	}
}
