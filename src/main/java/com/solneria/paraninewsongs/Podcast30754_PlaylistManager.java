/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the Intent action. A load reads a
 * saved file through Playlist.PlaylistLoader and checks its age, an expand builds a new playlist
 * from the shared one plus string-array resources through Playlist.PlaylistExpander, and a save
 * writes the shared playlist. The current phase is kept in the status field and copied into
 * private SharedPreferences, so the static is...() helpers can read it from other components. A
 * cancel Intent is caught in onStartCommand before it is queued, and it sets flags that the
 * running job checks; loaded and expanded results replace the static sharedPlaylist.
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

public class Podcast30754_PlaylistManager extends IntentService {

	// Actions for Intents sent to PlaylistManager
	public static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30754.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";  
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

	    
	// Actions for Broadcasts sent by PlaylistManager to notify listeners that task completed
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	
	// Extras we expect to find in Intents
	private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.extra.";
	/**
	 * Read as a long: buildLoadIntent sends 0, which turns off the age check in loadPlaylist,
	 * while an Intent without this extra falls back to one day (86400000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * These four extras hold resource ids of string arrays and are read with getIntExtra, so a
	 * missing one reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Not-loaded and error broadcasts carry status.name() here, so receivers can tell which
	 * PlaylistStatus ended the job.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * The expand job saves only if this is true and the filename is not the empty string; a null
	 * filename still reaches savePlaylist, which then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	/**
	 * These are volatile because onStartCommand and onDestroy read or write them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel Intent sets this flag, and nothing resets it, so it affects every later job
	 * handled by this service instance.
	 */
	private volatile boolean cancelled;  

	private LocalBroadcastManager localBroadcast;
	
