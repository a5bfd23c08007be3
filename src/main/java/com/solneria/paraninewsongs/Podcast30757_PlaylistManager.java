/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent action at a
 * time, and reports each outcome to in-app listeners as a local broadcast. Every step records its
 * progress in the volatile status field and writes the same value under one SharedPreferences key,
 * so the static query helpers can read it from any ContextWrapper without the service instance. A
 * playlist that loads or expands successfully is kept in a static field, which EXPAND and SAVE
 * read; EXPAND can go on to save its result. Cancel requests are handled in onStartCommand on the
 * main thread: they set flags on the loader and expander, which the worker checks after each step.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load and expand results are also handed to AudioService through its static callbacks before the
 * matching broadcast is sent.
 */
public class Podcast30757_PlaylistManager extends IntentService {

    /**
     * Serves both as the SharedPreferences file name and as the root of every action and broadcast
     * name.
     */
    private static final String NAMESPACE = "com.solneria.paraninewsongs.Podcast30757.PlaylistManager";

    /**
     * Extra keys use a root without the class-specific segment, so their names do not share a
     * prefix with the actions.
     */
    private static final String EXTRA_NAMESPACE = "com.solneria.paraninewsongs.PlaylistManager.";

    // Declare intent actions that PlaylistManager can handle
    private static final String ACTION_LOAD    = NAMESPACE + ".action.LOAD";
    private static final String ACTION_EXPAND  = NAMESPACE + ".action.EXPAND";
    private static final String ACTION_SAVE    = NAMESPACE + ".action.SAVE";
    private static final String ACTION_CANCEL  = NAMESPACE + ".action.CANCEL";

    // Declare intent actions that PlaylistManager broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED     = NAMESPACE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = NAMESPACE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = NAMESPACE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = NAMESPACE + ".broadcast.ERROR";

    // Declare intent extra names (for use in putExtra()/getExtra())
    private static final String EXTRA_FILENAME                 = EXTRA_NAMESPACE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_NAMESPACE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID             = EXTRA_NAMESPACE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = EXTRA_NAMESPACE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_NAMESPACE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_NAMESPACE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_NAMESPACE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID              = EXTRA_NAMESPACE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                   = EXTRA_NAMESPACE + "extra.STATUS";

    /**
     * Only key written to the NAMESPACE preferences; readStatus and saveStatus must agree on it.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced by each load and save, and read from the main thread by onDestroy and
     * onStartCommand to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; after that, LOAD and EXPAND on this instance report cancellation
     * instead of a result.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Podcast30757_PlaylistManager() {
        super("Podcast30757_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted. An intent without this extra falls back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context c, String filename)
    {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, c, Podcast30757_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

	/*
	 * Called to handle action ACTION_LOAD
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Returns null on every path except a fresh read; the reason is left in status for
        // onHandleIntent to broadcast.
        Playlist newPlaylist = null;
        storage = new Playlist.PlaylistLoader();
        
        if (storage == null) {
        	return newPlaylist;
        }
        
        PlaylistStatus newStatus;

        try {
        	// Taken before load so the age is measured from the start of the request.
        	long now = System.currentTimeMillis();
            storage.load(this, filename);
            if (!storage.isCancelled() && !storage.hasFailed()) {
            	long ageMillisecs = now - storage.timestamp;
            	// Example: with maxAge 86400000 and a file saved 90000000 ms ago, age 90000000
            	// exceeds the limit, so status becomes STALE and nothing is read. A timestamp in
            	// the future gives a negative age and is also stale.
            	if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            		newStatus = PlaylistStatus.STALE;
            		setStatus(newStatus);
            		return newPlaylist;
            	}
            	// Reached only after the age check passes, so a stale file is never read.
            	newPlaylist = storage.read(this);
            	// Set status now so any status requests will return something
                newStatus = PlaylistStatus.FRESH;
                setStatus(newStatus);
                // Hand the loaded Playlist to AudioService
                AudioService.onPlaylistLoaded(newPlaylist);
            }
            else if (storage.hasFailed()) {
                // If the loader was cancelled without failing, neither branch runs and status
                // stays LOADING until onHandleIntent sees the cancellation.
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        catch (FileNotFoundException e) {
            // Must come before the IOException handler, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            newStatus = PlaylistStatus.NOT_FOUND;
            setStatus(newStatus);
        }
        catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(newStatus);
        }
        return newPlaylist;
    }

    /*
     * Reads the last stored status from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Falls back to UNKNOWN when no status has been stored. The stored string must be a
        // PlaylistStatus constant name, which saveStatus ensures by writing name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	String statusName;
        SharedPreferences prefs = cw.getSharedPreferences(NAMESPACE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /*
     * Prefix shared by the action and broadcast names of this service.
     */
    public static String getActionPrefix() {
        return NAMESPACE + ".";
    }

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without going through LOAD.
	 */
	static void setLoadedPlaylist(Playlist newValue) {
		loadedPlaylist = newValue;
	}

