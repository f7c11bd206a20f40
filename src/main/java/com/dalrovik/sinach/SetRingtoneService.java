package com.dalrovik.sinach;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies a track to shared storage and makes it the default ringtone, notification or alarm sound
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.dalrovik.sinach.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type defaults to the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		// Closing the source is left to this try; copy closes only the output it writes.
		try (InputStream in = open(item, folder)) {
			Uri uri = setSound(item, in, type);
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "URI", uri.toString());
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns an exception without a message into the text "null".
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track into the shared Ringtones, Notifications or Alarms folder, enters it in
	 * MediaStore and sets it as the default sound of the type. From Android 10 the copy is made
	 * through MediaStore (RELATIVE_PATH); before, as a file in the public folder (DATA).
	 */
	private Uri setSound(AudioItem item, InputStream in, int type) throws IOException {
		// Types other than notification and alarm go to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		// the copy keeps the track's extension and type; audio/mpeg (.mp3) when unknown
		String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (extension.isEmpty() || mimeType == null) {
			extension = "mp3";
			mimeType = "audio/mpeg";
		}
		// Characters other than ASCII letters, digits, underscore, space, dot and hyphen become
		// underscores, e.g. "Hi/You?" gives "Hi_You_.mp3".
		String name = item.title.replaceAll("[^\\w .-]", "_") + "." + extension;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		File file = null;
		// The order differs by version. Before Q the file is written first, so DATA points at an
		// existing file; from Q the row is inserted first and the bytes go into its URI. Either
		// way the source stream is read once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + name);
		}
		if (file == null) {
			copy(in, getContentResolver().openOutputStream(uri));
		}
		// Anything thrown here, such as a SecurityException, reaches onHandleIntent as a
		// RuntimeException and becomes an ERROR broadcast.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (OutputStream output = out) {
			byte[] buffer = new byte[8192];
			// Copies until end of stream in 8 KiB blocks; the try closes the output even when a
			// write fails.
			for (int n; (n = in.read(buffer)) != -1; ) {
				output.write(buffer, 0, n);
			}
		}
	}

	// a bundled asset or the downloaded copy of the track
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Assets come first. Otherwise only a downloaded copy of a track that is not a live stream
		// can be used, and anything else fails with an IOException that is reported as ERROR.
		if (item.isAsset()) {
			return getAssets().open(item.assetPath(folder));
		}
		String downloaded = AudioCacheMap.downloadedFile(item.uri);
		if (!item.type.isLiveStream() && downloaded != null) {
			return new FileInputStream(downloaded);
		}
		throw new IOException("No local copy of " + item.uri);
	}
}
