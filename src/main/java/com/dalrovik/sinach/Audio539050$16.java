package com.dalrovik.sinach;

// Track details callback: shows the result, or keeps the page text on errors -1 and -3
final class Audio539050$16 implements ShoutcastInfoTask.Listener {

	final Audio539050 this$0;
	final AudioItem val$item;
	
	Audio539050$16(Audio539050 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
		}
	
	@Override
	public final void onResult(ShoutcastInfo details)
	{
		this$0.showTrackInfo(this.val$item, details);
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
				this$0.lastBadHtml = html;
				break;				
		}
	}
}
