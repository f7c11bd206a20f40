/*
 * Runs playback for one playlist at a time: the PLAY, PAUSE, STOP, PREVIOUS and NEXT commands
 * drive a single MediaPlayer, created on first play and reset between tracks. Every change is
 * announced as a local broadcast. A PLAY for a playlist not yet held fires the caller's load
 * intent and waits until the static onPlaylistLoaded or onPlaylistExpanded posts that list to the
 * main thread. Assets play from the app's assets, other tracks from a cached download when
 * AudioCacheMap has one and otherwise from their uri; completion advances, and errors stop with a
 * message.
 */
package com.dalrovik.sinach;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the tracks of a playlist with MediaPlayer and reports its state through local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Playing, Preparing, Paused, Stopped }

	private static final String ACTION = "com.dalrovik.sinach.audio.action.";
	private static final String BROADCAST = "com.dalrovik.sinach.broadcast.";
	private static final String EXTRA = "com.dalrovik.sinach.extra.";

	// the running instance, for the playlist manager's static calls
	private static volatile AudioService instance;

	/**
	 * Position in ms to seek to once the next track is prepared; onPrepared clears it after use.
	 */
	public int startPosition;
	private Handler handler;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private boolean autoResume;
	/**
	 * Where STOP found the track, used by auto-resume; play clears it.
	 */
	private int stoppedPosition;
	// a PLAY that waits for its playlist to be loaded
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Tied to the main looper so playlist callbacks from other threads run on the main thread.
		handler = new Handler(Looper.getMainLooper());
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		handler.removeCallbacksAndMessages(null);
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A null intent or an unknown action does nothing.
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (getStopAction().equals(action)) {
			// Read before stop(), since afterwards the state is Stopped and getCurrentPosition
			// returns -1.
			stoppedPosition = getCurrentPosition();
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				int index = playlist.previous();
				if (index != -1) {
					play(index);
				}
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				int index = playlist.next(Playlist.AdvanceType.MANUAL);
				if (index != -1) {
					play(index);
				}
			}
		}
		// Not sticky: if the process is killed, the system does not restart the service to
		// redeliver anything.
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent) {
		int requested = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			// another playlist: have it loaded, play once onPlaylistLoaded brings it
			pendingPlaylistId = id;
			pendingIndex = requested;
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (load != null) {
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the pending request, so a later loaded list
					// won't start on its own.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		int index = resolveIndex(requested);
		// Same track means the playlist's current index holds an item matching currentItem by uri,
		// so a PLAY for the paused track resumes instead of restarting.
		boolean sameTrack = playlist.isCurrentIndex(index)
				&& AudioItem.isSame(currentItem, playlist.getItem(index));
		if (sameTrack && state == State.Paused) {
			player.start();
			setState(State.Playing);
			return;
		}
		// With auto-resume, replaying a stopped track starts where STOP left it. For example, a
		// stop at 42000 ms sets startPosition to 42000, which onPrepared seeks to.
		if (sameTrack && autoResume && state == State.Stopped && stoppedPosition > 0) {
			startPosition = stoppedPosition;
		}
		play(index);
	}

	private int resolveIndex(int requested) {
		if (requested >= 0) {
			return requested;
		}
		int current = playlist.getCurrentIndex();
		// A negative request means the current track, or the first one when none is current.
		return current >= 0 ? current : 0;
	}

	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			// When the index yields no item, playback stops instead.
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		stoppedPosition = 0;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		Intent changed = broadcast("TRACK_CHANGED");
		changed.putExtra(EXTRA + "TRACK_INDEX", index);
		send(changed);
		send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
				getNowPlayingText()));
		try {
			if (item.isAsset()) {
				// The descriptor is closed as soon as setDataSource has taken it.
				try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder))) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} else {
				String downloaded = AudioCacheMap.downloadedFile(item.uri);
				player.setDataSource(downloaded != null ? downloaded : item.uri);
			}
			// Preparing is set before prepareAsync, so isPrepared stays false until onPrepared.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			fail();
		}
	}

	private void stop() {
		if (player != null) {
			player.reset();
		}
		setState(State.Stopped);
	}

	private void fail() {
		player.reset();
		setState(State.Stopped);
		send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.error_unable_to_play_track, getNowPlayingText())));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Seeks only for a positive startPosition, and clears it so later tracks start at zero.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
		// -1 from next means no further track, so playback stops.
		if (index == -1) {
			stop();
		} else {
			play(index);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	public static void onPlaylistLoaded(Playlist p) {
		AudioService service = instance;
		if (service != null && p != null) {
			// Posted so takePlaylist runs on the main thread, like the start commands; while no
			// service runs, the call is dropped.
			service.handler.post(() -> service.takePlaylist(p));
		}
	}

	public static void onPlaylistExpanded(Playlist p) {
		onPlaylistLoaded(p);
	}

	// a loaded or expanded playlist: play a pending request for it, or replace the same list
	private void takePlaylist(Playlist p) {
		// A pending PLAY for this list wins: the list is taken and the requested index played.
		// Otherwise only a list the held one counts as the same replaces it, without interrupting
		// playback.
		if (p.id != null && p.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(p);
			play(resolveIndex(pendingIndex));
		} else if (playlist != null && playlist.isSame(p)) {
			int index = playlist.getCurrentIndex();
			// The old current index carries over only when the new list still has the playing
			// track there.
			if (currentItem != null && AudioItem.isSame(p.getItem(index), currentItem)) {
				p.setCurrentIndex(index);
			}
			setPlaylist(p);
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The playlist mirrors the player state so its other readers see it.
			playlist.playerState = newState;
		}
		send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	// takes a playlist without interrupting what plays
	public void setPlaylist(Playlist p) {
		playlist = p;
		if (p != null) {
			p.playerState = state;
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
		}
		// The position is broadcast even when nothing is prepared and no seek happens.
		send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
	}

	public boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		String title = currentItem.title;
		// Falls back to the uri when the title is null or empty.
		return title != null && !title.isEmpty() ? title : currentItem.uri;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public int getCurrentPosition() {
		// Both position and duration give -1 while no track is prepared.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode
				: Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
				: Playlist.ShuffleMode.SEQUENTIAL;
	}
}
