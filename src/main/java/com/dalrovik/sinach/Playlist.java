/*
 * Keeps a list of tracks and a current index, and next and previous move through them along either
 * list order or a cached shuffle order. Playlists come from three places: Builder builds one from
 * resource arrays, Expander uses the same arrays and fetches and parses remote playlist entries,
 * and Loader reads a versioned binary file that its write method produces. The Playlist(Loader,
 * Context) constructor takes over what a load read. Loader and Expander expose a volatile state
 * that another thread can set to CANCELLED; their work checks it between entries and keeps no
 * result once cancelled.
 */
package com.dalrovik.sinach;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

// A list of tracks with its current track and shuffle/repeat rules, plus its builder, file loader and remote expander.
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum UpdateMode { AUTOMATIC, MANUAL }

	/** MANUAL: the user asked for another track; AUTOMATIC: a track ended. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public String id, path, folder, activityClassName, source, name, author, description, category;
	public Builder.Origin origin;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * -1 means no current track. next and previous treat any index missing from the play order as
	 * no current track and start at the order's first entry.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/** Takes the playlist the loader has read. */
	public Playlist(Loader loader, Context context) {
		Playlist p = loader.playlist;
		id = p.id;
		path = p.path;
		folder = p.folder;
		activityClassName = p.activityClassName;
		source = p.source;
		name = p.name;
		author = p.author;
		description = p.description;
		category = p.category;
		origin = p.origin;
		updateMode = p.updateMode;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		// The item list is taken over, not copied. playerState is not taken from the loader, so it
		// starts as Stopped, and the context is not used.
		items = p.items;
		shuffleOrder = p.shuffleOrder;
		currentIndex = p.currentIndex;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range clears the current track (-1). */
	public void setCurrentIndex(int index) {
		// With 3 tracks, index 2 is kept, while 3 or -2 gives -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps index -1 from matching when no track is current.
		return currentIndex != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The same playlist by identity (id, path and activity), not by content. */
	public boolean isSame(Playlist other) {
		return other != null && Objects.equals(id, other.id) && Objects.equals(path, other.path)
				&& Objects.equals(activityClassName, other.activityClassName);
	}

	/**
	 * Moves to the next track of the play order and returns its index; -1 (index unchanged) past
	 * the last one unless ALL_TRACKS wraps. A track that ended under ONE_TRACK plays again.
	 */
	public int next(AdvanceType advanceType) {
		// Example, SEQUENTIAL with 3 tracks and current track 2: MANUAL gives -1 under OFF and 0
		// under ALL_TRACKS. AUTOMATIC under ONE_TRACK gives 2 again, while MANUAL under ONE_TRACK
		// still gives -1 at the end.
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return -1;
		}
		int pos = order.indexOf(currentIndex);
		int index;
		// No current track is in the order, so playback starts at the order's first entry whatever
		// the repeat mode.
		if (pos == -1) {
			index = order.get(0);
		} else if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			index = currentIndex;
		} else if (pos + 1 < order.size()) {
			index = order.get(pos + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			index = order.get(0);
		} else {
			return -1;
		}
		currentIndex = index;
		return index;
	}

	/** Moves to the previous track of the play order; -1 (index unchanged) before the first unless ALL_TRACKS wraps. */
	public int previous() {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return -1;
		}
		int pos = order.indexOf(currentIndex);
		int index;
		if (pos == -1) {
			index = order.get(0);
		} else if (pos > 0) {
			index = order.get(pos - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			index = order.get(order.size() - 1);
		} else {
			return -1;
		}
		currentIndex = index;
		return index;
	}

	/** A new random order of all tracks, followed by next/previous in SHUFFLE mode. */
	public void shuffle() {
		List<Integer> order = listOrder();
		// The current index is left alone; next and previous find its position in the new order.
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	// 0, 1, ... size - 1
	private List<Integer> listOrder() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	// shuffleOrder in SHUFFLE mode (made anew when missing or of another length), else list order
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A size mismatch means tracks were added or removed since the last shuffle, e.g. 4
			// tracks against a 3-entry order, so the order is made again.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			// Returned as is, not copied; next and previous only read it.
			return shuffleOrder;
		}
		return listOrder();
	}

	/** Whether the screen's track list holds remote playlists, so it must be expanded at run time. */
	public static boolean isExpandable(Context context) {
		// Returns at the first type entry that parses as PLAYLIST; an empty array gives false.
		for (String type : context.getResources().getStringArray(R.array.Audio539050_track_types)) {
			if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Nothing to check: playlists are consistent when built, loaded or expanded. Kept for its caller. */
	public static void validate() {
	}

	private static String at(String[] values, int i) {
		// A null array, a short array or a null value gives "", so the titles, descriptions and
		// types arrays may be shorter than files. i must not be negative.
		return values != null && i < values.length && values[i] != null ? values[i] : "";
	}

	// the track of entry i of the resource arrays
	private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		// files[i] itself must exist; both callers take their loop bound from files.length.
		return new AudioItem(AudioItem.resolve(files[i]), at(titles, i), at(descriptions, i),
				AudioItem.Type.fromString(at(types, i)));
	}

	/** Builds a playlist at once from the resource arrays. */
	public static class Builder {

		public enum Origin { RESOURCES, FILE }

		public String path, activityClassName;
		public Origin origin = Origin.RESOURCES;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * The context is not used.
		 */
		public Builder(Context context) {
		}

		/** One track per file; missing titles, descriptions or types count as "" (type FILE). */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Replaces any earlier tracks rather than appending to them.
			items.clear();
			for (int i = 0; i < files.length; i++) {
				items.add(entry(files, titles, descriptions, types, i));
			}
		}

		public Playlist build() {
			Playlist p = new Playlist();
			// id, path and folder all come from path, and source comes from activityClassName.
			// currentIndex stays -1 and shuffleOrder stays null.
			p.id = path;
			p.path = path;
			p.folder = path;
			p.activityClassName = activityClassName;
			p.source = activityClassName;
			p.origin = origin;
			p.updateMode = updateMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			// Copied, so a later setTracks does not change a playlist already built.
			p.items = new ArrayList<>(items);
			return p;
		}
	}

	/** Reads a saved playlist file, or writes a playlist into one. */
	public static class Loader {

		public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Written first in each file; read rejects any other value with an IOException.
		 */
		private static final int VERSION = 1;

		public volatile State state;
		/** When the file was written (ms since the epoch). */
		public long timestamp;
		/**
		 * Holds the playlist to write, or the one read after a finished load. It stays null after
		 * a cancelled or failed load.
		 */
		private Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Reads the app-private file; FileNotFoundException when it is absent. */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				read(in);
			} catch (IOException e) {
				// The exception reaches the caller after state records the failure, and
				// try-with-resources closes the stream either way.
				state = State.FAILED;
				throw e;
			}
		}

		private void read(DataInputStream in) throws IOException {
			// The layout, which write must mirror field for field: a version int, a timestamp
			// long, nine strings, four enums, the item count and the items, the shuffle order size
			// (-1 for none) and its entries, and the current index.
			if (in.readInt() != VERSION) {
				throw new IOException("unknown playlist file version");
			}
			long time = in.readLong();
			Playlist p = new Playlist();
			p.id = readString(in);
			p.path = readString(in);
			p.folder = readString(in);
			p.activityClassName = readString(in);
			p.source = readString(in);
			p.name = readString(in);
			p.author = readString(in);
			p.description = readString(in);
			p.category = readString(in);
			p.origin = readEnum(in, Builder.Origin.class);
			p.updateMode = readEnum(in, UpdateMode.class);
			p.shuffleMode = readEnum(in, ShuffleMode.class);
			p.repeatMode = readEnum(in, RepeatMode.class);
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// Checked once per item; a cancel leaves state as CANCELLED and playlist unset.
				if (isCancelled()) {
					return;
				}
				// Java evaluates arguments left to right, so uri, title, description and type are
				// read in the order write stores them.
				AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
						readEnum(in, AudioItem.Type.class));
				item.album = readString(in);
				item.artist = readString(in);
				item.stationName = readString(in);
				p.items.add(item);
			}
			int orderSize = in.readInt();
			// A negative size restores a null shuffleOrder, so playOrder makes a fresh one later
			// in SHUFFLE mode.
			if (orderSize >= 0) {
				p.shuffleOrder = new ArrayList<>();
				for (int i = 0; i < orderSize; i++) {
					p.shuffleOrder.add(in.readInt());
				}
			}
			p.currentIndex = in.readInt();
			// timestamp and playlist change only when the whole file was read, so a cancel near
			// the end keeps their previous values.
			if (!isCancelled()) {
				timestamp = time;
				playlist = p;
				state = State.DONE;
			}
		}

		/** Writes the playlist (not its player state, which belongs to the running player) and stamps the time. */
		public void write(DataOutputStream out) throws IOException {
			Playlist p = playlist;
			// The same stamp goes into the file and onto this loader. The stream is neither opened
			// nor closed here.
			timestamp = System.currentTimeMillis();
			out.writeInt(VERSION);
			out.writeLong(timestamp);
			writeString(out, p.id);
			writeString(out, p.path);
			writeString(out, p.folder);
			writeString(out, p.activityClassName);
			writeString(out, p.source);
			writeString(out, p.name);
			writeString(out, p.author);
			writeString(out, p.description);
			writeString(out, p.category);
			writeEnum(out, p.origin);
			writeEnum(out, p.updateMode);
			writeEnum(out, p.shuffleMode);
			writeEnum(out, p.repeatMode);
			out.writeInt(p.items.size());
			for (AudioItem item : p.items) {
				writeString(out, item.uri);
				writeString(out, item.title);
				writeString(out, item.description);
				writeEnum(out, item.type);
				writeString(out, item.album);
				writeString(out, item.artist);
				writeString(out, item.stationName);
			}
			if (p.shuffleOrder == null) {
				out.writeInt(-1);
			} else {
				out.writeInt(p.shuffleOrder.size());
				for (int index : p.shuffleOrder) {
					out.writeInt(index);
				}
			}
			out.writeInt(p.currentIndex);
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			// A presence flag before each string lets null survive the round trip: null is one
			// false byte, while "ab" is a true byte, a two-byte length and two bytes.
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeEnum(DataOutputStream out, Enum<?> e) throws IOException {
			// Enums are stored by constant name, so renaming a constant makes older files fail to
			// load.
			writeString(out, e != null ? e.name() : null);
		}

		private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
			String s = readString(in);
			try {
				return s != null ? Enum.valueOf(type, s) : null;
			} catch (IllegalArgumentException e) {
				throw new IOException("bad " + type.getSimpleName() + " in playlist file: " + s, e);
			}
		}
	}

	/** Builds a playlist from the resource arrays, replacing each remote .m3u/.pls entry by its tracks. */
	public static class Expander {

		public enum State { PENDING, EXPANDING, DONE, FAILED, CANCELLED }

		private static final int TIMEOUT_MS = 15000;

		public String name, author, description, category;
		/**
		 * Volatile, so a cancel from another thread is seen by a running expand.
		 */
		public volatile State state = State.PENDING;
		private final String id, source;
		private Playlist result;

		public Expander(String id, String source) {
			this.id = id;
			this.source = source;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** The expanded playlist, or null unless the expansion finished. */
		public Playlist getResult() {
			return state == State.DONE ? result : null;
		}

		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel before the call leaves state as CANCELLED and does nothing.
			if (isCancelled()) {
				return this;
			}
			state = State.EXPANDING;
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < files.length; i++) {
				// Checked between entries only; a fetch in progress runs until it ends or times
				// out.
				if (isCancelled()) {
					return this;
				}
				AudioItem entry = entry(files, titles, descriptions, types, i);
				if (entry.type != AudioItem.Type.PLAYLIST) {
					items.add(entry);
					continue;
				}
				try {
					// One unreadable remote playlist fails the whole expansion, and no partial
					// result is kept.
					items.addAll(fetch(entry));
				} catch (IOException e) {
					e.printStackTrace();
					state = State.FAILED;
					return this;
				}
			}
			Playlist p = new Playlist();
			p.id = id;
			p.path = id;
			p.folder = id;
			p.activityClassName = source;
			p.source = source;
			p.origin = Builder.Origin.RESOURCES;
			p.name = name;
			p.author = author;
			p.description = description;
			p.category = category;
			p.items = items;
			// A cancel during the last fetch still wins: the result is dropped and state stays
			// CANCELLED.
			if (!isCancelled()) {
				result = p;
				state = State.DONE;
			}
			return this;
		}

		// downloads a remote playlist and parses it as PLS or M3U
		private static List<AudioItem> fetch(AudioItem entry) throws IOException {
			URL url = new URL(entry.uri);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			List<String> lines = new ArrayList<>();
			try {
				int code = conn.getResponseCode();
				// Any status outside 200-299, e.g. 404, fails with "HTTP 404 for" followed by the
				// URL.
				if (code / 100 != 2) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (!line.isEmpty()) {
							lines.add(line);
						}
					}
				}
			} finally {
				conn.disconnect();
			}
			// Only a first line of [playlist], in any case, selects PLS. Anything else, even an
			// empty body that yields no tracks, is read as M3U.
			if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
				return parsePls(lines, url, entry);
			}
			return parseM3u(lines, url, entry);
		}

		// "#EXTINF:duration,Title" lines give the next uri line's title; duration -1 is a live stream
		private static List<AudioItem> parseM3u(List<String> lines, URL base, AudioItem entry) throws IOException {
			List<AudioItem> tracks = new ArrayList<>();
			String title = null;
			int length = 0;
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					String info = line.substring("#EXTINF:".length());
					int comma = info.indexOf(',');
					String duration = comma >= 0 ? info.substring(0, comma) : info;
					// Example: "#EXTINF:-1 tvg-id=x,Radio" gives length -1 and title "Radio". With
					// no comma, the whole rest is the duration and the title is null.
					length = parseInt(duration.trim().split("\\s+")[0]);
					title = comma >= 0 ? info.substring(comma + 1).trim() : null;
				} else if (!line.startsWith("#")) {
					tracks.add(track(base, line, title, length, entry));
					title = null;
					length = 0;
				}
			}
			return tracks;
		}

		// "FileN=", "TitleN=", "LengthN=" keys; Length -1 is a live stream
		private static List<AudioItem> parsePls(List<String> lines, URL base, AudioItem entry) throws IOException {
			String[] keys = {"file", "title", "length"};
			Map<Integer, String[]> byNumber = new TreeMap<>();
			for (String line : lines) {
				int eq = line.indexOf('=');
				if (eq < 0) {
					continue;
				}
				// Example: "File2=b.mp3" and "Title2=B" fill slots 0 and 1 of entry 2. Keys such
				// as NumberOfEntries or Version match no prefix, "FileX" fails the number parse
				// and is ignored, and a repeated key overwrites the earlier value.
				String key = line.substring(0, eq).trim().toLowerCase();
				for (int k = 0; k < keys.length; k++) {
					if (key.startsWith(keys[k])) {
						try {
							int n = Integer.parseInt(key.substring(keys[k].length()));
							byNumber.computeIfAbsent(n, x -> new String[3])[k] = line.substring(eq + 1).trim();
						} catch (NumberFormatException e) {
							// not a numbered track key
						}
					}
				}
			}
			List<AudioItem> tracks = new ArrayList<>();
			// The TreeMap yields entries by number, so File1 comes before File2 whatever their
			// line order. Entries without a File key are skipped.
			for (String[] t : byNumber.values()) {
				if (t[0] != null) {
					tracks.add(track(base, t[0], t[1], t[2] != null ? parseInt(t[2]) : 0, entry));
				}
			}
			return tracks;
		}

		private static AudioItem track(URL base, String ref, String title, int length, AudioItem entry)
				throws IOException {
			// The reference resolves against the playlist's own URL, so "a.mp3" in a remote list
			// names a file beside it. A malformed reference throws and fails the expansion.
			String uri = AudioItem.resolve(new URL(base, ref).toString());
			// An empty or missing title falls back to the playlist entry's title. Length -1 marks
			// a live STREAM; any other value, including 0 when unknown, marks a FILE.
			return new AudioItem(uri, title != null && !title.isEmpty() ? title : entry.title, entry.description,
					length == -1 ? AudioItem.Type.STREAM : AudioItem.Type.FILE);
		}

		private static int parseInt(String s) {
			try {
				// Unparsable text, e.g. "abc", counts as 0, which track treats as a FILE.
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
