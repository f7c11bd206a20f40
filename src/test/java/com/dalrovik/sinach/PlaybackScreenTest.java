/*
 * Drives playback through the screen's buttons, menus and seek bar, and checks the real
 * AudioService on Host against what the screen shows. As the assertions show, row 0 Welcome Chime
 * opens as an asset, row 1 Morning Song as a remote file, and row 2 Sinach Live Radio as a stream
 * at /live. The media provider records every source and gives each one 60 s, except the one equal
 * to bad, which gets null and cannot be prepared. Every action is followed by Host's settle, and
 * idle advances the fake main-looper clock so that labels tick, the time blinks and tracks end.
 */
package com.dalrovik.sinach;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Playback through the screen: its controls and menus drive the real AudioService on the host.
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

	private HttpServer server;
	private String base;
	private Host host;
	private Audio539050 activity;
	// every source handed to the player; a source equal to bad cannot be played
	private final List<DataSource> sources = new ArrayList<>();
	private DataSource bad;

	@Before
	public void setUp() throws Exception {
		server = Start.serve();
		// Remote uris are built from this property, not from the server object.
		base = System.getProperty("sinach.remote.base");
		host = new Host();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			// Returning null MediaInfo makes preparation of that source fail.
			return source.equals(bad) ? null : new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void launch(Intent intent) throws Exception {
		// setup() takes the activity to resumed before the host is settled.
		activity = Robolectric.buildActivity(Audio539050.class, intent).setup().get();
		host.settle();
	}

	private View row(int position) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private void tap(int row) throws Exception {
		row(row).performClick();
		host.settle();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void context(int row, String title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(row).createContextMenu(menu);
		MenuItem found = null;
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				found = menu.getItem(i);
			}
		}
		// The title is the failure message, so a missing entry names itself.
		assertNotNull(title, found);
		activity.onContextItemSelected(found);
		host.settle();
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private SeekBar seekBar() {
		return activity.findViewById(R.id.seekbar);
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	/**
	 * Playing means the service plays, the title is shown, and Pause is visible while Play is
	 * hidden.
	 */
	private void assertPlays(String title) {
		assertTrue(service().isPlaying());
		assertEquals(title, text(R.id.track_title));
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
	}

	@Test
	public void rowOrPlayButtonPlaysAndTheSeekBarAdvancesEachSecond() throws Exception {
		launch(null);
		click(R.id.play);
		assertPlays("Welcome Chime");
		tap(1);
		assertPlays(service().getNowPlayingText());
		assertEquals("Morning Song", text(R.id.track_title));
		// 60000 ms formats as "1:00", and the seek bar's maximum is the duration in milliseconds.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, seekBar().getMax());
		// Each second of fake time moves the label on one step, 0:01 to 0:03, and the progress
		// reaches at least s times 1000.
		for (int s = 1; s <= 3; s++) {
			idle(1000);
			assertEquals("0:0" + s, text(R.id.time_current));
			assertTrue(seekBar().getProgress() >= s * 1000);
		}
	}

	// the current time flips between two blinks
	private boolean blinks() {
		// Samples visibility 500 ms apart; a change between the samples counts as a blink.
		idle(500);
		boolean first = shows(R.id.time_current);
		idle(500);
		return first != shows(R.id.time_current);
	}

	@Test
	public void pauseBlinksTheTimeAndPlayOrResumeGoesOn() throws Exception {
		launch(null);
		context(0, "Play");
		idle(2000);
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shows(R.id.play));
		int at = service().getCurrentPosition();
		assertTrue(blinks());
		assertTrue(blinks());
		click(R.id.play);
		assertPlays("Welcome Chime");
		assertTrue(service().getCurrentPosition() >= at);
		// After resuming, the time label stops blinking and stays visible.
		assertFalse(blinks());
		assertTrue(shows(R.id.time_current));

		context(0, "Pause");
		assertTrue(service().isPaused());
		assertTrue(blinks());
		at = service().getCurrentPosition();
		context(0, "Resume");
		assertPlays("Welcome Chime");
		assertTrue(service().getCurrentPosition() >= at);
		assertTrue(shows(R.id.time_current));
	}

	@Test
	public void stopByButtonMenuOrContextMenuResetsSeekBarAndTitle() throws Exception {
		launch(null);
		for (int way = 0; way < 3; way++) {
			tap(1);
			idle(2000);
			assertTrue(seekBar().getProgress() >= 2000);
			if (way == 0) {
				click(R.id.stop);
			} else if (way == 1) {
				// The options menu has its own stop entry with the same id as the button.
				shadowOf(activity).clickMenuItem(R.id.stop);
				host.settle();
			} else {
				context(1, "Stop");
			}
			String how = "stop way " + way;
			assertTrue(how, service().isStopped());
			assertEquals(how, 0, seekBar().getProgress());
			assertEquals(how, "0:00", text(R.id.time_current));
			assertEquals(how, "", text(R.id.track_title));
			assertTrue(how, shows(R.id.play));
		}
	}

	@Test
	public void prevAndNextFollowTheListThenTheShuffleOrder() throws Exception {
		launch(null);
		tap(0);
		click(R.id.next);
		assertPlays("Morning Song");
		click(R.id.next);
		assertPlays("Sinach Live Radio");
		click(R.id.prev);
		assertPlays("Morning Song");

		click(R.id.indicator_shuffle);
		// Shuffle order is set directly to 2, 0, 1. From Morning Song (1, last in the order), prev
		// gives 0 Welcome Chime, prev again gives 2 Sinach Live Radio, and next gives 0.
		service().getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1);
		click(R.id.prev);
		assertPlays("Welcome Chime");
		click(R.id.prev);
		assertPlays("Sinach Live Radio");
		click(R.id.next);
		assertPlays("Welcome Chime");
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		launch(null);
		tap(0);
		// Calls the listener with fromUser true, as a drag would; the seek lands at 30 s and the
		// label shows "0:30".
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
		host.settle();
		assertTrue(service().getCurrentPosition() >= 30000);
		assertEquals(30000, seekBar().getProgress());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void anEndedTrackRepeatsWrapsOrStopsByRepeatMode() throws Exception {
		launch(null);
		click(R.id.indicator_repeat); // ONE_TRACK
		tap(1);
		// 60500 ms runs just past the 60000 ms end; ONE_TRACK restarts the same track at 0:00.
		idle(60500);
		assertPlays("Morning Song");
		assertEquals("0:00", text(R.id.time_current));
		click(R.id.indicator_repeat); // ALL_TRACKS
		tap(2);
		// ALL_TRACKS wraps from the last row to the first; with OFF, the last row stops at its end
		// and the title clears.
		idle(60500);
		assertPlays("Welcome Chime");
		click(R.id.indicator_repeat); // OFF
		tap(2);
		idle(60500);
		assertTrue(service().isStopped());
		assertTrue(shows(R.id.play));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void resetPositionRewindsTheCurrentTrackAndClearsAnotherRowsStoredPosition() throws Exception {
		launch(null);
		tap(0);
		idle(3000);
		// Resetting the current track rewinds it to under one second.
		context(0, "Reset position");
		assertTrue(service().getCurrentPosition() < 1000);
		assertTrue(seekBar().getProgress() < 1000);
		assertEquals("0:00", text(R.id.time_current));

		AudioCacheMap map = host.service(AudioCacheService.class).cacheMap;
		String uri = base + "/audio/morning-song.mp3";
		// Stores 5000 ms on row 1's item; resetting a row that is not playing must clear the
		// stored position to 0.
		map.setItemFlag(uri, false);
		map.setItemPosition(uri, 5000);
		context(1, "Reset position");
		assertEquals(0, map.getItem(uri).position);
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnceTheServiceConnects() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
		assertPlays("Sinach Live Radio");
		// A single source shows the service connected and went straight to track 2 without
		// preparing another track first.
		assertEquals(1, sources.size());
	}

	@Test
	public void anUnplayableTrackShowsTheErrorAsTitle() throws Exception {
		launch(null);
		// Set after launch, so only the later tap on row 2 uses the failing source.
		bad = DataSource.toDataSource(base + "/live");
		tap(2);
		assertTrue(service().isStopped());
		assertEquals("Unable to play Sinach Live Radio", text(R.id.track_title));
		assertTrue(shows(R.id.play));
	}

	private DataSource lastSource() {
		return sources.get(sources.size() - 1);
	}

	@Test
	public void assetRemoteFileStreamAndCachedDownloadPlay() throws Exception {
		launch(null);
		tap(0); // opened under the playlist folder, or the service reports an error
		assertPlays("Welcome Chime");
		String uri = base + "/audio/morning-song.mp3";
		tap(1);
		assertPlays("Morning Song");
		// The remote file is opened by its uri, not through a download.
		assertEquals(DataSource.toDataSource(uri), lastSource());
		tap(2);
		assertPlays("Sinach Live Radio");
		assertTrue(service().isStreaming());
		assertEquals(DataSource.toDataSource(base + "/live"), lastSource());

		AudioCacheService cache = host.service(AudioCacheService.class);
		context(1, "Download");
		// Waits up to 50 settles for the download thread; after that, tapping row 1 must play the
		// cached path.
		for (int i = 0; i < 50 && !cache.isFileCached(uri); i++) {
			host.settle();
		}
		String path = cache.getItemPath(uri);
		assertTrue(new java.io.File(path).exists());
		tap(1);
		assertPlays("Morning Song");
		assertEquals(DataSource.toDataSource(path), lastSource());
	}
}
