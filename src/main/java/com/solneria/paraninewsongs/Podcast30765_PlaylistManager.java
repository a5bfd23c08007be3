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
 * IntentService that loads, expands and saves one playlist. Work runs on a single worker thread,
 * one Intent at a time. Status is persisted to SharedPreferences so the static query methods can
 * read it without a service instance.
 */
public class Podcast30765_PlaylistManager extends IntentService {

    /* Default maximum age of a loaded playlist file. */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /**
     * Not a compile-time constant, so the ACTION_ strings below are built at class init in text
     * order. This line must stay above them, or they would start with "null". Actions use this
     * prefix and extras use EXTRA_PREFIX, which differ; receivers must use these constants.
     */
    private static final String INTENT_PREFIX = getActionPrefix();

    /* Prefix of the Intent extras. */
    private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";

    /*
     * Custom broadcast actions for this Service.
     */
    private static final String ACTION_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    /* Custom actions for this Service. */
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    /* Intent extras */
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /*
     * Loads and saves the playlist file.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /*
     * Builds the playlist from XML resources.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /*
     * Caches the currently loaded playlist.
     */
    private static Playlist loadedPlaylist;
    /*
     * Current status of this service; also written to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /*
     * Set to true if the load or expansion actions
     * are cancelled.
     */
    private volatile boolean cancelled;
    /*
     * Broadcasts status of local Intents to other
     * activities.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Creates an Podcast30765_PlaylistManager.
     */
    public Podcast30765_PlaylistManager() {
        super("Podcast30765_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist. An Intent without the extra gets the
     * one-day default in onHandleIntent.
     */
    static /*package*/ Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Podcast30765_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /*
     * Loads an Playlist.
     */
    private Playlist loadPlaylist(String inputFilename, long maxAgeMilliSecs) {

        // Instantiates the class that loads the playlist XML.
        playlistFile = new Playlist.PlaylistLoader();
        // Shadows the static cache; this method never sets it (broadcastLoaded does).
        Playlist loadedPlaylist = null;
        if (playlistFile != null) {

            // An early return on cancel leaves the status as the caller set it (LOADING); one on
            // failure sets ERROR_LOADING. onHandleIntent then decides what to broadcast.
            try {

                // Taken before loading, so time spent loading isn't counted as file age.
                long currentTimeMillis = System.currentTimeMillis();

                /*
                 * Starts loading the XML file. If the XML file or cached playlist is loaded
                 * successfully, it's parsed.
                 */
                playlistFile.load(this, inputFilename);

                /*
                 * If an IOException occurs, it's caught in the catch block below. If loading
                 * was cancelled or failed, nothing is parsed.
                 */
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {

                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // If the playlist isn't loaded, bypasses loading and parsing.
                    return loadedPlaylist;
                }

                // Example: file modified 1000 ms ago with a max age of 86400000 gives age 1000,
                // which is kept. A timestamp in the future gives a negative age and counts as
                // stale.
                long age = currentTimeMillis - playlistFile.timestamp;

                /*
                 * If the time stamp of the loaded file lies in the future, or if the age
                 * of the file is beyond the maximum age, the loaded file is bypassed, and
                 * loadedPlaylist remains null.
                 */
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    // Returns null without broadcasting; onHandleIntent then sends NOT_LOADED with
                    // status STALE.
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                /*
                 * The file is available and is not too old, so it is parsed and the
                 * status is set.
                 */
                loadedPlaylist = playlistFile.read(this);
                // FRESH is only set after parse returned, and AudioService gets the playlist
                // before any broadcast.
                setStatus(PlaylistStatus.FRESH);
                // Passes the playlist to the audio service
                AudioService.onPlaylistLoaded(loadedPlaylist);

                // If the error is a file not found exception, records that the file wasn't
                // found
            } catch (FileNotFoundException e) {

                // Must stay above the IOException catch: it is a subclass, and the reverse order
                // doesn't compile.
                setStatus(PlaylistStatus.NOT_FOUND);

                // Records that the file was found, but had an IO error
            } catch (IOException e) {

                e.printStackTrace();
                // Any other IO error also yields null, with status ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Returns the parsed file, null if an error occurred.
        return (loadedPlaylist);
    }

    /**
     * Reads the current status from SharedPreferences. Wraps all preferences calls
     * with a check for null preferences.
     *
     * @param contextWrapper Context wrapper to read the preferences from.
     * @return The status stored in preferences, or UNKNOWN if none is stored.
     */
    static /*package*/ PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // An absent key gives UNKNOWN. A stored string that isn't a PlaylistStatus name makes
        // valueOf throw IllegalArgumentException. The prefs name must match saveStatus.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Gets handles to Shared Preferences for this app
        SharedPreferences mPrefs = contextWrapper.getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30765.PlaylistManager", Context.MODE_PRIVATE);
        if (mPrefs != null && mPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Public so other classes can build action strings matching this service's actions.
     */
    public static String getActionPrefix() {
        return "com.solneria.paraninewsongs.Podcast30765.PlaylistManager.";
    }

    /**
     * Sets {@link #loadedPlaylist}
     */
    static void setLoadedPlaylist(Playlist p) {
        // Static, so the cache outlives a service instance. ACTION_EXPAND and ACTION_SAVE both
        // read it.
        loadedPlaylist = p;
    }

    /**
     * Writes a playlist to file.
     *
     * @param playlist Playlist to save.
     * @param filename File name to use.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Checks input parameters.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Null or empty input still reports an error. A null filename means the broadcast has
            // no filename extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Writes the playlist to file.
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onDestroy and a cancel request can see the saving loader.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                // SAVED is set before the broadcast, so receivers reading status see the final
                // state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the current status of this service and writes it to SharedPreferences.
     *
     * @param newStatus An Podcast30765_PlaylistManager.PlaylistStatus value for the overall state
     *                  of the app.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first; instance code reads the field, while static queries read the
        // persisted copy.
        status = newStatus;
        // Writes the status to preferences
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts the result of saving an XML file.
     *
     * @param filename   The filename of the XML file.
     */
    private void broadcastSaved(String filename) {
        // Creates a broadcast Intent.
        Intent broadcastIntent = new Intent();
        // Sets the action and category.
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        // Intent category matching requires every Intent category to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds the filename extra
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the save result.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves a status string to SharedPreferences. Wraps all preference calls
     * with checks for null preferences and editor.
     *
     * @param key         Which preference to set
     * @param statusValue An Podcast30765_PlaylistManager.PlaylistStatus value for the overall state of
     *                    the app.
     */
    private void saveStatus(String key, PlaylistStatus statusValue) {
        // Gets a handle to Shared Preferences for this app.
        SharedPreferences mPrefs = this.getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30765.PlaylistManager", Context.MODE_PRIVATE);
        if (mPrefs != null) {
            // Gets a Preferences Editor object
            SharedPreferences.Editor mEditor = mPrefs.edit();
            // commit blocks until written; every caller runs on the worker thread. The return
            // value is not checked.
            if (mEditor != null) {
                // Sets the name of the status value to
                // the key for the preference
                mEditor.putString(key, statusValue.name());
                // Commits the status string to SharedPreferences.
                mEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename   The input filename, or null if the broadcast is for an expanded playlist.
     * @param playlistId The ID of the expanded playlist, or null if the broadcast is for a loaded
     *                   file.
     */
    private void broadcastError(String filename, String playlistId) {

        // Creates a broadcast Intent.
        Intent broadcastIntent = new Intent();

        // Sets the action and category.
        broadcastIntent.setAction(ACTION_ERROR);
        // Carries the current status field, so callers call setStatus before broadcastError.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Adds the status extra
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // If included, adds the filename extra
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // If included, adds the playlistId extra
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the error.
        broadcastManager.sendBroadcast(broadcastIntent);
    }


/* Getter functions */

    /**
     * Returns the currently loaded playlist
     *
     * @return The loaded Playlist.
     */
    /*package*/ static Playlist getLoadedPlaylist() {
        // Null until a load or expansion succeeds or setLoadedPlaylist is called; not persisted
        // across process restarts.
        return loadedPlaylist;
    }

    /**
     * Indicates whether the playlist is currently being expanded.
     */
    /*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value. It reports the last status written even when the service is
        // not running.
        PlaylistStatus status = Podcast30765_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist-handling service is currently busy.
     */
    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Podcast30765_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the playlist-handling service is currently busy.
     */
    /*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Podcast30765_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /* Standard Service life cycle methods */

    @Override
    public void onCreate() {
        // The broadcast methods use broadcastManager, so it must be set before any Intent is
        // handled.
        super.onCreate();
        // Gets a local broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is left running.
        // A running builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            // If the loader exists and is busy, cancels it
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles an Intent to load, expand or save a playlist.
     *
     * @param intent The Intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        String mFilename;
        long mMaxAge;

        // For a null Intent, ends immediately.
        if (null == intent) {
            // A null Intent carries no action, so there is nothing to do.
            return;
        }

        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            final Playlist newLoadedPlaylist;

            // Sets the status to loading
            setStatus(PlaylistStatus.LOADING);

            mFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when absent; createLoadIntent passes 0 to disable the check.
            mMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    ONE_DAY_IN_MILLISECS);

            // If the filename is null or is empty, reports the error and exits.
            if (mFilename == null || "".equals(mFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // The filename may be null here, in which case the error broadcast omits it.
                broadcastError(mFilename, null);
                return;
            }

            // Tries to load the playlist.
            newLoadedPlaylist = loadPlaylist(mFilename, mMaxAge);

            // If tasks are interrupted or cancelled, stops and broadcasts the status.
            if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled())
                    ) {
                // Cancellation takes precedence over a loaded result. cancelled is only ever set
                // to true, so every later load on this instance also reports cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(mFilename, null);
                // If the playlist wasn't loaded successfully, broadcasts that it wasn't loaded.
            } else if (newLoadedPlaylist == null) {
                // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastNotLoaded(mFilename);
                // Otherwise, notifies the caller.
            } else {
                broadcastLoaded(mFilename, newLoadedPlaylist);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Local snapshot, so a concurrent setLoadedPlaylist can't change the source during
            // expansion.
            final Playlist sourcePlaylist = loadedPlaylist;

            // Without a loaded playlist there is nothing to expand.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            boolean saveAfter = false;

            // Reads the resource IDs of the track arrays.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four IDs are required. A missing extra reads as 0, and getStringArray(0) throws
            // Resources.NotFoundException, which isn't caught here.
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. saveAfter can then be true, and savePlaylist
            // reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }


            Resources res;
            Playlist newPlaylist = null;

            // If the current expansion is cancelled, sets the status and broadcasts it
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
                // If the source playlist exists, and the resource accessor for this app is
                // available, tries to parse the playlist in the set of resources.
            } else if (sourcePlaylist != null) {
                res = this.getResources();
                if (res != null) {
                    // Constructs the new playlist builder.
                    playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistBuilder != null) {

                        /*
                         * Reads the track arrays from the resources and builds the playlist.
                         */
                        String[] filesResourceArray = res.getStringArray(filesResId);
                        String[] titlesResourceArray = res.getStringArray(titlesResId);
                        String[] descriptionsResourceArray = res.getStringArray(descriptionsResId);
                        String[] trackTypesResourceArray = res.getStringArray(trackTypesResId);
                        // Overrides the PlaylistExpander's metadata with the one from
                        // the source file.
                        playlistBuilder.title = sourcePlaylist.title;
                        playlistBuilder.author = sourcePlaylist.author;
                        playlistBuilder.description = sourcePlaylist.description;
                        playlistBuilder.link = sourcePlaylist.link;
                        newPlaylist = playlistBuilder.addTracks(
                                filesResourceArray,
                                titlesResourceArray,
                                descriptionsResourceArray,
                                trackTypesResourceArray).build();
                    }
                }
            }

            // If the Builder is finished but cancelled, or was cancelled earlier,
            // broadcasts the cancelled status and exits.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                // A cancel that arrives while building wins, even when build returned a playlist;
                // nothing is broadcast or saved.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
                // Otherwise, if the builder object is null or didn't finish the playlist,
                // broadcasts an error and exits.
            } else if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
                // Otherwise, sets the status to expanded.
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // Passes the expanded playlist to the audio service.
                AudioService.onPlaylistExpanded(newPlaylist);
            }

            // broadcastExpanded replaces the static cache with the expanded playlist, so a later
            // ACTION_SAVE writes that one.
            if (newPlaylist != null) {
                // Notifies the UI thread that the expanded playlist is now loaded.
                broadcastExpanded(newPlaylist);
            }

            // If set, saves the playlist.
            if (saveAfter) {
                // Runs after the expanded broadcast; status moves EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                savePlaylist(newPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // With no cached playlist, savePlaylist goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand.
        }
    }

    /*
     * Sets cancel flag and passes on a cancel request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the Intent is queued, so a cancel reaches a running job
        // instead of waiting behind it. stopSelf() without a start ID stops the service even with
        // Intents pending.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null) playlistBuilder.cancel();
            stopSelf();
        }
        // The cancel Intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the result of creating the expanded playlist.
     *
     * @param playlist The expanded Playlist object.
     */
    private void broadcastExpanded(Playlist playlist) {
        // If the arguments are valid
        if (playlist != null) {
            // Creates a broadcast Intent.
            Intent broadcastIntent = new Intent();
            // Sets the action and category.
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Caches the loaded playlist locally
            loadedPlaylist = playlist;
            // Adds the playlistId extra
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcasts the expansion result.
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcasts the result of loading a file.
     *
     * @param filename The input filename.
     * @param playlist The loaded Playlist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        // Creates a broadcast Intent.
        Intent broadcastIntent;
        // If the arguments are valid
        if (playlist != null) {
            // Creates a broadcast Intent.
            broadcastIntent = new Intent();
            // Sets the action and category.
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            // As with the expanded case, the cache is set before sending so receivers see the new
            // playlist.
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Caches the loaded playlist locally
            loadedPlaylist = playlist;
            // Adds the input file extra
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // Adds the playlistId extra
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcasts the load result.
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }

    /**
     * Broadcasts that a file could not be loaded.
     *
     * @param filename   The name of the file that was not loaded
     */
    private void broadcastNotLoaded(String filename) {
        // Creates a broadcast Intent.
        Intent broadcastIntent = new Intent();
        // Sets the action and category.
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        // Status is included so receivers can tell stale, missing and failed files apart.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds the status extra
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Adds the filename extra
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the load result.
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
