/*
 * Binds a ShoutcastInfoTask's outcome to one AudioItem and forwards it to the activity.
 */
package com.dalrovik.sinach;

// Stream info callback: shows the result, or keeps the page text on errors -1 and -3
final class StreamInfoListener implements ShoutcastInfoTask.Listener {

	final Audio539050 activity;
	final AudioItem item;
	
	StreamInfoListener(Audio539050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
		}
	
	@Override
	public final void onResult(ShoutcastInfo details)
	{
		// ShoutcastInfoTask calls this even after an error, with the empty info, so the track info
		// is shown either way.
		activity.showTrackInfo(item, details);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// Only codes -1 and -3 store the page HTML in lastBadHtml. All other codes, including -2,
		// are ignored.
		switch (code) {
			case -2:
			case 0:
			case 1:
			case 2:
			default:
				break;
			case -1:
			case -3:
				// ShoutcastInfoTask passes the stream uri as this argument, so that is what gets
				// stored.
				activity.lastBadHtml = html;
				break;				
		}
	}
}
