/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step goes through setStatus, which stores a PlaylistStatus both in a
 * volatile field and in shared preferences, so readStatus and the is* helpers can poll it from
 * elsewhere. The current playlist is kept in a static field that is set when a load or expansion
 * succeeds. EXPAND and SAVE both read that field, so they need an earlier successful load or a
 * call to setLoadedPlaylist. Cancel intents are acted on in onStartCommand on the main thread:
 * they mark the loader and expander, and the worker thread checks those marks after each step.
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
 * Intents are handled one at a time on a single worker thread. onStartCommand and onDestroy run on
 * the main thread, which is why the fields they touch are volatile.
 */
public class Podcast30740_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "action.LOAD";
    /**
     * Each action is matched only as getActionPrefix() plus this suffix, in both onStartCommand
     * and onHandleIntent.
     */
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PREFIX = "broadcast";
    /**
     * Outcome broadcasts go only through LocalBroadcastManager, so a receiver must register with
     * it and not with a Context.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    // Extras
    private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * createLoadIntent sets this to 0, which turns off the age check in loadPlaylist. A LOAD
     * intent without this extra uses 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * Holds status.name() at the time of sending, so receivers of error and not-loaded broadcasts
     * can tell which failure happened.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    /**
     * Honoured only when the FILENAME extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            ".SAVE_AFTER_EXPANDING";

    // Preferences
    private static final String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30740.PlaylistManager";
    /**
     * Stores the enum constant's name; readStatus turns it back into a PlaylistStatus with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Misc static variables
    private static Playlist loadedPlaylist = null;

    // Misc instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save. The main thread may set its state to CANCELLED while
     * the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. The worker thread checks it after a load and before building an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, before any intent is handled; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name carries this prefix. A receiver must match the full string,
     * e.g. "com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.solneria.paraninewsongs.Podcast30740.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so a file that loads without
     * failing counts as FRESH whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context,
                Podcast30740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it is shared with any caller in the process. broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded overwrite it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * This and the next two helpers read the persisted value on every call, so they reflect the
     * last setStatus from any service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast30740_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast30740_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast30740_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService uses the name passed to super for its worker thread.
     */
    public Podcast30740_PlaylistManager() {
        super("Podcast30740_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistFile is the loader built by savePlaylist, so it is left alone.
        // Otherwise a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander still in progress is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Handled here rather than in onHandleIntent() so that a running
                // load or expansion on the worker thread can be interrupted.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed on and queued below. When its turn comes,
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Status goes from LOADING to FRESH, STALE, NOT_FOUND or ERROR_LOADING inside
            // loadPlaylist, unless the load is cancelled.
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // Cancellation takes priority: even a playlist that was read is not broadcast as
                // loaded. The status is overwritten with CANCELLED_LOADING.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING. The EXTRA_STATUS carried in
                    // the broadcast tells them apart.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist set by an earlier load or expansion.
                Playlist loadedPlaylist = Podcast30740_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before expansion so the error broadcasts can name the playlist.
                String playlistId = loadedPlaylist.id;

                // Each id must name a string-array resource, because Resources.getStringArray
                // throws NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing filename gives null, and !"".equals(null) is true, so the extra alone
                // decides. savePlaylist then rejects the null filename with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;

                // A cancel that arrived before this point skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                } else {
                    Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                        if (expander != null) {
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Title, author, description and image are copied from the loaded
                            // playlist. The four arrays are passed to addTracks as parallel lists.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.title = loadedPlaylist.title;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                            playlist = playlistExpander.addTracks(fileNames, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // If a cancel or onDestroy reached the expander during the build, the result is
                // dropped and reported as CANCELLED_EXPANDING.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and the broadcast also replaces
                    // the static loaded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        // Runs on the same worker call, so status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    // The cancelled case was already reported by the earlier branch, so only real
                    // failures land here.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist. When none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), filename);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh. In every other case it returns null, with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled loader that has not failed sets no status here; the caller sees the
                // cancel and writes CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMs = now - playlistFile.timestamp;

                    // Example: with maxAgeMs 86,400,000 and a timestamp one hour old, ageMs is
                    // 3,600,000, so the file is FRESH. A timestamp in the future gives a negative
                    // ageMs, so the file is STALE.
                    if ((maxAgeMs <= 0) || ((ageMs >= 0) && (ageMs <= maxAgeMs))) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, because it is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Status first becomes ERROR_SAVING, so the error broadcast carries that status.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in playlistFile so that onDestroy finds it, where the SAVING status keeps it from
        // being cancelled.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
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
     * The field supplies EXTRA_STATUS for broadcasts, and the preference supplies readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(PREFS_STATUS, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so any receiver that calls getLoadedPlaylist gets this playlist.
            setLoadedPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        loadedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // An expansion replaces the loaded playlist, so a later SAVE writes the expanded
            // tracks.
            setLoadedPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when known; receivers must allow for either one being
        // absent.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
