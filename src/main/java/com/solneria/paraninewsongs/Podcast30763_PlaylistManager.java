/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a playlist
 * file, rejects it if older than a maximum age, keeps it in the static currentPlaylist and
 * announces it. EXPAND rebuilds the current playlist with tracks taken from string-array resources
 * and can then save it. SAVE writes currentPlaylist to a file. Every step records a PlaylistStatus
 * in a field and in private SharedPreferences, so the static is* helpers can answer without a
 * service instance. Results go out as local broadcasts, and CANCEL is handled in onStartCommand so
 * it can reach work that is already running.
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

public class Podcast30763_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the status; getKeyPrefix also builds on it.
     */
    private static final String DATA_PREFS_KEY = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solneria.paraninewsongs.Podcast30763.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys lack the Podcast30763 segment that the action and broadcast names carry, so
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the result of one request outlives the service instance and can be read through
     * getCurrentPlaylist; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by CANCEL and read by the worker; nothing in this class sets it back
     * to false.
     */
    private volatile boolean cancelled;
    /**
     * Always written through updateStatus, so the field and the stored preference change together.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the age check, because loadPlaylist only tests age when maxAge > 0;
     * a LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        Intent intent = new Intent(Podcast30763_PlaylistManager.ACTION_LOAD, null,
                context, Podcast30763_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed load. A cancelled loader
     * writes no status here, so the caller's LOADING stands; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlistToReturn = null;
        // Each call uses a new loader and stores it in the field, so a CANCEL arriving now marks
        // this load and not an earlier one.
        this.playlistFile = new Playlist.PlaylistLoader();

        if (this.playlistFile != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request.
                long currentTime = System.currentTimeMillis();
                this.playlistFile
                        .load(this,
                                filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long ts = this.playlistFile.timestamp;
                    long diff = (currentTime - ts);

                    // Example: with maxAge 86400000 and a timestamp ten hours old, diff is
                    // 36000000 and the playlist is read. A timestamp in the future gives a
                    // negative diff and also counts as stale.
                    if (maxAge > 0L
                            && (diff < 0L || diff > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlistToReturn = this.playlistFile.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlistToReturn);
                    }
                } else if (this.playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistToReturn;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                DATA_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs
                    .getString(KEY_STATUS, PlaylistStatus.UNKNOWN
                            .name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return DATA_PREFS_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. An IOException
     * also reaches that error path, and only a successful save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            // When called from SAVE this repeats the status already set; when called after EXPAND
            // it moves the status from EXPANDED to SAVING.
            updateStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, and onDestroy does not cancel it while the status
            // is SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(
                    playlist);

            if (this.playlistFile == null)
                return;

            try {
                this.playlistFile.save(
                        this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so a broadcastError that follows reports this status.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus(KEY_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                DATA_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status before calling this. Either
     * identifier may be null, and a null one is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status
                .name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the stored status, not the field, so they work from any context
     * without the service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Podcast30763_PlaylistManager() {
        super("Podcast30763_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this manager, and onCreate runs before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance
                (this);
    }

    /**
     * onStartCommand runs on the main thread while onHandleIntent may be busy on the worker. A
     * CANCEL handled only in onHandleIntent would wait in the queue behind the work it is meant to
     * stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
            int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    // Setting the loader state lets the worker's isCancelled checks in
                    // onHandleIntent see the cancel.
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress, so a save is not
        // cut off when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistFile != null
                && (this.playlistFile.isPending() ||
                this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null
                && (this.playlistBuilder.isPending() || this.playlistBuilder
                .isRunning())) {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so observers see it even for a
                // request that fails at once.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without this extra uses one day (86400000 ms); createLoadIntent
                // sets 0 to turn the check off.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(
                            filename, maxAge);
                    // A cancel takes precedence over any playlist that was returned. A builder
                    // left from an earlier EXPAND in this instance also counts if it was
                    // cancelled.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile
                            .isCancelled()) ||
                            (this.playlistBuilder != null && this.playlistBuilder
                                    .isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so a failed
                            // load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing came back, for example
                        // STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Podcast30763_PlaylistManager.EXTRA_STATUS,
                                this.status.name());
                        broadcastIntent
                                .putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;

                    final String playlistId = playlist.id;
                    // Each id must name a string-array resource; the four arrays are read as
                    // parallel lists of tracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals
                            (filename)) &&
                            intent
                                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen here skips the build; the later !cancelled check then stops a
                    // second error broadcast.
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander gets the id and title now, and the other metadata is
                            // copied onto it before the tracks are added.
                            this.playlistBuilder =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (this.playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray
                                        (descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.playlistBuilder.author = playlist.author;
                                this.playlistBuilder.description = playlist.description;
                                this.playlistBuilder.link = playlist.link;
                                this.playlistBuilder.imageUrl = playlist.imageUrl;

                                expandedPlaylist =
                                        this.playlistBuilder.addTracks(files, titles, descriptions,
                                                trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A builder cancelled during the build overrides any playlist it returned.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist and is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving follows the broadcast, so receivers see PLAYLIST_EXPANDED
                            // first and then PLAYLIST_SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!this.cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither
                    // filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
