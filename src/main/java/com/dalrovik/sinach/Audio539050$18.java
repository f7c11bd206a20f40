package com.dalrovik.sinach;

// Shows the track info dialog with only the item's own title and description.
final class Audio539050$18 implements Runnable {

	final Audio539050 this$0;
	final AudioItem val$item;
	
	Audio539050$18(Audio539050 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void run()
	{
		// This opens the same dialog 2 as the metadata callback, but only the item's title and
		// description are filled in; the other fields are blank.
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.resetPlaybackViews();
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
