/*
 * Exercises AudioCacheService end to end against a local JDK HttpServer. The server sends a 200
 * KiB patterned body in one write, or in 100 paced chunks under /slow, and labels /page paths as
 * HTML. setUp swaps the service's status listener by reflection so every change lands in statuses
 * as "key STATUS", then binds the cache file. await stands in for the Android scheduler: it
 * creates one instance of each service class named by a started intent, hands it the intent and
 * idles the main looper between polls. tearDown destroys every instance created and drops the
 * shared map, so the next test starts empty.
 */
package com.dalrovik.sinach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Downloads, refusals, cancels, deletes and the cache file round trip through a real AudioCacheService.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String FILE = "audio_cache.dat";
	/**
	 * Static but refilled in every setUp; the byte cast makes the content repeat every 256 bytes,
	 * so a truncated or shifted copy fails assertArrayEquals.
	 */
	private static final byte[] BODY = new byte[200 * 1024];

	private Application app;
	private HttpServer server;
	private String base;
	private AudioCacheService service;
	/**
	 * Keyed by class name, one instance per class; it holds the service under test plus any that
	 * await creates, and tearDown destroys them all.
	 */
	private final Map<String, Service> services = new HashMap<>();
	private final List<String> statuses = new ArrayList<>();
	/**
	 * Counts progress broadcasts from the downloader; only the first test checks it.
	 */
	private int progress;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) i;
		}
		// Port 0 asks the system for a free port; base reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes HttpServer send a chunked body of unknown size, so slow
			// downloads carry no length up front.
			exchange.sendResponseHeaders(200, slow ? 0 : BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Slow bodies are 100 writes of the first 2048 bytes with 20 ms pauses: 204800
				// bytes, the same length as BODY, spread over about two seconds, which is long
				// enough to cancel mid-transfer.
				for (int i = 0; i < (slow ? 100 : 1); i++) {
					out.write(BODY, 0, slow ? 2048 : BODY.length);
					out.flush();
					if (slow) {
						Thread.sleep(20);
					}
				}
			} catch (Exception closed) {
			}
		});
		// A pooled executor keeps a slow response from blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		// The filter must carry the DEFAULT category as well as the action, or the progress
		// broadcasts would not match it.
		IntentFilter filter = new IntentFilter("com.dalrovik.sinach.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress++;
			}
		}, filter);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class.getName(), service);
		// The bound listener hears this service's status changes only (services of other tests may
		// still be listening to the same broadcasts).
		AudioCache.StatusListener listener = (key, status) -> statuses.add(key + " " + status);
		field("listener").set(service, listener);
		// await(() -> true) still runs at least seven rounds, so intents started while the file is
		// bound are delivered before any test begins.
		service.setCurrentFile(FILE, false);
		await(() -> true);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: the services' receivers must go with it.
		for (Service each : services.values()) {
			each.onDestroy();
		}
		server.stop(0);
		// Clears the static registry entry for FILE; otherwise items from one test would survive
		// into the next.
		AudioCacheService.putCacheMap(FILE, null);
	}

	// Hands started intents to one instance per service class and idles the main looper until done.
	private void await(BooleanSupplier done) throws Exception {
		// 500 rounds with 20 ms sleeps gives a timeout of roughly ten seconds plus the work done
		// in each round.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Drains every queued start; an instance is created on first use and reused
			// afterwards, so its state carries across intents.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
				}
				services.get(name).onStartCommand(intent, 0, i + 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The i > 5 guard makes even an already true condition wait about 120 ms, which gives
			// background threads time to post their results to the main looper.
			if (done.getAsBoolean() && (i > 5)) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out; statuses " + statuses);
	}

	/**
	 * Reflection on private fields of AudioCacheService; the test reads activeDownloads and
	 * replaces listener this way.
	 */
	private static Field field(String name) throws Exception {
		Field field = AudioCacheService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private int activeDownloads() throws Exception {
		return field("activeDownloads").getInt(service);
	}

	private CacheItem.Status status(String url) {
		return service.getItem(url).status;
	}

	@Test
	public void downloadsSavesLoadsAndDeletes() throws Exception {
		// The query string is dropped from the stored name: getFilePath("a.mp3") must give the
		// same path.
		String url = base + "audio/a.mp3?token=1";
		assertTrue(service.download(url, false, false, null));
		await(() -> service.isFileCached(url));
		// distinct: a service another test left listening may record the same download again
		assertEquals(List.of(url + " QUEUED", url + " DOWNLOADING", url + " DOWNLOADED"),
				statuses.stream().distinct().collect(Collectors.toList()));
		File file = new File(service.getItemPath(url));
		assertEquals(service.getFilePath("a.mp3"), file.getPath());
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		// A finished download must leave no ".part" file beside the result.
		assertFalse(new File(file.getPath() + ".part").exists());
		assertTrue(progress >= 3);
		assertEquals(0, activeDownloads());

		// A stray result for the same uri leaves the count at zero.
		Intent stray = new Intent("com.dalrovik.sinach.FileDownloader.broadcast.ERROR");
		stray.addCategory(Intent.CATEGORY_DEFAULT);
		stray.putExtra("com.dalrovik.sinach.extra.FROM_URI", url);
		stray.putExtra("com.dalrovik.sinach.extra.AUDIO_CACHE_FILENAME", FILE);
		LocalBroadcastManager.getInstance(app).sendBroadcast(stray);
		await(() -> true);
		assertEquals(0, activeDownloads());
		// Puts the item back to downloaded with its flag set, so the save and load below check a
		// downloaded item whatever the stray result did.
		service.setItemFlag(url, true);
		service.setItemStatus(url, CacheItem.Status.DOWNLOADED);

		// A second url with the same file name gets its own path.
		String other = base + "elsewhere/a.mp3";
		// Two urls ending in the same name must not share a file.
		assertFalse(service.cacheMap.generatePath(other).equals(file.getPath()));

		service.setPosition(url, 1234);
		File saved = new File(app.getFilesDir(), FILE);
		// Deleting first means saved::exists can only become true through this save.
		saved.delete();
		service.saveFile(FILE);
		await(saved::exists);
		service.closeCache(FILE);
		// closeCache removes the map from the registry and, as checked next, clears
		// currentFilename to "".
		await(() -> AudioCacheService.getCacheMap(FILE) == null);
		assertEquals("", service.currentFilename);
		// Reloads through AudioCacheLoader as a started service, which await delivers; status,
		// path, fileName and position must all survive.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra("com.dalrovik.sinach.extra.FILENAME", FILE));
		await(() -> AudioCacheService.getCacheMap(FILE) != null);
		CacheItem loaded = AudioCacheService.getCacheMap(FILE).getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
		assertEquals(file.getPath(), loaded.path);
		assertEquals("a.mp3", loaded.fileName);
		assertEquals(1234, loaded.position);
		assertTrue(AudioCacheService.getCacheMap(FILE).isFileCached(url));

		assertTrue(service.deleteItem(url));
		// Deleting removes the file on another thread and returns the item to READY.
		await(() -> !file.exists() && status(url) == CacheItem.Status.READY);
		assertFalse(service.isFileCached(url));
	}

	@Test
	public void refusesHtmlAndCancels() throws Exception {
		String page = base + "page.mp3";
		assertTrue(service.download(page, false, false, null));
		// The /page response is HTML although the name ends in .mp3; the item must end in ERROR
		// with no file written and the count back at zero.
		await(() -> status(page) == CacheItem.Status.ERROR);
		assertFalse(new File(service.getItemPath(page)).exists());
		assertEquals(0, activeDownloads());

		String slow = base + "slow.mp3";
		assertTrue(service.download(slow, false, false, null));
		// Waiting for DOWNLOADING ensures the cancel reaches a running transfer, not a queued one.
		await(() -> status(slow) == CacheItem.Status.DOWNLOADING);
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
				.putExtra("com.dalrovik.sinach.extra.FROM_URI", slow));
		await(() -> status(slow) == CacheItem.Status.CANCELLED);
		String path = service.getItemPath(slow);
		// A cancel leaves neither the final file nor the partial one.
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
		assertEquals(0, activeDownloads());

		// The cancel is spent: the same uri downloads again.
		assertTrue(service.download(slow, false, false, null));
		await(() -> service.isFileCached(slow));
	}

	@Test
	public void mergeKeepsBothMapsEntries() {
		// Plain maps with no service behind them; mergeFrom is tested on its own.
		AudioCacheMap mine = new AudioCacheMap(null);
		AudioCacheMap theirs = new AudioCacheMap(null);
		mine.setItemStatus("x", CacheItem.Status.DOWNLOADED);
		theirs.setItemStatus("x", CacheItem.Status.ERROR);
		theirs.setItemPath("y", "/d/y.mp3");
		mine.mergeFrom(theirs);
		// mine keeps its own DOWNLOADED for x over theirs' ERROR, adds y with its path, and
		// derives fileName "y.mp3" from that path.
		assertEquals(CacheItem.Status.DOWNLOADED, mine.getItem("x").status);
		assertEquals("/d/y.mp3", mine.getItemPath("y"));
		assertEquals("y.mp3", mine.getItem("y").fileName);
		assertTrue(theirs.hasItem("x") && !mine.hasItem("z"));
	}
}
