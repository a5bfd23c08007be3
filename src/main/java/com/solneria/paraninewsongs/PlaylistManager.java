/*
 * Runs playlist load, expand and save commands on an IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is too old. Expand builds a larger playlist from
 * string-array resources around the current one, and save writes the current playlist to a file.
 * Each status change goes to a field and to shared preferences, so the static helpers can read it
 * from any context. The loaded or expanded playlist sits in a static field shared across the
 * process, so expand and save need it set first by a load or by setCurrentPlaylist. Cancel is
 * handled in onStartCommand through volatile flags the worker checks.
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

public class PlaylistManager extends IntentService {

    /**
     * One day (24 × 60 × 60 × 1000 = 86400000 ms); used as the max age when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Private constant: name of the preferences file for the manager. <br>
     * Saves the manager's status.
     */
    private static final String PREFS_NAME = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager";
    /**
     * Private constant: key for the status that the manager saves to its preferences.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Public action commands received by the manager.
     */
    public static final String ACTION_LOAD = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.action.CANCEL";

    /**
     * Public extras on intents received and broadcast by the manager.
     */
    public static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Broadcast actions that the manager sends.
     */
    public static final String BROADCAST_ERROR = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solneria.paraninewsongs.Podcast_1585561150_cd9bd93fd6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it outlives each service instance and is shared by every caller in the process;
     * set after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcast manager for sending broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Get an intent for loading a playlist. The intent needs to be sent to the manager service using startService() in
     * order to execute the command.
     *
     * @param _context The context.
     * @param _filename <code>String</code> with the name of the file from which to load the playlist.
     *
     * @return Intent that needs to be sent to the manager service to load the playlist.
     *
     * @see Context#startService(Intent)
     */
    static Intent createLoadIntent(Context _context, String _filename) {
        Intent intent = new Intent(ACTION_LOAD, null, _context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, _filename);
        // Max age 0 means loadPlaylist accepts the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; otherwise returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String _filename, long _max_age_millisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long time = System.currentTimeMillis();

                this.loader.load(this, _filename);
                // When the loader was cancelled without failing, no status is set here, so it
                // stays LOADING and onHandleIntent turns it into CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()){
                    // Example: loader timestamp 1000 and now 5000 give age 4000, accepted under
                    // the one-day default; a timestamp later than now gives a negative age and the
                    // file is marked STALE.
                    long age = time - this.loader.timestamp;
                    if (_max_age_millisecs <= 0L || (age >= 0L && age <= _max_age_millisecs)) {
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a playlist that passed the age check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper _context_wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE; the same file and key are written by saveStatus, so this reads
        // whatever the last setStatus stored.
        SharedPreferences prefs =  _context_wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // No stored key gives UNKNOWN, the same value a fresh service starts with.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the manager prefix, which name spaces the manager's keys.
     *
     * @return The prefix String.
     */
    public static String getPrefix() {
        // The trailing dot separates the prefix from whatever key a caller appends.
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist _playlist) {
        PlaylistManager.currentPlaylist = _playlist;
    }

    private void savePlaylist(Playlist _playlist, String _filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (_playlist != null && _filename != null && !"".equals(_filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(_playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, _filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendPlaylistSaved(_filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(_filename, null);
    }

    /**
     * Each status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus _status) {
        this.status = _status;
        this.saveStatus(STATUS_KEY, _status);
    }

    private void sendPlaylistSaved(String _filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, _filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String _prefKey, PlaylistStatus _status) {
        SharedPreferences prefs =  this.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(_prefKey, _status.name());
                // commit writes synchronously, so a static isLoading or isSaving call right after
                // sees the new status.
                editor.commit();
            }
        }
    }

    private void sendError(String filename, String _playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The broadcast carries the current status, so callers set the error status before calling
        // this method.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (_playlistID != null) {
            // Null filename or id extras are left out, so receivers must allow for either missing.
            intent.putExtra(EXTRA_PLAYLIST_ID, _playlistID);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper _context_wrapper) {
        // Reads the stored status, not the field, so it works without a reference to the running
        // service.
        return PlaylistManager.readStatus(_context_wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper _context_wrapper) {
        PlaylistStatus status = PlaylistManager.readStatus(_context_wrapper);

        // EXPANDING counts as loading as well as saving, since an expand can end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> if the manager is currently in the process of saving or expanding a playlist; <code>false</code> otherwise.
     *
     * @param _context_wrapper Wrapper for context to use to read the saved status for the service.
     *
     * @return <code>true</code> if the manager is currently in the process of saving or expanding a playlist; <code>false</code> otherwise.
     */
    static boolean isSaving(ContextWrapper _context_wrapper) {
        PlaylistStatus status = PlaylistManager.readStatus(_context_wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1585561150_cd9bd93fd6_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so every send below has a broadcast
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not cancel a save
        // in progress.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onHandleIntent(Intent intent) {
        String action, filename;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoading reports true while the file is being read.
                this.setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename is reported at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, max_age);
                // The expander check covers an expand cancelled earlier in this same service
                // instance.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendError(filename, null);
                    return;
                } else if (playlist != null) {
                    Intent load = new Intent();
                    load.setAction(BROADCAST_PLAYLIST_LOADED);
                    load.addCategory(Intent.CATEGORY_DEFAULT);

                    // Made current before the broadcast, so receivers calling getCurrentPlaylist
                    // get the new playlist.
                    PlaylistManager.setCurrentPlaylist(playlist);

                    load.putExtra(EXTRA_FILENAME, filename);
                    load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    this.broadcastManager.sendBroadcast(load);
                } else {
                    Intent not_loaded = new Intent();
                    not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    not_loaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    not_loaded.putExtra(EXTRA_STATUS, this.status.name());
                    not_loaded.putExtra(EXTRA_FILENAME, filename);

                    this.broadcastManager.sendBroadcast(not_loaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs the playlist from an earlier load; without one it fails at once
                // with no filename or id in the error.
                Playlist toptracks = PlaylistManager.getCurrentPlaylist();
                if (toptracks == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, null);
                    return;
                }
                String id = toptracks.id;

                // Each id must name a string-array resource; a missing extra gives 0, which
                // getStringArray cannot resolve.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still lets the flag decide, and savePlaylist then reports
                // ERROR_SAVING; an empty filename turns saving off.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A cancel that arrived before the build starts skips it; playlist stays null, so
                // the final error branch is skipped too.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError(null, toptracks.id);
                } else if (toptracks != null) {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(toptracks.id, toptracks.title);
                        if (this.expander != null) {
                            // The four arrays are passed together to addTracks, and build returns
                            // the expanded playlist.
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);

                            // Copy the basic data that applies to the whole playlist.
                            this.expander.description = toptracks.description;
                            this.expander.author = toptracks.author;
                            this.expander.link = toptracks.link;
                            this.expander.imageUrl = toptracks.imageUrl;
                            playlist = this.expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // A cancel during the build wins over any built playlist, which is then dropped.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError(null, id);
                    return;

                }
                if (playlist != null) {
                    // The status moves to EXPANDED before AudioService and the broadcast see the
                    // playlist, then to SAVING and SAVED or ERROR_SAVING if save is set.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which replaces the current one
                    // just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expand = new Intent();
                        expand.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expand.addCategory(Intent.CATEGORY_DEFAULT);

                        PlaylistManager.setCurrentPlaylist(playlist);
                        expand.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(expand);
                    }

                    if (save) {
                        this.savePlaylist(playlist, filename);
                    }
                } else if (!this.cancelled) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so a missing playlist or filename still
                // ends as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // purposely empty
            }
        }
    }

    @Override
    public int onStartCommand(Intent _intent, int _flags, int _start_id) {
        if (_intent != null) {
            String action = _intent.getAction();
            // Cancel is handled here, on the calling thread, because onHandleIntent runs queued
            // intents one at a time and would only see a cancel after the running command ends.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stops the service, so onDestroy also cancels any loader or expander still
                // pending or running.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by IntentService and later reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(_intent, _flags, _start_id);
    }
}
