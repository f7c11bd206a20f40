/*
 * Describes one playable track: its uri, its texts and a Type telling a bundled asset, a remote
 * file, a live stream and a remote playlist apart. Helpers decide how the uri is used: assetPath
 * for assets, isDownloadable for files the cache may fetch, removeToken and isSame for matching
 * tracks across token changes, and resolve for shipped addresses. Items move between components as
 * Parcelables.
 */
package com.dalrovik.sinach;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

// One track of a playlist: its uri, texts and kind (bundled asset, remote file, live stream or remote playlist).
public class AudioItem implements Parcelable {

	/** Prefix of the remote addresses in shipped data; resolve() swaps it for "sinach.remote.base". */
	public static final String PLACEHOLDER_BASE = "http://media.example.com";

	public enum Type {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** "asset", "file", "stream" or "playlist" (any case); anything else is FILE. */
		public static Type fromString(String s) {
			if (s != null) {
				for (Type t : values()) {
					if (t.name().equalsIgnoreCase(s.trim())) {
						return t;
					}
				}
			}
			return FILE;
		}
	}

	/**
	 * album, artist and stationName travel in the parcel but are left out of equals and hashCode.
	 */
	public String title, description, uri, album, artist, stationName;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem(null, "", "", Type.FILE);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	// where a bundled asset lies among the app's assets: under its playlist's folder, if any
	String assetPath(String folder) {
		// For example, folder "hymns" and uri "a.mp3" give "hymns/a.mp3"; a null or empty folder
		// leaves the uri as it is.
		return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
	}

	/** A remote file (not a stream) that can be downloaded to the cache. */
	public boolean isDownloadable() {
		return type == Type.FILE && hasShareableUri();
	}

	public boolean hasShareableUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** The uri without its token= query parameter, so uris differing only there match. */
	public static String removeToken(String uri) {
		if (uri == null) {
			return null;
		}
		// For example, "x?token=abc&id=3" becomes "x?id=3", and "x?id=3&token=abc" becomes
		// "x?id=3&", whose trailing "&" the loop then strips.
		String s = uri.replaceAll("([?&])token=[^&#]*&?", "$1");
		while (s.endsWith("&") || s.endsWith("?")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** Same track: both null, or uris equal apart from the token and letter case. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		// An item with a null uri never matches, not even itself.
		return a.uri != null && b.uri != null
				&& removeToken(a.uri).equalsIgnoreCase(removeToken(b.uri));
	}

	/** Points a placeholder address at the "sinach.remote.base" system property when it is set. */
	public static String resolve(String uri) {
		String base = System.getProperty("sinach.remote.base");
		// The uri stays unchanged when the property is unset or the uri has another prefix.
		if (base != null && uri != null && uri.startsWith(PLACEHOLDER_BASE)) {
			return base + uri.substring(PLACEHOLDER_BASE.length());
		}
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, type);
	}

	// Parcelable

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		String t = in.readString();
		// The type travels by constant name, null standing for no type.
		type = t != null ? Type.valueOf(t) : null;
		album = in.readString();
		artist = in.readString();
		stationName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's read order.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(stationName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
