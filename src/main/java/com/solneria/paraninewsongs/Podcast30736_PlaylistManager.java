/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading reads a file through
 * Playlist.PlaylistLoader. Expanding builds a larger playlist from string-array resources with
 * Playlist.PlaylistExpander. Saving writes the current playlist back to a file. Load and expand
 * keep their result in a static field that later expand and save requests read, so those two need
 * an earlier load or a call to setLoadedPlaylist. Every status change is also written to shared
 * preferences, where static helpers read it, and a cancel request is acted on from the main thread
 * in onStartCommand while the worker may still be busy.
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

public class Podcast30736_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.solneria.paraninewsongs.Podcast30736.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String ACTION_BROADCAST_PREFIX =
            "com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.";

    private static final String ACTION_BROADCAST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_LOAD_FAILED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Static so the last loaded or expanded playlist outlives this service instance, which is
     * destroyed once its queue drains. It is replaced only by a successful load or expand, or by
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and mark
     * these objects cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel request and never reset within this instance. Load and expand check it after
     * their work.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager localBroadcastManager;

    public Podcast30736_PlaylistManager() {
        super("Podcast30736_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
     * Without this extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30736_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return playlist;
        try {
            // The time is taken before loading, so the age is measured from the moment the request
            // started.
            long time = System.currentTimeMillis();
            storage.load(this, filename);
            // A cancelled load returns null without changing status. onHandleIntent then sees the
            // cancelled loader and reports CANCELLED_LOADING.
            if (storage.isCancelled()) return playlist;
            if (storage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // With maxAgeMs of 86,400,000 and a file stamped two days earlier, ageMs is
            // 172,800,000, so the status becomes STALE and null is returned. A stamp later than
            // now gives a negative age and is also treated as STALE.
            long ageMs = time - storage.timestamp;
            if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = storage.read(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told about the new playlist before onHandleIntent stores it and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so callers without the service instance can ask
     * what it is doing. Returns UNKNOWN when nothing has been stored. The preference file name
     * must match the one in putStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences savedValues = contextWrapper.getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30736.PlaylistManager",
                Context.MODE_PRIVATE);

        if (savedValues!= null) {
            if (savedValues.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing storage makes a cancel request that arrives now target this save loader.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field, used by broadcasts, and the persisted copy, used by readStatus,
     * in step. Callers set status before broadcasting because broadcastError copies the current
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences savedValues = getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30736.PlaylistManager",
                Context.MODE_PRIVATE);

        if (savedValues!= null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the kind of failure from the STATUS extra. Filename and playlist id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * These helpers read only the persisted status, so a status left behind by a process that died
     * mid-work still counts as busy.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone on destroy. Any other pending or running loader is marked
        // cancelled, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so readers see the request as
            // started.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a 24-hour limit of 86,400,000 ms; createLoadIntent passes 0
            // instead.
            long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000L );
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMs);
            // The expander check can also match an expander left over from an earlier expand in
            // this same service instance.
            if (cancelled || (storage != null && storage.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null playlist leaves the reason in status, as NOT_FOUND, STALE or
                // ERROR_LOADING, and the failure broadcast carries it.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_LOAD_FAILED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the static playlist. Without an earlier load or
            // setLoadedPlaylist it fails with ERROR_EXPANDING.
            Playlist source = loadedPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String sourceId = source.id;
            // Each resource id defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here. A null filename with the flag set
            // still reaches savePlaylist, which then reports ERROR_SAVING.
            boolean saveAfterExpanding =! "".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
            } else if (source != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null) {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the source so the expanded playlist keeps its
                        // description, link, author and image. The id and title were already
                        // passed to the constructor.
                        expander.description = source.description;
                        expander.link = source.link;
                        expander.author = source.author;
                        expander.imageUrl = source.imageUrl;
                        expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, because a cancel request can call expander.cancel from the
            // main thread while addTracks runs.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source, so a later save or expand works
                    // on it.
                    loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs after the EXPANDED broadcast and moves status on to SAVING, then to
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Save writes the static playlist; the intent supplies only the filename.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // stopped in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the work it is meant to stop. The
            // cancel intent still reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any work still marked
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
