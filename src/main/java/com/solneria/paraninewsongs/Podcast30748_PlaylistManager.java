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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Podcast30748_PlaylistManager extends IntentService {

    // Intent actions, extras and preference keys
    private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30748.PlaylistManager.";
    private static final String LOAD_ACTION = "com.solneria.paraninewsongs.Podcast30748.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.solneria.paraninewsongs.Podcast30748.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.solneria.paraninewsongs.Podcast30748.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.solneria.paraninewsongs.Podcast30748.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30748.PlaylistManager.broadcast.";
    private static final String FILENAME_EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_PREFS = "com.solneria.paraninewsongs.Podcast30748.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    // Static variables
    private static Playlist loadedPlaylist = null;

    // broadcast manager to receive broadcasts from components in the same process.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // whether the service is cancelled or not
    private volatile boolean cancelled;

    // loader that reads and writes playlist files
    private volatile Playlist.PlaylistLoader store;

    // playlist expander
    private volatile Playlist.PlaylistExpander expander;

    public Podcast30748_PlaylistManager() {
        super("Podcast30748_PlaylistManager");
    }

    /**
     * Creates an intent to run {@link Podcast30748_PlaylistManager} with
     * {@link #LOAD_ACTION} as the intent action.
     *
     * @param context The caller context.
     * @param fileName The name of the file to load.
     * @return an {@link Intent} that can be passed to {@link ContextWrapper#startService(Intent)}.
     * @see #onHandleIntent(Intent)
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // Explicit intent aimed at this class, so only this service handles the action.
        final Intent intent = new Intent(LOAD_ACTION, null, context, Podcast30748_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        // A max age of 0 turns the freshness check off, so loads started here accept a file of any
        // age. It overrides the one-day default read in onHandleIntent.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Reads a playlist from a file.
     * This method is invoked when handling the loading action intent.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel the loader while load() runs
        // on the worker thread.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before load() starts, so the time spent loading is not counted in the
                // computed age.
                final long modificationDate = System.currentTimeMillis();
                store.load(this, fileName);

                // check if loading is cancelled
                if (store.isCancelled()) {
                    // loading is cancelled
                    playlist = null;
                } else if (store.hasFailed()) {
                    // loading error
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // check its freshness; a negative age counts as stale when a max age is given
                    final long ageMillis = modificationDate - store.timestamp;

                    // maxAgeMillis <= 0 accepts any age. Otherwise the age must fall within
                    // 0..maxAgeMillis. Example: with the one-day default of 86400000 ms, an age of
                    // 90000000 ms is STALE and an age of 3600000 ms is FRESH.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about a fresh playlist, after FRESH has been
                        // persisted.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file yields null, so onHandleIntent broadcasts
                        // PLAYLIST_NOT_LOADED with STATUS_EXTRA set to STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first;
                // otherwise the more specific handler is unreachable and the code does not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus. It returns UNKNOWN when the key has never been
     * written. The stored string must be a PlaylistStatus constant name, because valueOf throws
     * IllegalArgumentException for any other value.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets a shared list.
     *
     * @param playlist the list.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        // Static, so the playlist is shared process-wide. EXPAND and SAVE work on whatever is
        // stored here.
        Podcast30748_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * This method is invoked when handling the saving action intent.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name fails before any file is touched. A null
        // file name leaves FILENAME_EXTRA out of the error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set here as well as by the SAVE branch, so a save that follows an expansion also shows
        // SAVING. onDestroy checks this value and leaves the loader running while it is set.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load. From here on, cancellation in onStartCommand
        // targets this saving loader.
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets the status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is volatile because onDestroy and onStartCommand read it on the main thread
        // while intents run on the worker thread.
        this.status = status;
        // Persisted so that other components can read it
        saveStatus(PLAYLIST_MANAGER_STATUS_KEY, this.status);
    }

    /**
     * Broadcasts the fact that the file has been saved.
     */
    private void broadcastPlaylistSaved(final String aFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, aFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a status in application preferences.
     *
     * @param key the state key.
     * @param value the state value (enumeration name).
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // of the handler runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the error.
     */
    private void broadcastError(final String aFilename, final String aPlaylisId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so every caller must call setStatus before broadcastError to
        // report the right reason.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (aFilename != null) {
            intent.putExtra(FILENAME_EXTRA, aFilename);
        }
        if (aPlaylisId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, aPlaylisId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    ///// Public methods /////

    /**
     * Gets the shared playlist.
     *
     * @return the playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    ///// Getters for UI components to access the current service status /////

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    ///// Service lifecycle methods /////

    @Override
    public void onCreate() {
        super.onCreate();

        // Get hold of the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not interrupt the loader while a playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is pending or running is marked cancelled; a finished loader
            // keeps its final state.
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // stop a running expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle actions in the provided background thread with the provided parameters.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService may deliver a null intent; it is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is persisted before the file name is checked, so readers briefly see
                // LOADING even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                // Expect a filename.
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Expect a max age param. Use default 1 day if nothing present.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

                // check to see if there is a filename. If not, we cant load anything, so error out now.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // maxAgeMillis is 86400000 (24 × 60 × 60 × 1000) unless the intent sets it.
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // have we been cancelled?
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Checked before any success broadcast, so a cancelled load never publishes a
                    // playlist, even one that was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Tell the activity if we managed to load the playlist or not.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist itself is shared through a static field; only its name and ID are broadcast
                        Podcast30748_PlaylistManager.loadedPlaylist = playlist;
                        broadcast.putExtra(FILENAME_EXTRA, fileName);
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(STATUS_EXTRA, status.name());
                    broadcast.putExtra(FILENAME_EXTRA, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier LOAD or from setLoadedPlaylist.
                Playlist currentPlaylist = getLoadedPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before loadedPlaylist is replaced, for the error broadcasts below.
                    final String listId = currentPlaylist.id;

                    // Check for resource keys and load the expanded list
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(FILENAME_EXTRA);

                    // An empty file name disables saving. A null name does not, and savePlaylist
                    // then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ("".equals(playlistFileName)) ? false
                                    : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist playlist = null;

                    // have we been cancelled?
                    if (cancelled) {
                        // Cancelled before expansion starts, so the rest of the handler has no new
                        // playlist to report.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            // With the resources, we can now expand the list
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander constructor takes only id and title, so the
                                // remaining metadata is copied from the current playlist.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;

                                // expander is a field, so a CANCEL handled in onStartCommand can
                                // stop addTracks() while it runs.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Was the expansion cancelled while it ran?
                    if (expander != null && expander.isCancelled()) {
                        // On cancellation the static playlist is left unchanged and no
                        // PLAYLIST_EXPANDED is sent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                        return;
                    }

                    // Update the list and then broadcast what's happened
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update static playlist and broadcast the playlist ID (so that the client can read it)
                            Podcast30748_PlaylistManager.loadedPlaylist = playlist;
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first. The
                        // final status is then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listId);
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the static field; null ends with ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs queued intents one at a
        // time on the worker thread. Handling CANCEL here takes effect during the running job
        // instead of after it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {

            // flag to stop playlist loading and expansion
            cancelled = true;

            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stop service
            stopSelf();
        }

        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
