/*
 * Drives a screen that lists one playlist's audio tracks and plays them through a bound
 * AudioService, with footer controls for play, pause, previous, next, shuffle, repeat and seeking.
 * onCreate builds the playlist straight from resource arrays, or asks Audio539050_PlaylistManager
 * to load or expand it and waits for that service's broadcasts. onStart binds the audio and cache
 * services and registers three local receivers, and onStop undoes both. The service connection
 * reconciles this screen's playlist with the service's, and CacheSyncTask reconciles cache entries
 * with files on storage. Per-track context menus cover playback, downloads, track info, sharing
 * and setting ringtone, notification or alarm sounds.
 */
package com.dalrovik.sinach;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the footer buttons and, through updateAdapter, as the
 * adapter's item-click and context-menu listener. Most player commands are sent as service
 * intents, while state comes back through AudioServiceReceiver broadcasts.
 */
public class Audio539050 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {

	// startActivityForResult request code to start settings
	private static final int SETTINGS_REQUEST = 50;

	/**
	 * Static, so every instance shares one helper; it is only consulted by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate searches R.array.activity_000_classes for this class; it is passed
	 * to AppInfo.getAppName for the share fallback text.
	 */
	int activityIndex = -1;

	private LocalBroadcastManager broadcastManager;

	/**
	 * True when Playlist.isExpandable reports that the list comes from the playlist manager;
	 * onStop then saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only while the refresh item is kept in the options menu; its action view is swapped for
	 * a progress layout while an expansion runs.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshOption runs before the menu exists, so onCreateOptionsMenu can apply the
	 * spinner later; it is also kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Asks for track 0 to be played once both the service and the playlist are ready;
	 * onServiceConnected and updateAdapter clear it after acting.
	 */
	private boolean autoPlayPending;

	// pending request for confirmation dialog and reattempt after returning
	// from settings
	private int pendingRequestCode = -1;
	/**
	 * -1 means no pending request; it is always set and cleared together with pendingRequestCode.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Holds the running sync so onStop can cancel it.
	 */
	private Audio539050.CacheSyncTask cacheSyncTask;
	private AudioCache pendingCacheTask;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	// Main UI
	private TextView titleView; // updateable text with track name / status
	/**
	 * Root view of the track info dialog, created in onCreateDialog(2); onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Null until onServiceConnected and again after onDestroy; every use below checks for null
	 * first.
	 */
	private AudioService audioService;
	/**
	 * Tracks a live connection, while bindRequested covers the gap between bindService and the
	 * callback so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set when the cache service connects; the context menu and CacheSyncTask use it directly
	 * instead of sending intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds bindService's return value, so it becomes true as soon as binding starts, before the
	 * connection callback arrives.
	 */
	private boolean cacheServiceBound;
	private boolean retainingInstance;

	/**
	 * Tint for the playback controls; applyThemeColors replaces it from the theme or the toolbar
	 * swatch.
	 */
	private int themeColor = -536870913;
	private int toolbarColor;
	/**
	 * Tint for the shuffle and repeat icons in their off state, derived in applyThemeColors.
	 */
	private int activeColor = -536870913;

	/**
	 * These flags gate the ringtone, notification, alarm and share entries in both the menu
	 * builder and the selection handler.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Visibility flag flipped by the blink runnable on each run.
	 */
	private boolean progressVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from background task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Mirrors the text last given to setTrackTitle; it is saved across recreation and compared
	 * with the no_track placeholder to decide whether the title may be replaced.
	 */
	private String statusText;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * The trackInfo fields feed onPrepareDialog(2); a null or empty value hides that row of the
	 * dialog.
	 */
	String trackInfoDescription;
	/**
	 * True while the info dialog is open; both dialog buttons reset it, and onPrepareDialog(2)
	 * does nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; it is parcelled in onSaveInstanceState, so a recreated
	 * screen finds it and reopens the info flow.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The background info task in flight, kept so it can be cancelled when the progress dialog is
	 * cancelled or the screen is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile so a write from another thread is seen by the UI thread; a live-stream uri equal to
	 * it skips the stream query.
	 */
	volatile String lastBadHtml;

	/**
	 * This screen's playlist; onServiceConnected may swap in the service's instance, and the
	 * playlist manager broadcasts replace it after loading or expanding.
	 */
	private Playlist playlist;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none; it is
	 * consumed once the service is connected.
	 */
	private int autoPlayTrack = -1;

	// Service connection.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service instance from the binder's reference; the checks below allow for
			// it being null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// update UI to reflect new state
			updateControls();

