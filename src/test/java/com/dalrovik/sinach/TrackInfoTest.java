package com.dalrovik.sinach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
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
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private HttpServer server;
	private volatile int status;
	private volatile String page;
	private volatile String requested;
	private final List<String> events = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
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

	// runs the task on the background pool, then delivers its result on the main looper
	private static <R> void run(AsyncTask<?, ?, R> task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShoutcastInfo status(String uri, int code, String body) throws Exception {
		status = code;
		page = body;
		events.clear();
		ShoutcastInfo[] result = new ShoutcastInfo[1];
		ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
			@Override
			public void onResult(ShoutcastInfo info) {
				result[0] = info;
				events.add("result");
			}

			@Override
			public void onError(String html, int errorCode) {
				events.add(html + " " + errorCode);
			}
		});
		task.execute(uri);
		run(task);
		return result[0];
	}

	@Test
	public void streamStatusPage() throws Exception {
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		ShoutcastInfo info = status(uri, 200, "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>");
		assertEquals("/7.html Mozilla/5.0", requested);
		assertArrayEquals(new int[]{3, 1, 9, 100, 2, 128}, new int[]{info.listeners, info.streamStatus,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
		assertEquals("Band - Song, live", info.getTitle());
		assertEquals(List.of("result"), events);

		assertSame(ShoutcastInfo.empty(), status(uri, 200, "<html>no,status,here</html>"));
		assertEquals(List.of(uri + " -1", "result"), events);
		assertSame(ShoutcastInfo.empty(), status(uri, 200, "a,b,c,d,e,f,title"));
		assertEquals(List.of(uri + " -1", "result"), events);
		assertSame(ShoutcastInfo.empty(), status(uri, 404, "missing"));
		assertEquals(List.of(uri + " -3", "result"), events);

		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String down = "http://127.0.0.1:" + closed + "/live";
		assertSame(ShoutcastInfo.empty(), status(down, 200, ""));
		assertEquals(List.of(down + " -2", "result"), events);
	}

	@Test
	public void tagReaders() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		IcyTags[] tags = new IcyTags[1];
		AssetTagReaderTask assetTask = new AssetTagReaderTask(metadata -> tags[0] = metadata);
		assetTask.execute(afd);
		run(assetTask);
		assertArrayEquals(new String[]{"Artist", "Album", "1999"},
				new String[]{tags[0].artist, tags[0].album, tags[0].year});

		String path = file.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Other");
		TagReaderTask fileTask = new TagReaderTask(metadata -> tags[0] = metadata);
		fileTask.execute(path);
		run(fileTask);
		assertEquals("Other", tags[0].artist);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"),
				new IllegalArgumentException("no such file"));
		TagReaderTask failing = new TagReaderTask(metadata -> tags[0] = metadata);
		failing.execute("/missing.mp3");
		run(failing);
		assertNull(tags[0]);
	}

	@Test
	public void setRingtoneService() {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.dalrovik.sinach.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dalrovik.sinach.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		String p = "com.dalrovik.sinach.SetRingtoneService.";
		AudioItem asset = new AudioItem("welcome.ogg", "Welcome", "", AudioItem.Type.ASSET);
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		int[] types = {1, 2, 4};
		for (int i = 0; i < 3; i++) {
			service.onHandleIntent(new Intent(app, SetRingtoneService.class)
					.putExtra(p + "AUDIO_ITEM", asset)
					.putExtra(p + "AUDIO_FOLDER", "Audio539050/playlist_980335_850642_539050")
					.putExtra(p + "RINGTONE_TYPE", types[i]));
			shadowOf(Looper.getMainLooper()).idle();
			Intent result = broadcasts.get(i);
			assertEquals(p + "RINGTONE_SET", result.getAction());
			assertEquals(types[i], result.getIntExtra(p + "RINGTONE_TYPE", 0));
			String uri = result.getStringExtra(p + "URI");
			assertTrue(uri, uri.startsWith("content://media/"));
			assertEquals(uri, Settings.System.getString(app.getContentResolver(), settings[i]));
		}
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
				"Welcome.ogg").length() > 0);

		AudioItem stream = new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.STREAM);
		service.onHandleIntent(new Intent().putExtra(p + "AUDIO_ITEM", stream).putExtra(p + "RINGTONE_TYPE", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(p + "ERROR", broadcasts.get(3).getAction());
	}
}
