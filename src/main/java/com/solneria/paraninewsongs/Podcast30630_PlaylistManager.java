/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. Each piece of
 * work is chosen by an action string built from getActionPrefix(). Every step records a
 * PlaylistStatus both in the volatile status field and in SharedPreferences, so other components
 * can poll it through readStatus, isLoading, isExpanding and isSaving. Results go out as local
 * broadcasts. A successful LOAD or EXPAND stores its playlist in the static currentPlaylist, which
 * EXPAND uses as its seed and SAVE writes out. A CANCEL intent is handled in onStartCommand on the
 * main thread, which flags the loader and expander that onHandleIntent checks after its work.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast30630_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist, while
     * onStartCommand and onDestroy read it on the main thread and mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared in this class, so once a CANCEL arrives it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the framework calls before any intent reaches onHandleIntent, so
     * the broadcast helpers can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A MAX_AGE_MILLISECS of 0 turns the staleness check off, because loadPlaylist only compares
     * ages when maxAgeMillis > 0. An intent without that extra gets onHandleIntent's default of
     * 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix()+"action.LOAD",
                null,
                context,
                Podcast30630_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * IntentService needs a no-argument constructor so the system can create the service; the name
     * is passed to the superclass for its worker thread.
     */
    public Podcast30630_PlaylistManager() {
        super("Podcast30630_PlaylistManager");
    }

    /**
     * Returns null when the file is cancelled, failed, missing, unreadable or stale. Status is set
     * to FRESH and AudioService is told only on success. A cancelled read leaves the status as
     * the caller set it, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null)
            return null;
        long now;
        // read the playlist file
        try {
            // The clock is read before load(), so the age below is measured from the moment
            // reading began.
            now = System.currentTimeMillis();
            fileLoader.load(this, filename);
            if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                if (fileLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms old is STALE and one 1000
        // ms old passes. A timestamp later than now gives a negative age, which also counts as
        // stale.
        long age = now - fileLoader.timestamp;
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
        }

        try {
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and sends PLAYLIST_LOADED.
            playlist = fileLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the same preferences file and key that writeStatus fills. It returns UNKNOWN when no
     * status has been stored yet. valueOf would throw on a stored name that is not a
     * PlaylistStatus constant, but writeStatus only ever stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30630.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.solneria.paraninewsongs.Podcast30630.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true while
     * an expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast. Only a completed save sets SAVED and sends
     * PLAYLIST_SAVED. Status is SAVING while fileLoader holds the save loader, which is what stops
     * onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                if (false) throw new IOException();
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String field, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30630.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(field, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, so a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is recorded before the filename is checked, so an empty filename shows
            // LOADING briefly and then ERROR_LOADING.
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Report the result unless the work was cancelled
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intentResult = new Intent();
                            intentResult.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load,
                            // just before PLAYLIST_LOADED is sent with the filename and playlist
                            // id.
                            currentPlaylist = playlist;
                            intentResult.putExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
                            intentResult.putExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentResult);
                        }
                    } else {
                        Intent intentResult = new Intent();
                        intentResult.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why the load failed: NOT_FOUND, STALE or ERROR_LOADING.
                        intentResult.putExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", status.name());
                        intentResult.putExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentResult);
                    }
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist from an earlier LOAD or EXPAND (or
                // setCurrentPlaylist). Without one it fails with an error broadcast that carries
                // neither filename nor playlist id.
                Playlist seedPlaylist = getCurrentPlaylist();
                if (seedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = seedPlaylist.id;
                // Each resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id it cannot find, so callers must supply all
                // four array ids.
                int filesResId = intent.getIntExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename also passes this test, because "".equals(null) is false; a
                // requested save then reaches savePlaylist and ends in ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // A CANCEL that arrives before this point skips building entirely and reports
                // CANCELLED_EXPANDING with the seed playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, seedPlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                seedPlaylist.id, seedPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the seed's id, title, author,
                            // description, image URL and link; only the tracks come from the
                            // resource arrays.
                            expander.author=seedPlaylist.author;
                            expander.description=seedPlaylist.description;
                            expander.imageUrl=seedPlaylist.imageUrl;
                            expander.link=seedPlaylist.link;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Report the result unless the expansion was cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intentResult = new Intent();
                        intentResult.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentResult.putExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentResult);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; if no playlist has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand()
            }

        }
    }

    /**
     * Runs on the main thread while onHandleIntent may still be working on the worker thread,
     * which is why the flags it sets are volatile. CANCEL is still passed to super, which queues
     * it, so it also reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * The STATUS extra is taken from the status field, so callers set the failing status before
     * calling this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so the playlist outlives each service instance. Only successful LOAD and EXPAND runs
     * and setCurrentPlaylist change it.
     */
    private static Playlist currentPlaylist;
}
