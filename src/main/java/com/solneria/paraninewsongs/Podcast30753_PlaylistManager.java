/*
 * Loads a playlist from a file, expands it with tracks taken from string-array resources, and
 * saves it, handling one intent at a time on the IntentService worker thread. Each outcome is
 * reported to local receivers through LocalBroadcastManager. The status is kept in a volatile
 * field and mirrored into SharedPreferences, so the static readStatus helpers can query it from
 * other components without binding. The loaded or expanded playlist lives in a static field shared
 * with setCurrentPlaylist and getCurrentPlaylist, so expand and save act on whatever was stored
 * last. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader and expander; onHandleIntent checks those flags after the work ends.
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

public class Podcast30753_PlaylistManager extends IntentService {

    /**
     * getActionPrefix exposes this prefix, which every request and broadcast action here starts
     * with.
     */
    private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30753.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS: 1 day × 86,400,000 ms =
     * 86,400,000 ms.
     */
    private static final int DEFAULT_MAX_AGE_IN_DAYS = 1;
    private static final long MILLISECS_PER_DAY = 86400000;

    private static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcasts sent to local receivers; ACTION_ERROR and ACTION_PLAYLIST_NOT_LOADED carry the
     * status name in EXTRA_STATUS.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * The status is stored under PREFKEY_STATUS in this preferences file, which is private to the
     * app.
     */
    private static final String PREFERENCES_BASENAME = "com.solneria.paraninewsongs.Podcast30753.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; load success, expansion and
     * setCurrentPlaylist replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces this loader, and each expansion replaces the expander, so a
     * cancel always reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Once a cancel intent sets this, it stays true for the rest of this service instance, so
     * every later load or expansion in the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * This name is given to the IntentService worker thread.
     */
    public Podcast30753_PlaylistManager() {
        super(Podcast30753_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only tests the age when
     * maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30753_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Replaces the shared playlist that later expand and save intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every branch of onHandleIntent
        // may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * {@inheritDoc}
     *
     * <p>Cancel the load/expansion thread if it is still running.
     */
    @Override
    public void onDestroy() {

        // A loader is not cancelled while the status is SAVING, so a save that is under way can
        // finish writing its file.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                // cancel load/save
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            // cancel expansion
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     *
     * <p>Handles actions from the Intent
     *
     * @param intent the {@link Intent} to handle - this must be one of
     *               {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE} or {@link #ACTION_CANCEL}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The branches share status through setStatus, and each one ends with at least one
        // broadcast, except the cancel branch.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0 here; the one-day default applies only to
                // intents built some other way.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY * DEFAULT_MAX_AGE_IN_DAYS);

                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // that has no playlist id.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked only after the load returns. The expander is checked
                // too, so cancelling an earlier expansion in this instance also turns this load
                // into CANCELLED_LOADING, overwriting any status loadPlaylist set.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent completionIntent = new Intent();
                        completionIntent.setAction(ACTION_PLAYLIST_LOADED);
                        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        completionIntent.putExtra(EXTRA_FILENAME, filename);
                        completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(completionIntent);
                    }
                } else {
                    Intent completionIntent = new Intent();
                    completionIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left, for example STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    completionIntent.putExtra(EXTRA_STATUS, status.name());
                    completionIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(completionIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local copy shadows the static field, so the whole branch works on one
                // snapshot even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Podcast30753_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Each id defaults to 0 when absent, and Resources.getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because null is not equal to "".
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the id and title and copies the other metadata.
                            // addTracks then takes the four arrays together, and build produces
                            // the new playlist.
                            playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                playlistBuilder.author = currentPlaylist.author;
                                playlistBuilder.link = currentPlaylist.link;
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // The expander's own flag is checked because onStartCommand can cancel it
                    // during addTracks or build.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        // we were cancelled before or during manual expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is told about the expanded playlist before the broadcast,
                        // and the static field is replaced before receivers are notified.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent completionIntent = new Intent();
                            completionIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast30753_PlaylistManager.currentPlaylist = expandedPlaylist;
                            completionIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(completionIntent);
                        }

                        // The save runs inside this same intent, so the status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist. savePlaylist sets SAVING again and rejects a null
                // playlist or an empty filename.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only if the file loads without failing or being cancelled and is fresh
     * enough; otherwise it returns null and the status says why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }

        try {
            // The time is read before load, so time spent loading is not counted in the age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // we were cancelled before or during loading, or the load failed
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            final long age = now - playlistFile.timestamp;

            // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age is 90,000,000 >
            // maxAge, so the result is STALE and the file is never read. A timestamp in the future
            // gives a negative age and counts as stale too.
            if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new loader is stored in playlistFile while the status is SAVING, so onDestroy leaves
        // it running.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so any component can call them. They
     * return the last status written, which stays in place after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_BASENAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFKEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // persistStatus only ever writes valid names.
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored value are updated together. Broadcasts read the field, and the
        // static helpers read the stored value.
        status = newStatus;
        persistStatus(PREFKEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_BASENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // updated before any broadcast that follows; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever the caller set just before, so callers must call setStatus
        // before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