	/*
	 * Called to handle action ACTION_SAVE
	 */
    private void savePlaylist(Playlist playlist, String filename) {        
        // setStatus runs first, so the error broadcast carries ERROR_SAVING in its status extra.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	// Broadcast error message
        	broadcastError(filename, null);
            return;
        }
        
        // While status is SAVING, onDestroy leaves this loader running so the write can finish.
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new loader for writing; this replaces any loader left from a
        // previous load.
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage == null) {
            return;
        }

        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast playlist saved
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast error message
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory and stored status in step. commit() writes synchronously, so readStatus
     * returns the new value once this call returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);    	
    }

	/*
	 * Called to store the value of status in SharedPreferences.
	 */
    private void saveStatus(String prefName, PlaylistStatus statusToSave) {
        SharedPreferences prefs = getSharedPreferences(NAMESPACE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, statusToSave.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read when the broadcast is sent, so callers set the failing status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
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

    /*
     * Returns the Playlist held by the service, or null if none is held.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, reads the stored preference rather than the field, so callers
     * need no reference to the running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Use the LocalBroadcastManager compat library to avoid accidentally broadcasting state outside our app
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Unless a save is in progress, cancel any loading that is still going on,
         * and cancel any expanding that is still going on.
         */
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            // The loader is cancelled by setting its state directly; the loading code checks this
            // through isCancelled.
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
        	return;
        }

        String action = intent.getAction();
        Playlist playList;
        String filename;
        // One day in milliseconds. It applies only to a LOAD intent that lacks the max-age extra,
        // since createLoadIntent always supplies 0.
        long maxAgeMillisecs      = 86400000;
        int filesResId          = 0;
        int titlesResId         = 0;
        int descriptionsResId   = 0;
        int trackTypesResId     = 0;
        boolean savePlaylist    = false;

        if (ACTION_LOAD.equals(action)) {

            // Update status so any status requests will return 'loading'
        	status = PlaylistStatus.LOADING;
            // status is assigned first and then persisted, so both the field and the preference
            // report LOADING.
            setStatus(status);

        	filename = intent.getStringExtra(EXTRA_FILENAME);
        	maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

            // Check we've been passed a filename to load
            if (filename == null || "".equals(filename)) {
            	status = PlaylistStatus.ERROR_LOADING;
            	setStatus(status);
            	// Broadcast error message
            	broadcastError(filename, null);
                return;
            }

            // Runs on the worker thread; a cancel arriving meanwhile only sets flags, which are
            // checked just below.
            playList = loadPlaylist(filename, maxAgeMillisecs);

            // If the service, the loader or the expander was cancelled, set status to cancelled and return
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                // The cancellation check comes before the result check, so a playlist read just
                // before cancelling is discarded and loadedPlaylist keeps its old value.
                status = PlaylistStatus.CANCELLED_LOADING;
                setStatus(status);
            	// Broadcast error message
            	broadcastError(filename, null);
                return;
            }

            if (playList != null) {
                // Notify listeners that a playlist has been loaded
                if (playList != null) {
                    // Broadcast playlist loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored statically only on success; a failed load leaves the
                    // earlier playlist for EXPAND and SAVE.
                    loadedPlaylist = playList;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            else {
                // Loading failed, i.e. playList is null, so broadcast message with status and return
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

        	String playlistId;
            // Update state so any status requests will return 'expanding'
        	status = PlaylistStatus.EXPANDING;
            setStatus(status);

            // Expands whatever the last load or setLoadedPlaylist left; without one it reports
            // ERROR_EXPANDING at once.
            playList = loadedPlaylist;

            if (playList != null) {
            	playlistId = playList.id;
            }
            else {
            	status = PlaylistStatus.ERROR_EXPANDING;
            	setStatus(status);
            	// Broadcast error message
            	broadcastError(null, null);
                return;
            }
            // Each missing extra becomes 0, and that id is then passed to getStringArray.
            filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename            = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test and may turn on saving; savePlaylist then rejects
            // the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                savePlaylist    = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Resources res;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            
            // If the service was cancelled, report it and leave the playlist unexpanded.
            if (cancelled) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
            	// Broadcast error message
            	broadcastError(null, playList.id);
                playList = null;
            }
            else if (playList == null || (res = getResources()) == null) {
            	playList = null;
            }
            else {
                expander = new Playlist.PlaylistExpander(playList.id, playList.title);
                if (expander != null) {
                	// The four arrays are passed together to addTracks, which pairs their entries
                	// into tracks.
                	files = res.getStringArray(filesResId);
                	titles = res.getStringArray(titlesResId);
                	descriptions = res.getStringArray(descriptionsResId);
                	trackTypes = res.getStringArray(trackTypesResId);
                	
                	// Copy the details of the stub Playlist to the expander
                    expander.author      = playList.author;
		            expander.imageUrl = playList.imageUrl;
		            expander.link = playList.link;
		            expander.description = playList.description;
		            // Expand the playlist
                	playList = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                else {
                	playList = null;
                }
            }

            // If the expander was cancelled, set status to CANCELLED_EXPANDING and
            // broadcast error message
            if (expander != null && expander.isCancelled()) {
            	// Checked after the build, so a cancel during addTracks discards the result and
            	// reports the original playlist id.
            	status = PlaylistStatus.CANCELLED_EXPANDING;
            	setStatus(status);
            	// Broadcast error message
            	broadcastError(null, playlistId);
                return;
            }
            else if (playList != null) {
            	status = PlaylistStatus.EXPANDED;
            	setStatus(status);
                // Notify AudioService of the expanded Playlist
                AudioService.onPlaylistExpanded(playList);

                if (playList != null) {
                    // Broadcast playlist expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static playlist means a later SAVE writes the expanded
                    // version.
                    loadedPlaylist = playList;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (savePlaylist) {
                	// Chaining the save moves status from EXPANDED to SAVING and then to SAVED or
                	// ERROR_SAVING, and sends a second broadcast.
                	savePlaylist(playList, filename);
                }
            }
            else if (!cancelled) {
                // Expanding failed, i.e. playList is null, so broadcast error message
            	status = PlaylistStatus.ERROR_EXPANDING;
            	// Reached only when the build returned null and no cancel was seen; the error
            	// broadcast carries the original playlist id.
            	setStatus(status);
            	broadcastError(null, playlistId);
            }

        	return;
        }
        else if (ACTION_SAVE.equals(action)) {
        	
            // Update status so any status requests will return saving
        	status = PlaylistStatus.SAVING;
            setStatus(status);

        	// With no loaded playlist, savePlaylist reports ERROR_SAVING.
        	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        	return;
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
        // the worker is still busy, instead of waiting in the queue.
        String action = null;
        if (intent != null) {
        	action = intent.getAction();
        }
        // On a cancel request, cancel any loading or expanding and stop the service.
        if (ACTION_CANCEL.equals(action)) {
        	cancelled = true;
        	if (storage != null) {
        		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
            // The cancel intent is still passed to super and queued, and onHandleIntent ignores it
            // when its turn comes.
            stopSelf();
        }
	    return super.onStartCommand(intent, flags, startId);
	}
}
