/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names and extras are defined
 * here. Each request moves a PlaylistStatus through a working state such as LOADING, EXPANDING or
 * SAVING to a final value. setStatus keeps that value in a field and also writes it to private
 * shared preferences, so static helpers like isExpanding can read it from any context without the
 * service running. The loaded or expanded playlist sits in a static field that later EXPAND and
 * SAVE requests work on, so an expand needs a prior load or setCurrentPlaylist call. A CANCEL
 * intent is acted on in onStartCommand as soon as it arrives, by flagging the service and the
 * running loader or expander.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.solneria.paraninewsongs.Playlist.PlaylistExpander;
import com.solneria.paraninewsongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1585561308_4bca2c41b5_PlaylistManager extends IntentService {

    /**
     * Prefixes every action and broadcast name, and with its trailing dot dropped it also names
     * the preferences file that holds the status; extras use the shorter prefix below.
     */
    private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast_1585561308_4bca2c41b5.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";
    /**
     * Request actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on on
     * the main thread before the queue reaches it.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager so only receivers registered in this
     * process get them; each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name on error and not-loaded broadcasts; the *_RES_ID
     * extras are string-array resource ids read during an expand.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Maximum playlist age for LOAD; zero or less turns the age check off, and an intent without
     * this extra falls back to the default below.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * 1000 ms × 60 × 60 × 24 = 86,400,000 ms, one day, used when a LOAD intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    // Preferences
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the status enum's name as a string.
     */
    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Static, so it survives between service instances while the process lives; EXPAND and SAVE
     * requests find here the last playlist that was loaded, expanded or set.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and left true for the rest of this service instance, so later queued
     * requests on the same instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so the main thread can cancel the loader or expander while the worker thread
     * is using it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set in onCreate, which the service lifecycle runs before any intent is handled, so the
     * broadcast helpers can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast_1585561308_4bca2c41b5_PlaylistManager() {
        super("Podcast_1585561308_4bca2c41b5_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the Playlist with the given filename,
     * regardless of its age.
     *
     * @param context The inheriting context.
     * @param filename The filename of the Playlist to load.
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585561308_4bca2c41b5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, which is how this intent
        // loads the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or stopped after the header. If
     * the loader is cancelled without throwing, the status is left as the caller set it; if it
     * fails without throwing, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from the moment loading
                // began.
                long currentTime = System.currentTimeMillis();
                // load fills in loader.timestamp; read is a separate call that happens only when
                // the age check passes.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long difference = currentTime - loader.timestamp;
                    // With maxAge 86,400,000 and a file timestamp 90,000,000 ms old, difference
                    // exceeds maxAge, so the status is STALE and null is returned; a timestamp in
                    // the future gives a negative difference and is also stale; maxAge 0 skips
                    // both tests.
                    if (maxAge > 0 && (difference < 0 || difference > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(ret);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status that setStatus stored, which works from any context with or without the
     * service running; with no stored value the result is UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
            String statusName = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusName);
        }
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code put a playlist in place for later EXPAND or SAVE requests without loading it
     * through the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING. The
     * new loader replaces the field, so onDestroy's SAVING check applies to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step;
     * commit writes synchronously, so the static readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_NAME_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores name() so readStatus can rebuild the enum with valueOf.
     */
    private void writeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which stage ended the request, such as
     * ERROR_SAVING or CANCELLED_EXPANDING; setStatus has to be called first or the extra carries
     * the previous status. Filename and id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status, not the live field, so a value such as LOADING stays reported
     * until some later setStatus call replaces it, even after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Really destroy the loader, unless it's saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        // Really destroy the expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so requests never overlap within one
     * service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives the one-day default; createLoadIntent passes 0 instead to turn
            // the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading returns, since onStartCommand may have set the flag or marked
            // the loader on the main thread meanwhile; a cancel overrides whatever status
            // loadPlaylist set and sends an error instead of a loaded or not-loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null playlist here follows STALE, NOT_FOUND or ERROR_LOADING; the not-loaded
            // broadcast carries that status so receivers can tell them apart.
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so a receiver
                    // calling getCurrentPlaylist sees the new one.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND works on the static current playlist, not on anything in the intent, so a
            // LOAD or setCurrentPlaylist must have succeeded first.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // A missing resource id defaults to 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when requested and the filename is not the empty string; a null
            // filename passes this test and is then turned away by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;
            // A cancel that arrived before the expand started skips the work and reports
            // CANCELLED_EXPANDING; newPlaylist stays null, and the !cancelled test below then
            // skips the ERROR_EXPANDING report.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and title plus the
                    // metadata copied below, then adds tracks from the four string arrays named by
                    // the intent's resource ids.
                    expander = new PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;

                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build because onStartCommand can cancel the expander from the main
            // thread while it runs.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                // Status becomes EXPANDED and AudioService is told before the static playlist is
                // replaced and the expanded broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                // The save runs in the same worker call after the expanded broadcast, moving the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever playlist is in the static field at this moment; savePlaylist
            // sets SAVING again and handles a null playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the queue, so a CANCEL reaches work
     * already running on the worker thread: it sets the flag, marks the loader cancelled, cancels
     * the expander and asks the service to stop. The intent still goes to super, which queues it
     * for onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
