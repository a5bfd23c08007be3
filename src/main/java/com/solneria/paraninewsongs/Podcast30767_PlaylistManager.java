/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a PlaylistStatus that setStatus
 * keeps in a field and also commits to private SharedPreferences, so the static query methods can
 * read it from any context. A static current playlist links the actions: LOAD and EXPAND replace
 * it on success, EXPAND builds from it and fails without it, and SAVE writes it to a file. CANCEL
 * is caught in onStartCommand on the main thread, where it marks the loader and expander that the
 * worker thread checks.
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

public class Podcast30767_PlaylistManager extends IntentService {

    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no limit, so the
     * one-day default in onHandleIntent applies only to LOAD intents built without that extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.action.LOAD", null, context,
                Podcast30767_PlaylistManager.class);
        intent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                fileName);
        intent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return intent;
    }

    /**
     * Prefix of the action strings: prefix plus action.LOAD gives the LOAD action. The extra keys
     * do not start with this prefix.
     */
    public static String getActionPrefix() {
        return "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. Otherwise valueOf maps the stored name back to a
     * constant and throws IllegalArgumentException for a name that matches none. storeStatus only
     * ever writes constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30767.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, status.name()));
        }
        return (status);
    }

    /**
     * Static, so it outlives each service instance: the playlist made by one LOAD or EXPAND is
     * what later EXPAND and SAVE intents work on. Within this class it is set only after a
     * successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * The expander and the loader are held in fields rather than locals so onStartCommand and
     * onDestroy can cancel running work from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    /**
     * Copy of the last status passed to setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast30767_PlaylistManager() {
        super("Podcast30767_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, stale or unreadable, and also when the read is
     * cancelled or fails. A cancelled read sets no status here, so the caller's LOADING status
     * remains; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so that a CANCEL or onDestroy can mark it CANCELLED
        // while load runs; the isCancelled checks below then see it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long playlistAge;

                // Age is measured from when the load began. Example: a start of 100000 and a
                // timestamp of 40000 give an age of 60000, which passes under the default 86400000
                // but is STALE for a max age of 30000. A timestamp later than the start gives a
                // negative age, which is STALE unless the max age is non-positive.
                long dateLoadBegan = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    playlistAge = dateLoadBegan - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if ((maxAge <= 0L) || (playlistAge >= 0L) && (playlistAge <= maxAge)) {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService, and it does so before
                        // onHandleIntent makes it current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {

                // FileNotFoundException extends IOException, so this catch must stay before the
                // one below, or a missing file would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name, or no playlist (as when SAVE arrives before any successful
        // load or expand), fails without touching a file. The error broadcast leaves out the file
        // name when it is null.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist in order to write it and is kept in the field;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent loaderIntent = new Intent();
        loaderIntent.setAction(
                "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.broadcast.PLAYLIST_SAVED");
        loaderIntent.addCategory("android.intent.category.DEFAULT");
        loaderIntent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loaderIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // The status extra comes from the field, so setStatus must be called with the failure
        // status before this method; every caller here does so.
        errorIntent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra(
                    "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every status change goes through here, so the field and the stored preference always move
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                "com.solneria.paraninewsongs.Podcast30767.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus already sees
                // the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the stored status, which survives the service. A run that ends without a final
     * setStatus leaves LOADING in place.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as well, since an EXPAND intent with SAVE_AFTER_EXPANDING ends by saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every
        // broadcast can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a write already under way can finish; a
        // pending or running load and an unfinished expansion are cancelled. Setting state to
        // CANCELLED is how a loader is cancelled, as in onStartCommand.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30767.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String fileName = intent.getStringExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMilliseconds = intent.getLongExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of sending the not-loaded broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // STATUS here is NOT_FOUND, STALE or ERROR_LOADING.
                        Intent loaderIntent = new Intent();
                        loaderIntent.setAction(
                                "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loaderIntent.addCategory("android.intent.category.DEFAULT");
                        loaderIntent.putExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS",
                                status.name());
                        loaderIntent.putExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastManager.sendBroadcast(loaderIntent);
                    } else {
                        if (playlist != null) {
                            Intent loaderIntent = new Intent();
                            loaderIntent.setAction(
                                    "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaderIntent.addCategory("android.intent.category.DEFAULT");
                            // Made current before the broadcast so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            loaderIntent.putExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                                    fileName);
                            loaderIntent.putExtra(
                                    "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(loaderIntent);
                        }
                    }
                }
                return;
            }
            if ("com.solneria.paraninewsongs.Podcast30767.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist cp = getCurrentPlaylist();
                // EXPAND needs a current playlist; without one it fails at once and the error
                // carries no id.
                if (cp == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = cp.id;
                // All four array ids are required: a missing extra stays 0, which is never a valid
                // resource id, so getStringArray throws Resources.NotFoundException.
                int audioRawResId = intent.getIntExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResId = intent.getIntExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descriptionResId = intent.getIntExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int typesResId = intent.getIntExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                String fileName = intent.getStringExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off but a null one does not. With the flag set
                // and no file name, savePlaylist runs and ends in ERROR_SAVING.
                boolean saveAfterExpanding = (("".equals(fileName)) ? false : intent
                        .getBooleanExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false));
                if (!cancelled) {
                    if (cp != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its other metadata; the four arrays then go to addTracks, and
                            // build returns the new playlist.
                            expander = new Playlist.PlaylistExpander(cp.id, cp.title);
                            if (expander != null) {
                                final String[] audioItemFileNames = res.getStringArray(audioRawResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionResId);
                                final String[] trackTypes = res.getStringArray(typesResId);
                                expander.description = cp.description;
                                expander.imageUrl = cp.imageUrl;
                                expander.author = cp.author;
                                expander.link = cp.link;
                                playlist = expander.addTracks(
                                        audioItemFileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    // A CANCEL received before expansion skips the resource reads. The final
                    // else-if below then sends no ERROR_EXPANDING, so this cancellation is what
                    // gets reported.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cp.id);
                }
                // An expander cancelled during addTracks or build is reported as cancelled even if
                // a playlist came back.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and is called before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent loaderIntent = new Intent();
                        loaderIntent.setAction(
                                "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        loaderIntent.addCategory("android.intent.category.DEFAULT");
                        // Made current before the broadcast so receivers can fetch it.
                        setCurrentPlaylist(playlist);
                        loaderIntent.putExtra(
                                "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(loaderIntent);
                    }
                    // The save runs after the broadcast, so the stored status goes from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            if ("com.solneria.paraninewsongs.Podcast30767.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current, and with none savePlaylist reports
                // ERROR_SAVING. SAVING is stored here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.solneria.paraninewsongs.Podcast30767.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent takes intents in queue order, so a CANCEL must act here to reach work
        // already in progress.
        if ((intent != null) &&
                "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues a CANCEL intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
