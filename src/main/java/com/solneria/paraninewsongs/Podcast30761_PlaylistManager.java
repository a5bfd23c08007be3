/*
 * Background worker that loads a playlist from a file, expands the loaded playlist with tracks
 * from four string-array resources, and saves a playlist, handling one request at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in an instance field and in
 * private shared preferences, so the static query helpers can read progress from any context, and
 * reports results with local broadcasts. The last loaded or expanded playlist is kept in a static
 * field and is the input of expand and save requests, so a load or setLoadedPlaylist must come
 * first. Cancel requests are handled on the main thread in onStartCommand, which flags the
 * instance, cancels the current loader and expander and stops the service; the worker checks the
 * flag and those states after its long steps.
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
 * Service that loads, expands and saves {@link Playlist}s in the background
 * and reports the results through local broadcasts.
 */
public class Podcast30761_PlaylistManager extends IntentService {
    /**
     * These actions and the five broadcast actions below share the prefix returned by
     * getPackagePrefix, while the extra keys use a shorter prefix without the service name.
     */
    private final static String ACTION_LOAD_FROM_FILE = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND_PLAYLIST = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    private final static String LOADED = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String EXPANDED = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String NOT_LOADED = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String SAVED = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ERROR = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.broadcast.ERROR";
    /**
     * Extras of an expand request: the ids of four string-array resources that the expander reads
     * side by side.
     */
    private final static String FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
    private final static String TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * FILENAME and PLAYLIST_ID serve both as request extras and as extras on outgoing broadcasts;
     * STATUS carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    private final static String FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
    private final static String PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
    private final static String STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
    /**
     * 1000*60*60*24 = 86,400,000 is computed in int arithmetic, which fits below Integer.MAX_VALUE
     * before widening to long; it is the age limit when a load intent has no MAX_AGE_MILLISECS
     * extra.
     */
    private final static long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
    private final static String MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This preferences file holds a single STATUS entry, the name of the latest PlaylistStatus.
     */
    private final static String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30761.PlaylistManager";
    private final static String STATUS_PREF = "STATUS";

    /**
     * The most recent {@link Playlist} returned by this manager, whether
     * loaded or expanded.
     */
    private static Playlist loadedPlaylist;

    /**
     * Builds an intent that makes this service load the given playlist file
     * without an age limit.
     * 
     * @param context
     *            Application context
     * @param fileName
     *            Name of the playlist file
     * @return An intent to launch the playlist loader background service
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The component class selects this service and the action selects the load branch of
        // onHandleIntent.
        Intent i = new Intent(ACTION_LOAD_FROM_FILE, null, context, Podcast30761_PlaylistManager.class);
        i.putExtra(FILENAME, fileName);

        // 0 disables the age check
        i.putExtra(MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Helper for {@link #onHandleIntent(Intent)} that loads the playlist file
     * and updates the status.
     * 
     * @param fileName
     *            Name of the playlist file to be loaded
     * @param maxAgeMillisecs
     *            The maximum age of the playlist file, or 0 for no limit.
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
     // Kept in a field so that onStartCommand and onDestroy, on the main thread, can mark it
     // cancelled while load() runs here.
     loader = new Playlist.PlaylistLoader();
     Playlist playlist = null;
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                 loader.load(this, fileName);
                // A cancelled or failed loader yields null. A cancel leaves the status unchanged;
                // a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the loader's timestamp to the start of this load; with the
                    // one-day default, a timestamp 36 hours earlier gives dt = 129,600,000 >
                    // 86,400,000 and STALE, and a timestamp after startTime gives a negative dt,
                    // also STALE.
                    long dt = startTime - loader.timestamp;
                    // reject a playlist older than the allowed age
                    if (maxAgeMillisecs > 0 && (dt < 0 || (dt > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read() runs only after load() succeeded and the age check passed;
                        // AudioService hears of the playlist before it is returned.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException, which
                // gives a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } 
        return playlist;
    }

    /**
     * @return The status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((statusPrefs != null) && statusPrefs.contains(STATUS_PREF)) {
            // valueOf needs the stored string to match a constant name exactly; setStatus stores
            // status.name(), which does.
            status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return The prefix of this service's intent actions
     */
    public static String getPackagePrefix() {
        // Matches the start of the action and broadcast constants, so receivers can filter on it;
        // the extra keys do not start with it.
        return "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.";
    }

