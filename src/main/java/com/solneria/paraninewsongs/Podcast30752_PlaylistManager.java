/*
 * Runs playlist work on an IntentService worker thread: loading a cached playlist, expanding it
 * with tracks from string-array resources, and saving it, then reports each outcome with a local
 * broadcast. onHandleIntent dispatches on the intent action. Load goes through
 * Playlist.PlaylistLoader with an age check. Expand builds a new playlist from the static
 * currentPlaylist with Playlist.PlaylistExpander. Save writes currentPlaylist back through a
 * loader. Every step records a PlaylistStatus both in memory and in shared preferences, where
 * readStatus can see it from other components. Expand and save need a loaded playlist, from
 * ACTION_LOAD or setCurrentPlaylist. Cancellation reaches the worker through the volatile
 * cancelled, loader and expander fields.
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

public class Podcast30752_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30752.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Receivers must match CATEGORY_DEFAULT as well as the action, because every broadcast sent
     * here adds that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is missing, the load uses 86400000 ms, which is 24 hours; zero or a negative
     * value accepts a cached file of any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * The four resource ids default to 0 when the extra is absent, and 0 is never a valid resource
     * id.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The same preferences file name is used when writing status here and when reading it in
     * readStatus, so other components can check progress without binding to the service.
     */
    static final String PREFS_PLAYLIST_MANAGER = "com.solneria.paraninewsongs.Podcast30752.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * This is volatile because the worker thread writes it while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * These hold the loader or expander in use so that onStartCommand and onDestroy, on the main
     * thread, can cancel them mid-run.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ACTION_CANCEL sets this flag and nothing here clears it, so later load or expand
     * intents handled by the same instance report as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * This is static so it outlives each service instance, since an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    // Keeps the status in memory and in the shared preferences
    private void setStatus(PlaylistStatus status) {
        // Broadcasts read the in-memory value; the preference copy is what readStatus sees.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    public Podcast30752_PlaylistManager() {
        super("Podcast30752_PlaylistManager");
    }

    // **************************************************************************
    // onCreate
    // **************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and the framework runs onCreate before
        // onHandleIntent, so it is always set there.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // **************************************************************************
    // onDestroy
    // **************************************************************************

    @Override
    public void onDestroy() {
        // During a save the loader field holds the PlaylistLoader writing the file (see
        // savePlaylist), so it is left alone; in any other state a pending or running loader is
        // marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() ||
                            loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // **************************************************************************
    // onHandleIntent
    // **************************************************************************

    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework can deliver a null intent here, and that intent is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename fails at once with ERROR_LOADING; broadcastError then omits
            // the filename extra if it is null.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of three signals counts as a cancel: the flag set by ACTION_CANCEL, a loader
                // marked CANCELLED, or an expander cancelled earlier on this instance.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist == null) {
                    // EXTRA_STATUS carries the reason loadPlaylist left behind. This is STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent intent_notLoaded = new Intent();
                    intent_notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent_notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_notLoaded.putExtra(EXTRA_STATUS, status.name());
                    intent_notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent_notLoaded);
                }
                else {
                    if(playlist != null) {
                        final Intent intent_loaded = new Intent();
                        intent_loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only on a successful load, so a failed or
                        // stale load keeps the previous playlist.
                        currentPlaylist = playlist;

                        // Send back the parameter(s)
                        intent_loaded.putExtra(EXTRA_FILENAME, filename);
                        // Send back the playlist ID for info.
                        intent_loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent_loaded);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The rest of the info is stored in the resources referenced here:
            Playlist playlist = getCurrentPlaylist();

            // Expanding needs a current playlist; without one the result is ERROR_EXPANDING, and
            // no playlist id is sent.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off save-after-expanding. A null filename still reads the
            // flag, and savePlaylist then rejects the null name and reports ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ?
                    false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            // A cancel that arrived before this intent was handled skips the expansion, and the
            // error broadcast carries the playlist id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before the build so a cancel can reach
                    // it. It copies the metadata of the loaded playlist, and the four resource
                    // arrays go to addTracks by position.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;

                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Cancellation is checked after the build, so a playlist built while a cancel came in
            // is discarded rather than published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            else if (newPlaylist != null) {
                // AudioService gets the new playlist before currentPlaylist changes and before the
                // EXPANDED broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist; currentPlaylist is switched to it
                // below.
                AudioService.onPlaylistExpanded(newPlaylist);

                if(newPlaylist != null) {
                    final Intent intent_expanded = new Intent();
                    intent_expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;

                    // Send back the playlist ID for info.
                    intent_expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(intent_expanded);
                }

                // Saving overwrites the status with SAVING and then SAVED or ERROR_SAVING, so
                // after an expand-with-save the stored status is a save status, not EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else if (!cancelled) {
                // This runs when the build produced nothing and there was no cancel.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The save writes currentPlaylist, so a save with no loaded playlist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    // **************************************************************************
    // onStartCommand
    // **************************************************************************

    // Only needs to do anything extra for ACTION_CANCEL.

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier intent.
        if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for a loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // **************************************************************************
    // Helper methods: Entry points
    // **************************************************************************

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent_load = new Intent(
                Podcast30752_PlaylistManager.ACTION_LOAD, null, context,
                Podcast30752_PlaylistManager.class);

        intent_load.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero means the cached playlist is accepted whatever its age.
        intent_load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent_load;
    }

    // **************************************************************************
    // Helper methods: loading the playlist
    // **************************************************************************

    private Playlist loadPlaylist(String filename,
                                  final long maxAgeMillis) {

        Playlist playlist = null;

        // Each load creates a new loader and stores it in the field, so a cancel always targets
        // the current one.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The current time is taken before load, so the time spent loading does not count
                // toward the file's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader was cancelled or failed without throwing, null is returned. The
                // status stays LOADING after a cancel and is ERROR_LOADING after a failure.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with now at 1,000,000 and a timestamp of 900,000, the age is
                    // 100,000 ms. That is within the one-day default, so the result is FRESH. A
                    // timestamp in the future gives a negative age, which is STALE unless the max
                    // age is zero or less.
                    final long fileAgeMillis = nowMillis - loader.timestamp;

                    // A non-positive max age accepts a cached playlist of any age
                    if (maxAgeMillis <= 0L || (fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis)) {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist only when it is fresh; a stale
                        // playlist is read neither here nor by the service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException and would otherwise be
                // reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // *************************************************************************
    // Helper methods: Getters
    // *************************************************************************

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored preference, so they give the last status written by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // *************************************************************************
    // Helper methods: Setters
    // *************************************************************************

    static void setCurrentPlaylist(Playlist playlist) {
        // This sets the playlist that ACTION_EXPAND and ACTION_SAVE will use without a load.
        currentPlaylist = playlist;
    }

    // *************************************************************************
    // Helper methods: Saving the playlist
    // *************************************************************************

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, or a null or empty filename, falls through to ERROR_SAVING. So does an
     * IOException from save. Only a successful save returns early with SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null &&
           filename != null &&
           !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused to hold the writing loader, which is why onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send message that we've saved the playlist
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before broadcasting the
     * error.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast30752_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Podcast30752_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A missing key yields UNKNOWN. A stored string that names no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Podcast30752_PlaylistManager.PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
