/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step also records a PlaylistStatus in shared
 * preferences, so other components can poll it through readStatus and the is...() helpers. Loading
 * reads a file through Playlist.PlaylistLoader and rejects it when older than a maximum age;
 * expanding rebuilds the current playlist with tracks from string-array resources and can chain
 * into a save. A cancel intent is caught in onStartCommand on the main thread, which sets a flag
 * and cancels the active loader or expander; the handlers check for that after their work.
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

public class Podcast30733_PlaylistManager extends IntentService {
	 
	/**
	 * Name of the preferences file that holds the status string under STATUS_KEY; readStatus and
	 * saveStatus both use it, so the last status outlives the service instance.
	 */
	static final String PLAYLIST_MANAGER_PREFS = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager";

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is acted on only in onStartCommand.
     */
    static final String ACTION_LOAD = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; every one
     * carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Podcast30733 segment, so they do not start with
     * getActionPrefix().
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the name() string of the PlaylistStatus in effect when the broadcast was sent.
     */
    static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so a playlist loaded by one service instance is still there for a later ACTION_EXPAND
     * or ACTION_SAVE after the service stops, as long as the process lives.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set only by a cancel intent; read at the start of expansion and after a load finishes.
     */
    private volatile boolean cancelled;

    /*
     * Creates an explicit intent to load a playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever
        // its age; without this extra onHandleIntent would fall back to 24 hours.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30733_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    
    /**
     * Returns UNKNOWN when no status was ever saved; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // get preferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // load status
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }


    public static String getActionPrefix()
    {
        // Common prefix of the action and broadcast strings, e.g. ACTION_LOAD is this prefix plus
        // "action.LOAD".
        return "com.solneria.paraninewsongs.Podcast30733.PlaylistManager.";
    }

    /**
     * No synchronization here; the worker thread also assigns currentPlaylist directly during load
     * and expand.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last state written, even if the
     * service stopped before writing a final one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }


   
    public Podcast30733_PlaylistManager()
    {
        super("Podcast30733_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

 
    @Override
    public void onDestroy()
    {
        // set loader state to cancelled if it is still working, unless we are saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // cancel playlist expansion if it is expanding
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

  
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours

                // if filename is null or filename is "", then broadcast an error
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // load the playlist from the file (unless it is older than the maximum age)
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked before the result so that a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read; the expander check covers an expander left from
                    // an earlier intent in this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                    else {
                        // Status tells receivers why there is no playlist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy so a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist playlist = currentPlaylist;

                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four must
                    // be supplied.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if the save flag is set, savePlaylist then
                    // finds no filename and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // if expanding was cancelled, then broadcast an error
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Metadata is copied from the source playlist; the tracks come
                                // from the four parallel resource arrays.
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // if expanding was cancelled, then broadcast an error
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is recorded before AudioService is notified and the broadcast
                        // is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the audio service that the playlist was expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting so receivers read
                            // the expanded one.
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }

                        // if we are to save after expanding
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                            // chained save the persisted status is the save outcome, not EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or set; the error broadcast then
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing here, we deal with the cancel action in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // check for cancel command
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            // set loader state to cancelled
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            // cancel playlist expansion
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stop ourself (service)
            stopSelf();
        }

        // Passing to super queues the intent for onHandleIntent and returns the IntentService
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }


  
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Kept in the field, not a local, so onStartCommand and onDestroy can cancel it from the
        // main thread.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the duration of the load itself is not
                // counted in the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()) {
                    // loading attempt was cancelled
                }
                else if (playlistLoader.hasFailed()) {
                    // load failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long age = now - playlistLoader.timestamp;
                    // Example: with the 86,400,000 ms default and a timestamp 25 hours old, age is
                    // 90,000,000 and the file is STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The file is read only after the age check passes, so a stale file is
                        // never parsed; AudioService hears of it before onHandleIntent broadcasts.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success the method returns early after broadcasting; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy treats this loader as a save in progress and
            // does not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // saved
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The in-memory field is what broadcastError and the not-loaded broadcast report, so
        // setStatus must run before either is sent.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

  
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

 
    /**
     * Null arguments are simply left out, so receivers must allow for missing filename and
     * playlist-id extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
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

 
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes synchronously, so the status is on disk before the broadcast
                // that usually follows; apply() would write later.
                ed.commit();
            }
        }
    }
}
