/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private shared preferences, so static helpers can check progress from any
 * context and each broadcast carries the current status. LOAD reads a file through
 * Playlist.PlaylistLoader, subject to a maximum age, and puts the result in a static slot. EXPAND
 * and SAVE then work on that slot; EXPAND appends tracks from string-array resources through
 * Playlist.PlaylistExpander and can save afterwards. CANCEL is caught on the main thread, and
 * flags whichever loader or expander is in flight.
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
 * An {@link IntentService} subclass for managing a playlist in a background thread. It handles
 * the actions LOAD, EXPAND, SAVE and CANCEL and sends the local broadcasts PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR.
 * <p>
 * Loading and expanding can be cancelled with the CANCEL action. To handle this,
 * {@link #onStartCommand(Intent intent, int flags, int startId)} is overridden.
 */
public class Podcast30747_PlaylistManager extends IntentService {
    /**
     * The playlist loader can be stopped by setting its state to
     * {@link Playlist.PlaylistLoader.LoaderState#CANCELLED}
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * The playlist expander can be stopped by calling
     * {@link Playlist.PlaylistExpander#cancel()}
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The last loaded playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * Set by CANCEL on the main thread and read by the worker thread, hence volatile. It is only
     * ever set to true, so for the rest of this instance's life any later LOAD is reported as
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    /**
     * The status as this instance sees it. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, and onDestroy uses it to leave a save running; setStatus keeps it equal to the copy
     * in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so the broadcast code can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit LOAD intent. The max age of 0 turns off the age check in loadPlaylist,
     * whereas a LOAD intent without this extra gets a one-day limit (86,400,000 ms) in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30747.PlaylistManager.action.LOAD",
                null, context, Podcast30747_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a playlist
     *
     * @param filename        The name of the file to load
     * @param maxAgeMillisecs The maximum age of the playlist file in milliseconds. If the file is
     *                        older the playlist is not loaded and the status is set to
     *                        {@link PlaylistStatus#STALE}.
     *                        Zero means load no matter what age
     * @return The playlist or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        try {
            // The loader is kept in a field rather than a local, so onStartCommand and onDestroy
            // on the main thread can mark it CANCELLED while load or read is running.
            this.playlistStore = new Playlist.PlaylistLoader();
            if (this.playlistStore != null) {
                // The time is taken before load, so the age is measured from the start of this
                // request.
                final long currentTimeMillisecs = System.currentTimeMillis();

                this.playlistStore.load(this, filename);

                // A cancelled or failed open returns null; a failed one sets ERROR_LOADING. The
                // caller then chooses between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (this.playlistStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    return null;
                }

                // Example: now 1,000,000 and timestamp 940,000 give an age of 60,000 ms. That
                // loads with a max age of 86,400,000 but is STALE with 30,000.
                final long playlistAgeMillisecs = currentTimeMillisecs -
                        this.playlistStore.timestamp;
                // A negative age, meaning a file timestamp later than now, counts as STALE
                // whenever a positive max age is given; with a max age of 0 or less the age is not
                // checked at all.
                if (maxAgeMillisecs <= 0 || playlistAgeMillisecs >= 0) {
                    if (maxAgeMillisecs <= 0 || playlistAgeMillisecs <= maxAgeMillisecs) {
                        // read is reached only after the age check passes, so a STALE result never
                        // calls it.
                        final Playlist playlist = this.playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns, that is, before
                        // onHandleIntent checks for cancellation and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
        } catch(FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Read playlist status of a context. The status is saved in shared preferences.
     *
     * @param context The context
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet, for example before the first
        // request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30747.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // A stored name that matches no constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Prefix of the action and broadcast names: adding "broadcast.ERROR" gives the ERROR action.
     * The extra keys use a shorter prefix without "Podcast30747." and do not start with this one.
     */
    public static String getActionPrefix() {
        return "com.solneria.paraninewsongs.Podcast30747.PlaylistManager.";
    }

    /**
     * The static slot lives as long as the process, so it outlives each service instance; EXPAND
     * and SAVE operate on it.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent takes intents one by
     * one on the worker thread. A CANCEL handled there would wait until the running load or
     * expansion had finished, so it acts here.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel the intent service
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30747.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // stopSelf asks the system to stop the service; onDestroy then cancels again any
                // loader or expander still pending or running.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30747.PlaylistManager.action.LOAD".equals(action)) {
                // Load a new playlist

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING. An empty name
                // still goes into the ERROR broadcast, because broadcastError leaves out only
                // null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation beats the result: even when loadPlaylist returned a playlist, it is
                // neither stored nor broadcast once any cancel flag is set.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent myIntent = new Intent();
                            myIntent.setAction(
                                    "com.solneria.paraninewsongs.Podcast30747.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The slot is updated before sending, so a receiver calling
                            // getLoadedPlaylist sees the playlist named by PLAYLIST_ID.
                            loadedPlaylist = playlist;
                            myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                                    filename);
                            myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.broadcaster.sendBroadcast(myIntent);
                        }
                    } else {
                        Intent myIntent = new Intent();
                        myIntent.setAction(
                                "com.solneria.paraninewsongs.Podcast30747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS",
                                status.name());
                        myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                                filename);
                        this.broadcaster.sendBroadcast(myIntent);
                    }
                }
            } else if ("com.solneria.paraninewsongs.Podcast30747.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the loaded playlist with the tracks from the string array resources
                // given in the intent

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever the last LOAD or EXPAND stored. With nothing stored, it
                // fails with ERROR_EXPANDING and an ERROR broadcast carrying neither filename nor
                // id.
                final Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playListId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playListId = playlist.id;
                    // Each of the four ids must name a string-array resource:
                    // Resources.getStringArray throws Resources.NotFoundException for an unknown
                    // id, including the default 0.
                    final int playlistFilesResId = intent.getIntExtra(
                            "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int playlistTitlesResId = intent.getIntExtra(
                            "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(
                            "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int playlistTrackTypesResId = intent.getIntExtra(
                            "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a non-empty
                    // filename. A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                intent.getBooleanExtra(
                                        "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);

                    // A CANCEL that arrived earlier is reported here, before any expander is
                    // built. The final else-if below then skips ERROR_EXPANDING, because cancelled
                    // is set.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            this.playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                final String[] audioFiles =
                                        r.getStringArray(playlistFilesResId);
                                final String[] audioTitles =
                                        r.getStringArray(playlistTitlesResId);
                                final String[] audioDescriptions =
                                        r.getStringArray(playlistDescriptionsResId);
                                final String[] audioTrackTypes =
                                        r.getStringArray(playlistTrackTypesResId);

                                // The header is copied from the loaded playlist, so the expanded
                                // one keeps its title, author, description and image URL.
                                this.playlistExpander.title = playlist.title;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.imageUrl = playlist.imageUrl;

                                expandedPlaylist =
                                    this.playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions,
                                            audioTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks is checked first. A built result is then dropped,
                    // and the slot keeps the unexpanded playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent myIntent = new Intent();
                            myIntent.setAction(
                                    "com.solneria.paraninewsongs.Podcast30747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the slot before sending lets PLAYLIST_EXPANDED receivers
                            // read the new tracks through getLoadedPlaylist, and lets a later SAVE
                            // write them.
                            loadedPlaylist = expandedPlaylist;
                            myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(myIntent);
                        }

                        // The save runs inside this same intent, so after EXPANDED is broadcast
                        // the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                }
            } else if ("com.solneria.paraninewsongs.Podcast30747.PlaylistManager.action.SAVE".equals(action)) {
                // Save a playlist

                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the static playlist; if nothing was loaded, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.solneria.paraninewsongs.Podcast30747.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all end in
        // ERROR_SAVING and one ERROR broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Holding the saving loader in playlistStore lets a CANCEL in onStartCommand reach it,
            // while onDestroy leaves it alone as long as the status is SAVING.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }

            try {
                this.playlistStore.save(this, filename);

                // The status is already SAVED when PLAYLIST_SAVED goes out, so a receiver calling
                // readStatus sees it.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            } catch (final IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference read by the
     * static helpers stay equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30747.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        // commit returns only once the value is stored, so it is in place before the broadcast
        // that follows each setStatus call.
        editor.commit();
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent myIntent = new Intent();
        myIntent.setAction("com.solneria.paraninewsongs.Podcast30747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(myIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent myIntent = new Intent();
        myIntent.setAction("com.solneria.paraninewsongs.Podcast30747.PlaylistManager.broadcast.ERROR");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, so setStatus must run first; every call site here does
        // that.
        myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            myIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(myIntent);
    }

    /**
     * These helpers read the persisted status rather than a field, so any component with a context
     * can ask, even while no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // Cancel immediately
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null) {
                if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Used to name the worker thread, important only for debugging
     */
    public Podcast30747_PlaylistManager() {
        super("Podcast30747_PlaylistManager");
    }
}
