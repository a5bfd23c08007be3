/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the isX helpers without binding to the service. A successful load or expansion is
 * stored in a static current playlist, which later EXPAND and SAVE intents read, so expanding or
 * saving needs a prior load or a setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step.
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

public class Podcast30726_PlaylistManager extends IntentService {

    public static final String PACKAGE = "com.solneria.paraninewsongs.";
    /**
     * Used both in the action and broadcast names and as the SharedPreferences file name, so
     * changing it also orphans any status already persisted under the old name.
     */
    public static final String CLASS = "Podcast30726.PlaylistManager";
    public static final String EXTRA_FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = PACKAGE + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Built from PACKAGE and CLASS, so this is
     * "com.solneria.paraninewsongs.Podcast30726.PlaylistManager.action.LOAD"; the extra keys above
     * use only PACKAGE.
     */
    public static final String ACTION_LOAD = PACKAGE + CLASS + ".action.LOAD";
    public static final String ACTION_SAVE = PACKAGE + CLASS + ".action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE + CLASS + ".action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE + CLASS + ".action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + CLASS + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + CLASS + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + CLASS + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + CLASS + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PACKAGE + CLASS + ".broadcast.ERROR";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static, so it outlives any one service instance for as long as the process lives; it is a
     * plain field written by the worker thread and read by callers on other threads.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker; nothing in this class
     * resets it, so a new service instance is what starts it again at false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast30726_PlaylistManager() {
        super("Podcast30726_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String podPlaylistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30726_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, podPlaylistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age: the saved file is always used
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, with the status set
     * to match. If the loader fails without throwing, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so age is measured from the start of this
                // request; a timestamp later than now gives a negative age, which fails the range
                // check below.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = (now - playlistLoader.timestamp);
                    // A max age of zero or less skips the age test. With 86400000 and a file
                    // stamped 90000000 ms before now, age exceeds the limit, so the status is
                    // STALE and null is returned.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);

                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;

    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false for a null playlist or a null or empty filename, so those inputs go straight
        // to ERROR_SAVING and an error broadcast.
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null) {
                ok = true;

                try {
                    playlistLoader.save(this, filename);
                    // SAVED is recorded before the broadcast, so receivers that call readStatus on
                    // the broadcast already see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException ioe) {
                    ok = false;
                    ioe.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    private void setStatus(PlaylistStatus plStatus) {
        status = plStatus;
        // The in-memory field serves this instance's broadcasts; the preference copy is what other
        // components read through readStatus.
        putStatus(STATUS_PREF, plStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    private void putStatus(String preference, PlaylistStatus plStatus) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE + CLASS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(preference, plStatus.name());
                // commit writes synchronously, so the stored status is current before setStatus
                // returns, ahead of any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status travels with the error, so every caller sets the failing status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);

        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }
        broadcastManager.sendBroadcast(intent);

    }

    public static String getPackagePrefix() {
        // Gives the common prefix of every action and broadcast name, ending in
        // "PlaylistManager.".
        return PACKAGE + CLASS + ".";
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PACKAGE + CLASS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF)) {
            // valueOf throws IllegalArgumentException if the stored string matches no constant;
            // values come from name() in putStatus, so renaming a constant breaks reading statuses
            // saved earlier.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));

        }
        return result;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so a status left as LOADING, SAVING or EXPANDING by
     * a process that died mid-step still reads as busy.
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not flagged as cancelled;
        // pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default (24 hours) applies only to intents that omit the extra;
                // createLoadIntent always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.valueOf("86400000"));

                Playlist playlist;
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast instead of PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;

                }
                // The loader and expander fields persist across intents handled by this instance,
                // so an expander cancelled on an earlier request also makes this load report
                // CANCELLED_LOADING.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;

                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers can call getCurrentPlaylist as
                        // soon as they get it.
                        Podcast30726_PlaylistManager.setCurrentPlaylist(playlist);

                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);

                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, and when the loader fails
                    // quietly; EXTRA_STATUS tells receivers which one.
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistIntent);

                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the static current playlist holds; with none,
                // control drops to ERROR_EXPANDING with a null playlist id.
                final Playlist playlist = Podcast30726_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expanded;


                    // Missing extras default to 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException; callers must
                    // supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces this false; a null filename still reads the
                    // extra, and if it is true savePlaylist then fails with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources rsrc = getResources();

                        if (rsrc != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                String[] trackTypes = rsrc.getStringArray(trackTypesResId);

                                // Copy settings of the original playlist to the expander.
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;


                                // The expander gets the resource arrays and builds the expanded
                                // playlist; a cancel arriving meanwhile is caught by the check
                                // below, which discards the result.
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }


                    // A cancelled expander outranks a built result, so nothing is stored or
                    // broadcast as expanded.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        // The save that may follow overwrites EXPANDED with SAVED or ERROR_SAVING,
                        // but the EXPANDED broadcast has already gone out by then.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Podcast30726_PlaylistManager.setCurrentPlaylist(expanded);

                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        if (saveAfterExpanding && expanded != null) {
                            savePlaylist(expanded, filename);
                        }
                        return;

                    }
                }
                // Reached when there is no current playlist or no expanded result was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist as it stands; if nothing was loaded or
                // expanded, savePlaylist records ERROR_SAVING.
                final Playlist playlist = Podcast30726_PlaylistManager.getCurrentPlaylist();
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without an id stops the service, and onDestroy cancels the loader and
                // expander again before the worker quits.
                stopSelf();

            }

        }
        // The cancel intent is still handed to IntentService and queued; if it is ever handled,
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
