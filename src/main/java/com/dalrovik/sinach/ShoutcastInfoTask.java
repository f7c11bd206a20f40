/*
 * Runs on an AsyncTask worker: doInBackground turns the stream address into its server's status
 * page address, reads the page, strips its tags and parses it, and records a negative code in
 * error on failure. onPostExecute then runs on the main thread. It reports that code first if one
 * was set, then always passes an info object, the empty one when none was parsed.
 */
package com.dalrovik.sinach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches a stream server's status page (/7.html) and parses it into a ShoutcastInfo
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	public interface Listener {
		void onResult(ShoutcastInfo info);

		void onError(String html, int code);
	}

	private final Listener listener;
	private String uri;
	// 0 when fine; -1 unusable page, -2 no connection, -3 HTTP error status
	private int error;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		HttpURLConnection conn = null;
		try {
			URL stream = new URL(uri);
			// Keeps the stream's protocol, host and port but replaces the path; a port of -1 (none
			// in the address) makes URL use the protocol's default.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			conn = (HttpURLConnection) page.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = -3;
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			// Tags are removed before parsing, so "<html><body>12,1,40,100,9,128,Morning
			// Praise</body></html>" parses as listeners 12, status 1, peak 40, max 100, unique 9,
			// bitrate 128 and title "Morning Praise".
			ShoutcastInfo info = ShoutcastInfo.parse(out.toString("UTF-8").replaceAll("<[^>]*>", ""));
			if (info == null) {
				error = -1;
			}
			return info;
		} catch (IOException e) {
			error = -2;
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (error != 0) {
			// The first argument is the stream uri, not the page text.
			listener.onError(uri, error);
		}
		// onResult follows even after onError, so listeners always get a non-null info.
		listener.onResult(info != null ? info : ShoutcastInfo.empty());
	}
}
