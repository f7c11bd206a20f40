/*
 * Saves one cache file as a foreground service. Each request names a file, and the map
 * AudioCacheService has registered under that name is written to the app's private storage through
 * a temporary file. The outcome, SAVED, CANCELLED or ERROR, goes out as a local broadcast with the
 * filename. AudioCacheUpdater reuses writeFile and goForeground, so both services show the same
 * notification on the same channel.
 */
package com.dalrovik.sinach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Writes the map registered under a cache file's name to that file among the app's private files.
public class AudioCacheSaver extends CancellableIntentService {
	static final String ACTION_CANCEL = "com.dalrovik.sinach.AudioCacheSaver.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.dalrovik.sinach.extra.FILENAME";
	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver() {
		super("AudioCacheSaver", ACTION_CANCEL, EXTRA_FILENAME);
	}

	// Started with startForegroundService, a service must enter the foreground promptly.
	static void goForeground(Service service) {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on; this one is created only while it is not
		// yet registered.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (manager.getNotificationChannel("audio_cache") == null)) {
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(Notification.CATEGORY_SERVICE).setShowWhen(false).build();
		service.startForeground(NOTIFICATION_ID, notification);
	}

	// Writes the map to a temporary file that then replaces the cache file.
	static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
		// Writing to the ".tmp" file first means a failed write leaves the old cache file as it
		// was; only a successful rename replaces it.
		String tempName = filename + ".tmp";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
			map.write(out);
		}
		if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("unable to replace " + filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Enters the foreground on every start, before the request is queued for handle.
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	void handle(Intent intent, String filename) {
		String result = "SAVED";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// A cancel for this file is checked before the map, so no write happens once cancelled.
		if (isCancelled(filename)) {
			result = "CANCELLED";
		} else if (map == null) {
			result = "ERROR";
		} else {
			try {
				writeFile(this, filename, map);
			} catch (IOException | RuntimeException failure) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.dalrovik.sinach.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// Removes the notification once the service stops.
		stopForeground(true);
		super.onDestroy();
	}
}
