/*
 * Robolectric tests for three background jobs: a Shoutcast status lookup against a local HTTP
 * server, tag readers fed from shadowed MediaMetadataRetriever data, and the ringtone service,
 * checked through its local broadcasts, system settings and the rows in a MediaStoreProvider. Each
 * AsyncTask is finished with run, so listener callbacks have fired before any assertion. The
 * server handler reads status and page, which each test sets just before its request.
 */
package com.dalrovik.sinach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Asset folder path shared by the asset tag reader test and the ringtone service test.
	 */
	private static final String FOLDER = "Audio539050/playlist_980335_850642_539050";
	private HttpServer server;
	/**
	 * Volatile because the test thread writes status and page, and the server's handler thread
	 * reads them; requested flows the other way.
	 */
	private volatile int status;
	private volatile String page;
	private volatile String requested;
	/**
	 * Filled by the listener callbacks on the main looper, so fails can assert both which
	 * callbacks ran and their order.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, which tests read back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records path and User-Agent together, so one assertion shows that the task asked for
			// /7.html rather than /live and sent Mozilla/5.0.
			requested = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// waits for the task's background work, then runs its onPostExecute
	private static <R> void run(AsyncTask<?, ?, R> task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShoutcastInfo status(String uri, int code, String body) throws Exception {
		status = code;
		page = body;
		events.clear();
		// A one-element array, because the anonymous listener cannot assign a local variable.
		ShoutcastInfo[] result = {null};
		run(new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
			@Override
			public void onResult(ShoutcastInfo info) {
				result[0] = info;
				events.add("result");
			}

			@Override
			public void onError(String html, int errorCode) {
				events.add(html + " " + errorCode);
			}
		}).execute(uri));
		return result[0];
	}

	@Test
	public void streamStatusPage() throws Exception {
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// The first six comma-separated numbers fill the counters in order, and everything after
		// the sixth comma, commas included, becomes the title: "Band - Song, live".
		ShoutcastInfo info = status(uri, 200, "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>");
		assertEquals("/7.html Mozilla/5.0", requested);
		assertArrayEquals(new int[]{3, 1, 9, 100, 2, 128}, new int[]{info.listeners, info.streamStatus,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
		assertEquals("Band - Song, live", info.getTitle());
		assertEquals(List.of("result"), events);

		// Error codes as the task reports them: -1 for a 200 page without six leading numbers, -3
		// for a non-200 status, and -2 when the connection fails.
		fails(uri, 200, "<html>no,status,here</html>", -1);
		fails(uri, 200, "a,b,c,d,e,f,title", -1);
		fails(uri, 404, "missing", -3);
		// Binding and then closing a socket yields a port with no listener, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		fails("http://127.0.0.1:" + closed.getLocalPort() + "/live", 200, "", -2);
	}

	// an unusable page still ends the lookup: onError(uri, code), then the empty result
	private void fails(String uri, int code, String body, int error) throws Exception {
		// The same shared empty instance is expected, not merely an equal one.
		assertSame(ShoutcastInfo.empty(), status(uri, code, body));
		assertEquals(List.of(uri + " " + error, "result"), events);
	}

	@Test
	public void tagReaders() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/welcome.ogg");
		// The shadow matches metadata by data source, so this key needs the descriptor, offset and
		// length that the task passes when it reads the asset.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		IcyTags[] tags = {null};
		TrackMetadataCallback store = metadata -> tags[0] = metadata;
		run(new AssetTagReaderTask(store).execute(afd));
		assertArrayEquals(new String[]{"Artist", "Album", "1999"},
				new String[]{tags[0].artist, tags[0].album, tags[0].year});

		String path = "/music/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Other");
		run(new TagReaderTask(store).execute(path));
		assertEquals("Other", tags[0].artist);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"),
				new IllegalArgumentException());
		// The registered exception makes the reader deliver null, which overwrites the tags from
		// the earlier run.
		run(new TagReaderTask(store).execute("/missing.mp3"));
		assertNull(tags[0]);
	}

	@Test
	public void setRingtoneService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MediaStoreProvider media = new Host().media;
		List<Intent> broadcasts = new ArrayList<>();
		String p = "com.dalrovik.sinach.SetRingtoneService.";
		IntentFilter filter = new IntentFilter(p + "RINGTONE_SET");
		filter.addAction(p + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		long size;
		try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/welcome.ogg")) {
			size = afd.getLength();
		}
		AudioItem asset = new AudioItem("welcome.ogg", "Welcome", "", AudioItem.Type.ASSET);
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
		String[] dirs = {"Ringtones", "Notifications", "Alarms"};
		// These are the RingtoneManager constants TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
		// paired by index with settings, flags and dirs.
		int[] types = {1, 2, 4};
		for (int i = 0; i < 3; i++) {
			// onHandleIntent runs synchronously on the test thread, and idling the main looper
			// then delivers the local broadcast.
			service.onHandleIntent(new Intent().putExtra(p + "AUDIO_ITEM", asset)
					.putExtra(p + "AUDIO_FOLDER", FOLDER).putExtra(p + "RINGTONE_TYPE", types[i]));
			shadowOf(Looper.getMainLooper()).idle();
			Intent result = broadcasts.get(i);
			assertEquals(p + "RINGTONE_SET", result.getAction());
			assertEquals(types[i], result.getIntExtra(p + "RINGTONE_TYPE", 0));
			String uri = result.getStringExtra(p + "URI");
			assertEquals(uri, Settings.System.getString(app.getContentResolver(), settings[i]));
			ContentValues row = media.rows.get(i);
			// The display name joins the item title with the asset file's extension: "Welcome" and
			// ".ogg".
			assertEquals(List.of(true, "Welcome.ogg", dirs[i]), List.of(row.getAsBoolean(flags[i]),
					row.getAsString("_display_name"), row.getAsString("relative_path")));
			// Successive calls are expected to leave cache files named 1, 2 and 3, each as long as
			// the asset.
			assertEquals(size, new File(app.getCacheDir(), "" + (i + 1)).length());
		}

		AudioItem stream = new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.STREAM);
		// A stream item has no folder, so the service broadcasts ERROR, and the unchanged row
		// count shows that nothing was inserted.
		service.onHandleIntent(new Intent().putExtra(p + "AUDIO_ITEM", stream).putExtra(p + "RINGTONE_TYPE", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(p + "ERROR", broadcasts.get(3).getAction());
		assertEquals(3, media.rows.size());
	}
}
