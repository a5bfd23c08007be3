/*
 * Runs as an IntentService that handles load, expand, save and cancel requests for a Playlist one
 * at a time on its worker thread, and reports each outcome through local broadcasts. A load reads
 * a saved file through Playlist.PlaylistLoader and keeps the playlist only if the file is fresh.
 * An expand builds a larger Playlist from string-array resources with Playlist.PlaylistExpander,
 * and a save writes a Playlist back to a file. Expand and save work on the static last-loaded
 * Playlist, so a successful load or expand must come first. Every status change is stored in
 * shared preferences, which lets other components query progress through the static status
 * helpers.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** PLAYLIST MANAGER
 * 
 * Loads a Playlist from a file and expands it, saves a Playlist to a file. 
 */
public class Podcast30745_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance; the broadcasts read it for their EXTRA_STATUS value. The
	 * volatile fields here are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; load and expand check it after their work and report a
	 * cancelled status instead of a result.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by all instances of the service and outlives each one; it is set when a load or
	 * expand is broadcast, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	
	// Action prefix
	private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30745.PlaylistManager.";
	
	// Intent filter actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasted intents
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent data
	private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A value of zero or less disables the age check in loadPlaylist; when the extra is absent, a
	 * load falls back to DEFAULT_FRESH_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A save follows only when this is true and the filename is not empty; a null filename still
	 * reaches savePlaylist and ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Preferences
	public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	/**
	 * Preference key under which setStatus writes the enum name and readStatus reads it back.
	 */
	public static final String SAVED_STATUS_KEY = "STATUS";
	
	// Default file parameters
	public static final long DEFAULT_FRESH_MILLISECS = (long) 24 * 60 * 60 * 1000;		// Time before the saved Playlist becomes 
																						// stale (default 1 day)
	public static final long FORCE_LOAD_MILLISECS = 0;									// No age limit: the saved Playlist 
																						// is always loaded (force loading)	

	/** 
	 * Creates an IntentService using the name supplied.
	 */
	public Podcast30745_PlaylistManager() {
		super("Podcast30745_PlaylistManager");
	}

	/*
	 * Methods for clients
	 */
	/**
	 * Creates an intent for loading a Playlist 
	 * @param context
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast30745_PlaylistManager.class);
	    loadIntent.putExtra(EXTRA_FILENAME, filename);
	    // Zero makes loadPlaylist accept the file whatever its age, so this intent never yields
	    // STALE.
	    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, FORCE_LOAD_MILLISECS);
		return loadIntent;
	}	
	
	/**
	 * Returns the playlist only when it was read and is fresh. It returns null when the file is
	 * stale, missing or unreadable, and the status records which. Cancelled reads return null
	 * without changing the status, and failed reads record ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in the field so a cancel request or onDestroy can mark this read as cancelled from
		// the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read the saved file
				long nowMillis = System.currentTimeMillis();
				// The clock was read before loading, so the file's age is measured from when the
				// request started rather than when reading ended.
				loader.load(this, filename);
		
				// Check if loading was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Check if the loaded file is fresh
				long fileAge = nowMillis - loader.timestamp;
				// A non-positive limit skips the check. Example: a limit of 86,400,000 (one day)
				// and a timestamp one hour old give fileAge 3,600,000, which is fresh; a timestamp
				// in the future gives a negative age, which counts as stale.
				if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
					// The playlist is read only once freshness is known; a stale file is left
					// unread and null is returned.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// No File found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast, before any
		// writing starts.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Fail the process
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from a load, so a cancel request arriving now marks this saving
		// loader instead.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Every status change is both kept in memory and written through to shared preferences, so
	 * readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SAVED_STATUS_KEY, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	
		if (statusPrefs != null) { 
			SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();	
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is in place before the worker
				// thread moves on.
				statusPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Gets the current status of the playlist manager stored in the saved preferences.
	 * @return the current status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(SAVED_STATUS_KEY)) {
			// Only names written by saveStatus are expected here, since valueOf accepts nothing
			// but the enum's own constant names.
			status = PlaylistStatus.valueOf(statusPrefs.getString(SAVED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}
	
	/**
	 * Check if the playlist manager is currently loading a playlist. Includes expanding a playlist.
	 * @return a boolean indicating whether the playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = readStatus(contextWrapper);
		// Expanding counts as loading, so callers waiting for a playlist also wait for an expand.
		return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if the playlist manager is currently expanding a playlist.
	 * @return a boolean indicating whether the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = readStatus(contextWrapper);
		return (curStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if the playlist manager is currently saving a playlist.
	 * @return a boolean indicating whether the playlist is being saved.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving too, since an expand request may finish by saving its result.
		return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
	}
		
	
	/**
	 * Gets the last loaded Playlist.
	 * @return  the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Sets the loaded Playlist.
	 * @param loadedPlaylist the Playlist to set
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast30745_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Gets the action prefix used by the class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*
	 * IntentService methods
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load still pending or running is marked cancelled, but not while the status is SAVING,
		// so a write under way is left alone; any active expansion is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FRESH_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					// Fail the process
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// This local shadows the static field; the static copy is set only when
				// broadcastLoaded runs.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over any result: a playlist read just before the cancel
				// arrived is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					broadcastLoaded(filename, loadedPlaylist);
				} else {
					// The broadcast carries the status set by loadPlaylist, such as NOT_FOUND,
					// STALE or ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcastNotLoaded(filename);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				
				// Expansion starts from whatever the last load or expand stored; without one the
				// request fails with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				// Resource ids that are absent from the intent arrive as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					Resources resources = getResources();
					if (playlist != null && resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Set defaults for expansion
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							
							// The expander keeps the source playlist's id and title and copies its
							// author, link, description and image, so the expanded playlist
							// carries them over; the four arrays are passed together to addTracks.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expansion discards the built playlist and reports
				// CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// broadcastExpanded replaces the static loaded playlist, so a following save
					// or expand works on the expanded version.
					broadcastExpanded(expandedPlaylist);

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the checks in savePlaylist, which may turn it into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the running request; the loader and
			// expander are flagged and the service stops.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on to IntentService so it is queued for
		// onHandleIntent, where a cancel does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is updated only on a successful load broadcast.
			Podcast30745_PlaylistManager.setLoadedPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast30745_PlaylistManager.setLoadedPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which step failed or was cancelled from the status name; filename and
		// playlist id are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
