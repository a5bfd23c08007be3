/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports progress in two ways: a status kept in private SharedPreferences and local broadcasts. A
 * LOAD intent reads a saved playlist file through Playlist.PlaylistLoader, checks its age and puts
 * the result in the static loadedPlaylist. EXPAND takes that loaded playlist, adds tracks from
 * four string-array resources through Playlist.PlaylistExpander, replaces loadedPlaylist and can
 * then save. SAVE writes loadedPlaylist to a file. So EXPAND and SAVE need a prior successful LOAD
 * or setLoadedPlaylist call in the same process. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag the loader or expander that the worker is busy with.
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

public class Podcast30741_PlaylistManager extends IntentService {
    /**
     * The volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread, so each thread sees the other's latest reference or flag.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset, so once set, every later LOAD or EXPAND handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance; each new instance sees what an
     * earlier one loaded or expanded, within the same process.
     */
    private static Playlist loadedPlaylist;

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The action string is getPackagePrefix() plus "action.LOAD", the value onHandleIntent
        // compares against. The extra keys use a prefix without the Podcast30741 segment, matching
        // the keys read in onHandleIntent.
        Intent loadIntent = new Intent(
                "com.solneria.paraninewsongs.Podcast30741.PlaylistManager.action.LOAD", null,
                context, Podcast30741_PlaylistManager.class);
        loadIntent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                playlistFilename);

        // A max age of 0 accepts the saved playlist whatever its age.
        loadIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old. In the
     * cancelled case no status is written, so it stays LOADING as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilename,
                                  long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The clock is read before load runs, so the age is measured from when loading
                // started, not from when it finished.
                final long receivedWhen = System.currentTimeMillis();
                playlistStore.load(this, playlistFilename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a file stamped 3600000 ms before receivedWhen has age 3600000,
                    // within the one-day default of 86400000, so it is read as FRESH. A timestamp
                    // later than receivedWhen gives a negative age and counts as STALE unless
                    // maxAgeMilliseconds is 0 or less.
                    final long playlistAgeMilliseconds = receivedWhen - playlistStore.timestamp;
                    if (maxAgeMilliseconds <= 0
                            || (playlistAgeMilliseconds >= 0 && playlistAgeMilliseconds <= maxAgeMilliseconds)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (final FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }


    public Podcast30741_PlaylistManager() {
        // The name labels the worker thread. The UNKNOWN status is kept only in memory here and is
        // not written to preferences until setStatus runs.
        super("Podcast30741_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted status, so any component with a context can check progress without
        // holding a service instance. If no status was ever written, it returns UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30741.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            final String statusName = settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getPackagePrefix() {
        // Used to build the action names matched in onHandleIntent and onStartCommand and the
        // broadcast action names.
        return "com.solneria.paraninewsongs.Podcast30741.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, such as a SAVE sent before any LOAD, or a null or empty filename, skips
        // the save and reports ERROR_SAVING through an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is written before the work starts, so isSavingOrExpanding reports it and
            // onDestroy leaves the loader alone while the save runs.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a CANCEL or onDestroy acts on this one and no longer
            // reaches the one used for loading.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                PlaylistStatus errorStatus = null;
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    errorStatus = PlaylistStatus.ERROR_SAVING;
                }
                if (errorStatus != null) {
                    setStatus(errorStatus);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus sees the new value once setStatus returns.
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Uses broadcastManager, which is only set in onCreate, so every broadcast helper must run
        // after onCreate.
        final Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30741.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The three status helpers reflect only the last persisted value. If the process stops
     * mid-load, a status such as LOADING stays stored until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus playlistStatus = readStatus(context);
        if ((playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus playlistStatus = readStatus(context);
        if ((playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure happened, for example ERROR_SAVING
        // or CANCELLED_LOADING. The filename and playlist ID are added only when they are
        // non-null.
        intent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistID != null) {
            intent.putExtra(
                    "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent reaches onHandleIntent or
        // onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not flagged while the status is SAVING, so a loader in use for saving
        // keeps its state during shutdown. A pending or running expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                // LOADING is written before the filename is checked, so even an empty filename
                // goes briefly through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilenameToLoad = intent
                        .getStringExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMilliseconds = intent
                        .getLongExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L); // one day
                if ((playlistFilenameToLoad != null)
                        && !"".equals(playlistFilenameToLoad)) {
                    final Playlist playlist = loadPlaylist(
                            playlistFilenameToLoad, maxAgeMilliseconds);
                    // Checked after loading returns. Any of the three cancellation signals
                    // overrides whatever status loadPlaylist wrote and ends the run as
                    // CANCELLED_LOADING.
                    if (!cancelled
                            && ((playlistStore == null) || !playlistStore
                            .isCancelled())
                            && ((playlistExpander == null) || !playlistExpander
                            .isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent
                                        .setAction(getPackagePrefix()
                                                + "broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getLoadedPlaylist get this playlist.
                                setLoadedPlaylist(playlist);
                                playlistLoadedIntent
                                        .putExtra(
                                                "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                                                playlistFilenameToLoad);
                                playlistLoadedIntent
                                        .putExtra(
                                                "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // The status extra carries what loadPlaylist recorded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent
                                    .setAction(getPackagePrefix()
                                            + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent
                                    .putExtra(
                                            "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS",
                                            status.name());
                            playlistNotLoadedIntent
                                    .putExtra(
                                            "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                                            playlistFilenameToLoad);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilenameToLoad, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilenameToLoad, null);
                }
            } else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filterID = null;
                // EXPAND works only on the playlist from an earlier LOAD or expansion. Without
                // one, the run reports ERROR_EXPANDING with no filename or ID.
                Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    filterID = unexpandedPlaylist.id;
                    // All four resource IDs default to 0. Callers must supply them, because
                    // Resources.getStringArray throws Resources.NotFoundException for an ID it
                    // can't find.
                    final int filesResID = intent
                            .getIntExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResID = intent
                            .getIntExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResID = intent
                            .getIntExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResID = intent
                            .getIntExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename = intent
                            .getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, since "".equals(null) is false, so
                    // the flag alone decides. savePlaylist then reports ERROR_SAVING for the null
                    // name.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        Resources resources = null;
                        if (unexpandedPlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        unexpandedPlaylist.id,
                                        unexpandedPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources
                                            .getStringArray(filesResID);
                                    final String[] titles = resources
                                            .getStringArray(titlesResID);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResID);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResID);
                                    // Metadata is copied from the loaded playlist, so the expanded
                                    // playlist keeps its author, description, link and image.
                                    playlistExpander.author = unexpandedPlaylist.author;
                                    playlistExpander.description = unexpandedPlaylist.description;
                                    playlistExpander.link = unexpandedPlaylist.link;
                                    playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                    expandedPlaylist = playlistExpander
                                            .addTracks(files, titles,
                                                    descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // Cancelled before expansion started, so no expander is built in this run.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                    // A cancellation that arrives mid-expansion wins over a result that was
                    // already built.
                    if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filterID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // loadedPlaylist and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent
                                    .setAction(getPackagePrefix()
                                            + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // version.
                            setLoadedPlaylist(expandedPlaylist);
                            playlistExpandedIntent
                                    .putExtra(
                                            "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the status moves EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, filterID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                // Always saves whatever loadedPlaylist holds at this moment. That is null if no
                // LOAD has succeeded, and then savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent
                        .getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes
        // effect at once instead of waiting behind a running LOAD or EXPAND. The intent is still
        // passed to super, so it also reaches onHandleIntent, which does nothing for it.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Only sets the loader's state. loadPlaylist and onHandleIntent notice it
                    // through isCancelled after load returns.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
