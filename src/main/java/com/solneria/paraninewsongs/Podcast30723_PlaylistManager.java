/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, choosing the job from the incoming Intent's action. Load reads a cached file through
 * Playlist.PlaylistLoader and rejects it if too old. Expand builds a larger Playlist from the
 * in-memory one plus string-array resources. Save writes the in-memory Playlist to a file. Each
 * step records a PlaylistStatus through setStatus, which keeps it in a field and also persists it
 * to SharedPreferences so the static isLoading-style queries can read it from elsewhere. Results
 * go out as local broadcasts. Expand and save both need loadedPlaylist set first, by a load or by
 * setLoadedPlaylist.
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

/**
 * An {@link IntentService} subclass for managing Playlists on a background thread.
 */
public class Podcast30723_PlaylistManager extends IntentService {
	
	/**
	 * Common stem of every action and broadcast name, exposed through getActionPrefix; the extras
	 * use the separate EXTRA_PREFIX stem, so receivers must use these constants rather than build
	 * names from one prefix.
	 */
	private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30723.PlaylistManager.";
	
	private static final String ACTION_LOAD_PLAYLIST = 
	   ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND_PLAYLIST = 
	   ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE_PLAYLIST = 
	   ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL_PLAYLIST_MANAGER = 
	   ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_PREFIX = 
	   "com.solneria.paraninewsongs.PlaylistManager.extra.";
	
	/**
	 * Resource IDs of string arrays read by the expand action; each defaults to 0 when the intent
	 * omits it.
	 */
	private static final String EXTRA_FILES_RES_ID = 
	   EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = 
	   EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
	   EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
	   EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME = 
	   EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_STATUS = 
	   EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = 
	   EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Honoured only when the expand intent also carries a non-empty filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
	   EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// An optional extra for the load action: the maximum age in milliseconds of a Playlist
	// file that may be used. A value of 0 or less accepts a Playlist of any age.
	private static final String EXTRA_MAX_AGE_MILLISECS = 
	   EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // Defaults to 24 hours
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used as the load age limit when the intent has
	 * no max-age extra.
	 */
	private static final long DAY_IN_MILLISECS = 86400000L;
	
	// Broadcast actions.
	private static final String BROADCAST_ACTION_PREFIX = 
	   ACTION_PREFIX + "broadcast.";
	
	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * in this app process see it.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
	   BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
	   BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
	   BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
	   BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ACTION_ERROR = 
	   BROADCAST_ACTION_PREFIX + "ERROR";
	
	
	
	// Data
	
	private static Playlist loadedPlaylist; // In-memory copy of the Playlist last loaded or expanded,
	                                        // returned by getLoadedPlaylist().
	
	// Kept so that a cancel request or onDestroy() can stop a running load, save or expansion.
	private volatile Playlist.PlaylistLoader fileStore;
	
	/**
	 * Set by the expand action; a cancel intent or onDestroy calls cancel() on it while it is in
	 * use.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a cancel intent and never cleared, so later load and expand requests handled by
	 * the same service instance also report cancellation.
	 */
	private volatile boolean cancelled;
	

