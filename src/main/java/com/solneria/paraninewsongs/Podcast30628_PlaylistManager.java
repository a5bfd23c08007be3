/*
 * Runs playlist work on a background worker: loading a saved playlist, expanding it from
 * string-array resources, and saving it to a file. Outcomes are reported to in-process receivers
 * through local broadcasts. Each step's status is written to private SharedPreferences so the
 * static query helpers can read it without a service instance. A loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE read, so EXPAND and SAVE find nothing to work on
 * until a LOAD succeeds or setSharedPlaylist is called. CANCEL is intercepted in onStartCommand on
 * the main thread, where it flags the running loader and expander so the worker sees the
 * cancellation.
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
 * As an IntentService, queued intents are handled one at a time on a worker thread. onStartCommand
 * and onDestroy run on the main thread and touch the volatile fields below while that work is in
 * progress.
 */
public class Podcast30628_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.solneria.paraninewsongs";
    /**
     * Name of the preferences file; the only key written to it is PREF_STATUS.
     */
    private static final String PACKAGE_FOR_PREFS = "com.solneria.paraninewsongs.Podcast30628.PlaylistManager";
    private static final String PLAYLIST_ACTION_PREFIX = PACKAGE + ".Podcast30628.PlaylistManager.action.";
    private static final String PLAYLIST_BROADCAST_PREFIX = PACKAGE + ".Podcast30628.PlaylistManager.broadcast.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, so receivers must read them with
     * these same constants rather than build the names themselves.
     */
    private static final String PLAYLIST_EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Age limit in milliseconds. If the extra is missing, ACTION_LOAD uses one day; a value of
     * zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "SAVE";
    /**
     * Acted on in onStartCommand rather than as queued work, so it can interrupt a job that is
     * already running.
     */
    public static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Error broadcasts carry the current status name, plus the file name and playlist id whenever
     * these are known.
     */
    public static final String BROADCAST_ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives any single service instance. LOAD, EXPAND and
     * setSharedPlaylist replace it; EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * In-memory copy of the persisted status, used for broadcast extras and for the SAVING check
     * in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so every later intent handled by this instance sees
     * it.
     */
    private volatile boolean cancelled;

    /**
     * Shared by load and save; each operation replaces it so that a cancel reaches whichever one
     * is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcast;

    public Podcast30628_PlaylistManager() {
        super("Podcast30628_PlaylistManager");
    }

    /**
     * Sends a max age of zero, so a load started this way accepts a saved playlist however old it
     * is, instead of the one-day default.
     */
    static Intent createLoadIntent(Context inContext, String inFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, inContext, Podcast30628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // A max age of zero or less accepts a saved playlist of any age.
    private Playlist loadPlaylist(String inFileName, long inMaxAge) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL arriving on the main thread can
        // flag this loader while load() runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // For example, with a saved timestamp 1,000 ms before now and a max age of
                // 86,400,000, the age is 1,000 and the playlist is FRESH.
                long now = System.currentTimeMillis();
                loader.load(Podcast30628_PlaylistManager.this, inFileName);

                // If the loader is cancelled, this returns null and leaves the status as the
                // caller set it, normally LOADING. A failed loader sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;

                    // age >= 0 rejects timestamps later than now, so with a positive max age those
                    // count as STALE.
                    if (inMaxAge <= 0 || (age >= 0 && age <= inMaxAge)) {
                        playlist = loader.read(Podcast30628_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is never read, so null is returned and the caller
                        // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any ContextWrapper without a running service. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper inContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = inContext.getSharedPreferences(PACKAGE_FOR_PREFS, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Action names are this prefix plus "action.", and broadcast names are this prefix plus
     * "broadcast.".
     */
    public static String getActionPrefix() {
        return PACKAGE + ".Podcast30628.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist inSharedPlaylist) {
        sharedPlaylist = inSharedPlaylist;
    }

    /**
     * A null playlist, or a null or empty name, falls through to ERROR_SAVING with an error
     * broadcast. Success returns early, and an IOException falls through to the same error.
     */
    private void savePlaylist(Playlist inPlaylist, String inFileName) {
        if ((inPlaylist != null) && (inFileName != null) && !"".equals(inFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader uncancelled, so a save is
            // allowed to finish.
            loader = new Playlist.PlaylistLoader(inPlaylist);

            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(Podcast30628_PlaylistManager.this, inFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(inFileName);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(inFileName, null);
    }

    /**
     * Memory and preferences are updated together, so the static readers see each transition as
     * soon as it happens.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String inFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, inFileName);
        localBroadcast.sendBroadcast(intent);
    }

    private void writeStatus(String inKey, PlaylistStatus inStatus) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_FOR_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor mEditor = prefs.edit();

            if (mEditor != null) {
                mEditor.putString(inKey, inStatus.name());
                // commit() writes synchronously, blocking the worker thread until the status is
                // stored.
                mEditor.commit();
            }
        }
    }

    private void broadcastError(String inFileName, String inPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers set the status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (inFileName != null) {
            intent.putExtra(EXTRA_FILENAME, inFileName);
        }

        if (inPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }

        localBroadcast.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper inContext) {
        return (readStatus(inContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper inContext) {
        PlaylistStatus status = readStatus(inContext);
        // EXPANDING counts as loading here, and also as saving in isSaving, because an expand may
        // end with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper inContext) {
        PlaylistStatus status = readStatus(inContext);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it and
        // so stays inside the app process.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads are cancelled when the service is destroyed, but a save in progress is left to
        // complete.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader
                        .LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is computed as
                // an int without overflow.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a result: even if a playlist was read, it is dropped
                    // and CANCELLED_LOADING is reported.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) &&
                            expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared field is set before sending, so receivers calling
                            // getSharedPlaylist get the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why no playlist was returned, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcast.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so every later step of this expand works on the same playlist even
                // if the field is replaced meanwhile.
                Playlist initialPlaylist = sharedPlaylist;

                if (initialPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String initialPlaylistId = initialPlaylist.id;
                    // Every id defaults to 0, and Resources.getStringArray throws
                    // NotFoundException for an id with no resource, so all four extras must be
                    // supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null and still passes this check, so the later
                    // savePlaylist call reports ERROR_SAVING.
                    boolean save = ((!"".equals(filename)) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL received before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else if (initialPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {

                            this.expander = new Playlist.PlaylistExpander(initialPlaylist.id,
                                    initialPlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The id and title go to the constructor; the remaining metadata
                                // is copied here so the expanded playlist keeps it.
                                expander.description = initialPlaylist.description;
                                expander.link = initialPlaylist.link;
                                expander.author = initialPlaylist.author;
                                expander.imageUrl = initialPlaylist.imageUrl;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander is reported as CANCELLED_EXPANDING even if a playlist
                    // was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before the broadcast is
                        // sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers and a later SAVE see the
                            // expanded playlist.
                            sharedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcast.sendBroadcast(expandedIntent);
                        }

                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null shared playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so cancellation reaches a
            // job that is already running. stopSelf then ends the service, and IntentService
            // discards queued intents that have not started.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader
                            .LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
