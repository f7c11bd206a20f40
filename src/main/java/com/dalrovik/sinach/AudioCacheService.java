/*
 * Keeps the audio cache map for the current cache file and drives download, load and save work,
 * which runs in other services started by intent. Each of those services reports back through
 * local broadcasts to one of four receivers. The receivers update item status, the set of pending
 * URLs and the active download count, then rebroadcast the result under this service's own
 * AudioCache actions. A static registry keyed by cache filename lets the saver find the map to
 * write, and lets the loader's result be picked up by name. When the active count falls to zero,
 * the map is saved if it changed since the last confirmed save, and the service leaves the
 * foreground. onCreate must run before any method that broadcasts, because it sets
 * broadcastManager and registers the receivers.
 */
package com.dalrovik.sinach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache mostly by forwarding to cacheMap. Those calls return neutral values when
 * cacheMap is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Set in onCreate. Every broadcast and receiver registration goes through it, so these calls
     * fail if made before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Registry of maps by cache filename, created lazily by putCacheMap. It is static, so it
     * outlives any one service instance and is shared with all code in the process that calls
     * getCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Number of downloads tracked in pendingUrls. It is raised by download() and by DOWNLOADING
     * for a key not yet pending, and lowered only when a pending key finishes, is cancelled or
     * fails. It is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps that decide whether a save is needed. Example: a change at 1000 and a
     * save confirmed at 1500 leave nothing to save; a further change at 1600 makes
     * isModifiedSinceSave true again. lastSavedTime is stamped only when the saver confirms, not
     * when the save starts.
     */
    private long lastSavedTime, lastModifiedTime;
    private NotificationManager notificationManager;
    /**
     * Cache file whose save is in flight, or "" when none. It blocks a second save of the same
     * name, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Cache file whose load is in flight, or "" when none. It blocks a repeat load of the same
     * name and filters loader CANCELLED, ERROR and FILE_NOT_FOUND broadcasts.
     */
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs with a download in progress that this service counts. The set is set back to null
     * whenever it empties, so isPending checks for null first.
     */
    private Set<String> pendingUrls;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Cache file the live cacheMap belongs to; "" means none, and then saves are skipped. It
     * travels with each download intent so that results can be routed to the right file.
     */
    String currentFilename = "";
    /**
     * A load waiting on a save: when non-empty, it is loaded as soon as the saver reports SAVED,
     * CANCELLED or ERROR for the running save.
     */
    private String queuedFilename = "";
    AudioCacheMap cacheMap;
    /**
     * Optional extra listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private AudioCache.StatusListener listener;

    /**
     * Called by the map after it tries to delete an item's file. Success becomes a DELETED
     * broadcast; failure becomes an error carrying the file path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (filename, filepath, success) -> {
        if (success) {
            broadcastDeleted(filename, filepath);
        } else {
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filepath));
        }
    };

    /**
     * A map exists from construction, before onCreate attaches statusListener to it.
     * setCurrentFile and the loader receiver may later replace it.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteCallback);
    }

    /**
     * A null map removes the entry for filename, and a null or empty filename is ignored, so the
     * registry never holds an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records a "notfound_" flag for the file in this service's private preferences. apply()
     * writes in the background, so a read soon after sees the in-memory value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor edit = prefs.edit();
                    if (edit != null) {
                        edit.putBoolean("notfound_" + filename, true);
                        edit.apply();
                    }
                }
            }
        }
    }

    /**
     * filename must be non-null, since its length is read without a check. The result is false for
     * an empty name or when no flag was ever stored.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    private boolean isModifiedSinceSave() {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * Saves under currentFilename. startSave skips an empty name, so nothing happens once the
     * current file has been closed.
     */
    private void saveIfChanged() {
        if (isModifiedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Built once and reused, so each PROGRESS update edits the same ongoing notification. It posts
     * to the "audio_cache" channel, which onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false) ;
        }
        return notificationBuilder;
    }

    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Generic error: FILE is "" and no ERROR_MESSAGE is attached. Listeners cannot tell which item
     * or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.sinach.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.sinach.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to an item key or a cache file, with a text message for display.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.sinach.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.sinach.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalrovik.sinach.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String url) {
        return ((pendingUrls != null) && (url != null) && (pendingUrls.contains(url)));
    }

    /**
     * Every item status change marks the map as modified, so the next saveIfChanged writes it. It
     * is then broadcast with the enum's name() as the STATUS extra.
     */
    private StatusListener statusListener = (filename, status) -> {
        lastModifiedTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.sinach.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.sinach.extra.STATUS", status.name());
        intent.putExtra("com.dalrovik.sinach.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Hands the load to AudioCacheLoader; the result arrives at AudioCacheLoaderReceiver. A second
     * request for the file already loading is dropped. A matching queued request is cleared
     * because it is being served now.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalrovik.sinach.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, because the saver looks it up
     * there by name. savingFilename holds one name, so saver broadcasts are matched only against
     * the most recent save started. The saver is started as a foreground service.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)
                && (map != null) && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.dalrovik.sinach.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the live cacheMap under the given name, whatever currentFilename is.
     */
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Cancellations carry the name in FILENAME, whereas errors use the FILE extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.sinach.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.sinach.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FROM_URI and the deleted path in TO_PATH, the same layout as DOWNLOADED.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.sinach.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.sinach.extra.FROM_URI", key);
        intent.putExtra("com.dalrovik.sinach.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.sinach.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.sinach.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.sinach.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.sinach.extra.FROM_URI", key);
        intent.putExtra("com.dalrovik.sinach.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for filename, a fresh one becomes live and a load starts. The loader
     * receiver then calls back here with loadAndMerge true once the loaded map is registered. If a
     * map is registered, it is rewired to this service's callbacks, optionally merges in the
     * previous live map, and becomes live. This keeps items added while the load ran.
     */
    final void setCurrentFile(String filename, boolean loadAndMerge) {
        AudioCacheMap loadMap = AudioCacheService.getCacheMap(filename);
        if (loadMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            loadMap.deleteCallback = deleteCallback;
            loadMap.statusListener = statusListener;
            if (loadAndMerge) {
                if ((cacheMap != null) && (loadMap != cacheMap)) {
                    loadMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = loadMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists, or when
     * a download was started. It returns false with no map, an empty URL, or no connection. With
     * force set, the cache check is skipped and the file is fetched again.
     */
    @Override
    public boolean download(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        if ((cacheMap != null) && (url != null) && (!url.isEmpty())) {
            if ((!force) && (cacheMap.isFileCached(url))) {
                // A cached entry whose file has vanished falls through to a fresh download,
                // provided the device is online.
                String filePath = cacheMap.getItemPath(url);
                File cachePath = new File(filePath);
                if (cachePath.exists()) {
                    cacheMap.setItemStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalrovik.sinach.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalrovik.sinach.extra.FROM_URI", url);
                    intent.putExtra("com.dalrovik.sinach.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When offline, nothing changes: the item keeps its status and false is returned.
            if (ConnectivityHelper.isConnected()) {
                cacheMap.setItemStatus(url, CacheItem.Status.QUEUED);
                // The cache directory is made before the path is generated; the result of mkdirs
                // is not checked.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                String filePath = cacheMap.generatePath(url);
                cacheMap.setItemPath(url, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dalrovik.sinach.extra.FROM_URI", url);
                downloadIntent.putExtra("com.dalrovik.sinach.extra.TO_PATH", cacheMap.getItemPath(url));
                downloadIntent.putExtra("com.dalrovik.sinach.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dalrovik.sinach.extra.AUTOPLAY", autoplay);
                // currentFilename tags the download, so FileDownloaderReceiver can tell later
                // whether the result belongs to the live map or must go to the updater.
                downloadIntent.putExtra("com.dalrovik.sinach.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.dalrovik.sinach.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.dalrovik.sinach.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.dalrovik.sinach.extra.OVERWRITE", false);
                // The downloader is told that a response of type text/html is unacceptable.
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dalrovik.sinach.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count rises before startForeground, and each call reposts the same
                // notification id. Several downloads therefore share one ongoing notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Marked pending after the downloader starts. The DOWNLOADING broadcast then sees
                // the key as pending and does not count it again.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the resume position on the cached item; counts as a modification.
     */
    void setPosition(String uri, int ms) {
        if (cacheMap != null) {
            cacheMap.setItemPosition(uri, ms);
            // Position changes stamp the modification time here; status changes stamp it through
            // statusListener.
            lastModifiedTime = System.currentTimeMillis();
        }
    }

    /**
     * The full path of a cached file's name.
     */
    String getFilePath(String fileName) {
        // With no live map, the EMPTY map's directory is used, so a path is still formed.
        return ((cacheMap != null) ? cacheMap : AudioCacheMap.EMPTY).getDirectory() + "/" + fileName;
    }

    /**
     * Drops the file's map from the registry, unless a save of it is running: the saver finds
     * the map there by name.
     */
    void closeCache(String filename) {
        if ((filename != null) && (!filename.equals(savingFilename))) {
            putCacheMap(filename, null);
        }
        // With currentFilename cleared, later saveIfChanged calls do nothing until a new file is
        // set.
        if ((filename != null) && (filename.equals(currentFilename))) {
            currentFilename = "";
        }
    }

    /**
     * Returns true whenever the key is cached, even though the file deletion runs later and may
     * fail. Success or failure is reported only by broadcast. If the stored path is empty, nothing
     * changes, yet true is still returned.
     */
    @Override
    public boolean deleteItem(String key) {
        boolean result = false;
        if ((cacheMap != null) && (key != null) && (!key.isEmpty())) {
            if (cacheMap.isFileCached(key)) {
                String filePath = cacheMap.getItemPath(key);
                if ((filePath != null) && (!filePath.isEmpty())) {
                    File cacheFile = new File(filePath);
                    if (cacheFile.exists()) {
                        // Runs once the background delete finishes. The item is reset to
                        // not-cached and READY only when the file was really removed.
                        FileDeleteTask deleteTask = new FileDeleteTask(deleted -> {
                            if (deleted) {
                                cacheMap.setItemFlag(key, false);
                                cacheMap.setItemStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        });
                        deleteTask.execute(filePath);
                    } else {
                        cacheMap.setItemFlag(key, false);
                        cacheMap.setItemStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * This and the following overrides forward to cacheMap and do nothing, or return an empty
     * item, false or "", when it is null.
     */
    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    @Override
    public void updateProgress(String key, int bytesRead) {
        if (cacheMap != null) {
            cacheMap.updateProgress(key, bytesRead);
        }
    }

    @Override
    public void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, value);
        }
    }

    @Override
    public boolean downloadItem(String key) {
        // Never forces, autoplays or passes an autoplay intent.
        return download(key, false, false, null);
    }

    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public boolean isFileCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isFileCached(key);
        }
        return false;
    }

    @Override
    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        }
        return "";
    }

    /**
     * Reacts only to broadcasts for savingFilename, so a report for an older or unrelated save is
     * ignored. Each of the three outcomes frees savingFilename and starts any queued load. Only
     * SAVED stamps lastSavedTime and rebroadcasts SAVED, so after a cancelled or failed save the
     * map still counts as modified.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovik.sinach.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalrovik.sinach.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalrovik.sinach.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dalrovik.sinach.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dalrovik.sinach.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // The saver's error is passed on as a generic error, without the filename.
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A plain LOADED is applied only to the current file. A LOADED
     * with MERGE_AND_DELETE folds another file's map into the live one and removes that file.
     * CANCELLED, and failures of plain loads, clear loadingFilename and are rebroadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovik.sinach.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean deleteAndMerge = intent.getBooleanExtra("com.dalrovik.sinach.extra.MERGE_AND_DELETE", false);
                    if (deleteAndMerge) {
                        // Merge the loaded map into the current one, then drop the loaded file
                        boolean loadAndMerge = false;
                        // The current file itself is never merged into itself, and nothing happens
                        // unless the loader registered a map under the name.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap loadMap = getCacheMap(filename);
                            if (loadMap != null) {
                                loadAndMerge = true;
                                loadMap.deleteCallback = deleteCallback;
                                loadMap.statusListener = statusListener;
                                // The loaded map takes over from the live one, taking in its items
                                // first. It is then filed under currentFilename, so the merged
                                // result is saved as the current file.
                                if ((loadMap != cacheMap) && (cacheMap != null)) {
                                    loadMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadMap;
                                putCacheMap(currentFilename, cacheMap);
                                // The merged source is a file in the app's private files
                                // directory. It is deleted in the background, and whether the
                                // delete worked is ignored.
                                File mergedFile = getFileStreamPath(filename);
                                String mergedFilePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(deleted -> {});
                                    fileDeleteTask.execute(mergedFilePath);
                                }
                                // The source is flagged as not found and dropped from the
                                // registry, so wasNotFound reports it afterwards and getCacheMap
                                // returns null for it.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        // LOADED is sent, and the map counts as modified, only when a merge
                        // actually took place.
                        if (loadAndMerge) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current. A load for a
                        // file switched away from is dropped, and loadingFilename then keeps its
                        // value.
                        if ((filename != null) && (filename.equals(currentFilename))) {
                            // Passing true merges any items gathered in the interim map into the
                            // loaded one.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.dalrovik.sinach.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dalrovik.sinach.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
                boolean deleteAndMerge = intent.getBooleanExtra("com.dalrovik.sinach.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file is only recorded; no error is broadcast.
                if (deleteAndMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.dalrovik.sinach.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
                boolean deleteAndMerge = intent.getBooleanExtra("com.dalrovik.sinach.extra.MERGE_AND_DELETE", false);
                // Load errors for a merge source are ignored entirely.
                if (!deleteAndMerge) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is applied to cacheMap when it was tagged with the
     * current file, or when the key is already in the live map. forCurrent is computed once for
     * all actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.dalrovik.sinach.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = ((audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename))) ;
            if ("com.dalrovik.sinach.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((forCurrent) || (cacheMap.hasItem(key))) {
                        String filePath = intent.getStringExtra("com.dalrovik.sinach.extra.TO_PATH");
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                        // A download started outside download() is also tracked as pending, and
                        // counted, here.
                        if (!isPending(key)) {
                            activeDownloads++;
                        }
                        addPending(key);
                        Intent translatedIntent = new Intent();
                        translatedIntent.setAction("com.dalrovik.sinach.AudioCache.broadcast.DOWNLOADING");
                        translatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        translatedIntent.putExtra("com.dalrovik.sinach.extra.FROM_URI", key);
                        translatedIntent.putExtra("com.dalrovik.sinach.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(translatedIntent);
                    }
                }
            }
            else if ("com.dalrovik.sinach.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Marks the item as cached and DOWNLOADED, sends any autoplay intent, and
                    // clears its pending state. A cancelled PendingIntent is ignored.
                    if ((forCurrent) || (cacheMap.hasItem(key))) {
                        String filePath = intent.getStringExtra("com.dalrovik.sinach.extra.TO_PATH");
                        cacheMap.setItemFlag(key, true);
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dalrovik.sinach.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dalrovik.sinach.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {}
                            }
                        }
                        // Read before removal, because removing the key changes what isPending
                        // returns. Only counted downloads lower activeDownloads. Example: with two
                        // downloads running, the first DOWNLOADED takes the count to 1 and the
                        // notification stays. The second takes it to 0, saves if changed and
                        // removes the notification.
                        boolean wasPending = isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run even after the branch above, when a key tagged for another file
                    // also sits in the live map.
                    if (!forCurrent) {
                        // The item belongs to another cache file: let the updater record it there
                        String filePath = intent.getStringExtra("com.dalrovik.sinach.extra.TO_PATH");
                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)
                                && (key != null) && (key.length() > 0)
                                && (filePath != null) && (filePath.length() > 0)) {
                            // All extras of the downloader broadcast, AUTOPLAY and AUTOPLAY_INTENT
                            // among them, are copied onto the updater request along with the
                            // target file, key and path.
                            Intent notify = new Intent("com.dalrovik.sinach.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                notify.putExtras(intent.getExtras());
                            }
                            notify.putExtra("com.dalrovik.sinach.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            notify.putExtra("com.dalrovik.sinach.extra.KEY", key);
                            notify.putExtra("com.dalrovik.sinach.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, notify);
                        }
                    }
                }
            }
            else if ("com.dalrovik.sinach.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))
                    if ((forCurrent) || (cacheMap.hasItem(key))) {
                        long bytesRead = intent.getLongExtra("com.dalrovik.sinach.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dalrovik.sinach.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.dalrovik.sinach.extra.TO_PATH");
                        String filename = "";
                        if (filePath != null) {
                            // Shows only the last path segment, trying '/' and then '\'. Example:
                            // "/d/cache/a.mp3" shows "a.mp3", and a path with no separator is
                            // shown whole.
                            int sep = filePath.lastIndexOf('/');
                            if (sep < 0) {
                                sep = filePath.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                filename = filePath.substring(sep + 1);
                            } else {
                                filename = filePath;
                            }
                        }
                        // Byte counts are cast to int for the progress bar, with total as max and
                        // bytes read as current.
                        Notification notification = getNotificationBuilder().setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytesRead, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            }
            else if ("com.dalrovik.sinach.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((forCurrent) || (cacheMap.hasItem(key))) {
                        // The status is set even for a download this service did not count, but
                        // the counter changes only for pending keys.
                        cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);
                        if (isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dalrovik.sinach.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((forCurrent) || (cacheMap.hasItem(key))) {
                        // The downloader's own message is forwarded when present, tagged with the
                        // key; otherwise a generic error goes out.
                        cacheMap.setItemStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.dalrovik.sinach.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives outcomes of downloads forwarded to AudioCacheUpdater for other cache files. A
     * pending key is released and counted down here as with direct downloads. A SAVED for a key
     * not pending here is still broadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovik.sinach.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.sinach.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String filePath = intent.getStringExtra("com.dalrovik.sinach.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalrovik.sinach.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dalrovik.sinach.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {}
                        }
                    }
                    // isPending returning true guarantees pendingUrls is non-null, so the set is
                    // used without a null check.
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }

                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.dalrovik.sinach.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.sinach.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalrovik.sinach.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.sinach.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because receiver registration below and every broadcast depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityHelper needs a context before download() checks the connection.
        ConnectivityHelper.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O, notifications need their channel to exist before the foreground
        // notification is posted. The channel is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW) ;
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The live map must be a writable instance of its own, never the shared EMPTY map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once, guarded by its field; onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrovik.sinach.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalrovik.sinach.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalrovik.sinach.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalrovik.sinach.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrovik.sinach.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrovik.sinach.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalrovik.sinach.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrovik.sinach.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save or load can be in flight when the receiver is first registered, so the
                // guards start out clear.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrovik.sinach.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalrovik.sinach.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalrovik.sinach.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrovik.sinach.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrovik.sinach.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalrovik.sinach.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrovik.sinach.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast arrives while the service is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the final saveIfChanged below start even if an earlier
            // save of the same file never reported back.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the registry for the saver, so its callbacks are detached to stop it
        // reaching this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since the action is compared without a
        // check.
        String action = intent.getAction();
        if (action.equals("com.dalrovik.sinach.AudioCache.action.START")) {
        }
        else if (action.equals("com.dalrovik.sinach.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
            // With no FILENAME extra, the current file is used. If that is empty too, the name
            // stays null or empty and startSave does nothing.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Example: with ONLY_IF_CHANGED true and no change since the last confirmed save, no
            // save starts; with it false, a save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalrovik.sinach.extra.ONLY_IF_CHANGED", false);
            boolean notChanged = (onlyIfChanged && (!isModifiedSinceSave()));
            if (!notChanged) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.dalrovik.sinach.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalrovik.sinach.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.dalrovik.sinach.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.dalrovik.sinach.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.dalrovik.sinach.extra.FROM_URI");
            // The OVERWRITE extra is passed to download() as force, so a cached file is fetched
            // again.
            boolean force = intent.getBooleanExtra("com.dalrovik.sinach.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalrovik.sinach.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrovik.sinach.extra.AUTOPLAY_INTENT");
            download(uri, force, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dalrovik.sinach.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.dalrovik.sinach.extra.FROM_URI");
            deleteItem(key);
        }
        // The system will not restart the service on its own after killing it; pending work is not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Defers to the base class only; pending downloads, saves and loads are left as they are.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
