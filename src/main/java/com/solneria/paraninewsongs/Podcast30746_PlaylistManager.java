/*
 * Runs playlist loading, expanding and saving as queued background requests, one at a time, on the
 * IntentService worker thread. Each request first records its progress through updateStatus, which
 * also writes the status to shared preferences. Other components can then query that status
 * through the static helpers without holding the service. A load stores its result in the static
 * currentPlaylist, which later expand and save requests read. Results go out as local broadcasts,
 * and a cancel request is acted on in onStartCommand as soon as it arrives rather than waiting in
 * the queue.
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

public class Podcast30746_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance: a successful load or expand replaces it,
	 * and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread; volatile makes the
	 * change visible. Nothing in this class resets it.
	 */
	private volatile boolean cancelled;	
	/**
	 * The loader and expander are assigned on the worker thread but inspected by onDestroy and
	 * onStartCommand on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status written by updateStatus; broadcastError and the not-loaded
	 * broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	
	
	private  static final String SHARED_PREFERENCES_NAME = "com.solneria.paraninewsongs.Podcast30746.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Each action and broadcast name is the shared prefix plus a suffix, for example the prefix
	 * followed by "action.CANCEL".
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";	
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";    
	
	static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
				
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		
	static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
			
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";	
	
	public Podcast30746_PlaylistManager() {
		super("Podcast30746_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {	
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30746_PlaylistManager.class);    
		intent.putExtra(EXTRA_FILENAME, filename);
	    // A maximum age of 0 turns off the staleness check in loadPlaylist, so loads started
	    // through this intent accept a playlist of any age.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	    return intent;
	}
			
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader cancelled or
	 * failed. A loader that cancelled leaves the status at LOADING; one that failed sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
						
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {  				
				// The time is taken before loading, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
		    	playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { 
					// For example, with a maximum age of 86,400,000 and a file stamped 90,000,000
					// ms before now, the age exceeds the limit, the status becomes STALE and null
					// is returned.
					final long age = now - playlistLoader.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMillisecs > 0l && (age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						updateStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before the caller broadcasts
						// that it has loaded.
						AudioService.onPlaylistLoaded(playlist);
					}					
				}									
				else if (playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
	    return playlist;
	}
	
	/**
	 * Reads the persisted status rather than a live field, so it works from any context even when
	 * no service instance exists. It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;		
	    final SharedPreferences settings =  contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
	    if (settings != null && settings.contains(KEY_STATUS)) {			    	
	    	result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }	    
	    return result;
	}	
	
    public static String getActionPrefix() {
    	return "com.solneria.paraninewsongs.Podcast30746.PlaylistManager.";
    }
    
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}	
    
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try { 
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
			    broadcastPlaylistSaved(filename);
			    // The early return keeps a successful save from reaching the error path below.
			    return;
			}						
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);        
	}

	private void updateStatus(final PlaylistStatus newStatus) {
		// The field is set first, so a broadcastError sent right after this call reports the new
		// status.
		status = newStatus;
		persistStatus(KEY_STATUS, status);
	}	
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);			
	}
	
	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings =  getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id are added only
	 * when they are known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last request handled even from
	 * another component.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {		
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {		
		final PlaylistStatus statusCopy = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == statusCopy || PlaylistStatus.EXPANDING == statusCopy;		
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {		
		final PlaylistStatus statusCopy = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == statusCopy || PlaylistStatus.EXPANDING == statusCopy;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		// Every broadcast helper uses this manager. The framework calls onCreate before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running load, but let a running save finish
		if (status != PlaylistStatus.SAVING 
			&& playlistLoader != null
		    && (playlistLoader.isPending() || playlistLoader.isRunning())) {						    
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, a running expander is cancelled whatever the current status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {			    			
			playlistExpander.cancel();
		}
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before any work, so isLoadingOrExpanding reports true for
				// the whole load.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					// A playlist that loaded is still discarded if the cancel flag is set or
					// either worker reports cancellation; the request then ends as
					// CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader stopped by cancelling.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist kept by an earlier load or expand; with none,
				// the request fails at once.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {									
					Playlist expanded = null;
					final String expandedId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when requested and the filename is not empty. A missing
					// filename still passes this test, and savePlaylist then rejects it as
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
									
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {						
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The expander starts with the current playlist's id and title;
								// the rest of its metadata is copied below.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesResId);   
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.description = playlist.description;
									playlistExpander.link = playlist.link;							
									
									// The four arrays are passed as parallel lists of track
									// fields, and build produces the expanded playlist.
									expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();									
								}
							}
						}
					}						
									
					// A cancellation seen after building wins over any result that was produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					}
					else if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first, then the current playlist is replaced and
						// the broadcast sent; a save, if requested, comes last.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);											
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}						
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, so isSavingOrExpanding is true from this point
				// until the save ends.
				updateStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// See onStartCommand to handle cancellation
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// This runs on the main thread as soon as the cancel arrives, while onHandleIntent would
		// see it only after the queued work. It marks the running loader cancelled, cancels the
		// expander and stops the service.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The superclass still queues this intent; for a cancel, onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
