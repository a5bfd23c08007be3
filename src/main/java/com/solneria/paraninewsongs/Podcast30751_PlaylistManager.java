/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, chosen by the intent's action string. Each outcome is reported as a LocalBroadcastManager
 * broadcast with a status extra. Load and expand store their result in the static current
 * playlist, and expand and save read it, so they need a successful load (or setCurrentPlaylist)
 * first. Every status change is also committed to SharedPreferences, so the static readers can
 * query progress from any component. A cancel intent is handled on the main thread in
 * onStartCommand and reaches the running work through volatile fields.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30751_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX							= "com.solneria.paraninewsongs.Podcast30751.PlaylistManager.";
	private static final String BROADCAST_PREFIX						= "com.solneria.paraninewsongs.Podcast30751.PlaylistManager.broadcast.";
	private static final String ACTION_LOAD_PLAYLIST 					= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST 					= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL 							= ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE	 							= ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED				= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED				= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED				= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR				= BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PLAYLIST_FILENAME 				= "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_SOURCE_ID 				= "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS 					= "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS		= "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PODCAST_FILES_RES_ID 				= "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PODCAST_TITLES_RES_ID 			= "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PODCAST_TRACK_TYPES_RES_ID 		= "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_PODCAST_DESCRIPTIONS_RES_ID 		= "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Preferences file name is ACTION_PREFIX without its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES	 		= ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String SAVE_AFTER_EXPANDING_KEY				= "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY								= "STATUS";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	volatile private PlaylistStatus status 					= PlaylistStatus.UNKNOWN;
    volatile private PlaylistLoader loader;
    volatile private PlaylistExpander expander;
	volatile private boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;

    public Podcast30751_PlaylistManager() {
        super("Podcast30751_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
	    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast30751_PlaylistManager.class);
	    intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
	    intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
	    return intent;		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when loading succeeded, was not cancelled and the file is fresh
	 * enough; otherwise returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// Stored in the field as well so a cancel arriving in onStartCommand can reach this loader
		// while load() runs.
		PlaylistLoader loader = this.loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();			
				loader.load(this, filename);
				
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load sets no status here; onHandleIntent detects the cancel and
				// reports it.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMilliSecs 86,400,000, an age of 90,000,000 gives STALE
					// and null, and a negative age (timestamp ahead of the clock) is also STALE.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist before the caller sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					
					} else {
						setStatus(PlaylistStatus.STALE);					
					}
				}
			
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {		

		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for saving; onDestroy leaves it uncancelled while status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so it can flag cancellation while the
		// worker is still busy with an earlier intent. The cancel intent is still queued by super
		// and is ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist;
				final String PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Default of one day (24 × 60 × 60 × 1000 = 86,400,000 ms) applies when the intent
				// has no max-age extra.
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (PLAYLIST_FILENAME == null || "".equals(PLAYLIST_FILENAME)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(PLAYLIST_FILENAME, null);
					
				} else {
					playlist = loadPlaylist(PLAYLIST_FILENAME, MAX_AGE_MILLISECS);
					
					// Cancellation is checked first, so a playlist that did load is discarded if a
					// cancel arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(PLAYLIST_FILENAME, null);
					
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status carries the reason set by loadPlaylist, such as NOT_FOUND, STALE
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
						broadcaster.sendBroadcast(broadcastIntent);						
					
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers calling getCurrentPlaylist see the new
						// playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_SOURCE_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Local copy shadows the static field, so a concurrent setCurrentPlaylist cannot
				// change it partway through.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistID = currentPlaylist.id;
				// Callers must supply all four array resource IDs; the default 0 is not a valid
				// resource, and getStringArray throws Resources.NotFoundException for it.
				int podcastFilesResID = intent.getIntExtra(EXTRA_PODCAST_FILES_RES_ID, 0);
				int podcastTitlesResID = intent.getIntExtra(EXTRA_PODCAST_TITLES_RES_ID, 0);
				int podcastDescriptionsResID = intent.getIntExtra(EXTRA_PODCAST_DESCRIPTIONS_RES_ID, 0);								
				int podcastTrackTypesResID = intent.getIntExtra(EXTRA_PODCAST_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// An empty filename disables saving; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean doSave = !"".equals(playlistFilename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false) : false;

				// The flag stays set from an earlier cancel intent handled by onStartCommand.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);

				} else if (currentPlaylist != null) {
					Resources res = getResources();
	
					if (res != null) {					
						expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

						if (expander != null) {
							String[] podcastFiles =  res.getStringArray(podcastFilesResID);
							String[] podcastTitles =  res.getStringArray(podcastTitlesResID);
							String[] podcastDescriptions =  res.getStringArray(podcastDescriptionsResID);
							String[] podcastTrackTypes =  res.getStringArray(podcastTrackTypesResID);

							expander.description = currentPlaylist.description;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							// Shuffle, repeat and the current index are copied so playback
							// continues at the same position in the expanded list.
							expander.currentIndex = currentPlaylist.getCurrentIndex();
							expander.repeatMode = currentPlaylist.repeatMode;

							playlist = expander
								.addTracks(podcastFiles, podcastTitles, podcastDescriptions, podcastTrackTypes)
								.build();
						}						
					}
				} 
			
				// A cancel during build() wins over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the expanded playlist, which is also published just
					// below.
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast so receivers read the expanded list.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_SOURCE_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);

					// Saving happens after the expanded broadcast, so any SAVED or ERROR broadcast
					// follows it.
					if (doSave) {
						savePlaylist(playlist, playlistFilename);
					}

				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);									
					broadcastError(null, playlistID);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlistToSave, playlistFilename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the persisted status, so it works without a service instance and returns the last
	 * status written even after the service stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field feeds the status extra of later broadcasts, and the preference feeds readStatus in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        
		if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
            	editor.putString(key, status.name());
            	// commit() writes synchronously, so the status is stored before any broadcast that
            	// follows.
            	editor.commit();
            }
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Takes its status extra from the field, so callers set the status first; either identifier is
	 * left out when null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_SOURCE_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

    @Override
    public void onDestroy() {
    	// A loader is cancelled only while it is running or pending, and not while status is
    	// SAVING, so an in-progress save is not flagged cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
       super.onDestroy();
    }

	/**
	 * Gives other classes the prefix the action strings are built from.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