	/**
	 * Static, so it outlives a single service instance and is shared through getSharedPlaylist and
	 * setSharedPlaylist; save and expand jobs use whatever it holds when they run.
	 */
	private static Playlist sharedPlaylist;
	
	
	/**
	 * Keeps the field used in broadcasts and the persisted copy read by readStatus in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
	}
	
	
	private void putStatus(final String key, final PlaylistStatus value) {
		// Must use the same preferences name and key as readStatus, which parses the stored enum
		// name back with valueOf.
		final SharedPreferences pref = this.getSharedPreferences("com.solneria.paraninewsongs.Podcast30754.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor e = pref.edit();
			if (e != null) {
				e.putString(key, value.name());
				e.commit();
			}
		}
	}
	
	
	// Builds an Intent that asks PlaylistManager to load a playlist
	static Intent buildLoadIntent(final Context c, final String playlistName) {
		final Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Podcast30754_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistName);
		// A max age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	static boolean isExpanding(final ContextWrapper callingContext) {
		return readStatus(callingContext) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Podcast30754_PlaylistManager() {
		super("Podcast30754_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent i, final int flags, final int startId) {
		if (i != null) {
			final String action = i.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would see it only
			// after the running job ends; marking the loader CANCELLED and cancelling the expander
			// lets the worker notice it mid-job.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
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
		
		// Every Intent, including a cancel, is passed on and queued, and onHandleIntent does
		// nothing for a cancel.
		return super.onStartCommand(i, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlistBuiltFromSavedState = null;
				if ((filename != null) && !"".equals(filename)) {
					playlistBuiltFromSavedState = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, through both the service flag and
					// each worker's own state, so a cancel that arrives late reports
					// CANCELLED_LOADING even if a playlist came back.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlistBuiltFromSavedState != null) {
							// The broadcast also stores this result as the shared playlist used by
							// later expand or save jobs.
							broadcastPlaylistLoaded(filename, playlistBuiltFromSavedState);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is reported as a load error, and no file is
					// touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expanding starts from the playlist left by an earlier load or by
				// setSharedPlaylist; if there is none, the job ends in ERROR_EXPANDING at the
				// outer else.
				final Playlist playlist = getSharedPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
	                        // A new expander is made for each job, and keeping it in the field
	                        // lets onStartCommand and onDestroy cancel it while addTracks runs.
	                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                        if (expander != null) {
	       						final String[] files = res.getStringArray(filesResId);
	   							final String[] titles = res.getStringArray(titlesResId);
	   							final String[] descriptions = res.getStringArray(descriptionsResId);
	   							final String[] trackTypes = res.getStringArray(trackTypesResId);
	   							// The constructor takes only the id and title, so the rest of the
	   							// shared playlist's metadata is copied across here.
	   							expander.link = playlist.link;
	   							expander.author = playlist.author;
	   							expander.description = playlist.description;
	   							expander.imageUrl = playlist.imageUrl;
	   							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                        }
						}
					}
					// The expander's own cancel state takes priority over a built result, so a
					// cancel that arrives during addTracks ends in CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and the broadcast makes this
						// playlist the shared one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds when this job runs; a null playlist, or a
				// null or empty filename, ends in ERROR_SAVING.
				savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	// Returns null if the file is not found, can't be read, is stale, or loading was cancelled
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try { 
        		// The clock is read before load, so the age is measured from the start of this
        		// attempt.
        		final long lastChecked = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			final long age = lastChecked - loader.timestamp;
        			// Example: with maxAgeMillisecs 86400000 and a file stamped 90000000 ms
        			// earlier, the age is over the limit, so the status is STALE and p stays null.
        			// A timestamp in the future gives a negative age and is also stale.
        			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
          				setStatus(PlaylistStatus.STALE);
                	} else {	    
        				// AudioService hears of a fresh load here, before onHandleIntent
        				// broadcasts it.
        				p = loader.read(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(p);
        			}
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e1) {
        		// FileNotFoundException is caught before IOException, which it extends, so a
        		// missing file gives NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e2) {
        		e2.printStackTrace();
  				setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
		return p;
	}
	
	
	private void savePlaylist(final Playlist p, final String filename) {
    	if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so only the SAVING check in onDestroy keeps a
			// running save from being marked cancelled.
			loader = new Playlist.PlaylistLoader(p);
  			if (loader != null) {
  				try {
  					loader.save(this, filename);
  					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the ERROR_SAVING path; every other route, including a
					// failed write, falls through to it.
					return;
  				} catch (IOException e3) {
  					e3.printStackTrace();
  				}
	        }
    	}
      	
      	setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(filename, null);
	}

	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlistBuiltFromSavedState) {
		if (playlistBuiltFromSavedState != null) {
			final Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is set before sending, so receivers that call getSharedPlaylist get
            // this playlist; only its id travels in the Intent.
            sharedPlaylist = playlistBuiltFromSavedState;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlistBuiltFromSavedState.id);
  			localBroadcast.sendBroadcast(i);
		}
	}


	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is NOT_FOUND, STALE or ERROR_LOADING.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
  		localBroadcast.sendBroadcast(i);
	}
	


	private void broadcastPlaylistExpanded(final Playlist playlistBuiltFromSavedState) {
		if (playlistBuiltFromSavedState != null) {
			final Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlistBuiltFromSavedState;
            i.putExtra(EXTRA_PLAYLIST_ID, playlistBuiltFromSavedState.id);
  			localBroadcast.sendBroadcast(i);
		}
	}


	private void broadcastSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
  		localBroadcast.sendBroadcast(i);
	}

	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when known, so receivers must allow for
		// either being absent.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(i);
	}


	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, a pending or running expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	static PlaylistStatus readStatus(final ContextWrapper callingContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = callingContext.getSharedPreferences("com.solneria.paraninewsongs.Podcast30754.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				// If the key is absent, the status stays UNKNOWN; valueOf throws
				// IllegalArgumentException if the stored text names no PlaylistStatus constant.
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	
	static void setSharedPlaylist(final Playlist p) {
		sharedPlaylist = p;
	}

}
