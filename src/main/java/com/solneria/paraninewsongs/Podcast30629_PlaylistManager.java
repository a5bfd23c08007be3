/*
 * Runs playlist load, save and expand requests one intent at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * the status field and in a private SharedPreferences file, so the static helpers such as
 * isExpanding and readStatus can check progress from any ContextWrapper without binding to the
 * service. A successful load or expansion is kept in the static currentPlaylist, which later SAVE
 * and EXPAND requests read; if it is null they report an error instead. Cancellation arrives
 * through onStartCommand, which sets a flag, cancels the live loader or expander and stops the
 * service.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30629_PlaylistManager extends IntentService {
    /**
     * Shared root for action names; PREFS_NAME is derived from it too, so changing it also renames
     * the preferences file that holds the stored status.
     */
    private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30629" + ".PlaylistManager.";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * for these action strings get them.
     */
    public static final String BROADCAST_PREFIX = "com.solneria.paraninewsongs.Podcast30629" + ".PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a shorter root than actions, without the Podcast30629 segment; receivers must
     * use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs" + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Carries status.name(); a receiver can turn it back into a constant with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    /**
     * This is ACTION_PREFIX without its trailing dot, so the preferences file is named
     * "com.solneria.paraninewsongs.Podcast30629.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance between intents and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Copy of the last value given to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the live loader and expander so onStartCommand and onDestroy, on the main thread, can
     * cancel work running on the worker thread; savePlaylist also stores its save loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class;
     * onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the send methods use it
     * without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager manager;

    public Podcast30629_PlaylistManager() {
        super("Podcast30629_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return Podcast30629_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast30629_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status rather than an instance field, so they work while no
     * service instance exists and return the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also keeps its loader in this field, so the SAVING check stops onDestroy from
        // cancelling a save in progress, while pending or running loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            // Cancel loading.
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            // Cancel expansion.
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Validates the filename, loads the file, accepts it only if it is new enough, then
            // broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, or an ERROR broadcast when
            // cancelled.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 h, when the extra is missing;
                // createLoadIntent sends 0, which the age check treats as no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename ends the request at once with ERROR_LOADING; the error
                // broadcast includes the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                    try {
                        // Record the time before loading to help us determine if the
                        // playlist load is considered fresh.
                        final long currentMillis = System.currentTimeMillis();
                        loader.load(this, filename);
                        // On cancel or failure without an exception, playlist stays null. A
                        // failure sets ERROR_LOADING here, and a cancel is reported below.
                        if (loader.isCancelled() || loader.hasFailed()) {
                            // User cancelled or an error occurred.
                            if (loader.hasFailed()) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                        } else {
                            // Check the loaded playlist's age against the maximum age.
                            final long ageInMilliSecs = currentMillis - loader.timestamp;
                            // Example: with maxAge 86400000 and a timestamp 3600000 ms before
                            // currentMillis, the age is 3600000, within range, so FRESH. A
                            // timestamp after currentMillis gives a negative age, which is STALE
                            // unless maxAge is 0 or less; STALE leaves playlist null and leads to
                            // PLAYLIST_NOT_LOADED.
                            if (maxAge <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAge)) {
                                // Playlist is OK.
                                playlist = loader.read(this);
                                setStatus(PlaylistStatus.FRESH);
                                // AudioService gets the playlist before currentPlaylist is
                                // replaced and before any broadcast goes out.
                                AudioService.onPlaylistLoaded(playlist);
                            } else {
                                setStatus(PlaylistStatus.STALE);
                            }
                        }
                    } catch (FileNotFoundException exc) {
                        // FileNotFoundException is a subclass of IOException, so it must be caught
                        // first to report NOT_FOUND rather than ERROR_LOADING.
                        setStatus(PlaylistStatus.NOT_FOUND);
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

                // A CANCEL flag, a cancelled loader or a cancelled expander turns any result into
                // CANCELLED_LOADING, overwriting a status already set; the expander field can
                // still hold one from an earlier EXPAND handled by this instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // If we have a playlist, broadcast to listeners.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on this success path, so a failed,
                            // stale or cancelled load keeps the previous playlist.
                            Podcast30629_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            manager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send broadcast.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here status can be NOT_FOUND, STALE or ERROR_LOADING, never
                        // FRESH.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        manager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and reports ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Podcast30629_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one's metadata plus tracks from four
                // string-array resources, makes it currentPlaylist and can then save it.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist originalPlaylist = Podcast30629_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = originalPlaylist;
                if (playlist != null) {
                    // Kept so the error broadcasts can name the playlist being expanded after the
                    // local playlist variable has been set to null.
                    String expiredPlaylistId = playlist.id;

                    Playlist.PlaylistExpander expander;

                    // Each id is 0 when its extra is missing; getStringArray throws
                    // Resources.NotFoundException for an id that names no string-array resource,
                    // and nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point skips the build; the final
                    // !cancelled check then stops ERROR_EXPANDING from overwriting
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        // Resources may be null.
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // Stored in the field so a CANCEL or onDestroy on the main thread can
                            // cancel this build while it runs.
                            this.expander = expander;
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist gets id and title through the constructor and
                                // these four fields from the original.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;

                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation wins over a built result: the built playlist is dropped and
                    // currentPlaylist keeps the original.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, expiredPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the expanded playlist.
                            Podcast30629_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            manager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR afterwards.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, expiredPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // names no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Updates the field and the preferences file together; other components see only the stored
     * copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Wraps the playlist in a new PlaylistLoader held in loader, which is why onDestroy leaves
     * loader alone while status is SAVING. Success gives SAVED and a PLAYLIST_SAVED broadcast with
     * the filename; an IOException gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    private void sendErrorBroadcast(String filename, String expiredPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field at send time, so each caller sets the error
        // status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expiredPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expiredPlaylistId);
        }
        manager.sendBroadcast(broadcastIntent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        manager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any running load or expansion and stop the service.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Uses max age 0, so the loaded file is accepted however old its timestamp is.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Podcast30629_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }
}