    /**
     * Supplies the playlist that a later expand or save request works on, without loading a file.
     */
    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist, such as a save before any load, or a null or empty name is reported
        // as ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a saving loader; onDestroy sees status SAVING and does not
            // cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null){
                return;
            }
            try{
                loader.save(this, fileName);
                // SAVED is persisted before the broadcast, so a receiver calling readStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);

                return;
            }catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only when save() threw; success returns above.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Records the status in memory and in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the STATUS extra of later broadcasts; the preference copy serves the
        // static readers.
        this.status = status;

        saveStatusPref(STATUS_PREF, status);
    }

   
    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

   /**
    * commit() writes synchronously, so a reader of the preferences sees the new status before the
    * broadcast that follows.
    */
   private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences statusPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    
    /**
     * A null identifier is left out; the STATUS extra comes from the status field, so setStatus
     * must run first.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The static field lives on after this service instance stops, so callers can read the result
     * afterwards.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they need no reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Volatile because they are written on the worker thread and read or cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Creates an {@link IntentService} for loading, expanding, and saving
     * playlists.
     */
    public Podcast30761_PlaylistManager() {
        super("Podcast30761_PlaylistManager"); // name used only for debugging thread
    }

    /**
     * Gets the local broadcast manager used for the status broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs after the request queue empties or after stopSelf from a cancel request, and marks
     * unfinished loading and expanding as cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop a running loader unless a save is in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel a running expander
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions; a cancel request is handled
     * in {@link #onStartCommand(Intent, int, int)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, so a cancel queued
        // behind a load would arrive too late; cancelling therefore happens in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_FROM_FILE.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true during the load.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(FILENAME);
                long defaultMillisecs = ONE_DAY_MILLISECS;
                // Intents from createLoadIntent carry 0, which disables the age check; an intent
                // without the extra gets the one-day limit.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, defaultMillisecs);

                boolean useDeviceAsset = (fileName == null) || "".equals(fileName);
                if (useDeviceAsset) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                // loadPlaylist returns null without a status change when cancelled, hence the
                // cancel check that follows.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Report a cancel request that came in while loading
                if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                    // Overrides whatever loadPlaylist set, e.g. FRESH when the cancel came after
                    // the read; the playlist is then not stored.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why no playlist came back, e.g. STALE or NOT_FOUND.
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLoadedPlaylist gets
                        // this playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(FILENAME, fileName);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Without an earlier load or setLoadedPlaylist this is null and the request ends
                // with ERROR_EXPANDING.
                Playlist base = loadedPlaylist;

                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = base.id;
                // A missing id defaults to 0, which is never a valid resource id, so
                // getStringArray below needs all four extras.
                final int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descrResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int typesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(FILENAME);
                // Saving needs the flag and a non-empty name; a null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpansion = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)
                        && !"".equals(fileName);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, base.id);
                    return;
                } else if (base != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before the arrays are read, so a cancel request can
                        // reach it.
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descrResID);
                            String[] trackTypes = res.getStringArray(typesResID);

                            // The expander takes the base playlist's id, title, folder,
                            // description, link and author.
                            Playlist.PlaylistExpander expander = this.expander;
                            expander.folder = base.folder;
                            expander.description = base.description;
                            expander.link = base.link;
                            expander.author = base.author;
                            playlist = expander.addTracks(files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build is reported even if a playlist was built,
                // which is then discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, playlistId);
                } else {
                    // With saveAfterExpansion the status then moves on through SAVING to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // A later ACTION_SAVE therefore writes the expanded version.
                        loadedPlaylist = playlist;
                        intent2.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }

                    if (saveAfterExpansion) {
                        savePlaylist(playlist, fileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and saves the playlist from the last load or
                // expand.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(FILENAME);
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * On a cancel request, flags this service as cancelled, stops the loader
     * and the expander and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker checks this flag and the loader and expander states after its steps.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service so that onDestroy() runs
                stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
