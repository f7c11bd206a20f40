/*
 * Tests the context menu's "Track info" dialog for an asset, a remote file and a live stream
 * through the Audio539050 screen. A local HttpServer stands in for the stream's status page and
 * counts how often it is asked. Metadata for the other kinds comes from Robolectric's media
 * metadata shadows. info selects the entry, waits for the screen's infoTask, and checks that
 * dialog 3 is gone. It then returns the visible text of dialog 2, which the tests compare to the
 * dialog helper's expected string.
 */
package com.dalrovik.sinach;

import android.app.*;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The context menu's "Track info" for each kind of track, through the screen.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {

	/**
	 * Both fields are volatile because the server's threads increment queries and read page while
	 * the test thread resets and reads them.
	 */
	private volatile int queries;
	/**
	 * As the live stream test's expected text shows, these values appear as 12 listeners, 40 peak,
	 * 100 max, 9 unique, 128 kbps, with the title shown under the track name.
	 */
	private volatile String page = "12,1,40,100,9,128,Morning Praise";
	private HttpServer server;
	private Host host;
	private ActivityController<Audio539050> controller;
	private Audio539050 activity;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			queries++;
			// A length of 0 sends the body chunked, and closing the exchange ends it.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(page.getBytes());
			exchange.close();
		});
		server.start();
		System.setProperty("sinach.remote.base", "http://127.0.0.1:" + server.getAddress().getPort());
		host = new Host();
		controller = Robolectric.buildActivity(Audio539050.class).setup();
		activity = controller.get();
		host.settle();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * A fresh context menu is built from the row's view on each call, so it reflects the current
	 * state. The method returns null when no item has the title, which RingtoneScreenTest relies
	 * on.
	 */
	static MenuItem entry(Audio539050 a, int row, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row)
				.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	// chooses "Track info" and waits for the lookup; returns what dialog 2 shows, dialog 3 removed
	private String info(int row) throws Exception {
		activity.onContextItemSelected(entry(activity, row, "Track info"));
		// get blocks until the background lookup ends. No task means no lookup was started.
		if (activity.infoTask != null) {
			activity.infoTask.get();
		}
		host.settle();
		assertNull(shadowOf(activity).getDialogById(3));
		return shown();
	}

	private String shown() {
		Dialog dialog = shadowOf(activity).getDialogById(2);
		// Null means no dialog 2, or one that is not showing.
		return dialog != null && dialog.isShowing() ? Start.texts(dialog.getWindow().getDecorView()) : null;
	}

	private static String dialog(String... texts) {
		// The expected text is the quoted title, the given texts and OK, in view order, each
		// followed by a space.
		return "\"Track info\" \"" + String.join("\" \"", texts) + "\" \"OK\" ";
	}

	private View scroller() {
		return shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
	}

	@Test
	public void assetWithTags() throws Exception {
		// Every asset file descriptor maps to the key "asset", so metadata added under that key is
		// found for row 0.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Sinach");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Chimes");
		assertEquals(dialog("Welcome Chime", "Artist", "Sinach", "Album", "Chimes", "Description",
				"A short chime that comes with the app"), info(0));
	}

	@Test
	public void remoteFileWithTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(AudioItem.resolve("http://media.example.com/audio/morning-song.mp3"),
				METADATA_KEY_YEAR, "2019");
		assertEquals(dialog("Morning Song", "Year", "2019", "Description", "A recording to stream or download"),
				info(1));
	}

	@Test
	public void liveStreamSurvivesRecreation() throws Exception {
		var shown = info(2);
		assertEquals(dialog("Sinach Live Radio\n\nMorning Praise", "Stream", "Stream is online\nListeners: 12 "
				+ "(9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "Description",
				"The station's live stream"), shown);
		// After the activity is recreated, the dialog's text and scroll position are restored. The
		// status page is still asked only once.
		scroller().scrollTo(0, 30);
		controller.recreate();
		activity = controller.get();
		host.settle();
		assertEquals(shown, shown());
		assertEquals(30, scroller().getScrollY());
		assertEquals(1, queries);
	}

	@Test
	public void failurePaths() throws Exception {
		// cancelling dialog 3 (back key) cancels the lookup: no dialog 2 follows
		activity.onContextItemSelected(entry(activity, 0, "Track info"));
		var task = activity.infoTask;
		Dialog progress = shadowOf(activity).getDialogById(3);
		// Running the cancel listener does what the back key would.
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		assertTrue(task.isCancelled());
		// Settling until FINISHED lets the cancelled task's completion run before the checks.
		while (task.getStatus() != AsyncTask.Status.FINISHED) {
			host.settle();
		}
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shown());
		// an unusable status page still ends the lookup, and (lastBadHtml) the stream is not asked again
		page = "no status";
		assertEquals(dialog("Sinach Live Radio", "Description", "The station's live stream"), info(2));
		info(2);
		// Row 0 is an asset and never asks the server, so the single query covers both row 2
		// lookups.
		assertEquals(1, queries);
		// dialog 3 with nothing pending (as restored after its lookup ended) is removed, with a toast
		activity.showDialog(3);
		host.settle();
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
