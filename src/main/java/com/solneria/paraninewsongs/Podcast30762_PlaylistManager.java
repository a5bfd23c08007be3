/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as an app-local broadcast. Each queued action sets a status through setStatus. That
 * status is kept in a field and in shared preferences under "STATUS", so the static helpers can
 * read it without a running instance. LOAD stores its result in the static current playlist;
 * EXPAND and SAVE then work from that playlist, so LOAD or setCurrentPlaylist must run before
 * them. CANCEL is handled in onStartCommand on the main thread, which flags the service and marks
 * the active loader or expander cancelled while the worker is still busy.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30762_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into their extras.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by every load and every save; onStartCommand and onDestroy can mark it cancelled
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and only to true; onHandleIntent checks it after a load and
     * before and after an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent for startService; without the max-age extra, onHandleIntent
     * would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.LOAD", null,
                context, Podcast30762_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 turns off the staleness check when loading.
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data, a missing file or an I/O failure. On
     * cancel the status stays as the caller left it (LOADING); a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when the
                // load began rather than after slow I/O.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Only a positive max age marks an older playlist as stale.
                long ageMillis = startTimeMillis - loader.timestamp;
                // Example: with maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms
                // before the start, ageMillis exceeds the limit and the result is STALE; a
                // timestamp later than the start gives a negative age, which is also STALE.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The file is read only after the failure, cancel and age checks pass;
                // AudioService hears about the playlist before onHandleIntent stores it as current
                // and broadcasts.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or an empty filename sends an error without touching storage; success
     * returns early with SAVED, and an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field like a load, but onDestroy leaves it uncancelled while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        // Reached from both the bad-argument branch and the IOException path; either way the
        // status field is ERROR_SAVING, and broadcastError copies it.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes before it returns, which this worker thread can afford, so the static
     * getStatus sees the new value as soon as this call ends.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.solneria.paraninewsongs.Podcast30762.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the in-memory copy (used by broadcasts
     * and onDestroy) and the persisted copy (used by the static helpers) in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * The STATUS extra comes from the field, so callers set the status before calling this; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, so it works without a service instance; persistStatus writes enum
     * names, and valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Return 'UNKNOWN' if no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.solneria.paraninewsongs.Podcast30762.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers return the last persisted status, which stays in place after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of the action and broadcast names used here; the extra keys use a shorter
     * prefix without the class tag.
     */
    public static String getActionPrefix() {
        return "com.solneria.paraninewsongs.Podcast30762.PlaylistManager.";
    }

    /**
     * IntentService needs a no-argument constructor; the name is given to its worker thread. The
     * initial UNKNOWN is in memory only until the first setStatus.
     */
    public Podcast30762_PlaylistManager() {
        super("Podcast30762_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once the service has a Context, before any intent is handled; broadcasts sent
        // through it stay inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a load, the loader is marked cancelled when the service is destroyed, but not
        // while a save is in progress; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
            // from the moment work starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // loadPlaylist returns null on cancel without changing the status, so this check turns
            // that case into CANCELLED_LOADING instead of a not-loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND needs a current playlist; without one it goes straight to ERROR_EXPANDING
            // with no playlist id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // All four array ids must be supplied: the default 0 is not a valid resource id,
                // and getStringArray would throw Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.
                        getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.
                        getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.
                        getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                boolean savePlaylistAfterExpanding = false;
                // The flag is read only for a non-empty filename; with a null filename it can
                // still be true, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                    savePlaylistAfterExpanding = intent.
                            getBooleanExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                Playlist expanded = null;

                // A cancel that arrives before the expansion starts skips it; expanded stays null,
                // and the later "!cancelled" test stops ERROR_EXPANDING from replacing
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that CANCEL or onDestroy can cancel it while
                        // addTracks and build run.
                        expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] downloads = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the current playlist's id, title,
                            // description, image, author and link; only its tracks come from the
                            // resource arrays.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expanded = expander.addTracks(downloads, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build as well, so a cancel during expansion throws away the result
                // instead of publishing it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first; then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so the status then moves from
                    // EXPANDED to SAVING and ends at SAVED or ERROR_SAVING.
                    if (savePlaylistAfterExpanding)
                        savePlaylist(expanded, filename);
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
            // playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if (("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.CANCEL".equals(action)))
            ; // Cancellation should be handled in onStartCommand() so it doesn't have to wait on the
        // queue.
    }

    /**
     * This runs on the main thread as soon as startService is called, while onHandleIntent waits
     * in the queue, so a CANCEL reaches a load or expansion already in progress. The CANCEL intent
     * is still passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stops the service once the current work item returns; the flags set above let
                // that work item end early.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
