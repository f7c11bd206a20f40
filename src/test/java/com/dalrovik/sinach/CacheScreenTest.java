/*
 * Runs the Audio539050 screen with the services on Host and checks the cache side. It covers which
 * cache file the screen binds and merges, the row context-menu entries for each item state,
 * download and play, delete, offline refusal, and resyncing after a stop and restart. The media
 * provider records every source the player opens and makes each one 60 s long, so played shows
 * whether a download or a remote uri was used. Downloads and deletes run on real threads, so
 * checks go through await, which settles the host up to 50 times.
 */
package com.dalrovik.sinach;

import static com.dalrovik.sinach.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

// The cache and download jobs through the screen: binding, context menu, downloads, deletes, sync.
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
	private HttpServer server;
	private Host host;
	private ActivityController<Audio539050> controller;
	private AudioCacheService cache;
	private String uri;
	private final List<DataSource> played = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = Start.serve();
		host = new Host();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		cache = host.service(AudioCacheService.class);
		// The tests treat this item as the one behind row 1.
		uri = AudioItem.resolve("http://media.example.com/audio/morning-song.mp3");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void launch() throws Exception {
		controller = Robolectric.buildActivity(Audio539050.class).setup();
		host.settle();
	}

	// downloads and deletes run on real threads
	private void await(BooleanSupplier done) throws Exception {
		// Settles up to 50 times while the condition is false, then asserts it, so a timeout fails
		// at the caller's line.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			host.settle();
		}
		assertTrue(done.getAsBoolean());
	}

	// the row's context menu; the entry titled choose is chosen
	private List<String> menu(int row, String choose) {
		Audio539050 activity = controller.get();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row)
				.createContextMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
			if (titles.get(i).equals(choose)) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
		return titles;
	}

	private boolean offersDownload() {
		return menu(1, null).containsAll(List.of("Download and play", "Download"));
	}

	@Test
	public void bindsSharedFileAndMergesTheScreensOwn() throws Exception {
		// The screen's own cache file is written before launch; launching must bind the shared
		// file, merge in the CANCELLED item, leave the own file unregistered and delete it.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setItemStatus("old", CANCELLED);
		AudioCacheSaver.writeFile(host.app, "Audio539050_cache.dat", own);
		launch();
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
		assertEquals(CANCELLED, cache.getItem("old").status);
		assertNull(AudioCacheService.getCacheMap("Audio539050_cache.dat"));
		await(() -> !host.app.getFileStreamPath("Audio539050_cache.dat").exists());
	}

	@Test
	public void menuOffersDownloadEntriesByRowState() throws Exception {
		launch();
		assertTrue(offersDownload());
		for (int row : new int[] {0, 2}) {
			// "ownload" matches Download as well as the Cancel and Delete entries, so rows 0 and 2
			// offer no download entry at all.
			assertFalse(String.join(",", menu(row, null)).contains("ownload"));
		}
		// A queued or downloading item offers Cancel download instead of Download, and choosing it
		// starts FileDownloader with ACTION_CANCEL.
		for (CacheItem.Status status : new CacheItem.Status[] {QUEUED, DOWNLOADING}) {
			cache.setItemStatus(uri, status);
			assertFalse(menu(1, "Cancel download").contains("Download"));
			assertEquals(FileDownloader.ACTION_CANCEL, shadowOf(host.app).getNextStartedService().getAction());
		}
	}

	@Test
	public void downloadAndPlayPlaysTheCopyAndDeleteOffersDownloadAgain() throws Exception {
		launch();
		menu(1, "Download and play");
		await(host.service(AudioService.class)::isPlaying);
		File file = new File(cache.getItemPath(uri));
		// The copy must sit in the cache map's directory, and the last source played must be that
		// file rather than the remote uri.
		assertTrue(file.exists() && file.getParent().equals(cache.cacheMap.getDirectory()));
		assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
		assertTrue(menu(1, "Delete download").contains("Delete download"));
		// The delete runs on a thread, so the test waits for the file to go; the row then offers
		// download again.
		await(() -> !file.exists());
		assertTrue(offersDownload());
	}

	@Test
	public void offlineDownloadIsRefusedAndLeavesTheItem() throws Exception {
		launch();
		// Reports no connected network; after that, Download starts nothing, download() returns
		// false, the CANCELLED status stays and no foreground notification is shown.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.DISCONNECTED));
		cache.setItemStatus(uri, CANCELLED);
		menu(1, "Download");
		assertNull(shadowOf(host.app).getNextStartedService());
		assertFalse(cache.download(uri, false, true, null));
		assertEquals(CANCELLED, cache.getItem(uri).status);
		// no download runs, so no download notification
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	// leaving unbinds; returning binds again and syncs
	private CacheItem.Status restart() throws Exception {
		// Stopping must unbind every service connection; restarting binds again and syncs, and the
		// item's status is returned.
		controller.stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		controller.restart();
		host.settle();
		return cache.getItem(uri).status;
	}

	@Test
	public void syncResetsGoneDownloadMirrorsPlayerAndStopUnbinds() throws Exception {
		launch();
		// The item claims DOWNLOADED at a path that was never written, so the sync on restart
		// resets it to NONE.
		cache.cacheMap.setItemPath(uri, cache.getFilePath("gone.mp3"));
		cache.setItemFlag(uri, true);
		cache.setItemStatus(uri, DOWNLOADED);
		assertEquals(NONE, restart());
		assertTrue(offersDownload());
		menu(1, "Play");
		await(host.service(AudioService.class)::isPlaying);
		// The item's status mirrors the player: PLAYING after Play, PAUSED after Pause.
		assertEquals(PLAYING, restart());
		menu(1, "Pause");
		host.settle();
		assertEquals(PAUSED, restart());
	}
}
