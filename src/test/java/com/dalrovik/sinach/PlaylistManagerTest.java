/*
 * Tests the playlist manager service by sending it LOAD, EXPAND, SAVE and CANCEL intents, both
 * directly and through the Audio539050 screen's lifecycle and refresh item. Every local broadcast
 * the manager sends is recorded in got as a short label such as NOT_LOADED:NOT_FOUND. run starts
 * the intents and settles the Host until enough labels arrive, then clears them, so each assertion
 * sees only its own step's broadcasts. The intents carry only a file name and resource ids, so
 * EXPAND and SAVE act on the current playlist. That playlist is static state, set with
 * setCurrentPlaylist before the intent runs. With the Expandable shadow, launching the screen
 * chains a load, an expand and a save; without it the list is built at once.
 */
package com.dalrovik.sinach;

import static com.dalrovik.sinach.Audio539050_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

// The playlist manager's jobs, started as the screen starts them, and the screen's expandable branch.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Broadcast actions are A + "broadcast." + name, so the receiver strips A plus the ten
	 * characters of "broadcast." to get the name. SHIPPED matches the format rows() returns: each
	 * shipped title followed by a semicolon.
	 */
	private static final String A = "com.dalrovik.sinach.Audio539050.PlaylistManager.",
			X = "com.dalrovik.sinach.PlaylistManager.extra.", FILE = "Audio539050_playlist.json",
			PKG = "com.dalrovik.sinach", SHIPPED = "Welcome Chime;Morning Song;Sinach Live Radio;";
	/**
	 * One day in milliseconds, used both as the load's max age and to age the saved file.
	 */
	private static final long DAY = 86400000L;
	private Host host;
	private Application app;
	private ActivityController<Audio539050> controller;
	/**
	 * Broadcast labels in arrival order, filled by the receiver and drained by run.
	 */
	private final List<String> got = new ArrayList<>();

	// takes the shipped tracks as a list to expand at run time
	@Implements(Playlist.class)
	public static class Expandable {
		@Implementation
		protected static boolean isExpandable(Context c) {
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		host = new Host();
		app = host.app;
		IntentFilter filter = new IntentFilter();
		// All five manager broadcasts are registered, so an unexpected one shows up in a test's
		// expected list instead of being dropped.
		for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(A + "broadcast." + b);
		}
		// A filter must list every category an incoming intent carries, so broadcasts sent with
		// the default category would not match without this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String s = i.getStringExtra(X + "STATUS");
				// For example, PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
				// NOT_LOADED:NOT_FOUND, and ERROR with ERROR_EXPANDING becomes
				// ERROR:ERROR_EXPANDING.
				got.add(i.getAction().substring(A.length() + 10).replace("PLAYLIST_", "") + (s != null ? ":" + s : ""));
			}
		}, filter);
	}

	// starts intents, settles until n broadcasts came; returns and clears them
	private String run(int n, Intent... intents) throws Exception {
		for (Intent i : intents) {
			app.startService(i);
		}
		int t = 0;
		// The do-while settles at least once, so run(0) still lets queued work run once. The loop
		// gives up after 50 settles, and then the assertion shows whatever did arrive.
		do {
			host.settle();
		} while (got.size() < n && ++t < 50);
		String s = got.toString();
		got.clear();
		return s;
	}

	// the intents as Audio539050 makes them
	private Intent intent(String action) {
		// The explicit component sends the intent to the manager class. Every job names the same
		// file.
		return new Intent(A + "action." + action, null, app, Audio539050_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
	}

	private Intent load(long maxAge) {
		return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand() {
		// EXPAND starts from the current playlist, so it is set to the screen's empty list first.
		// SAVE_AFTER_EXPANDING is why a SAVED broadcast follows EXPANDED.
		setCurrentPlaylist(list(false));
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio539050_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio539050_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio539050_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio539050_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent save(Playlist p) {
		setCurrentPlaylist(p);
		return intent("SAVE");
	}

	// the screen's list, with the shipped tracks or none
	private Playlist list(boolean tracks) {
		Playlist.Builder b = new Playlist.Builder(app);
		// The path and activity class match the screen's own list, so lists built here count as
		// the same list as the screen's.
		b.path = "Audio539050/playlist_980335_850642_539050";
		b.activityClassName = Audio539050.class.getName();
		if (tracks) {
			b.setTracks(app.getResources().getStringArray(R.array.Audio539050_track_files),
					app.getResources().getStringArray(R.array.Audio539050_track_titles), null, null);
		}
		return b.build();
	}

	private String launch(int n) throws Exception {
		// setup runs create, start and resume, which is where the screen starts its manager jobs.
		// run(n) then only waits for them and starts nothing.
		controller = Robolectric.buildActivity(Audio539050.class).setup();
		return run(n);
	}

	private String rows() {
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		String s = "";
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// The first quoted text in each row's view is taken as the row's title.
			s += Start.texts(list.getLayoutManager().findViewByPosition(i)).split("\"")[1] + ";";
		}
		return s;
	}

	private Menu menu() {
		return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
	}

	private boolean spinning() {
		// While a refresh job runs, the refresh item's action view is a ProgressBar.
		return MenuItemCompat.getActionView(menu().findItem(R.id.refresh)) instanceof ProgressBar;
	}

	@Test
	public void shippedListIsBuiltAtOnce() throws Exception {
		// Without the Expandable shadow, no job is started and no refresh item exists.
		assertEquals("[]", launch(0));
		assertEquals(SHIPPED, rows());
		assertNull(menu().findItem(R.id.refresh));
	}

	@Test
	@Config(shadows = Expandable.class, instrumentedPackages = PKG)
	public void missingFileIsExpandedSavedAndShown() throws Exception {
		// No file gives NOT_FOUND. The screen then expands the shipped tracks and saves the
		// result.
		assertEquals("[NOT_LOADED:NOT_FOUND, EXPANDED, SAVED]", launch(3));
		assertEquals(SHIPPED, rows());
		assertFalse(spinning());
		assertEquals(PlaylistStatus.SAVED, getStatus(app));
	}

	@Test
	@Config(shadows = Expandable.class, instrumentedPackages = PKG)
	public void freshFileIsLoadedAndShown() throws Exception {
		// A two-track list with a changed first title is saved, so the rows prove they came from
		// the file and not from the shipped arrays.
		Playlist p = list(true);
		p.items.remove(2);
		p.getItem(0).title = "Saved Chime";
		assertEquals("[SAVED]", run(1, save(p)));
		assertEquals("[LOADED, SAVED]", launch(2));
		assertEquals("Saved Chime;Morning Song;", rows());
	}

	@Test
	@Config(shadows = Expandable.class, instrumentedPackages = PKG)
	public void fileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
		run(1, save(list(false)));
		// the file's time, after its version, two days back
		try (RandomAccessFile f = new RandomAccessFile(app.getFileStreamPath(FILE), "rw")) {
			// The long is written big-endian over 8 bytes at offset 4. Two days back is older than
			// the max age, so the load reports STALE.
			f.seek(4);
			f.writeLong(System.currentTimeMillis() - 2 * DAY);
		}
		assertEquals("[NOT_LOADED:STALE, EXPANDED, SAVED]", launch(3));
		assertEquals(SHIPPED, rows());
	}

	@Test
	@Config(shadows = Expandable.class, instrumentedPackages = PKG)
	public void refreshShowsItsSpinnerUntilExpandedOrFailed() throws Exception {
		// The three broadcasts of the first launch are drained so that only the refresh's
		// broadcasts follow.
		launch(3);
		menu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(spinning());
		assertEquals("[EXPANDED, SAVED]", run(2));
		assertFalse(spinning());
		menu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(spinning());
		// the list to expand is gone by the time the manager gets to it
		setCurrentPlaylist(null);
		assertEquals("[ERROR:ERROR_EXPANDING]", run(1));
		assertFalse(spinning());
	}

	@Test
	@Config(shadows = Expandable.class, instrumentedPackages = PKG)
	public void onStopSavesAndOnRestartReloadsOrExpandsByStatus() throws Exception {
		launch(3);
		// Stopping the screen saves the list.
		controller.pause().stop();
		assertEquals("[SAVED]", run(1));
		// Because the stored status is SAVED, restarting reloads the file.
		controller.restart().resume();
		assertEquals("[LOADED, SAVED]", run(2));
		controller.pause().stop();
		// The SAVED from this stop is drained. Forcing the stored STATUS to EXPANDED makes the
		// next restart expand instead of load.
		run(1);
		// The preferences file name is A without its trailing dot.
		app.getSharedPreferences(A.substring(0, A.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
		controller.restart().resume();
		assertEquals("[EXPANDED, SAVED]", run(2));
		assertEquals(SHIPPED, rows());
	}

	@Test
	public void cancelStopsARunningLoadAndTheQueuedExpand() throws Exception {
		File fifo = new File(app.getFilesDir(), FILE);
		// Opening a named pipe for reading blocks until a writer opens it, which holds the load in
		// place. The mkfifo command must exist on the machine running the tests.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		// the load waits on the pipe until after the cancel
		run(0, load(DAY));
		// The expand is queued behind the blocked load, and the cancel follows it.
		run(0, expand(), intent("CANCEL"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new Playlist.Loader(list(true)).write(new DataOutputStream(bytes));
		// The written bytes are a valid playlist that unblocks the read. Both jobs still report
		// that they were cancelled.
		Files.write(fifo.toPath(), bytes.toByteArray());
		assertEquals("[ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING]", run(2));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
	}

	@Test
	public void errorsReportTheirStatus() throws Exception {
		// A request with no file name is an ERROR. An unreadable file is reported as NOT_LOADED
		// with status ERROR_LOADING.
		assertEquals("[ERROR:ERROR_LOADING]", run(1, load(DAY).putExtra(X + "FILENAME", (String) null)));
		Files.write(new File(app.getFilesDir(), FILE).toPath(), "junk".getBytes());
		assertEquals("[NOT_LOADED:ERROR_LOADING]", run(1, load(DAY)));
		Intent e = expand();
		setCurrentPlaylist(null);
		assertEquals("[ERROR:ERROR_EXPANDING]", run(1, e));
		// An empty file name makes the save fail.
		assertEquals("[ERROR:ERROR_SAVING]", run(1, save(list(true)).putExtra(X + "FILENAME", "")));
	}

	@Test
	public void serviceHoldingTheListGetsTheNewOne() throws Exception {
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(list(true));
		// Playing track 1 gives the service's list a current index of 1.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.dalrovik.sinach.extra.TRACK_INDEX", 1), 0, 1);
		// The loaded list, being the same list, replaces the service's list and keeps the current
		// index 1.
		assertEquals("[SAVED, LOADED]", run(2, save(list(true)), load(DAY)));
		Playlist loaded = getCurrentPlaylist();
		assertSame(loaded, service.getPlaylist());
		assertEquals(1, loaded.getCurrentIndex());
		run(2, expand());
		assertSame(getCurrentPlaylist(), service.getPlaylist());
		// A list with another id is left in the service untouched by a later load.
		Playlist other = list(false);
		other.id = "other";
		service.setPlaylist(other);
		run(1, load(DAY));
		assertSame(other, service.getPlaylist());
	}
}
