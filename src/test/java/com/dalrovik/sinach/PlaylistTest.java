/*
 * Tests Playlist and AudioItem directly, without the service or the screen. three builds a
 * three-track list with only two titles, no descriptions and explicit types. advanceRules traces
 * next and previous through each repeat mode and through a fixed shuffle order. loaderRoundTrip
 * writes a list with Loader and reads it back into a new Playlist. The expander test serves m3u
 * and pls bodies from a local HttpServer and redirects remote URLs to it through a system
 * property.
 */
package com.dalrovik.sinach;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Playlist advance rules, the saved file, remote playlist expansion and track matching.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist three(Playlist.RepeatMode repeat) {
		Playlist.Builder b = new Playlist.Builder(context);
		b.path = "Audio539050/list";
		b.activityClassName = "com.dalrovik.sinach.Audio539050";
		b.repeatMode = repeat;
		// With only two titles, the third track gets an empty title, which advanceRules asserts at
		// the end.
		b.setTracks(new String[]{"a.mp3", "http://h/b.mp3", "http://h/live"}, new String[]{"A", "B"},
				null, new String[]{"asset", "file", "stream"});
		return b.build();
	}

	@Test
	public void advanceRules() {
		Playlist p = three(Playlist.RepeatMode.OFF);
		assertEquals(0, p.previous());
		// From -1, manual next goes to track 0. Past the last track with repeat OFF, next returns
		// -1 for both advance types and the index stays at 2. previous stops the same way at 0.
		p.setCurrentIndex(-1);
		assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(1, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(-1, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertEquals(1, p.previous());
		assertEquals(0, p.previous());
		assertEquals(-1, p.previous());
		assertEquals(0, p.getCurrentIndex());

		// With ONE_TRACK, automatic advance replays the current track, but manual advance moves on
		// and still stops at the end.
		p = three(Playlist.RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		assertEquals(1, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(-1, p.next(Playlist.AdvanceType.MANUAL));

		// With ALL_TRACKS, advancing past either end wraps: from 2 next gives 0, and from 0
		// previous gives 2.
		p = three(Playlist.RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(2);
		assertEquals(0, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, p.previous());
		assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));

		p = three(Playlist.RepeatMode.OFF);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Steps follow the order positions, not the indexes. From -1 the first is 2, then 0, then
		// 1, which is the last position, so manual next gives -1. previous from 1 returns to 0.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertEquals(2, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(1, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(-1, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.previous());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, 0 sits at position 1, so previous gives 2 at position 0. The next
		// previous wraps to the last position, 1, and next from 1 wraps to 2.
		assertEquals(2, p.previous());
		assertEquals(1, p.previous());
		assertEquals(2, p.next(Playlist.AdvanceType.MANUAL));

		// Shuffling must give a permutation of all indexes, which is checked by sorting it.
		p.shuffle();
		List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), sorted);
		// An out-of-range index is stored as -1, and getItem past the end returns null.
		p.setCurrentIndex(5);
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getItem(3));
		assertEquals("", p.getItem(2).title);
		assertEquals(AudioItem.Type.STREAM, p.getItem(2).type);
	}

	@Test
	public void loaderRoundTrip() throws Exception {
		Playlist p = three(Playlist.RepeatMode.ONE_TRACK);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
		p.setCurrentIndex(2);
		p.name = "Name";
		p.getItem(1).artist = "Artist";
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("pl.dat", Context.MODE_PRIVATE))) {
			new Playlist.Loader(p).write(out);
		}
		Playlist.Loader loader = new Playlist.Loader();
		loader.load(context, "pl.dat");
		assertEquals(Playlist.Loader.State.DONE, loader.state);
		// The timestamp is taken when the file is written, so it is within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
		Playlist q = new Playlist(loader, context);
		assertTrue(q.isSame(p));
		assertEquals(p.folder, q.folder);
		assertEquals(p.source, q.source);
		assertEquals("Name", q.name);
		assertNull(q.author);
		assertEquals(p.items, q.items);
		assertEquals("Artist", q.getItem(1).artist);
		assertEquals(p.shuffleOrder, q.shuffleOrder);
		assertEquals(2, q.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		// A list created through Builder keeps the RESOURCES origin across the round trip.
		assertEquals(Playlist.Builder.Origin.RESOURCES, q.origin);
		// A missing file throws FileNotFoundException rather than returning a failed state.
		try {
			new Playlist.Loader().load(context, "absent.dat");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void expanderReplacesRemotePlaylists() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://media.example.com/live\n#EXTINF:120,Song\nsong.mp3\n");
		serve(server, "/list.pls", "[playlist]\nFile1=http://media.example.com/s\nTitle1=S\nLength1=-1\nNumberOfEntries=1\n");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Remote URLs are resolved against this base, as the expected items show.
		System.setProperty("sinach.remote.base", base);
		try {
			Playlist.Expander e = new Playlist.Expander("Audio539050/list", "Src");
			e.name = "N";
			// The m3u duration -1 gives a STREAM and 120 gives a FILE. The relative song.mp3
			// resolves against the list's own URL. The pls entry with Length -1 is a STREAM. The
			// empty descriptions array leaves every description empty.
			Playlist p = e.expand(new String[]{"a.mp3", "http://media.example.com/list.m3u",
							"http://media.example.com/list.pls"},
					new String[]{"A"}, new String[0], new String[]{"asset", "playlist", "playlist"}).getResult();
			assertEquals(Playlist.Expander.State.DONE, e.state);
			assertEquals("Audio539050/list", p.folder);
			assertEquals("Src", p.activityClassName);
			assertEquals("N", p.name);
			assertEquals(Arrays.asList(
					new AudioItem("a.mp3", "A", "", AudioItem.Type.ASSET),
					new AudioItem(base + "/live", "Radio", "", AudioItem.Type.STREAM),
					new AudioItem(base + "/song.mp3", "Song", "", AudioItem.Type.FILE),
					new AudioItem(base + "/s", "S", "", AudioItem.Type.STREAM)), p.items);

			e = new Playlist.Expander("x", "Src");
			// No context serves /missing.m3u, so the server answers with an error. The expander
			// then returns null and ends FAILED.
			assertNull(e.expand(new String[]{"http://media.example.com/missing.m3u"}, null, null,
					new String[]{"playlist"}).getResult());
			assertEquals(Playlist.Expander.State.FAILED, e.state);

			e = new Playlist.Expander("x", "Src");
			// A cancel made before expand makes expand return null.
			e.cancel();
			assertNull(e.expand(new String[]{"a.mp3"}, null, null, null).getResult());
			assertTrue(e.isCancelled());
		} finally {
			System.clearProperty("sinach.remote.base");
			server.stop(0);
		}
	}

	private static void serve(HttpServer server, String path, String body) {
		server.createContext(path, x -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is sent up front, and closing the body ends the response.
			x.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = x.getResponseBody()) {
				os.write(bytes);
			}
		});
	}

	@Test
	public void tokensAndSameness() {
		// Only the token parameter is removed, wherever it sits, along with a separator left
		// dangling. Parameters that merely contain "token", such as mytoken, are kept.
		assertEquals("http://h/a.mp3?x=1", AudioItem.removeToken("http://h/a.mp3?token=abc&x=1"));
		assertEquals("http://h/a.mp3?x=1", AudioItem.removeToken("http://h/a.mp3?x=1&token=abc"));
		assertEquals("http://h/a.mp3", AudioItem.removeToken("http://h/a.mp3?token=abc"));
		assertEquals("http://h/a.mp3?mytoken=1", AudioItem.removeToken("http://h/a.mp3?mytoken=1"));
		AudioItem a = new AudioItem("http://h/A.mp3?token=1", "A", "", AudioItem.Type.FILE);
		// Items count as the same despite different tokens, titles and letter case in the file
		// name. A different file, or null, does not match.
		assertTrue(AudioItem.isSame(a, new AudioItem("http://h/a.mp3?token=2", "B", "", AudioItem.Type.FILE)));
		assertFalse(AudioItem.isSame(a, new AudioItem("http://h/b.mp3", "A", "", AudioItem.Type.FILE)));
		assertFalse(AudioItem.isSame(a, null));

		Playlist p = three(Playlist.RepeatMode.OFF), q = three(Playlist.RepeatMode.ALL_TRACKS);
		// Playlist sameness ignores the items and the repeat mode but not the activity class.
		q.items.clear();
		assertTrue(p.isSame(q));
		q.activityClassName = "Other";
		assertFalse(p.isSame(q));
		assertFalse(p.isSame(null));
	}
}
