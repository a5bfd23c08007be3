/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. The playlist being worked on is kept in a static
 * field shared by all instances: a successful load or expand replaces it, and a save writes it to
 * a file. Each step is recorded in the volatile status field and in private SharedPreferences, so
 * the static helpers such as isLoading can read progress without a service instance. A cancel
 * request goes through onStartCommand, which flags the loader and expander; onHandleIntent checks
 * those flags after its work.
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

public class Podcast30738_PlaylistManager extends IntentService {
    /**
     * Action strings include the "Podcast30738" segment, so only intents built with these
     * constants reach this service's handlers.
     */
    private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30738.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions share the action prefix; receivers register on these exact strings through
     * LocalBroadcastManager.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // Extras use a prefix without the "Podcast30738" part
    private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Used only when a LOAD intent has no max-age extra: 86,400,000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30738.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Mirrors the last value written by setStatus, so broadcasts can put the status name in
     * EXTRA_STATUS without reading preferences.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save, so onDestroy and onStartCommand reach whichever loader
     * ran last in this instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is read and written by both the worker
     * thread and the static accessors.
     */
    private static Playlist currentPlaylist;

    public Podcast30738_PlaylistManager() {
        super("Podcast30738_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
     * maxAge > 0, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30738_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods depend on this manager, so they can only run after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left alone; a loading loader is marked
        // CANCELLED by setting its state field directly.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename;
        long maxAge;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, a LOAD intent without the extra gets 86,400,000, so a file older
                // than one day comes back STALE.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // broadcastError adds the filename only when it is non-null, so an empty name is
                // still sent while a null one is left out.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // loadPlaylist returns null on cancellation, so cancellation is checked here.
                    // The expander may remain from an earlier EXPAND intent in this instance, and
                    // if it was cancelled this load is reported as cancelled too.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING for a cancelled loader.
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            // Besides sending the broadcast, this stores the loaded playlist as
                            // the static current playlist.
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy shadowing the static field, so a setCurrentPlaylist call on another
                // thread cannot swap the playlist during expansion.
                Playlist currentPlaylist = Podcast30738_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing resource id extra gives 0; getStringArray throws
                    // Resources.NotFoundException for it, and nothing here catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the save flag is set and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                                                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts with the current playlist's id and title and
                            // copies its other metadata, so the built playlist keeps them.
                            // addTracks takes four arrays read from string-array resources.
                            this.expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);

                            if (this.expander != null) {
                                String[] fileArray =
                                        resources.getStringArray(filesResId);
                                String[] titleArray =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionArray =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray =
                                        resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.link = currentPlaylist.link;
                                playlist = playlistExpander.addTracks(
                                        fileArray,
                                        titleArray,
                                        descriptionArray,
                                        trackTypeArray
                                ).build();
                            }
                        }
                    }

                    // Checked after build because onStartCommand may call expander.cancel on
                    // another thread while addTracks runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (!cancelled) {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist.
                            // broadcastPlaylistExpanded then replaces the static with the expanded
                            // one.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);

                            if (saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast, so receivers see the
                                // expansion before the status moves to SAVING and then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or an empty filename ends as
                // ERROR_SAVING.
                savePlaylist(Podcast30738_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs before the intent is queued, so a cancel takes effect while an
            // earlier intent is still running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, which in turn runs onDestroy's cancellation of any loader or
                // expander still pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued through super; when it reaches onHandleIntent it
        // matches the empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast30738_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here, so callers wait on expansion as they would on a load.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus =
                readStatus(contextWrapper);

        return ((currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return ((readStatus(contextWrapper) == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end by saving to a file.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus =
                readStatus(contextWrapper);

        return ((currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Static so other components can read the status by passing any ContextWrapper, without
     * binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        String status;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            status =
                    prefs.getString(
                            STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name; the exception is not caught here.
            currentStatus = PlaylistStatus.valueOf(status);
        }

        return currentStatus;
    }

    /**
     * Writes both copies: the field feeds broadcast extras, and the preferences feed readStatus in
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                this.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in a receiver sees this status by the
                // time the following broadcast arrives.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so cancel handling can reach it, though onDestroy skips it while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    // A failed write is reported with ERROR_SAVING and the filename; the exception
                    // is not rethrown.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load. Cancelled loads
     * leave the status at LOADING, and failed loads set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        long timestamp = 0l;
        long age = 0l;

        if (loader != null) {
            try {
                // Time is taken just before load, so the age is measured from when the request
                // started. Example: now 1,000,000 and a file stamp of 900,000 give age 100,000,
                // well inside a one-day max age.
                timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    age = timestamp - loader.timestamp;
                    // A positive maxAge rejects playlists that are too old or dated in the future
                    if ((maxAge > 0)
                            && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read only after the age check passes, so a stale file is never parsed
                        // into a Playlist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the loaded broadcast is sent from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers that call getCurrentPlaylist see the new playlist. The
        // playlist must be non-null because its id is read.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the status at send time, which tells receivers why the load produced no playlist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // A null playlist sends no broadcast and leaves the current playlist unchanged.
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Every error broadcast carries the status name; filename and playlist id are added only when
     * known, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
