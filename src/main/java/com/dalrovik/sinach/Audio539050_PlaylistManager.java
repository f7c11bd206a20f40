/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A cancel request is handled earlier, in
 * onStartCommand on the main thread, by flagging the loader or expander that the worker is using;
 * the worker checks those flags after each step. Each status change is stored both in a volatile
 * field and in shared preferences, so the static query methods can read the latest status from any
 * component. The static currentPlaylist carries the last loaded or expanded playlist between
 * requests, so an expand or save works on whatever the last load produced.
 */
package com.dalrovik.sinach;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports
 * the results through local broadcasts.
 */

public class Audio539050_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below starts with this prefix, but the extra keys do not.
	 */
	private static final String ACTION_PREFIX = "com.dalrovik.sinach.Audio539050.PlaylistManager.";
	private static final String ACTION_LOAD = "com.dalrovik.sinach.Audio539050.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalrovik.sinach.Audio539050.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalrovik.sinach.Audio539050.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalrovik.sinach.Audio539050.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalrovik.sinach.Audio539050.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dalrovik.sinach.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrovik.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalrovik.sinach.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalrovik.sinach.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalrovik.sinach.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalrovik.sinach.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrovik.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrovik.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrovik.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.dalrovik.sinach.Audio539050.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
  
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; load and expand check it once their work has finished.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader and expander are kept in fields so that onStartCommand and onDestroy can reach
	 * the one currently in use and cancel it.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Static, so it outlives the service instance that is destroyed once its queue is empty; a
	 * later expand or save request reads it.
	 */
	private static Playlist currentPlaylist; // current/last fully loaded/expanded playlist
	
	public Audio539050_PlaylistManager() {
		super("Audio539050_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service load the given playlist
	 * file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 turns off the staleness check, because loadPlaylist checks age only
		// when the value is positive.
		Intent rval = new Intent(ACTION_LOAD, null, context, Audio539050_PlaylistManager.class);
		rval.putExtra(EXTRA_FILENAME, filename);
		rval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rval;
	}

	/*
	 * Loads the playlist from the given file. A positive maxAgeMillis makes
	 * older playlists count as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rval = null;
		if (null != (this.loader = new Playlist.Loader())) {
			try {
				long now = System.currentTimeMillis();				
				// The time is read before loading, so the age is measured from the start of the
				// request.
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() 
						&& this.loader.state != Playlist.Loader.State.FAILED) {
					long age = now - this.loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms, a file stamped 30 minutes
					// ago has an age of 1,800,000 and counts as FRESH; a timestamp later than now
					// gives a negative age and counts as STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// loaded but does not count as fresh
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					rval = new Playlist(this.loader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent checks for
					// cancellation and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(rval);
				}
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rval;
	}	

	/*
	 * Reads the last status stored in the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
						Context.MODE_PRIVATE );
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// If the stored word matches no constant, valueOf throws IllegalArgumentException.
			String statusWord = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			rval = PlaylistStatus.valueOf(statusWord);
		}
		return rval;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}
	
	private void savePlaylist(Playlist toSave, String filename) {
		
		// A null or empty target is reported as a failed save with an error broadcast, and nothing
		// is written.
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.Loader(toSave);
		if (this.loader == null)
			return;
		
		try {
			// Setting the SAVING state lets onDestroy see that a write is in progress.
			this.loader.state = Playlist.Loader.State.SAVING;
			
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(
						new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)) );
				this.loader.write(dos);
				this.loader.state = Playlist.Loader.State.DONE;
			} catch (IOException iox) {
				this.loader.state = Playlist.Loader.State.FAILED;
				// FAILED is set before rethrowing so onDestroy will not cancel a finished save;
				// the outer catch reports the error. If flush or close fails, that exception also
				// lands in the outer catch; the stream is closed even when the flush fails.
				throw iox;
			} finally {
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			
			// Reached only when the write, the flush and the close have all succeeded.
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			
		} catch (IOException iox) {
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}
	
	private void setStatus(PlaylistStatus statusWord) {
		// The field is set before the preferences because broadcastError reads the field. commit
		// writes synchronously, so a static getStatus call that follows sees the new value.
		this.status = statusWord;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, statusWord.name());
				editor.commit();
			}				
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers call setStatus first to report the reason.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}    

	
	/**
	 * Playlist expanding on other thread
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Playlist loading on other thread. Includes expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		// Counts EXPANDING as loading. Like the other static queries, it reads the stored status,
		// which outlasts the service instance.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Playlist saving on other thread. Includes expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is loading, or saving while the status is not SAVING, is marked CANCELLED.
		// A save that is in progress under SAVING status is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.Loader.State.LOADING 
					|| loader.state == Playlist.Loader.State.SAVING)) {
			loader.state = Playlist.Loader.State.CANCELLED;
		}
		
		if (expander != null
				&& (expander.state == Playlist.Expander.State.PENDING
					|| expander.state == Playlist.Expander.State.EXPANDING)) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the maximum age defaults to one day, or 86,400,000 ms.
			// createLoadIntent always passes 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist pl = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, so a cancel that arrives during the load throws the result
			// away. An expander left in the field by an earlier cancelled expand also makes this
			// load count as cancelled.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (pl != null) {
				if( pl != null ) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The current playlist is replaced only on success, so a failed load keeps the
					// previous one.
					currentPlaylist = pl;
	
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
				// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or still
				// LOADING if the loader failed without throwing.
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			int titlesResId = 0, filesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			String filename = "";
			this.setStatus(PlaylistStatus.EXPANDING);
			// expand current playlist
			boolean saveAfterExpanding = false;
			// Expansion needs a playlist from an earlier load; without one, the request fails
			// straight away.
			Playlist plCurrent = currentPlaylist, plOut = null;
			if (plCurrent == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String strPlCurrentId = plCurrent.id;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, because "".equals(null) is false. With the flag
			// set, savePlaylist then rejects the null name with ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename)  
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, strPlCurrentId);
				return;
			} else if (plCurrent != null) {
				Resources res = getResources();
				// The new expander takes the current playlist's id, source and metadata, so the
				// expanded result keeps its identity.
				if (res != null && null != (expander = new Playlist.Expander(plCurrent.id, 
						plCurrent.source))) {
					String[] files = res.getStringArray(filesResId),
								titles = res.getStringArray(titlesResId),
								descriptions = res.getStringArray(descriptionsResId),
								trackTypes = res.getStringArray(trackTypesResId);
					
					expander.name = plCurrent.name;
					expander.author = plCurrent.author;
					expander.description = plCurrent.description;
					expander.category = plCurrent.category;
					
					plOut = expander.expand(files, titles, descriptions, trackTypes)
							.getResult();
				}
			}
			
			// Checked after expand returns, so a cancel from onStartCommand during expansion
			// throws the result away.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, strPlCurrentId);
				return;
			}

			if (plOut != null) {
				setStatus(PlaylistStatus.EXPANDED);
								
				// AudioService is notified before the broadcast and before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(plOut);
				
				if( plOut != null ) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = plOut;
	
					broadcast.putExtra(EXTRA_PLAYLIST_ID, plOut.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// The save runs on the same worker thread after the expanded broadcast, so the
				// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(plOut, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, strPlCurrentId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist; if none has been loaded, savePlaylist reports
			// ERROR_SAVING.
			this.savePlaylist(Audio539050_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME) );
		} else if (ACTION_CANCEL.equals(action)) {
			;	// there is code to handle this in onStartCommand
		}
	} // end of onHandleIntent()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander while the worker is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.Loader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
