/*
 * Runs an IntentService that loads, expands and saves a playlist on its worker thread and reports
 * each outcome through local broadcasts. Callers start it with action intents, and onHandleIntent
 * dispatches on the action: loadPlaylist reads the file and checks its age, expansion builds a new
 * playlist from the loaded one plus four string-array resources, and savePlaylist writes a
 * playlist out. Every status change goes through setStatus, which keeps the instance field and a
 * SharedPreferences entry in step, so static helpers such as isLoading can read it from any
 * context. The static currentPlaylist links the steps: a load or an expansion sets it, and expand
 * and save read it, so expanding needs an earlier successful load. Cancel intents are acted on in
 * onStartCommand before they are queued, by flagging the loader, the expander and the cancelled
 * field.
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

public class Podcast30742_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action and broadcast names, so both share one namespace; the extras
     * below use a different prefix, E_PM.
     */
    private static final String TP = "com.solneria.paraninewsongs.Podcast30742.PlaylistManager.";

    // Name of the shared preferences holding the status
    private static final String PREFS = "com.solneria.paraninewsongs.Podcast30742.PlaylistManager";

    // Action prefix
    private static final String A_PM = TP;                                      // Playlist manager

    // Actions (a)
    private static final String A_PM_LOAD   = A_PM + "action.LOAD";             // LOAD PLAYLIST
    private static final String A_PM_EXPAND = A_PM + "action.EXPAND";           // EXPAND PLAYLIST
    private static final String A_PM_SAVE   = A_PM + "action.SAVE";             // SAVE PLAYLIST
    private static final String A_PM_CANCEL = A_PM + "action.CANCEL";           // CANCEL

    // Broadcasts (b)
    private static final String B_PM = TP + "broadcast.";

    private static final String B_PM_LOADED     = B_PM + "PLAYLIST_LOADED";     // PLAYLIST LOADED
    private static final String B_PM_NOT_LOADED = B_PM + "PLAYLIST_NOT_LOADED"; // PLAYLIST NOT LOADED
    private static final String B_PM_EXPANDED   = B_PM + "PLAYLIST_EXPANDED";   // PLAYLIST EXPANDED
    private static final String B_PM_SAVED      = B_PM + "PLAYLIST_SAVED";      // PLAYLIST SAVED
    private static final String B_PM_ERROR      = B_PM + "ERROR";               // ERROR

    // Extras (e)
    private static final String E_PM = "com.solneria.paraninewsongs.PlaylistManager."; // Playlist manager

    /**
     * Keys of the intent extras read and written below; a sender and a receiver must use the same
     * constant.
     */
    private static final String E_PM_STATUS             = E_PM + "extra.STATUS";
    private static final String E_PM_FILES_RES_ID       = E_PM + "extra.FILES_RES_ID";
    private static final String E_PM_TITLES_RES_ID      = E_PM + "extra.TITLES_RES_ID";
    private static final String E_PM_DESCRIPTIONS_RES_ID= E_PM + "extra.DESCRIPTIONS_RES_ID";
    private static final String E_PM_TRACK_TYPES_RES_ID = E_PM + "extra.TRACK_TYPES_RES_ID";
    private static final String E_PM_FILENAME           = E_PM + "extra.FILENAME";
    private static final String E_PM_PLAYLIST_ID        = E_PM + "extra.PLAYLIST_ID";
    private static final String E_PM_MAX_AGE_MS         = E_PM + "extra.MAX_AGE_MILLISECS";
    private static final String E_PM_SAVE_AFTER_EXPANDING = E_PM + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives one service instance and is shared with other classes through the
     * accessors; it is replaced after a successful load or expansion and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, the expander and cancelled are volatile because onStartCommand and onDestroy run
     * on the main thread while onHandleIntent runs on the worker thread and reads them after its
     * blocking calls.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts copy its name
     * into E_PM_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast30742_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast30742_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for A_PM_LOAD.
     *
     * @return Intent with A_PM_LOAD action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 means no age limit in loadPlaylist; without this extra, onHandleIntent
        // would fall back to 24 hours.
        return new Intent(A_PM_LOAD, null, context, Podcast30742_PlaylistManager.class)
               .putExtra( E_PM_FILENAME, filename)
               .putExtra( E_PM_MAX_AGE_MS, 0L);
    }

    /**
     * Reads the playlist file and parses it unless it is older than
     * fileAgeMS (no age limit if fileAgeMS is not positive).
     */
    private Playlist loadPlaylist(String filename, long fileAgeMS) {
        Playlist playlist = null;

        // Kept in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while load() blocks.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            long fileDate = 0;
            try {
                long now = System.currentTimeMillis();
                // Blocks until done; a FileNotFoundException sets NOT_FOUND, and any other
                // IOException sets ERROR_LOADING.
                playlistLoader.load(this, filename);
                // Check the loading status after the blocking call completes.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    fileDate = playlistLoader.timestamp;
                    // Example: with fileAgeMS 86,400,000 (24 h) and a file written 25 h ago, age
                    // is 90,000,000, so the file is STALE and null is returned; a timestamp in the
                    // future gives a negative age, which is also stale unless fileAgeMS is 0 or
                    // less.
                    long age = now - fileDate;
                    // Playlist is newer. Parse it.
                    if (fileAgeMS <= 0 || (age >= 0 && age <= fileAgeMS)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the status was never written; valueOf only accepts a constant name,
     * which is what writeStatus stores.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Accessors

    public static String getActionPrefix() {
        // Equals TP, the prefix of the actions and also of the broadcast names.
        return A_PM;
    }

    /**
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper context) {
        // isExpanding, isLoading and isSaving read the persisted value, so they work from any
        // component without a reference to the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading and also as saving below, since an expansion may finish with
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field too; onDestroy leaves it running while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returns early so the error status and broadcast below run only when a
                    // precondition failed or save threw.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before writing, so broadcastError, which reads the field, sees the new
     * value; callers must call this before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The key must match the one readStatus checks.
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(B_PM_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(E_PM_FILENAME, filename);
        // broadcastManager is set in onCreate; LocalBroadcastManager delivers only to receivers in
        // this process.
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call in another component right
                // after sees the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(B_PM_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status, e.g. CANCELLED_LOADING versus
        // ERROR_LOADING.
        intent.putExtra(E_PM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(E_PM_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(E_PM_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it exists before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load or expansion when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            /**
             * Load a playlist
             */
            if (A_PM_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(E_PM_FILENAME);
                // 24 h default, used only when the extra is absent; createLoadIntent always passes
                // 0.
                long maxAge = intent.getLongExtra(E_PM_MAX_AGE_MS, 24 * 3600000L);
                Playlist playlist = null;
                // Check that playlist filename was set
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Check if request was cancelled.
                if (cancelled
                        || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status comes from loadPlaylist, e.g. STALE or NOT_FOUND, so receivers
                    // learn why nothing was loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(B_PM_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(E_PM_STATUS, status.name());
                    notLoadedIntent.putExtra(E_PM_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    // Create intent and broadcast it.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(B_PM_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(E_PM_FILENAME, filename);
                    loadedIntent.putExtra(E_PM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            /**
             * Expand a loaded playlist
             */
            } else if (A_PM_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Local snapshot of the static, so the rest of this branch works on one playlist.
                Playlist loadedPlaylist = currentPlaylist;
                // Check that a playlist had been loaded
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts below.
                String id = loadedPlaylist.id; // In case of error

                // The playlist is good; get more details about playlist
                int filesResId = intent.getIntExtra( E_PM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra( E_PM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra( E_PM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra( E_PM_TRACK_TYPES_RES_ID, 0);
                String filenamePlaylist = intent.getStringExtra(E_PM_FILENAME);
                // Example: a null filename makes "".equals false, so with the flag set the save is
                // tried and savePlaylist reports ERROR_SAVING; an empty filename turns saving off.
                boolean saveAfterExpand = !"".equals(filenamePlaylist)
                                          && intent.getBooleanExtra(E_PM_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                } else if (loadedPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Create a playlistExpander to expand the playlist
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,   // id
                                loadedPlaylist.title);                                // name
                        if (playlistExpander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesId);
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.link = loadedPlaylist.link;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                            // addTracks takes the four resource arrays, and build() returns the
                            // expanded playlist.
                            expandedPlaylist = playlistExpander.addTracks(  // expand playlist
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Check if expansion was interrupted.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                // Update from expandPlaylist brought in a good playlist
                } else if (expandedPlaylist != null) {
                    // Expanded playlist was successfully created. Set the
                    // current playlist to the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist switches to
                    // it just after.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Create intent and broadcast it.
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(B_PM_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(E_PM_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    // Saving after the broadcast moves status on from EXPANDED to SAVING and then
                    // to SAVED or ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filenamePlaylist);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            /**
             * Save playlist
             */
            } else if (A_PM_SAVE.equals(action)) {
                // Get playlist to save
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds, expanded or not; a null playlist ends in
                // ERROR_SAVING.
                String filenamePlaylist = intent.getStringExtra(Podcast30742_PlaylistManager.E_PM_FILENAME);
                savePlaylist(currentPlaylist, filenamePlaylist);
            /**
             * Cancel: nothing to do here
             */
            } else if (A_PM_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles A_PM_CANCEL right away, before the intent is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (A_PM_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be blocked in load or expansion;
                // onHandleIntent checks these flags once that call returns.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service also runs onDestroy and its cancel checks.
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }
}
