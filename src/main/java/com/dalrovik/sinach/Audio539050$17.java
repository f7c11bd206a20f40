package com.dalrovik.sinach;

// Track metadata callback: fills in the track info and shows its dialog
final class Audio539050$17 implements TrackMetadataCallback {
	
	final Audio539050 this$0;
	final AudioItem val$item;
	
	Audio539050$17(Audio539050 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onMetadata(IcyTags metadata) {
		// Dialog 3 and the progress indicator are closed before dialog 2 opens.
		this$0.removeDialog(3);
		this$0.hideProgress();

		this$0.trackInfoTitle = this.val$item.title;
		// Null metadata still opens the dialog, with the artist, album and year left blank.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// This path always leaves the shoutcast field blank.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.resetPlaybackViews();
		this$0.showDialog(2);
	}
}
