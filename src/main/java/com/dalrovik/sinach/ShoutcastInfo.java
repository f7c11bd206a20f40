/*
 * Holds a stream server's status as six counts plus a song title. parse splits the status text
 * into seven fields, builds an instance around the trimmed last one and fills the counts from the
 * rest. It answers null for too few fields or a non-numeric count. empty() always returns one
 * shared instance with an empty title and all counts zero.
 */
package com.dalrovik.sinach;

// A stream server's status: listeners, bitrate and the song playing
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	public int streamStatus;
	public int listeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String title;

	private ShoutcastInfo(String title) {
		this.title = title;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Parses the text of the status page: currentlisteners,streamstatus,peaklisteners,
	 * maxlisteners,uniquelisteners,bitrate,songtitle (the title may hold commas).
	 * Returns null when the text is not of that form.
	 */
	static ShoutcastInfo parse(String text) {
		// The limit of 7 keeps commas in the title inside the last field: "12,1,40,100,9,128,A, B"
		// yields a seventh field "A, B".
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
		try {
			info.listeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return info;
	}
}
