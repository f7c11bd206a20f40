/*
 * Drives AudioService directly on Robolectric's ShadowMediaPlayer, so no network is touched.
 * Tracks a, b and c are registered as 1000 ms long, and idle advances the main looper's fake clock
 * to make tracks end. Every state, track, text, position and error broadcast is collected in
 * received, and extras reads one extra from one kind of broadcast in arrival order. playlist
 * builds lists of remote "file" tracks; command hands an intent straight to onStartCommand, then
 * runs pending main-looper work. tearDown destroys the service and clears the shared cache map,
 * which one test installs.
 */
package com.dalrovik.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Playback, advancing, errors and deferred playlists of AudioService on the host's media player.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String X = "com.dalrovik.sinach.extra.";
	/**
	 * Port 1 is never contacted: the shadow player answers from the registered media info and
	 * never opens the uri.
	 */
	private static final String BASE = "http://127.0.0.1:1/";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (String name : new String[] {"a", "b", "c"}) {
			// MediaInfo(1000, 0) is a 1000 ms track with no preparation delay, so prepare
			// completes as soon as the looper runs.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + name + ".mp3"),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"POSITION_CHANGED", "ERROR"}) {
			filter.addAction("com.dalrovik.sinach.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Only create() runs here; the service sees no start command until a test calls command.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private Playlist playlist(String path, String... names) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = path;
		builder.origin = Playlist.Builder.Origin.RESOURCES;
		builder.activityClassName = "Audio539050";
		String[] files = new String[names.length];
		String[] types = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = BASE + names[i] + ".mp3";
			types[i] = "file";
		}
		// Both name arrays get their own copy of names, so the titles and the now playing text are
		// the bare names such as "a".
		builder.setTracks(files, names.clone(), names.clone(), types);
		return builder.build();
	}

	private void command(String action, int index) {
		Intent intent = new Intent("com.dalrovik.sinach.audio.action." + action);
		// A negative index leaves TRACK_INDEX unset, which is how PAUSE, NEXT and STOP are sent.
		if (index >= 0) {
			intent.putExtra(X + "TRACK_INDEX", index);
		}
		command(intent);
	}

	private void command(Intent intent) {
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private void idle(long ms) {
		// idleFor moves the fake clock forward and runs every task due by then; idle(0) runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private List<String> extras(String broadcast, String key) {
		List<String> out = new ArrayList<>();
		for (Intent i : received) {
			if (i.getAction().endsWith(broadcast)) {
				// String.valueOf turns a missing extra into "null" rather than failing.
				out.add(String.valueOf(i.getExtras().get(key)));
			}
		}
		return out;
	}

	@Test
	public void playsPausesResumesAndAdvancesByRepeatMode() {
		Playlist list = playlist("one", "a", "b");
		service.setPlaylist(list);
		command("PLAY", 0);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(AudioService.State.Playing, list.playerState);
		assertEquals("a", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		// PLAY goes through Preparing before Playing, and both states are broadcast.
		assertEquals("[Preparing, Playing]", extras("STATE_CHANGED", X + "STATE").toString());
		assertEquals("[a]", extras("NOW_PLAYING_TEXT_CHANGED", X + "NOW_PLAYING_TEXT").toString());

		idle(400);
		command("PAUSE", -1);
		assertTrue(service.isPaused());
		// PLAY of the current paused track resumes from at least 400 ms and broadcasts no second
		// TRACK_CHANGED.
		command("PLAY", 0);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= 400);
		assertEquals(1, extras("TRACK_CHANGED", X + "TRACK_INDEX").size());

		service.seekTo(100);
		idle(0);
		assertEquals("[100]", extras("POSITION_CHANGED", X + "SEEK_POSITION").toString());

		// OFF: a goes on to b, b stops at the end
		idle(950);
		assertEquals("b", service.getNowPlayingText());
		assertEquals(1, list.getCurrentIndex());
		// b ends with no track after it, so the service stops and reports position -1.
		idle(1050);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getCurrentPosition());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
		// With ONE_TRACK, b restarts after ending and the index stays at 1.
		command("PLAY", 1);
		idle(1050);
		assertTrue(service.isPlaying());
		assertEquals(1, list.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(1050);
		assertTrue(service.isPlaying());
		assertEquals("a", service.getNowPlayingText());
		// Track changes in order: 0 for the first play, 1 when a ended, 1 for PLAY 1, 1 for the
		// ONE_TRACK repeat, 0 for the ALL_TRACKS wrap.
		assertEquals("[0, 1, 1, 1, 0]", extras("TRACK_CHANGED", X + "TRACK_INDEX").toString());

		command("NEXT", -1);
		assertEquals("b", service.getNowPlayingText());
		command("STOP", -1);
		assertEquals(AudioService.State.Stopped, list.playerState);
	}

	@Test
	public void playsDownloadedCopyAndBundledAsset() throws Exception {
		// only the downloaded file of d is known to the player, not its uri
		File file = new File(app.getCacheDir(), "d.mp3");
		assertTrue(file.createNewFile());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioCacheMap map = new AudioCacheMap(null);
		map.setItemPath(BASE + "d.mp3", file.getPath());
		map.setItemFlag(BASE + "d.mp3", true);
		// The service reads the map from the shared registry under this name; tearDown removes it.
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		service.setPlaylist(playlist("one", "d"));
		command("PLAY", 0);
		assertTrue(service.isPlaying());

		// the shipped asset opens under the playlist's folder
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio539050/playlist_980335_850642_539050";
		builder.setTracks(new String[] {"welcome.ogg"}, null, null, new String[] {"asset"});
		service.setPlaylist(builder.build());
		command("PLAY", 0);
		assertTrue(service.isPlaying());
		assertTrue(extras("ERROR", X + "ERROR_MESSAGE").isEmpty());
	}

	@Test
	public void unplayableTrackBroadcastsError() {
		// "missing" has no registered media info, so the shadow player cannot prepare it.
		service.setPlaylist(playlist("two", "a", "missing"));
		command("PLAY", 1);
		assertTrue(service.isStopped());
		// The error text carries the track's name.
		assertEquals("[Unable to play missing]", extras("ERROR", X + "ERROR_MESSAGE").toString());
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
		service.setPlaylist(playlist("one", "a"));
		Intent load = new Intent(app, Audio539050_PlaylistManager.class);
		Intent play = new Intent("com.dalrovik.sinach.audio.action.PLAY");
		play.putExtra(X + "TRACK_INDEX", 1);
		play.putExtra(X + "PLAYLIST_ID", "other");
		// A PLAY naming another playlist id defers playback: the service stays stopped and fires
		// the load intent instead.
		play.putExtra(X + "PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
		command(play);
		assertTrue(service.isStopped());
		assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());

		// an unrelated list is ignored; the awaited one is taken and played
		Playlist other = playlist("other", "b", "c");
		// onPlaylistLoaded is static and is called off the main thread; joining and then idling
		// lets the main-looper work it posts run.
		Thread worker = new Thread(() -> {
			// A list whose path is not the awaited id is ignored; the awaited one is taken and
			// plays the pending index 1, which is c.
			AudioService.onPlaylistLoaded(playlist("third", "a"));
			AudioService.onPlaylistLoaded(other);
		});
		worker.start();
		worker.join();
		idle(0);
		assertSame(other, service.getPlaylist());
		assertEquals("c", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// the same list again keeps the playing track's index
		Playlist again = playlist("other", "b", "c");
		// Expanding the current playlist takes over the track index and player state and starts no
		// new load.
		AudioService.onPlaylistExpanded(again);
		idle(0);
		assertSame(again, service.getPlaylist());
		assertEquals(1, again.getCurrentIndex());
		assertEquals(AudioService.State.Playing, again.playerState);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
