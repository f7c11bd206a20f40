/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got,
 * leaving the track info fields untouched.
 */
package com.dalrovik.sinach;

import android.widget.Toast;

// Error if track info cannot be fetched
final class ShowTrackInfoError implements Runnable {

	final Audio539050 activity;
	
	ShowTrackInfoError(Audio539050 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