	// Constructor
 	public Podcast30723_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Podcast30723_PlaylistManager");
	}
	
	
   /**
    * Passes a max age of 0, so this load accepts a cached file of any age instead of the 24-hour
    * default.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast30723_PlaylistManager.class);
      loadIntent.putExtra(Podcast30723_PlaylistManager.EXTRA_FILENAME, filename);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return loadIntent;
   }
	
	
	/**
	 * Returns null whenever no usable Playlist was read (stale, missing, failed, cancelled, I/O
	 * error), and sets the matching status in every case except a plain cancellation, which leaves
	 * the LOADING status for onHandleIntent to replace. The loader is stored in the field so a
	 * cancel intent can reach it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) { // Used by PlaylistManager only
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
         try {
            // The time is taken before load() runs, so the age is measured from when the request
            // started. Example: a timestamp of 1,000 and a current time of 90,001,000 give an age
            // of 90,000,000, which is over 86,400,000, so the result is STALE.
            long currTimeMillis = System.currentTimeMillis();
            fileStore.load(this, filename);
            if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
               // Check whether the Playlist is older than the allowed maximum age
               long playlistAge = currTimeMillis - fileStore.timestamp;
               // A negative age (timestamp later than now) is also treated as stale whenever a
               // positive limit is set.
               if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                  // Too old: report it as STALE rather than using it.
                  playlist = null;
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  // The Playlist is read only after the age check passes, and AudioService is told
                  // before the caller broadcasts the result.
                  playlist = fileStore.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (fileStore.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException exc) {
            // This catch must come before the IOException catch because FileNotFoundException is
            // its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException exc2) {
            exc2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
		}
		return playlist;
	}
	
	
	
	/**
	 * Reads the preferences file that writeStatus writes and returns UNKNOWN if no status was ever
	 * stored. The stored string must be an enum constant name, which writeStatus guarantees by
	 * storing status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	   PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   SharedPreferences prefs = contextWrapper.getSharedPreferences("com.solneria.paraninewsongs.Podcast30723.PlaylistManager", MODE_PRIVATE);
	   String statusString;
	   if (prefs != null && prefs.contains("STATUS")) {
	      statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	      status = PlaylistStatus.valueOf(statusString);
	   }
	   return status;
	}
	
	
	
	public static String getActionPrefix() {
	   return ACTION_PREFIX;
	}
	
	
	/**
	 * Lets other components supply the Playlist that expand and save operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * On a null Playlist or a null or empty filename, and on an IOException from save, control
	 * falls through to ERROR_SAVING and an error broadcast. Only a successful save returns early
	 * with SAVED and a saved broadcast. fileStore is replaced by a loader that wraps the Playlist
	 * being written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
		   setStatus(PlaylistStatus.SAVING);
	      fileStore = new Playlist.PlaylistLoader(playlist);
	      if (fileStore == null) {
	         return;
	      }
	      try {
   			fileStore.save(this, filename);
   			setStatus(PlaylistStatus.SAVED);
   			broadcastPlaylistSaved(filename);
   			return;
	      }
	      catch (IOException exc) {
	         exc.printStackTrace();
	      }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
	}
	
	
	
	/**
	 * commit() writes synchronously, so the persisted status is current by the time this returns.
	 */
	private void setStatus(PlaylistStatus status) {
	   this.status = status;
	   writeStatus("STATUS", status);
	}
	
	
	
	private void broadcastPlaylistSaved(String filename) {
	   Intent savedIntent = new Intent();
      savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(savedIntent);
	}
	
	
	
	private void writeStatus(String key, PlaylistStatus status) {
      // Persist the status to the Preferences store also
      SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.Podcast30723.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }      
	}
	
	
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	   Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Put the indication of what went wrong in the error report.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * 
	 * @return the Playlist last loaded or expanded, or null if there is none.
	 */
	static Playlist getLoadedPlaylist() {
	   return loadedPlaylist;
	}
	
	
	/**
	 * These queries read the persisted status, so they report the last recorded state even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
	   return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	
	static boolean isLoading(ContextWrapper contextWrapper) {
	   PlaylistStatus currStatus = readStatus(contextWrapper);
	   // EXPANDING counts as loading here and as saving in isSaving.
	   return currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper contextWrapper) {
	   PlaylistStatus currStatus = readStatus(contextWrapper);
	   return currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager, and the service lifecycle runs onCreate
		// before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// While a save is in progress the loader's state is left alone; otherwise a pending or
		// running loader is marked CANCELLED. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action) ) {
			   setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					// Try loading the cached Playlist.
					Playlist cachedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a Playlist read before the
					// cancel arrived is discarded. The expander can remain from an earlier expand
					// in this instance, so its cancelled state counts too.
					if (cancelled || 
							(fileStore != null && fileStore.isCancelled()) ||
							(expander != null && expander.isCancelled())
							) {
					   setStatus(PlaylistStatus.CANCELLED_LOADING);
					   broadcastError(filename, null);
					}
					else if (cachedPlaylist == null) {
					   // Broadcast that the Playlist was not loaded
				      Intent broadcastIntent = new Intent();
				      // Sent for STALE, NOT_FOUND or ERROR_LOADING, with that status attached so
				      // receivers can decide to refetch.
				      broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	               // Put the indication of what went wrong in the error report.
	               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				      broadcastManager.sendBroadcast(broadcastIntent);
					}
					else { // cachedPlaylist != null
					   if (cachedPlaylist != null) {
						   // Broadcast that the Playlist was loaded
					      Intent broadcastIntent = new Intent();
					      broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					      // Stored before broadcasting, so a receiver calling getLoadedPlaylist
					      // sees the new Playlist.
					      setLoadedPlaylist(cachedPlaylist);
					      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, cachedPlaylist.id);
					      broadcastManager.sendBroadcast(broadcastIntent);
					   }
				   }
				}
				else { // Can't load a Playlist without a filename
				   setStatus(PlaylistStatus.ERROR_LOADING);
				   broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			   // Expansion starts from the in-memory Playlist, and its id is kept for the error
			   // broadcasts below.
			   setStatus(PlaylistStatus.EXPANDING);
			   Playlist expandedPlaylist = null;
			   Playlist playlist = getLoadedPlaylist();
			   if (playlist != null) {
			      String playlistId = playlist.id;
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descnsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean hasFilename = !"".equals(filename);
               boolean saveAfterExpanding = hasFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			      if (cancelled) {
			         expandedPlaylist = null;
			         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			         broadcastError(null, playlist.id);
			      }
			      else {
   		         if (playlist != null) {
   		            Resources resources = getResources();
   		            if (resources != null) {
                     // The new Playlist keeps the loaded one's id, title, author, image URL, link
                     // and description; the four resource arrays are passed to addTracks in this
                     // order.
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (expander != null) {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descns[] = resources.getStringArray(descnsResId);
                        String trackTyps[] = resources.getStringArray(trackTypsResId);
                        
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.link = playlist.link;
                        expander.description = playlist.description;
                        expandedPlaylist = expander.addTracks(files, titles, descns, trackTyps).build();
                     }
   		            }
   		         }
			      }
			      // Checked before the result, so a Playlist that was built while a cancel arrived
			      // is still dropped.
			      if (expander != null && expander.isCancelled()) {
			         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			         broadcastError(null, playlistId);
			      }
			      else if (expandedPlaylist != null) {
			         setStatus(PlaylistStatus.EXPANDED);

			         AudioService.onPlaylistExpanded(expandedPlaylist);
			         
			         // Broadcast that the Playlist was expanded
			         if (expandedPlaylist != null) {
			            Intent expandedIntent = new Intent();
			            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Replaces loadedPlaylist, so later expand or save requests work on the
			            // expanded version.
			            setLoadedPlaylist(expandedPlaylist);
			            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            broadcastManager.sendBroadcast(expandedIntent);
			         }
			         
			         // Save to file if requested
			         if (saveAfterExpanding) {
			            // The save runs after the expanded broadcast, and its SAVING and then
			            // SAVED or ERROR_SAVING status overwrites EXPANDED.
			            savePlaylist(expandedPlaylist, filename);
			         }
			      }
			      else if (!cancelled) {
	               // Skipped when cancelled, because the cancelled branch above has already set
	               // the status and broadcast.
	               setStatus(PlaylistStatus.ERROR_EXPANDING);
	               broadcastError(null, playlistId);
			      }
			   }
			   else { // Nothing to expand
			      // No loaded Playlist, so the error carries neither a filename nor an id.
			      setStatus(PlaylistStatus.ERROR_EXPANDING);
			      broadcastError(null, null);
			   }
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			   // savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING when it
			   // is not.
			   setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
			   // Cancelling is handled in onStartCommand().
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         // A cancel is acted on here because onStartCommand runs on the main thread as soon as the
         // intent arrives. onHandleIntent processes queued requests one at a time, so it would
         // only see the cancel after the running task finished.
         if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
               fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent is still queued by super, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
	}
}
