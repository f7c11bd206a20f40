/*
 * Runs download requests one after another on the IntentService worker, each keyed by its source
 * URI so that a cancel for that URI stops it. handle broadcasts DOWNLOADING, then download streams
 * the body into a .part file with PROGRESS broadcasts and renames it to the target. handle then
 * ends with DOWNLOADED, CANCELLED or ERROR. Every broadcast is built by stage, which copies the
 * request's identifying extras so receivers can match it to their request.
 */
package com.dalrovik.sinach;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Downloads FROM_URI over HTTP to TO_PATH, one request at a time, reporting each stage by broadcast.
public class FileDownloader extends CancellableIntentService {
	static final String ACTION_CANCEL = "com.dalrovik.sinach.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.dalrovik.sinach.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.dalrovik.sinach.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalrovik.sinach.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = "com.dalrovik.sinach.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.dalrovik.sinach.extra.AUTOPLAY_INTENT";
	private static final int PROGRESS_STEP = 64 * 1024;

	public FileDownloader() {
		// The source URI is the cancel key, so one cancel stops every queued or running download
		// of that URI.
		super("FileDownloader", ACTION_CANCEL, EXTRA_FROM_URI);
	}

	@Override
	void handle(Intent intent, String fromUri) {
		// A job cancelled while still queued is reported CANCELLED without opening a connection.
		if (isCancelled(fromUri)) {
			send(stage(intent, "CANCELLED"));
			return;
		}
		send(stage(intent, "DOWNLOADING"));
		String error = download(intent, fromUri, new File(intent.getStringExtra(EXTRA_TO_PATH)));
		if (error == null) {
			send(stage(intent, "DOWNLOADED"));
		} else if (isCancelled(fromUri)) {
			send(stage(intent, "CANCELLED"));
		} else {
			send(stage(intent, "ERROR").putExtra("com.dalrovik.sinach.extra.ERROR_MESSAGE", error));
		}
	}

	// Returns null when the file is complete at target, else why it is not (the partial file is removed).
	private String download(Intent intent, String fromUri, File target) {
		// The body goes to the target path plus .part and is renamed only when complete, so the
		// target never holds a partial download.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.dalrovik.sinach.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200-299, e.g. 404, ends with an error naming "HTTP 404".
			if ((code < 200) || (code > 299)) {
				return getString(R.string.download_failed, "HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.dalrovik.sinach.extra.UNACCEPTABLE_MIME_TYPES");
			if ((type != null) && (refused != null)) {
				// Parameters and case are dropped before the check, e.g. "Audio/MPEG; charset=x"
				// becomes "audio/mpeg". A missing Content-Type or a missing refusal list skips the
				// check.
				type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (refused.contains(type)) {
					return getString(R.string.download_refused_type, type);
				}
			}
			// This is -1 when the server sends no length. PROGRESS then carries -1 as the total,
			// and the completeness check below is skipped.
			long total = connection.getContentLengthLong();
			long read = 0;
			long reported = 0;
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16 * 1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// Checked after each chunk, so a cancel takes effect within one read.
					if (isCancelled(fromUri)) {
						throw new IOException("cancelled"); // reported as CANCELLED
					}
					out.write(buffer, 0, n);
					read += n;
					// Throttles PROGRESS to about one per 64 KiB: with full 16 KiB reads,
					// broadcasts go out at 65536 bytes, 131072 bytes and so on.
					if (read - reported >= PROGRESS_STEP) {
						reported = read;
						send(stage(intent, "PROGRESS").putExtra("com.dalrovik.sinach.extra.PROGRESS_BYTES", read)
								.putExtra("com.dalrovik.sinach.extra.TOTAL_BYTES", total));
					}
				}
			}
			// A short body, e.g. 900 of 1000 bytes, is deleted and reported rather than kept.
			if ((total >= 0) && (read != total)) {
				part.delete();
				return getString(R.string.download_failed, read + " of " + total + " bytes");
			}
			// Removes any older copy first, so the rename does not rely on replacing an existing
			// file.
			target.delete();
			if (!part.renameTo(target)) {
				part.delete();
				return getString(R.string.download_failed, target.getPath());
			}
			return null;
		} catch (IOException | RuntimeException failure) {
			part.delete();
			return getString(R.string.download_failed, failure.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// A stage broadcast for the request, carrying the request's uri, path and cache and autoplay extras.
	private Intent stage(Intent request, String stage) {
		// The action ends in the stage name, e.g. the broadcast.DOWNLOADED suffix, so receivers
		// register for each stage by action.
		Intent broadcast = new Intent("com.dalrovik.sinach.FileDownloader.broadcast." + stage);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// The autoplay intent is copied only when the request carries one.
		if (request.hasExtra(EXTRA_AUTOPLAY_INTENT)) {
			broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, request.<android.os.Parcelable>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		return broadcast;
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
