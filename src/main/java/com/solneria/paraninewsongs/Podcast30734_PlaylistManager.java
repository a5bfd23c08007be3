/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. onStartCommand runs first on the main thread and handles cancel at
 * once by setting flags on the running loader or expander. onHandleIntent then runs LOAD, EXPAND
 * or SAVE in queue order. Every status change is kept in memory and in SharedPreferences, so the
 * static query helpers can read it without the service. The static loadedPlaylist is filled by a
 * successful load or expand and is the input for later EXPAND and SAVE requests.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.solneria.paraninewsongs.Playlist.PlaylistExpander;
import com.solneria.paraninewsongs.Playlist.PlaylistLoader;
import com.solneria.paraninewsongs.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30734_PlaylistManager extends IntentService{

	
		private static final String ACTION_LOAD = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.action.EXPAND";		
		private static final String ACTION_SAVE = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.action.CANCEL";
		
		public static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
		private static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
		private static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		public static final String BROADCAST_PLAYLIST_LOADED = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_SAVED = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_ERROR = "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.broadcast.ERROR";
		
	    /**
	     * Volatile because onStartCommand and onDestroy touch these on the main thread while
	     * onHandleIntent uses them on the worker thread.
	     */
	    private volatile PlaylistLoader loader;		
		private LocalBroadcastManager broadcastManager;
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private volatile boolean cancelled;
		private volatile PlaylistExpander expander;
		
		/**
		 * Static, so it outlives each service instance for as long as the process lives; EXPAND
		 * and SAVE read it instead of taking a playlist in the intent.
		 */
		private static Playlist loadedPlaylist;	
		
public Podcast30734_PlaylistManager(){
			// IntentService uses this name for its worker thread.
			super("Podcast30734_PlaylistManager");			
		}
		
		static Intent createLoadIntent(Context context, String filename) {
			Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30734_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
			// extra gets the 24-hour default in onHandleIntent.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 			
			return intent;
		}
		
		/**
		 * Returns null when the playlist is stale, not found, unreadable, cancelled or flagged
		 * with an error. All but a cancel set a status here.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
			Playlist result = null;
			// Stored in the field so onStartCommand and onDestroy can cancel this load; the local
			// copy keeps one reference even if the field is replaced meanwhile.
			this.loader = new PlaylistLoader();
			PlaylistLoader loader = this.loader;
			if (loader != null) {
				PlaylistStatus failure = PlaylistStatus.ERROR_LOADING;
				try {
					long timeLoadStarted = System.currentTimeMillis();
					loader.load(this, filename); 
					
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Age of the saved data at load start, e.g. started 5000, timestamp 1000,
						// max 3000 gives diff 4000, so STALE; a timestamp later than the start
						// gives a negative diff and is also STALE.
						long diff = timeLoadStarted - this.loader.timestamp;
						if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else if (loader.hasFailed()) {
						setStatus(failure);
					}
					return result;
				} catch (FileNotFoundException e) {
					// A missing file reports NOT_FOUND; any other IOException keeps ERROR_LOADING;
					// both reach the setStatus below.
					failure = PlaylistStatus.NOT_FOUND;
				} catch (IOException e) {				
					e.printStackTrace();
				}
				setStatus(failure);
			}
			return result;
		}
		
		static PlaylistStatus readStatus(ContextWrapper context) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			// Same preferences file and key that saveStatus writes; UNKNOWN is returned when
			// nothing has been stored yet.
			SharedPreferences prefs = context.getSharedPreferences("com.solneria.paraninewsongs.Podcast30734.PlaylistManager", MODE_PRIVATE);
			if (prefs != null) {
				if (prefs.contains("STATUS")) {
					// valueOf throws if the stored string is not a PlaylistStatus name, so only
					// saveStatus should write this key.
					status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				}				
			}
			return status;
		}

		public static String getActionPrefix() {
			// Matches the ACTION_ and BROADCAST_ constants, not the EXTRA_ ones, which use a
			// shorter prefix.
			return "com.solneria.paraninewsongs.Podcast30734.PlaylistManager.";
		}
		
		static void setLoadedPlaylist(Playlist playlist) {
			// Lets callers provide the playlist that a later EXPAND or SAVE works on without a
			// LOAD.
			loadedPlaylist = playlist;
		}
		
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or no playlist fails at once with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While SAVING, onDestroy leaves the loader's state alone, so stopping the service does
		// not mark this save cancelled.
		setStatus(PlaylistStatus.SAVING);			
		
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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
	
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		// Set before any broadcast, because broadcastError and the NOT_LOADED broadcast send the
		// in-memory status as EXTRA_STATUS.
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {		
			Intent broadCastIntent = new Intent();
			broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadCastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadCastIntent);
		
	}

	private void saveStatus(String key, PlaylistStatus status) {		
		SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.Podcast30734.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must exist before the first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED; 
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel(); 
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
           
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, data older than 24 hours is treated as stale.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
        		return;
        	}
        	
        	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancel can come from the flag set in onStartCommand or from the loader or expander
            // state; any of them reports CANCELLED_LOADING even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
        	if (playlist != null) {
        			if (playlist != null) {
        				broadcastPlaylistLoaded(filename, playlist);
        			}
        	} else {
        		Intent broadCastIntent = new Intent();
    			broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadCastIntent.putExtra(EXTRA_STATUS, status.name());
    			broadCastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadCastIntent);    	
        	}
            
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlistToExpand = loadedPlaylist;		
			// EXPAND needs a playlist from an earlier load, expand or setLoadedPlaylist.
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = playlistToExpand.id;
        	// All four resource IDs must be sent; expandPlaylist passes each one straight to
        	// getStringArray.
        	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this check, e.g. flag true and no filename gives true, and
        	// savePlaylist then reports ERROR_SAVING.
        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	Playlist playlistExpanded = null;
        	// A cancel that arrived before expansion leaves playlistExpanded null, and the
        	// !cancelled test below stops a second error broadcast.
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistToExpand.id);    			
        	} else {
            	playlistExpanded = expandPlaylist(playlistToExpand, filesResID, titlesResID, descrResID, trackTypesResID);
        	}
        	// The expander was cancelled during addTracks or build, so its partial result is
        	// dropped.
        	if (expander != null && expander.isCancelled()) {
        	    // Cancelled
        	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, id);    			
        	    return;
        	}
        			        	
        	if (playlistExpanded != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is told first; the broadcast that follows also replaces
        		// loadedPlaylist with the expanded one.
        		AudioService.onPlaylistExpanded(playlistExpanded);
        		if (playlistExpanded != null) {
        		  broadcastPlaylistExpanded(playlistExpanded);
        		}
        		if (saveAfterExpanding) {
        			savePlaylist(playlistExpanded, filename);
        		}
        	} else if (!cancelled) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, id);    			
        	}
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Saves whatever loadedPlaylist holds now, which is null if nothing was loaded or
    		// expanded.
    		savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
    }

    private void broadcastError(String filename, String playlistID) {		
		Intent broadCastIntent = new Intent();		
		broadCastIntent.setAction(BROADCAST_ERROR);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed and how; filename and playlist
		// ID are added only when known.
		broadCastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadCastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadCastIntent);	
		
	}
		
	private Playlist expandPlaylist(Playlist playlistToExpand, int filesResID, int titlesResID, int descrResID, int trackTypesResID) {
		Playlist playlistExpanded = null;
		// Returns null only when there are no resources; other failures surface as exceptions from
		// the resource lookups or the expander.
		Resources resources = getResources();
        if (resources != null) {
            this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (expander != null) {
            	String[] filesRes = resources.getStringArray(filesResID);
            	String[] titlesRes = resources.getStringArray(titlesResID);
            	String[] descrRes = resources.getStringArray(descrResID);
            	String[] trackTypesRes = resources.getStringArray(trackTypesResID);
            	// Keeps the source playlist's metadata, while the tracks come from four parallel
            	// string arrays.
            	expander.description = playlistToExpand.description;
            	expander.link = playlistToExpand.link;
            	expander.author = playlistToExpand.author;
            	expander.imageUrl = playlistToExpand.imageUrl;
    			playlistExpanded = expander.addTracks(filesRes, titlesRes, descrRes, trackTypesRes).build();
            }
        }		
        return playlistExpanded;
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so a cancel reaches a load or expansion
		// still running on the worker thread.
		if (intent != null) {
    		final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		// Cancel any running load or expansion
        		cancelled = true;
                if (loader != null) {
                	loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // pending or running.
                stopSelf();
            }        	
        }
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {					
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so a receiver that calls getLoadedPlaylist gets this playlist.
		loadedPlaylist = playlist;
		broadCastIntent.putExtra(EXTRA_FILENAME, filename);
		broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadCastIntent);		
		
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadCastIntent);
		
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, which is correct only while the service keeps it up to date.
		return readStatus(context) == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		// True while a load or an expansion is marked in progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		// True while a save or an expansion is marked in progress.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
