/*
 * Runs playlist work on an IntentService worker thread and loads, expands or saves one playlist
 * that every instance in the process shares. Progress is written as a status string to
 * SharedPreferences, and results go out as local broadcasts. onHandleIntent handles LOAD, EXPAND
 * and SAVE. LOAD reads a file and checks how old it is. EXPAND builds a new playlist from the
 * current one plus four string-array resources, and it may then save the result. SAVE writes the
 * current playlist to a file. The result is kept in a static field, so a later EXPAND or SAVE
 * works on whatever the last LOAD or EXPAND produced. CANCEL is caught in onStartCommand on the
 * main thread, so it can flag a job that is still running on the worker thread.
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

public class Podcast30760_PlaylistManager extends IntentService {
    /**
     * The last status passed to setStatus, kept in memory so broadcasts can report it. It is
     * volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so cancelling only reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any single service instance and getPlaylist can reach it
     * from other code in the same process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Podcast30760_PlaylistManager() {
        super("Podcast30760_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded with this
     * intent is never STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.action.LOAD", null, context, Podcast30760_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it is read and fresh, and sets FRESH for that case. Otherwise
     * it returns null after setting NOT_FOUND, STALE or ERROR_LOADING, or it returns null with no
     * status when the loader was cancelled. Example: with maxAgeMillis 86400000 and a file
     * timestamp 90000000 ms before now, the age is over the limit, so the result is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus status;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader == null) {
            return null;
        } else {
            try {
                // Taken before the load, so the age is measured from the moment the request
                // started and the time spent loading is not counted.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled load returns without setting a status. onHandleIntent decides what
                // to report. A failed load reports ERROR_LOADING.
                if(this.loader.isCancelled()) {
                    return null;
                }
                if(this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // A max age of zero or less accepts a playlist of any age
                long age = now - this.loader.timestamp;
                // A negative age means the timestamp is later than the time the load started, and
                // that case is also treated as STALE.
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    status = PlaylistStatus.STALE;
                    this.setStatus(status);
                    return null;
                }

                Playlist playlist = this.loader.read(this);
                status = PlaylistStatus.FRESH;
                this.setStatus(status);
                // AudioService is told before onHandleIntent stores the playlist in the static
                // field and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException notFound) {
                // A missing file sets NOT_FOUND quietly, while any other IOException is printed
                // and set as ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            this.setStatus(status);
            return null;
        }
    }

    /**
     * Reads the status from preferences rather than from the in-memory field, so any component can
     * ask even when no service instance exists. It returns UNKNOWN when nothing has been saved
     * yet. valueOf throws if the stored text is not an enum constant name, which is why saveStatus
     * writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.solneria.paraninewsongs.Podcast30760.PlaylistManager", 0);
        if(preferences != null) {
            boolean hasStatus = preferences.contains("STATUS");
            if(hasStatus) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which begin
     * with a different prefix.
     */
    public static String getPrefix() {
        return "com.solneria.paraninewsongs.Podcast30760.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * If the playlist is null or the file name is null or empty, it goes straight to ERROR_SAVING
     * without passing through SAVING. A successful save sets SAVED and broadcasts PLAYLIST_SAVED.
     * An IOException falls through to ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        Object status;
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            status = PlaylistStatus.SAVING;
            this.setStatus((PlaylistStatus)status);
            // Replaces this.loader, so a CANCEL during the save marks this saving loader as
            // cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, fileName);
                status = PlaylistStatus.SAVED;
                this.setStatus((PlaylistStatus)status);
                this.broadcastSaved(fileName);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        status = PlaylistStatus.ERROR_SAVING;
        this.setStatus((PlaylistStatus)status);
        this.broadcastError(fileName, (String)null);
    }

    /**
     * Keeps the memory copy and the stored copy in step. commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.currentStatus = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", fileName);
        // Uses broadcastManager, so it depends on onCreate having run.
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences("com.solneria.paraninewsongs.Podcast30760.PlaylistManager", 0);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }

        }
    }

    /**
     * The STATUS extra is taken from currentStatus, so callers must call setStatus with the
     * failure before calling this. The file name and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", this.currentStatus.name());
        if(fileName != null) {
            intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", fileName);
        }

        if(playlistId != null) {
            intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three helpers below read the stored status through getStatus, not the instance field.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method needs it, and the framework calls onCreate
        // before any intent is delivered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Otherwise a loader that is pending or running is
        // marked CANCELLED so loadPlaylist and onHandleIntent can see it.
        if(this.currentStatus != PlaylistStatus.SAVING) {
            if(this.loader != null) {
                boolean loading = this.loader.isPending();
                if(loading) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } else {
                    boolean saving = this.loader.isRunning();
                    if(saving) {
                        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                }
            }
        }
        // The expander is cancelled whether it is running or only pending.
        if (this.expander != null) {
            boolean running = this.expander.isRunning();
            if (running) {
                this.expander.cancel();
            } else {
                boolean pending = this.expander.isPending();
                if (pending) {
                    this.expander.cancel();
                }

            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the file name is checked, so even an empty name passes through
                // LOADING before ending at ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (one day) applies only when the extra is missing.
                // createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                if(fileName != null && !"".equals(fileName)) {
                    playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation overrides whatever loadPlaylist set, even FRESH if the cancel
                    // came after the read, and the loaded playlist is dropped without being
                    // stored.
                    if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, (String)null);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, (String)null);
                    return;
                }

                // A null result here means NOT_FOUND, STALE or ERROR_LOADING, because the
                // cancelled case already returned. The receiver gets that status in the STATUS
                // extra.
                if(playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast is sent, so receivers that call getPlaylist find
                    // the new playlist.
                    setPlaylist(playlist);
                    loaded.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", fileName);
                    loaded.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loaded);
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    notLoaded.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", this.currentStatus.name());
                    notLoaded.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoaded);
                }
            } else if("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist from an earlier LOAD, EXPAND or setPlaylist. Without one it
                // reports ERROR_EXPANDING with no file name or id.
                Playlist source = currentPlaylist;
                if(source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, (String)null);
                    return;
                }

                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // Each of the four resource ids defaults to 0. Callers must supply real array ids,
                // because getStringArray is called with them directly.
                int filesResId = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                // A null file name passes this check, since "".equals(null) is false. In that case
                // savePlaylist then reports ERROR_SAVING.
                if(!"".equals(fileName) && intent.getBooleanExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }

                Playlist expanded;
                // If the cancel came before expanding started, the error is broadcast here and
                // expanded stays null. The !cancelled guard further down then stops a second
                // ERROR_EXPANDING.
                if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, source.id);
                    expanded = null;
                } else {
                    Resources resources = this.getResources();
                    if(resources != null) {
                        // The new playlist keeps the source's id, title, author, description, link
                        // and image URL, and gets the tracks built from the four resource arrays.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.author = source.author;
                            playlistExpander.description = source.description;
                            playlistExpander.link = source.link;
                            playlistExpander.imageUrl = source.imageUrl;
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                }

                // Checked after build, because a CANCEL can reach the expander from the main
                // thread while the expansion is running.
                if(this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                    return;
                }

                if(expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // Replaces the shared playlist, so a later SAVE writes the expanded version.
                    setPlaylist(expanded);
                    expandedIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);

                    // The optional save continues the status sequence from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING, each with its own broadcast.
                    if(saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                        return;
                    }
                } else if(!this.cancelled) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                }

                return;
            } else if("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here even for invalid input. savePlaylist then goes straight to
                // ERROR_SAVING in that case.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, fileName);
                return;
            } else if("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while onHandleIntent is still busy with an earlier intent. The CANCEL intent is
     * still passed to super and queued, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.solneria.paraninewsongs.Podcast30760.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy cancelling any pending or
                // running loader and expander as well.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
