/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, driven
 * by intents whose action is LOAD, EXPAND, SAVE or CANCEL. Each job moves through PlaylistStatus
 * values via setStatus, which updates the instance field and commits the name to private
 * SharedPreferences, so the static query helpers can read progress from any component holding a
 * ContextWrapper. The last loaded or expanded playlist sits in a static field shared with other
 * components, and EXPAND and SAVE work from it, so a load or setCurrentPlaylist must supply it
 * first. Results go out as local broadcasts, and AudioService is also told directly about loads
 * and expansions. CANCEL is intercepted in onStartCommand on the main thread, which flags
 * cancellation and cancels the current loader or expander while the worker is still busy.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30771_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the public action names and the broadcast actions, and also the SharedPreferences
	 * file name where the status is stored.
	 */
	private static final String BASE_ID = "com.solneria.paraninewsongs.Podcast30771.PlaylistManager";
	
	public static final String ACTION_LOAD     = BASE_ID + ".action.LOAD",
			                   ACTION_EXPAND   = BASE_ID + ".action.EXPAND",
			                   ACTION_SAVE     = BASE_ID + ".action.SAVE",
			                   ACTION_CANCEL   = BASE_ID + ".action.CANCEL";

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it stays true for the rest of this service instance and later
	 * jobs in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onDestroy and onStartCommand cancel whichever one is
	 * current by setting its state.
	 */
	private volatile Playlist.PlaylistLoader    loader;
	private volatile Playlist.PlaylistExpander  expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError reads it to fill the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so other components can reach the playlist without parcelling it; written after a
     * successful load or expansion, and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

	public static String getPrefsName() {
		return BASE_ID + '.';
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not a
	 * PlaylistStatus constant name, which values written by setStatus always are.
	 */
	static PlaylistStatus getCurrentStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences
		    prefs = wrapper.getSharedPreferences(BASE_ID, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the latest job even from outside the
	 * running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getCurrentStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getCurrentStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getCurrentStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, instead of the one-day
	 * default used when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filePath) {
		final Intent intent = new Intent(
	    	ACTION_LOAD,
	    	null,
	    	context,
	    	Podcast30771_PlaylistManager.class
	    );
		intent.putExtra(MessageKeys.FILENAME, filePath);
		intent.putExtra(MessageKeys.MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}
	
	private static class MessageKeys {
		/**
		 * Inside this class BASE_ID means this nested constant, so extra keys get this prefix
		 * while broadcast names must qualify the outer one.
		 */
		public static final String BASE_ID = "com.solneria.paraninewsongs.PlaylistManager.";
		
		public static final String
		    STATUS     = BASE_ID + "extra.STATUS",
	        PLAYLIST_ID = BASE_ID + "extra.PLAYLIST_ID",
		    FILENAME    = BASE_ID + "extra.FILENAME",
			FILES_RES_ID = BASE_ID + "extra.FILES_RES_ID",
			TITLES_RES_ID = BASE_ID + "extra.TITLES_RES_ID",
			DESCRIPTIONS_RES_ID = BASE_ID + "extra.DESCRIPTIONS_RES_ID",
			TRACK_TYPES_RES_ID = BASE_ID + "extra.TRACK_TYPES_RES_ID",
			SAVE_AFTER_EXPANDING = BASE_ID + "extra.SAVE_AFTER_EXPANDING",
			MAX_AGE_MILLISECS = BASE_ID + "extra.MAX_AGE_MILLISECS";
		
		// Broadcast actions use the service's own prefix
		public static final String
		    PLAYLIST_LOADED         = Podcast30771_PlaylistManager.BASE_ID + ".broadcast.PLAYLIST_LOADED",
		    PLAYLIST_EXPANDED       = Podcast30771_PlaylistManager.BASE_ID + ".broadcast.PLAYLIST_EXPANDED",
		    PLAYLIST_NOT_LOADED     = Podcast30771_PlaylistManager.BASE_ID + ".broadcast.PLAYLIST_NOT_LOADED",
		    PLAYLIST_SAVED          = Podcast30771_PlaylistManager.BASE_ID + ".broadcast.PLAYLIST_SAVED",
		    ERROR                   = Podcast30771_PlaylistManager.BASE_ID + ".broadcast.ERROR";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once here and used by every broadcast; onHandleIntent runs only after onCreate,
		// so it is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write in progress is not marked cancelled by
		// the service stopping; pending or running loads are marked cancelled instead.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	public Podcast30771_PlaylistManager() {
		super("Podcast30771_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is young enough;
	 * otherwise returns null with status NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
	 * the load was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured against the moment the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filePath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long elapsedTime = now - loader.timestamp;
					// Example with a one-day limit of 86,400,000 ms: a timestamp two hours old
					// gives 7,200,000 and the playlist is read as FRESH; one 25 hours old, or one
					// later than now so the difference is negative, gives STALE. A limit of zero
					// or less skips the age test.
					if ((maxAgeMilliSecs <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMilliSecs))) {
						playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
                    }
					else
						setStatus(PlaylistStatus.STALE);
                }
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is a subclass, so a
                // missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves only with a playlist and a non-empty path; otherwise, or when the write throws, status
	 * becomes ERROR_SAVING and an ERROR broadcast carries the path, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String intentFilePath) {
		if ((playlist != null) && (intentFilePath != null) && !intentFilePath.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load loader; while status is SAVING, onDestroy leaves this one running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, intentFilePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(intentFilePath);
				return; // SUCCESS
			}
			catch (IOException e) { e.printStackTrace(); }
        }
		
		// FAILURE
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(intentFilePath, null);
    }
	
	private void broadcastSaved(String filePath) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MessageKeys.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(MessageKeys.FILENAME, filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sent for failures and cancellations alike; the STATUS extra tells receivers which, so
	 * callers set the status before calling. Filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MessageKeys.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(MessageKeys.STATUS, status.name());
		if (filePath != null)
			broadcastIntent.putExtra(MessageKeys.FILENAME, filePath);
		if (playlistId != null)
			broadcastIntent.putExtra(MessageKeys.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
	
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so getCurrentStatus sees the new value as soon as this
        // returns.
        writeStatusPref("STATUS", newStatus);
    }

    private void writeStatusPref(String prefName, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(BASE_ID, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
	        	editor.putString(prefName, status.name());
	        	editor.commit();
            }
        }
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist;
        String   filePath;
        
        if (intent != null) {
        	String action = intent.getAction();

        	// START: ACTION_LOAD
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		
        		filePath = intent.getStringExtra(MessageKeys.FILENAME);
        		// Without the extra a playlist older than one day counts as stale.
        		final long maxAgeMilliSecs = intent.getLongExtra(MessageKeys.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        		// An empty or missing path fails at once with ERROR_LOADING before any loader is
        		// created.
        		if ((filePath != null) && !filePath.equals(""))
					playlist = loadPlaylist(filePath, maxAgeMilliSecs);
        		else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
        		}
        		
        		// notification: success or failure
        		if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
        			// Reached only when neither the flag, the loader nor an expander left from an
        			// earlier job reports cancellation; a null playlist covers stale, missing and
        			// failed files, and the NOT_LOADED broadcast passes the status so receivers
        			// can tell them apart.
        			if (playlist != null) {
        				// notify loaded
        				if (playlist != null) {
		        		    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(MessageKeys.PLAYLIST_LOADED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Stored before the broadcast so receivers can read it through
		                    // getCurrentPlaylist.
		                    currentPlaylist = playlist; // make accessible to other activities via static field
		        			broadcastIntent.putExtra(MessageKeys.FILENAME,    filePath);
			      	      	broadcastIntent.putExtra(MessageKeys.PLAYLIST_ID, playlist.id);
		      	      		broadcastManager.sendBroadcast(broadcastIntent);
        				}
        			}
        			else {
        				// notify not loaded
        				Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(MessageKeys.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(MessageKeys.STATUS, status.name());
	        			broadcastIntent.putExtra(MessageKeys.FILENAME, filePath);
	        			broadcastManager.sendBroadcast(broadcastIntent);
        			}
        		}
        		else {
        			// notify cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
        		}
        	} // END: ACTION_LOAD
        	
        	// START: ACTION_EXPAND
        	else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            		
        		// With no playlist from an earlier load, expansion or setCurrentPlaylist, the job
        		// fails with ERROR_EXPANDING and a broadcast without extras.
        		final Playlist sourcePlaylist = currentPlaylist;
        		playlist = sourcePlaylist;
        		if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		String playlistId = playlist.id;
                // The four array resources must exist; an id left at the default 0 makes
                // getStringArray throw Resources.NotFoundException.
                final int filesResId        = intent.getIntExtra(MessageKeys.FILES_RES_ID, 0),
                          titlesResId       = intent.getIntExtra(MessageKeys.TITLES_RES_ID, 0),
                          descriptionsResId = intent.getIntExtra(MessageKeys.DESCRIPTIONS_RES_ID, 0),
                          trackTypesResId   = intent.getIntExtra(MessageKeys.TRACK_TYPES_RES_ID, 0);
                filePath = intent.getStringExtra(MessageKeys.FILENAME);
                // Only an empty path turns saving off here; a missing path still requests the
                // save, which savePlaylist then reports as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filePath)
                		&& intent.getBooleanExtra(MessageKeys.SAVE_AFTER_EXPANDING, false);
                
                // expand
        		if (cancelled) {
        			// A cancel that arrived before expansion skips the work; the final else-if
        			// checks the flag again, so this status is not overwritten.
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			playlist = null;
        		}
        		else if (playlist != null) {
                	final Resources resources = getResources();
                	if (resources != null) {
                		String[]  files, titles, descriptions, trackTypes;
	                    // The expander is given the source's id and title, and the fields below
	                    // copy the rest of its metadata before the resource tracks are added.
	                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	            		if (expander != null) {
	            			files        = resources.getStringArray(filesResId);
	            			titles       = resources.getStringArray(titlesResId);
	            			descriptions = resources.getStringArray(descriptionsResId);
	            			trackTypes   = resources.getStringArray(trackTypesResId);
	            			final Playlist.PlaylistExpander currentExpander = expander;
	            			currentExpander.author      = playlist.author;
	            			currentExpander.imageUrl    = playlist.imageUrl;
	            			currentExpander.description = playlist.description;
	            			currentExpander.link        = playlist.link;
	            			playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
	            		else
	            			playlist = null;
                	}
                	else
                		playlist = null;
        		}

        		// notification: success or failure
        		if ((expander != null) && expander.isCancelled()) {
        			// notify cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
        		}
                else if (playlist != null) {
        		    // notify expanded
                    setStatus(PlaylistStatus.EXPANDED);
            		// This receives the expanded result, which also replaces currentPlaylist below.
            		AudioService.onPlaylistExpanded(playlist);
                    
	        		if (playlist != null) {
	        		    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(MessageKeys.PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			      	      	// Receivers of PLAYLIST_EXPANDED can read the new playlist through
			      	      	// getCurrentPlaylist as soon as they get the broadcast.
			      	      	currentPlaylist = playlist;
		            		broadcastIntent.putExtra(MessageKeys.PLAYLIST_ID, playlist.id);
			      	        broadcastManager.sendBroadcast(broadcastIntent);
	        		}
		            
	    			// Saving follows the EXPANDED broadcast, so the status moves on to SAVING and
	    			// then SAVED or ERROR_SAVING within the same job.
	    			if (saveAfterExpanding)
	    				savePlaylist(playlist, filePath);
	    		}
	    		else if (!cancelled) {
        			// notify not expanded
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
        	} // END: ACTION_EXPAND
        	
        	// START: ACTION_SAVE
        	else if (ACTION_SAVE.equals(action)) {
        		// Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
        		// again and fails with ERROR_SAVING when it is null.
        		setStatus(PlaylistStatus.SAVING);
        		
        		filePath = intent.getStringExtra(MessageKeys.FILENAME);
        		
				savePlaylist(currentPlaylist, filePath);
        	} // END: ACTION_SAVE
        			
        	// START: ACTION_CANCEL
        	else if (ACTION_CANCEL.equals(action)) {
        		// Nothing to do here: cancelling is handled in onStartCommand() below
        	} // END: ACTION_CANCEL
        }
    } // END: High-level onHandleIntent(...)
	
    // When the ACTION_CANCEL intent comes in, we (a) set the
    // 'cancelled' flag and (b) cancel the running loader and
    // expander, if any.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread for every start request before IntentService queues it, so a
    	// cancel takes effect while an earlier job is still running on the worker thread.
    	if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null)
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if (expander != null)
        			expander.cancel();
        		// Stopping the service leads to onDestroy, which again cancels any pending or
        		// running loader and expander.
        		stopSelf();
        	}
        }
    	// The CANCEL intent still goes to the superclass, so IntentService handles it like any
    	// other start request.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
// END: Podcast30771_PlaylistManager IntentService
