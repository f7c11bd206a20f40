package com.dalrovik.sinach;

import android.widget.Toast;

// Error if track info cannot be fetched
final class Audio539050$19 implements Runnable {

	final Audio539050 this$0;
	
	Audio539050$19(Audio539050 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
