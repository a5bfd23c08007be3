/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks taken from string-array resources, and saving it to a file.
 * Callers send intents carrying an ACTION_* action and EXTRA_* values, and onHandleIntent
 * dispatches on the action. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static helpers, and results go
 * out as local broadcasts. The loaded or expanded playlist is kept in a static field that callers
 * share. Cancel intents are caught in onStartCommand so they reach the active loader or expander
 * while the worker is busy.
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

/*
 * Loads, expands and saves playlists in a background thread.
 */
public class Podcast30725_PlaylistManager extends IntentService {

    /**
     * Preference file that holds only the last status, under PREFS_STATUS_KEY; the service writes
     * it and the static helpers read it without a service instance.
     */
    private static final String PREFS_NAME =
            "com.solneria.paraninewsongs.Podcast30725.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile. broadcastError copies its name into EXTRA_STATUS, so the status must be set before
     * that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The instance of the Loader currently doing the work.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander for the current ACTION_EXPAND request; volatile so onStartCommand and onDestroy on
     * the main thread can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Currently loaded playlist
    private static Playlist currentPlaylist;

    // Manager for dispatching broadcasts
    private LocalBroadcastManager mgr;

    /**
     * Set by ACTION_CANCEL and never cleared in this class, so within the same service instance
     * every later load is reported as CANCELLED_LOADING and every later expansion as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Podcast30725_PlaylistManager() {
        super("Podcast30725_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.solneria.paraninewsongs.Podcast30725.PlaylistManager.";
    }
    /**
     * Intent actions matched in onHandleIntent; the extras below use a different prefix from these
     * actions.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast when the playlist has been loaded
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist; EXTRA_STATUS carries the reason.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent after currentPlaylist has been replaced by the expanded playlist, with its id in
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent by broadcastPlaylistSaved with the file name in EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast if an error occurred loading the playlist
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Name of the file to load
    public static final String EXTRA_FILENAME =
            "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";

    // Number of milliseconds old the playlist can be without being reloaded
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds PlaylistStatus.name(), which receivers can turn back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the string arrays used by ACTION_EXPAND; a missing extra yields 0, which is
     * passed straight to getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns UNKNOWN until a status has been written. Stored values come from writeStatusPref,
     * which writes value.name(), so valueOf turns them back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                String statusName = prefs.getString(PREFS_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status rather than the
     * field, so the result is the last status written by any run of the service, including one
     * that has since ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    /**
     * Set by a successful load or expansion and by setCurrentPlaylist; ACTION_EXPAND and
     * ACTION_SAVE read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through mgr, and onCreate runs before any onHandleIntent, so mgr is
        // set before the first send.
        mgr = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field also holds the saver created by savePlaylist, so the loader is left alone
     * while the status is SAVING. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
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
        // Null intents and unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 hours; newLoadIntent sends 0 instead.
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // Both a null and an empty name end here, and the error broadcast carries that
                // same name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Notify listeners
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // or at LOADING when the loader was cancelled.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // If the playlist was NOT cancelled.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // Success needs the flag clear and neither the loader nor any expander
                        // kept from an earlier ACTION_EXPAND in this instance to be cancelled.
                        if (loadedPlaylist != null) {
                            // Notify listeners
                            if (loadedPlaylist != null) {
                                Intent iLoaded = new Intent();
                                iLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before sendBroadcast, so a receiver
                                // that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                iLoaded.putExtra(EXTRA_FILENAME, filename);
                                iLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                mgr.sendBroadcast(iLoaded);
                            }
                        } else {
                            // Outcomes such as STALE or NOT_FOUND are reported here rather than
                            // through BROADCAST_ERROR, which is kept for empty names and
                            // cancellation.
                            Intent iNotLoaded = new Intent();
                            iNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist.
                            iNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            iNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            mgr.sendBroadcast(iNotLoaded);
                        }
                    } else {
                        // Notify listeners
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = null;

                String playlistId = null;
                // Works on a local copy of the static field for the rest of the request.
                Playlist playlist = currentPlaylist;

                // Broadcast no playlist loaded error if there is no current
                // playlist
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename still makes this true when the flag is set; savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(playlistFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify listeners
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // A new expander is made for each request and replaces the field, so a
                            // later cancel reaches this one.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);

                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);

                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist so that the built
                                // playlist keeps it.
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;

                                loadedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built playlist: the result is dropped and
                    // currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify listeners
                        broadcastError(null, playlistId);
                    } else if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears about the expansion before the listeners are told.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        // Notify listeners if playlist is not null
                        if (loadedPlaylist != null) {
                            Intent iExpanded = new Intent();
                            iExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            iExpanded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            mgr.sendBroadcast(iExpanded);
                        }

                        // The save runs on the same worker thread, so the status goes from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING before the next queued
                        // intent is handled.
                        if (saveAfterExpanding) {
                            savePlaylist(loadedPlaylist, playlistFilename);
                        }
                    } else if (!cancelled) {
                        // When the cancel flag is set this branch is skipped, because the status
                        // and error broadcast were already sent in the cancelled branch above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Notify listeners
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Notify listeners
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again and reports its own success or error.
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start intent arrives, before it is queued for
     * onHandleIntent, so a cancel can stop work already in progress. The cancel intent is still
     * passed to super and later reaches the empty branch in onHandleIntent. stopSelf leads to
     * onDestroy, which cancels the same objects again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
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

    /**
     * The field is set first and then persisted. commit() writes synchronously, so the static
     * readers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save latest status
        writeStatusPref(PREFS_STATUS_KEY, status);
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING with no file access. Otherwise a
     * PlaylistLoader wrapping the playlist does the save and replaces the loader field. Only an
     * IOException is caught, and it turns into ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Notify listeners
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean playlistSaved = false;
                try {
                    loader.save(this,
                            filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    playlistSaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!playlistSaved) {
                    // Notify listeners
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Builds an explicit intent for this service, so it is delivered only here.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 loads the saved playlist regardless of its age
        Intent iPlaylistManager = new Intent(Podcast30725_PlaylistManager.ACTION_LOAD, null,
                context, Podcast30725_PlaylistManager.class);

        iPlaylistManager.putExtra(Podcast30725_PlaylistManager.EXTRA_FILENAME, filename);

        iPlaylistManager.putExtra(Podcast30725_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return iPlaylistManager;
    }

    /**
     * Returns a playlist only on the FRESH path and null in every other case, leaving the reason
     * in the status field for the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load(), so the time spent opening doesn't count toward the age.
                long startTime = System.currentTimeMillis();

                loader.load(this,
                        filename);

                // Skip reading if the loader was cancelled or stopped
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled loader that has not failed leaves the status at LOADING; the
                    // caller then sees isCancelled and sets CANCELLED_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: startTime 1,000,000 and timestamp 900,000 give an age of 100,000
                    // ms, which is fresh under the 86,400,000 ms default. A negative age, meaning
                    // a timestamp later than startTime, counts as stale. A maxAge of 0 or less
                    // skips the check.
                    long ageMillis = startTime - loader.timestamp;

                    if (maxAge > 0 &&
                            (ageMillis < 0 || ageMillis > maxAge)) {
                        // Notify listeners
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);

                        // Notify listeners
                        setStatus(PlaylistStatus.FRESH);

                        // Runs before the LOADED broadcast, on the worker thread.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Notify listeners
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                // Notify listeners
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The status comes from the field, so callers set it before calling. The filename and id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent iError = new Intent();
        iError.setAction(BROADCAST_ERROR);
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            iError.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            iError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        mgr.sendBroadcast(iError);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent iSaved = new Intent();
        iSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        iSaved.addCategory(Intent.CATEGORY_DEFAULT);
        iSaved.putExtra(EXTRA_FILENAME, filename);
        mgr.sendBroadcast(iSaved);
    }

    /**
     * Every call shown passes PREFS_STATUS_KEY, and the status is stored as its name so that
     * readStatus can parse it back.
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