			// A paused service resumes the blinking time display when the screen reconnects, so
			// the paused state stays visible.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds the same playlist, this screen adopts the
					// service's instance so both share the current index and player state.
					if (playlist.isSame(servicePlaylist)) {
						// same playlist already loaded into the service
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the launching intent wins over autoPlayPending; both
				// requests are cleared once one has been played.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag lets the next onStart bind again; audioService itself is left as
			// it was.
			serviceBound = false;
		}
	};

	// Cache service connection.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// switch the service to the shared cache file
			if (audioCacheService.cacheMap != null) {
				if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
					if (audioCacheService.currentFilename == null
							|| audioCacheService.currentFilename.length() <= 0) {
						audioCacheService.setCurrentFile("audio_cache.dat", true);
					} else {
						audioCacheService.saveFile(audioCacheService.currentFilename);
						audioCacheService.closeCache(audioCacheService.currentFilename);
						audioCacheService.setCurrentFile("audio_cache.dat", false);
					}
				}
			} else {
				audioCacheService.setCurrentFile("audio_cache.dat", false);
			}

			// merge this activity's cache file into the shared one
			if (AudioCacheService.getCacheMap("Audio539050_cache.dat") == null
					&& !"Audio539050_cache.dat".equals(audioCacheService.currentFilename)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.dalrovik.sinach.extra.FILENAME", "Audio539050_cache.dat");
				intent.putExtra("com.dalrovik.sinach.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			// check the cached items against the files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio539050.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (progressVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Polls the service once a second to move the seek bar and time label, and stops reposting
	 * itself as soon as the service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is shown as "0:00" instead of being formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Create the context menu
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if (playlist == null || !playlist.isValidIndex(itemId)) {
			return;
		}
		AudioItem item = playlist.getItem(itemId);

		// A null item still gets a generic header plus the sound and share entries below.
		if (item == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		} else {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			// playback entries act on the row the service is playing; the others on any row
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId);
			// audioService is non-null whenever current is true, because isPlayingThisPlaylist
			// checks it.
			if (current && audioService.isPlaying()) {
				menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
			} else if (current && audioService.isPaused()) {
				menu.add(15, itemId, 0, R.string.audio_context_menu_resume);
			} else {
				menu.add(14, itemId, 0, R.string.audio_context_menu_play);
			}
			if (current && !audioService.isStopped()) {
				menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
			}
			// Reset position applies to the playing row through the player, or to any row whose
			// saved position the cache service holds.
			if (current || audioCacheService != null) {
				menu.add(18, itemId, 0, R.string.audio_context_menu_reset_position);
			}
			// Download entries need the cache service, a downloadable item and a non-live track.
			if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
				CacheItem.Status status = audioCacheService.getItem(item.uri).status;
				// A queued or running download can only be cancelled. A finished one whose file
				// still exists can be deleted. Anything else offers both download choices.
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
				} else if (audioCacheService.isFileCached(item.uri)
						&& cachedFileExists(audioCacheService.getItem(item.uri).fileName)) {
					menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, itemId, 0, R.string.audio_context_menu_download);
				}
			}
		}
		// The ringtone entry is hidden on devices without telephony, matching the check in
		// setRingtoneOrSound.
		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, itemId, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio539050_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same class-name array is used in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the static helper shared by all instances of this screen.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_REQUEST) {
			// returning from the write settings screen, retry the pending
			// request if the permission was granted
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					startSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// start playback
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(
						"com.dalrovik.sinach.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalrovik.sinach.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// pause playback
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			// stop playback
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// back one track
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// forward one track
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// toggle shuffle
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// cycle repeat modes
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	// context menu callback
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 did not come from a track row, so it goes straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem cItem = null;
		int groupId = item.getGroupId();

		switch (groupId) {
			case 6: {
				// track info
				if (playlist == null) {
					return true;
				}
				cItem = playlist.getItem(itemId);
				if (cItem == null) {
					return true;
				}
				// Shows only the progress dialog here; onPrepareDialog(3) reads pendingTrackItem
				// and starts the fetch.
				pendingTrackItem = cItem;
				showDialog(3); // display progress while retrieving data
				return true;
			}
			case 11: {
				// start download (it will start playing when done)
				if (playlist == null) {
					return true;
				}
				cItem = playlist.getItem(itemId);
				if (cItem == null) {
					return true;
				}
				if (!cItem.isDownloadable()) {
					return true;
				}
				if (cItem.type.isLiveStream()) {
					return true;
				}
				// A fresh request code per download keeps each autoplay PendingIntent separate, so
				// a second download does not overwrite the first one's extras.
				int downloadId = RequestCodes.next();
				String title = cItem.title;

				// create pending intent to start the audio service
				Intent playIntent = new Intent("com.dalrovik.sinach.audio.action.PLAY", null,
						this, AudioService.class);
				playIntent.putExtra("com.dalrovik.sinach.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.dalrovik.sinach.extra.PLAYER_TYPE", 0);

				if (playlist != null) {
					playIntent.putExtra("com.dalrovik.sinach.extra.PLAYLIST_ID",
							playlist.id);
				}
				playIntent.putExtra("com.dalrovik.sinach.extra.PLAYLIST_MANAGER_PREFIX",
						Audio539050_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.dalrovik.sinach.extra.TITLE", title);
				}

				// create pending intent to load the playlist
				playIntent.putExtra("com.dalrovik.sinach.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(),
								Audio539050_PlaylistManager.createLoadIntent(this,
										"Audio539050_playlist.json"), 0));

				// create pending intent to fire when a track is downloaded
				PendingIntent autoplayIntent = PendingIntent.getService(this,
						downloadId, playIntent, 0);

				// use a single service instance if there is one
				if (autoplayIntent != null) {
					// The bound cache service is called directly. Without it, a DOWNLOAD intent
					// carries the same autoplay PendingIntent to a new or running instance.
					if (audioCacheService != null) {
						audioCacheService.download(cItem.uri,
								false, true, autoplayIntent);
					} else {
						Intent downloadIntent = new Intent("com.dalrovik.sinach.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalrovik.sinach.extra.FROM_URI",
								cItem.uri);
						downloadIntent.putExtra("com.dalrovik.sinach.extra.AUTOPLAY", true);
						downloadIntent.putExtra(
								"com.dalrovik.sinach.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						startService(downloadIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
				break;
			}
			case 13: {
				// cancel download
				if (playlist == null || audioCacheService == null) {
					return true;
				}
				cItem = playlist.getItem(itemId);
				if (cItem == null) {
					return true;
				}
				String fromUri = cItem.uri;
				// Cancelling only applies while the entry is still QUEUED or DOWNLOADING. The
				// request goes to FileDownloader with a timestamp and the current cache file name.
				if (audioCacheService.cacheMap != null && fromUri != null
						&& fromUri.length() > 0) {

					CacheItem.Status cacheStatus = audioCacheService.cacheMap
							.getItem(fromUri).status;

					if (cacheStatus == CacheItem.Status.QUEUED
							|| cacheStatus == CacheItem.Status.DOWNLOADING) {
						Intent downloadIntent = new Intent(
								"com.dalrovik.sinach.FileDownloader.action.CANCEL", null,
								audioCacheService.getApplicationContext(),
								FileDownloader.class);
						downloadIntent.putExtra(
								"com.dalrovik.sinach.extra.FROM_URI", fromUri);
						downloadIntent.putExtra(
								"com.dalrovik.sinach.extra.TIMESTAMP",
								System.currentTimeMillis());
						downloadIntent.putExtra(
								"com.dalrovik.sinach.extra.AUDIO_CACHE_FILENAME",
								audioCacheService.currentFilename);
						audioCacheService.startService(downloadIntent);
					}
				}
				return true;
			}
			case 12: {
				// start download without autoplay
				if (playlist == null) {
					return true;
				}
				cItem = playlist.getItem(itemId);
				if (cItem == null) {
					return true;
				}
				if (!cItem.isDownloadable()) {
					return true;
				}
				if (cItem.type.isLiveStream()) {
					return true;
				}

				// A bound cache service queues the download directly; otherwise a DOWNLOAD intent
				// with AUTOPLAY false is sent, so nothing plays when it finishes.
				if (audioCacheService != null) {
					// use a single service if there is one
					audioCacheService.downloadItem(cItem.uri);
					return true;
				}
				Intent downloadIntent = new Intent("com.dalrovik.sinach.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.dalrovik.sinach.extra.FROM_URI",
						cItem.uri);
				downloadIntent.putExtra("com.dalrovik.sinach.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}
			case 19: {
				// delete download
				if (playlist == null) {
					return true;
				}
				cItem = playlist.getItem(itemId);
				if (cItem == null) {
					return true;
				}
				// Same pattern as downloading: a direct call when bound, otherwise a DELETE intent
				// to the cache service.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(cItem.uri);
					return true;
				}
				Intent deleteIntent = new Intent("com.dalrovik.sinach.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.dalrovik.sinach.extra.FROM_URI",
						cItem.uri);
				startService(deleteIntent);
				return true;
			}
			case 16: {
				// pause
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist
							.isSame(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemId)) {
						// only handle selection if current track
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			}
			case 17: {
				// stop
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist
							.isSame(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemId)) {
						// only handle selection if current track
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			}
			case 18: {
				// reset playback position
				if (audioService != null && playlist != null) {
					boolean reload = false;
					boolean samePlaylist = playlist
							.isSame(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemId)) {
						// current track: reset the player too
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String fromUri = playlist.getUri(itemId);
							audioCacheService.setPosition(fromUri, 0);
						}
						reload = true;
					} else if (audioCacheService != null) {
						String fromUri = playlist.getUri(itemId);
						audioCacheService.setPosition(fromUri, 0);
						reload = true;
					}
					if (reload) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}
			// Play and resume share playTrack, which sends a play action for the row's index.
			case 14: // play
			case 15: { // resume
				playTrack(itemId);
				break;
			}
			// Cases 1, 2 and 3 use the same code both as request code and as sound type. Each
			// needs its flag, then write-settings permission; without it, a dialog leads to the
			// system settings and onActivityResult retries.
			case 1:
				if (!ringtoneEnabled) {
					return true;
				} else if (canWriteSettings()) {
					startSetSound(1, itemId);
					return true;
				} else {
					startWriteSettingsRequest(1, itemId);
					return true;
				}
			case 2:
				if (!notificationEnabled) {
					return true;
				} else if (canWriteSettings()) {
					startSetSound(2, itemId);
					return true;
				} else {
					startWriteSettingsRequest(2, itemId);
					return true;
				}
			case 3:
				if (!alarmEnabled) {
					return true;
				} else if (canWriteSettings()) {
					startSetSound(3, itemId);
					return true;
				} else {
					startWriteSettingsRequest(3, itemId);
					return true;
				}
			case 4:
				if (!shareEnabled) {
					return true;
				} else {
					// share the selected track, otherwise link to the app
					Intent intent = null;
					AudioItem trackItem = null;
					String msg = "";

					if (playlist != null) {
						trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							msg = buildNowPlayingText(trackItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
										AppInfo.getAppName(this,
												activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
					return true;
				}
			default:
				return super.onContextItemSelected(item);
		}
		// Only the cases that break, not return, reach this point.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers the three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio539050_activity_title);

		// Inflate the footer
		ViewStub footerStub = findViewById(R.id.music_controls);
		if (footerStub != null) {
			footerStub.setLayoutResource(R.layout.music_controls);
			footerStub.setInflatedId(View.NO_ID);
			if (footerStub.inflate() == null) {
				footerStub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached from an earlier lookup; this attaches this screen as
		// their click listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler, because it is used here without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The index is the entry whose package-qualified name equals this class name; for example
		// the entry "Audio539050" matches "com.dalrovik.sinach.Audio539050". It stays -1 when no
		// entry matches.
		if (activityIndex == -1) {
			String[] activityClassNames = getResources().getStringArray(
					R.array.activity_000_classes);
			String name = getClass().getName();
			String packageName = getPackageName() + ".";
			int index = -1;
			int count = activityClassNames.length;
			for (int i = 0; i < count; i++) {
				String activityName = packageName + activityClassNames[i];
				if (name.equals(activityName)) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// True when restoring with the info dialog open or an info fetch pending; it makes the
		// load below ignore any stored playlist.
		boolean bTrackInfo;
		// restore saved instance state
		if (savedInstanceState != null) {
			bTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = bTrackInfo;
			// The key must match the one used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				bTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is put back into the title view immediately.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			bTrackInfo = false;
		}

		// check intent for passed in track index (from notification for example)
		Intent i = getIntent();
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayPending = false;

		// set up the playlist
		if (!Audio539050_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// don't reuse a stored playlist while restoring track info
				long expireTimeMs = !showingTrackInfo && !bTrackInfo
						? DateUtils.DAY_IN_MILLIS : 0L;
				this.loadPlaylist(expireTimeMs);
			} else {
			Playlist.Builder builder = new Playlist.Builder(this);
			builder.path = "Audio539050/playlist_980335_850642_539050";
			builder.origin = Playlist.Builder.Origin.RESOURCES;
			Resources resources = this.getResources();
			// Files, titles, descriptions and types are passed as parallel arrays, one entry per
			// track.
			builder.setTracks(resources.getStringArray(R.array.Audio539050_track_files),
						resources.getStringArray(R.array.Audio539050_track_titles),
						resources.getStringArray(R.array.Audio539050_track_descriptions),
						resources.getStringArray(R.array.Audio539050_track_types));
			builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.activityClassName = getClass().getName();
			playlist = builder.build();
				updateAdapter();
			}
		} else {
			// While a load is already running, only a first creation recomputes expandability. The
			// refresh spinner is shown if that run is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable; // show until expansion
				// complete
			}
			if (Audio539050_PlaylistManager.isExpanding(this)) {
				showRefreshOption();
			}
		}

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ads after everything
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 tells applyThemeColors to take the color from the toolbar theme attribute.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// track info dialog
				LayoutInflater li = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill the views each time the dialog is
				// shown.
				this.trackInfoView = li.inflate(R.layout.audio_track_info, null);
				Dialog dlg = new AlertDialog.Builder(this).setTitle(
						R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								// Both dismissing paths clear the flag, so a later recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(
											DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
				return dlg;
			}
			case 3: {
				// data retrieval in progress dialog
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so a later request builds a
				// new one and onPrepareDialog starts a new fetch.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshOption();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				this.savePlaylistState();
				this.expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				// share current track if there is one, otherwise, link to app
				Intent intent = null;
				String msg = "";
				AudioItem trackItem = null;
				if (this.audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem ci = audioService
							.getCurrentItem();
					if (ci != null) {
						// The uri is appended only when the item says it is shareable, separated
						// by a space when text already exists.
						if (ci.hasShareableUri()) {
							if (msg.length() > 0) {
								msg = msg + " ";
							}
							msg = msg + ci.uri;
						}
					}
				} else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
					trackItem = playlist.getCurrentItem();
					msg = buildNowPlayingText(trackItem);
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to,
							AppInfo.getAppName(this,
									activityIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		// Items not marked handled fall through to the base class's result.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and current track each time the screen goes to the background.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (!this.showingTrackInfo) {
					return;
				}
				View view = this.trackInfoView;
				if (view == null) {
					return;
				}

				TextView textView = view.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					// An untitled track shows the track_has_no_title string instead of a blank
					// heading.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				// hide entries that are not available
				View heading = view.findViewById(R.id.artist_heading);
				View line = view.findViewById(R.id.artist_line);
				textView = view.findViewById(R.id.artist_text);
				// Each optional row hides its heading, separator line and text together when the
				// value is null or empty, and shows all three otherwise.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				textView = view.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				textView = view.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				textView = view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				textView = view.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scroller = view.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the scroll runs after the pending layout; the saved offset
							// is 0 for a newly filled dialog.
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				return;
			}
			case 3: {
				// data retrieval in progress dialog
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams query the stream server unless the uri equals lastBadHtml, in
					// which case the dialog opens with empty stream info.
					if (item.type.isLiveStream()) {
						// stream, so query the stream server
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackItem = item;
							StreamInfoListener infoCallback = new StreamInfoListener(this, item);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
									infoCallback);
							this.infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}
					pendingTrackItem = item;
					TrackTagsListener metadataCallback = new TrackTagsListener(this, item);
					// Bundled assets are read through a file descriptor under the playlist folder.
					// For example, folder music and uri a.mp3 open music/a.mp3, while a null or
					// empty folder opens a.mp3 as is.
					if (item.isAsset()) {
						// read the tags of a bundled asset
						AssetTagReaderTask readTagTask = new AssetTagReaderTask(
								metadataCallback);
						this.infoTask = readTagTask;
						try {
							String assetPath = item.uri;
							String folderPath = playlist.folder;
							assetPath = folderPath != null && !"".equals(folderPath)
									? folderPath + "/" + assetPath : assetPath;
							readTagTask.execute(new AssetFileDescriptor[]{getAssets()
									.openFd(assetPath)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							pendingTrackItem = null;
							if (this.handler != null) {
								handler.post(new ShowPlainTrackInfo(this, item));
							}
							return;
						}
					}
					// Any other item has its tags read from its uri.
					TagReaderTask readTask = new TagReaderTask(
							metadataCallback);
					this.infoTask = readTask;
					readTask.execute(new String[]{item.uri});
					return;
				}
				// With no pending item, an error runnable is posted to close the progress dialog.
				if (this.handler != null) {
					handler.post(new ShowTrackInfoError(this)); // hide progress dialog
				}
				return;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show shuffle and repeat mode as active
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int subMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleSubMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int subMenuItemId;
				switch (repeatMode) {
					case OFF:
					default:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// refresh contents if the activity was restarted
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus expanded = Audio539050_PlaylistManager
					.getStatus(this);
			if (expanded == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (expanded == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// ui elements
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroller = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scroller != null) {
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	// bind the audio service and register receivers (see onStop)
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reread from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalrovik.sinach.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dalrovik.sinach.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// started as well as bound, so a running download outlives this screen's binding
			Intent cacheIntent = new Intent("com.dalrovik.sinach.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalrovik.sinach.broadcast.STATE_CHANGED");
			filter.addAction("com.dalrovik.sinach.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalrovik.sinach.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalrovik.sinach.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalrovik.sinach.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalrovik.sinach.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalrovik.sinach.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes controls right away, ahead of the service connection callback.
		updateControls();
	}

	// unbind the audio service, unregister receivers, and persist the list
	// (see onStart)
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio539050_PlaylistManager
				.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested is included because bindService was already called even if the connection
		// has not arrived, so the binding must still be released.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false; // allow re-bind in onStart
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		this.hideRefreshOption();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int themeColor) {
		// set color on skin ui elements, such as music controls background
		if (color != -1) {
			toolbarColor = color;
			LinearLayout v = findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}
		this.applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout the base class installs; it must contain the recycler, the footer
		// stub and the content ad layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Raw AsyncTask whose activity field must be set before execute. doInBackground returns a
	 * Boolean telling whether any cache entry changed, and onPostExecute redraws the list when it
	 * did.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio539050 activity;

		// checks the cache state of every playlist item against the files
		// on storage and the player state
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Nothing is synced without a playlist and a bound cache service. In both branches, an
			// entry marked for deletion loses the mark when its file is gone, and a DOWNLOADED
			// entry is flagged when its file exists or reset to NONE otherwise.
			if (playlist != null && activity.audioCacheService != null) {
				// Both mounted states count, because only the file's presence is checked.
				String externalStorageState = Environment.getExternalStorageState();
				boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean isConnected = ConnectivityHelper.isConnected();
				if (activity.audioService != null) {
					boolean isSameAudioService = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (isSameAudioService) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						// A placeholder when the service plays another playlist, so no row is
						// treated as the playing item.
						playingItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSameAudioItem;
							if (playingItem != null && item.uri != null && playingItem.uri != null) {
								// Rows match the playing item by comparing uris, ignoring case,
								// after AudioItem.removeToken is applied to both.
								isSameAudioItem = AudioItem.removeToken(item.uri)
										.equalsIgnoreCase(AudioItem.removeToken(playingItem.uri));
							} else {
								isSameAudioItem = false;
							}
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cItem = activity.audioCacheService.getItem(uri);
								if (cItem.markedForDeletion) {
									if (!(hasExternalStorage && activity.cachedFileExists(cItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cItem.status == CacheItem.Status.DOWNLOADED) {
									if (hasExternalStorage && activity.cachedFileExists(cItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status cacheItemStatus = cItem.status;
								// With a connection, queued downloadable non-live items are
								// started here. Any PLAYING or STREAMING entry that is not the
								// service's current item is set to STOPPED.
								if (isConnected && cacheItemStatus == CacheItem.Status.QUEUED) {
									// queued, start the download here
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else if ((cacheItemStatus == CacheItem.Status.PLAYING
										|| cacheItemStatus == CacheItem.Status.STREAMING)
										&& (!isSameAudioService || !isSameAudioItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// mirror the player state on the playing item
							if (isSameAudioService && isSameAudioItem) {
								CacheItem.Status status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									} else {
										status = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									status = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; every entry that is not
					// skipped counts as changed.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cItem = activity.audioCacheService.getItem(uri);
								if (cItem.markedForDeletion) {
									if (hasExternalStorage && activity.cachedFileExists(cItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (hasExternalStorage && activity.cachedFileExists(cItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the UI thread; a cancelled task or an unchanged cache skips
			// the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the text wrapped in the listening_to string. For example, title Song, album A and
	 * artist B give Song (A, B); a title with only a station name gives Song (Station). A
	 * shareable uri is appended after a space. An untitled item falls back to its uri, and a null
	 * item to an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String stationName = item.stationName;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasStationName = stationName != null && stationName.length() > 0;
				if (hasAlbum || hasArtist || hasStationName) {
					title = itemTitle + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist)
							title = title + ", " + artist;
						if (hasStationName)
							title = title + ", " + stationName;
					} else if (hasArtist) {
						title = title + artist;
						if (hasStationName)
							title = title + ", " + stationName;
					} else if (hasStationName) {
						title = title + stationName;
					}
					title += ")";
				} else {
					title = itemTitle;
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else {
				itemTitle = item.uri;
				if (itemTitle != null && itemTitle.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Records the pending request first, because the permission result and the dialog callbacks
	 * read it back. Without storage permission, a rationale dialog or a direct request is shown
	 * and the result arrives in onRequestPermissionsResult under the same code. With permission
	 * already granted, the sound is set now and the pending request is cleared.
	 */
	private void startSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio539050.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(msg, onClickListener, onCancelListener);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

			}
		} else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the only
			// types getRingtoneTypeName accepts.
			switch (requestCode) {
				case 1:
					this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends a load request for the JSON playlist file with a maximum age; the result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expireTimeMs) {
		Intent intent = new Intent("com.dalrovik.sinach.Audio539050.PlaylistManager.action.LOAD",
				null, this, Audio539050_PlaylistManager.class);
		intent.putExtra("com.dalrovik.sinach.PlaylistManager.extra.FILENAME",
				"Audio539050_playlist.json");
		intent.putExtra("com.dalrovik.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expireTimeMs);
		startService(intent);
	}

	// fills the track info dialog fields from the item and the stream metadata
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// ShoutcastInfo.empty() is compared by identity. For real info, a station title Live with
		// stream title Song X becomes Live, a blank line, then Song X. A nonzero streamStatus
		// shows the online label, followed by listener counts and bitrate.
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getTitle().length() > 0
					? item.title + separator + separator + info.getTitle()
					: item.title;
			shoutcast = getString(info.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners,
							info.listeners, info.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners,
							info.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners,
							info.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate,
							info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are reset here so values from an earlier track never show; the
		// tag callbacks fill them in afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a background task callback. The fetch state is cleared at once, while all dialog
	 * work is posted to the UI handler: hide the progress dialog, fill the fields, reset the
	 * scroll and show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo responseItem) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3); // hide progress dialog
					fillTrackInfo(item, responseItem);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Creates the adapter on first use, with this screen as both click and context listener, or
	 * gives the existing adapter the new playlist. It scrolls to the listIndex saved by
	 * savePlaylistState, then handles any pending autoplay.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int currentIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}

		// start a pending autoplay once the playlist is available
		if (this.playlist != null && audioService != null) {
			// Autoplay only starts when the service is stopped, or paused on another playlist, so
			// running playback is never interrupted. Either way the request is dropped, so with
			// track 3 requested while another list plays, nothing starts.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = this.playlist
						.isSame(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()
						&& !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) return;
			else {
				boolean isSamePlaylist = this.playlist
						.isSame(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()
						&& !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * With -1, the text color of the toolbar theme swatch is used when the attribute exists;
	 * otherwise the previous themeColor stays. activeColor is derived from the same swatch and
	 * tints the shuffle and repeat icons, while themeColor tints the other controls and labels.
	 */
	private void applyThemeColors(int themeColor) {

		if (themeColor == -1) {
			// take the color from the toolbar theme
			int themeSwatch = ThemeUtils.getResourceAttribute(this,
					R.attr.toolbar_theme);
			if (themeSwatch != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, themeSwatch));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}
		this.activeColor = this.themeColor; // shuffle and repeat icon
		// color default
		int themeSwatch = ThemeUtils.getResourceAttribute(this,
				R.attr.toolbar_theme);
		if (themeSwatch != 0) {
			activeColor = ThemeUtils.getActiveColor(ThemeUtils.getSwatch(this, themeSwatch),
					this.themeColor);
		}

		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.themeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.themeColor);
		}
		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.themeColor);
		}
	}

	/**
	 * OFF shows the plain repeat icon tinted with activeColor. ONE_TRACK shows the single-track
	 * icon and ALL_TRACKS the plain icon, both tinted with themeColor so an active mode stands
	 * out.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// icon depends on setting
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColorAttribute(this,
							R.attr.colorPrimary));
					indicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps whichever drawable is already set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(this.themeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on both this screen's and the service's playlist. For shuffle, the service's
	 * playlist copies this screen's order when it is empty or the sizes match, so both lists step
	 * through the same order; with 10 and 10 items the order is copied, with 10 and 12 the service
	 * reshuffles on its own. The mode is committed synchronously under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				Playlist activityPlaylist = this.playlist;
				// reuse the activity's shuffle order when it fits the
				// service playlist
				boolean avoidShuffle = false;
				if (activityPlaylist != null && activityPlaylist
						.shuffleOrder != null) {
					if (playlist.items == null
							|| playlist.items
							.size() == 0
							|| activityPlaylist.shuffleOrder
							.size() == playlist.items
							.size()) {
						playlist.shuffleOrder = new ArrayList<>(
								activityPlaylist.shuffleOrder);
						avoidShuffle = true;
					}
				}
				if (!avoidShuffle) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			this.showToast(toastMsg);
		}
	}

	/**
	 * Applies the mode to the service and this screen's playlist, updates the icon and commits it
	 * under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String toastMsg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			this.showToast(toastMsg);
		}
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by the which argument;
	 * dismissing the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClickListener);
		// negative button with the system "cancel" text
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	// show and hide the play and pause buttons accordingly
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true if the file of a cached item exists
	private boolean cachedFileExists(String fileName) {
		// The full path comes from the cache service, so without it no file counts as existing.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Records the pending request, then explains the need for write-settings access. OK opens the
	 * system write-settings screen for this package, and onActivityResult handles the return under
	 * SETTINGS_REQUEST; Cancel or dismiss clears the request.
	 */
	private void startWriteSettingsRequest(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// display the permission change request preference activity
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri
								.parse("package:com.dalrovik.sinach"));
						startActivityForResult(intent, SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(msg, onClickListener, onCancelListener);
	}

	/**
	 * A null uri returns false, so a live stream without a uri opens the dialog with empty info
	 * instead of querying.
	 */
	private boolean isDifferentFromLastBad(String uriString) {
		boolean isDifferent = false;
		if (uriString != null) {
			isDifferent = !uriString.equals(this.lastBadHtml);
		}
		return isDifferent;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	// merges the service's playlist state into a newly loaded playlist and
	// hands the new playlist to the service
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				Playlist current = playlist;
				boolean equal = true;
				if (current != servicePlaylist) {
					// The instanceof check fails only when current is null, which counts as
					// unequal.
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.path, current.path)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.origin, current.origin)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							equal = false;
						}
					} else {
						equal = false;
					}
				}
				if (!equal) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					searchDone: {
						// The service's own index is trusted only while it still points at the
						// item the service reports as current.
						if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								foundByEquals: {
									if (newPlaylist.items != null && currentItem != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (currentItem.equals(newPlaylist.items.get(index))) {
												break foundByEquals;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									String uri = currentItem.uri;
									if (newPlaylist.items != null && uri != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
												break searchDone;
											}
										}
										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state before replacing the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty messages are skipped; the reused Toast shows only the latest text.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		if (this.toast == null)
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (this.toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	private void applyThemeColorsIfNeeded() {
	}

	/**
	 * Requires read-write external storage. Live streams are refused, and ringtones are
	 * refused on devices without a phone. The result comes back through SetRingtoneReceiver
	 * broadcasts.
	 */
	private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem != null
							&& audioItem.type.isLiveStream()) {
						// live streams can't be used as sounds
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The service receives the item, the playlist folder and the ringtone
						// type; it reports back through the RINGTONE_SET and ERROR broadcasts
						// registered in onStart.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.dalrovik.sinach.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.dalrovik.sinach.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.dalrovik.sinach.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and tolerates its absence, like setCurrentTime.
	 */
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the index on this screen's playlist and reads the item through the adapter's playlist,
	 * normally the same object after updateAdapter. titleView is cleared so the next
	 * updateControls rewrites the title. If the service is not bound, the play intent is also used
	 * to bind, and updateControls then runs from the connection callback.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex); // set the current track
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
				: null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.dalrovik.sinach.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			this.titleView = null;
			if (!serviceBound) {
				this.bindRequested = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateControls();
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Before API level 23 this permission is granted at install time, so it is reported as
	 * available.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
	 * telephony.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted; anything else throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		String name = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}

		return name;
	}

	/**
	 * Drops every broadcast while the service is on another playlist. STATE_CHANGED names an
	 * AudioService.State constant, parsed with valueOf. After each state change the list redraws
	 * so row markers follow the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylist = isPlayingThisPlaylist();
			if (!samePlaylist) {
				return;
			}
			if ("com.dalrovik.sinach.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent
						.getStringExtra("com.dalrovik.sinach.extra.STATE");
				AudioService.State newState = AudioService.State.valueOf(
						stateText);
				RecyclerView.Adapter adapter;
				switch (newState) {
					// Playing refreshes all controls. Preparing shows the new title and zeroes the
					// seek bar. Paused starts blinking. Stopped resets the seek bar and clears a
					// real title.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						hideProgress();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideProgress();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						hideProgress();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalrovik.sinach.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.dalrovik.sinach.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
			} else if ("com.dalrovik.sinach.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.dalrovik.sinach.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While stopped, a real title is
				// cleared instead of replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// keep the title cleared while stopped
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.dalrovik.sinach.broadcast.TRACK_CHANGED".equals(action)) {
				// not handled
			} else if ("com.dalrovik.sinach.broadcast.ERROR".equals(action)) {
				// A playback error replaces the title with the service's message.
				String msg = intent
						.getStringExtra("com.dalrovik.sinach.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
		}
	}

	/**
	 * For LOADED and EXPANDED, samePlaylist is computed against the old playlist before it is
	 * replaced. It is true when the service exists and holds either nothing or that same playlist,
	 * and then the service gets the new list too. The new list keeps the persisted shuffle and
	 * repeat modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSame(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist localPlaylist = Audio539050_PlaylistManager
						.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					updateAdapter();
					updateModeIcons();
					// Only a loaded list is saved here; an expansion is saved by the manager
					// because expandPlaylist sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A list that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSame(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist localPlaylist = Audio539050_PlaylistManager
						.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					updateAdapter();
					updateModeIcons();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The expansion is over, so the refresh spinner is removed.
				hideRefreshOption();
			} else if ("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.dalrovik.sinach.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error changes the UI, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshOption();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
		}
	}

	private class TrackInfoCallback implements AsyncTaskCallback<ShoutcastInfo> {
		final AudioItem item;

		TrackInfoCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onPostExecute(ShoutcastInfo info) {
			showTrackInfo(this.item, info);
		}

		@Override
		public void setDownloadProgress(ShoutcastInfo progress) {
		}
	}

	private class MetadataCallback implements AsyncTaskCallback<IcyTags> {
		final AudioItem item;

		MetadataCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onPostExecute(final IcyTags tags) {
			infoTask = null;
			pendingTrackItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3); // hide progress dialog
						fillTrackInfo(item, null);
						if (tags != null) {
							trackInfoArtist = tags.artist;
							trackInfoAlbum = tags.album;
							trackInfoYear = tags.year;
						}
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}

		@Override
		public void setDownloadProgress(IcyTags progress) {
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's playlist is the same as this screen's,
		// according to Playlist.isSame.
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	private SharedPreferences getPrefs() {
		// Uses a fixed preferences name that does not depend on this class, so the modes stay the
		// same across recreation.
		return this.getSharedPreferences(
				"com.dalrovik.sinach.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; an unknown stored name makes valueOf throw. The
	 * playlist and service fallbacks apply only when no preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the player state and
	 * current track, in this activity's private preferences. updateAdapter reads listIndex back to
	 * restore the scroll.
	 */
	private void savePlaylistState() {
		int currentIndex = 0;
		if (layoutManager != null) {
			currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static slot before starting the SAVE action,
	 * which then writes it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dalrovik.sinach.Audio539050.PlaylistManager.action.SAVE", null, this,
				Audio539050_PlaylistManager.class);
		intent.putExtra("com.dalrovik.sinach.PlaylistManager.extra.FILENAME",
				"Audio539050_playlist.json");
		Audio539050_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Swaps in the progress layout when the menu item exists, otherwise defers through
	 * startProgressWhenReady until onCreateOptionsMenu.
	 */
	private void showRefreshOption() {
		boolean startWhenReady;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startWhenReady = false;
		} else {
			// show once the menu item exists
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Restores the plain menu item and cancels any deferred spinner.
	 */
	private void hideRefreshOption() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The running flag keeps the task from being posted twice; hideProgress clears it.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.period);
				blinkTimer.running = true;
			}
		}
	}

	// stops blinking and leaves the current time visible
	void hideProgress() {
		// Nothing happens until the time view has been looked up, so the timer keeps running until
		// then.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// a newly filled track info dialog opens at its top
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	// drops the cached playback views, so they are looked up again
	void resetPlaybackViews() {
		titleView = null;
		currentTimeView = null;
		totalTimeView = null;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Looks the seek bar up on every call, because onStop drops it. For this playlist, it sets
	 * duration, position and labels, sets the title only when none is shown, starts polling while
	 * playing and attaches a seek listener. Otherwise it disables the bar and shows placeholders.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null) return;

		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String positionLabel;
				if (position != -1) {
					seekBar.setProgress(position);
					positionLabel = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					positionLabel = "0:00";
				}
				setCurrentTime(positionLabel);
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags seek, and only while the service plays this playlist;
					// programmatic progress updates are ignored.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(formatTime(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			this.hideProgress();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = title;
		if (this.titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Publishes an empty playlist carrying only path, update mode, modes and class name, then
	 * passes the resource array ids so the manager fills in the tracks and saves them to the JSON
	 * file. The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dalrovik.sinach.Audio539050.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio539050_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = "Audio539050/playlist_980335_850642_539050";
		playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio539050_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra(
				"com.dalrovik.sinach.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio539050_track_files);
		intent.putExtra(
				"com.dalrovik.sinach.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio539050_track_titles);
		intent.putExtra(
				"com.dalrovik.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio539050_track_descriptions);
		intent.putExtra(
				"com.dalrovik.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio539050_track_types);
		intent.putExtra("com.dalrovik.sinach.PlaylistManager.extra.FILENAME",
				"Audio539050_playlist.json");
		intent.putExtra(
				"com.dalrovik.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshOption();
	}

}
