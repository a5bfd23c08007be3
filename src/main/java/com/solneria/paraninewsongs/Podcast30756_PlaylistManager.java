/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch from the intent action built on getActionPrefix(). Each step goes through
 * setStatus, which keeps the status in a field and commits it to shared preferences so the static
 * readStatus and is… helpers can report progress from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later EXPAND and SAVE requests work from. A CANCEL
 * intent is handled in onStartCommand, before the worker queue, by setting a flag and cancelling
 * the loader or expander in progress.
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

public class Podcast30756_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; broadcasts and onDestroy read it outside the worker thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND this
	 * instance handles reports a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * Held in fields so onStartCommand and onDestroy can cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Podcast30756_PlaylistManager() {
		super("Podcast30756_PlaylistManager");
	}

	/**
	 * The zero maximum age means a file loaded through this intent is never stale; the 24-hour
	 * default (86,400,000 ms) applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context c, String filepath) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				c, Podcast30756_PlaylistManager.class);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filepath);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed to open; the
	 * status is set to match, except for cancel.
	 */
	private Playlist loadPlaylist(String filepath, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			PlaylistStatus resultingStatus = PlaylistStatus.UNKNOWN;
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filepath);
				// A cancel returns before any status change, so the caller's cancel check decides
				// what to report. A failure reports ERROR_LOADING.
				if (loader.isCancelled()) return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// The clock is read before loading, so load time is not counted. Example: maxAge
				// 86,400,000 and a timestamp 25 hours old give age 90,000,000, over the limit, so
				// the status is STALE and null is returned. A future timestamp gives a negative
				// age and is also stale.
				long age = timeNow - (loader.timestamp);
				final long MAX_AGE_MILLISECONDS = maxAge;
				// a non-positive maximum age means the saved playlist never goes stale
				if (MAX_AGE_MILLISECONDS > 0 && (age < 0 || age > MAX_AGE_MILLISECONDS)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh file is read, and the audio service gets it before
					// onHandleIntent stores it as current.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				resultingStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				resultingStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Exceptions only choose a status, written once here; the UNKNOWN check keeps the
			// FRESH or STALE already set on the normal path.
			if (resultingStatus != PlaylistStatus.UNKNOWN) {
				setStatus(resultingStatus);
			}
		}

		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN; a stored string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.solneria.paraninewsongs.Podcast30756.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.solneria.paraninewsongs.Podcast30756.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty path or an IOException all end at ERROR_SAVING with an
	 * error broadcast; only a successful save reports SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		if (playlist != null && filepath != null && !"".equals(filepath)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy must leave it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				PlaylistStatus resultingStatus = PlaylistStatus.UNKNOWN;
				try {
					loader.save(this, filepath);
					resultingStatus = PlaylistStatus.SAVED;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (resultingStatus == PlaylistStatus.SAVED) {
					setStatus(resultingStatus);
					broadcastPlaylistSaved(filepath);
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filepath, null);
	}

	/**
	 * broadcastError reads the field, so callers set the status before broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filepath) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filepath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the static readers see the new status once setStatus
	 * returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.Podcast30756.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must allow either
	 * to be missing.
	 */
	private void broadcastError(String filepath, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", status.name());
		if (filepath != null) intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filepath); 
		if (playlistID != null) intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistID); 
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the committed value, not the field, so they report whatever was last saved until
	 * the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A waiting or running loader is marked cancelled, except while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOADING is set before the path check, so a null or empty FILENAME goes through
			// LOADING to ERROR_LOADING.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filepath = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
				final long MAX_AGE_MILLISECONDS = intent.getLongExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filepath == null || "".equals(filepath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
					return;
				}

				Playlist playlist = loadPlaylist(filepath, MAX_AGE_MILLISECONDS);
				// Any cancel, from the flag, the loader or an expander left from an earlier
				// EXPAND, wins over the result, even one already passed to the audio service.
				if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
					if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filepath);
							newIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent newIntent = new Intent();
						newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filepath);
						broadcastManager.sendBroadcast(newIntent);
					}

				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filepath, null);
				}
			}

			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Resources resources = null;
				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
				// without one it ends at ERROR_EXPANDING.
				Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = original.id;
				final int filesResID = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filepath = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
				// An empty FILENAME turns saving off, but a missing one leaves it on, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean savingNeeded = (!"".equals(filepath) && intent.getBooleanExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
				}

				else if (original != null) {
					resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							expander.title = original.title;
							expander.author = original.author;
							expander.description = original.description;
							expander.link = original.link;
							playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Reads the field, so a CANCEL arriving during addTracks or build is seen here and
				// wins over the built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);

				} else {
					if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded playlist, and this happens before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (savingNeeded) {
							savePlaylist(playlist, filepath);
						}
						
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			}

			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist original = currentPlaylist;
				final String filepath = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
				savePlaylist(original, filepath);
			}

			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so the cancel reaches work already running; the
			// CANCEL intent itself still goes on to onHandleIntent.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
        
        return super.onStartCommand(intent, flags, startId);
	}
	
}
