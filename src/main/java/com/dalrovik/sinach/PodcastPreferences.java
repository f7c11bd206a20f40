package com.dalrovik.sinach;

import android.content.Context;

// The app's player settings.
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	// the only player this app has streams
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
