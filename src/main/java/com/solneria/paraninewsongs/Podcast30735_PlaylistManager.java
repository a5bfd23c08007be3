/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each step records its progress through setStatus, which
 * stores the PlaylistStatus in a field and in shared preferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can query it from other components. Results go out
 * as local broadcasts that carry the filename, the playlist id or the status name. The last loaded
 * or expanded playlist sits in a static field that expand and save read, so either one needs a
 * prior load or setLoadedPlaylist. Cancel intents are handled in onStartCommand on the main
 * thread, which sets flags that the worker checks after each job.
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

public class Podcast30735_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = 
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager.broadcast.ERROR";

    /**
     * Serves both as the shared preferences file name and, with a dot added, as the prefix of the
     * ACTION_ and BROADCAST_ strings.
     */
    public static final String PREF_STATUS =
    		"com.solneria.paraninewsongs.Podcast30735.PlaylistManager"; 
    public static final String PREF_STATUS_KEY = "STATUS";

    private static final String EXTRA_FILENAME =
    		"com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
    		"com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST = 
    		"com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // one day
	public static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";

	public Podcast30735_PlaylistManager()
	{
    	super("Podcast30735_PlaylistManager");
	}

    /**
     * Puts an explicit 0 so loads built here have no age limit; without the extra, onHandleIntent
     * would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Podcast30735_PlaylistManager.class);
    	intent.putExtra(Podcast30735_PlaylistManager.EXTRA_FILENAME, fileName);
    	intent.putExtra(Podcast30735_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * Load the specified playlist from a file, but only if the
	 * file is no older than maxAge milliseconds (0 means no limit).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
    	fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null)
		{
			PlaylistStatus newStatus;
			try
			{
				// Taken before load so the file's age is measured from when loading began.
				long loadStart = System.currentTimeMillis();
				fileHandler.load(this, fileName);
				// If open was cancelled, null is returned and status is left unchanged. If it failed
				// without throwing, null is returned with ERROR_LOADING.
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
				{
					// Example with the one-day limit: loadStart 100000000 and timestamp 10000000
					// give age 90000000, which is over 86400000, so the status becomes STALE, read
					// is skipped and null is returned. A timestamp later than loadStart gives a
					// negative age and is also treated as stale.
					long fileAge = loadStart - fileHandler.timestamp;
					if (maxAgeMillis > 0 && (fileAge < 0L || fileAge > maxAgeMillis))
					{	// maxAgeMillis <= 0 means no age restriction.
						setStatus(PlaylistStatus.STALE);	// file is too old
					}
					else
					{
						playlist = fileHandler.read(this);
						setStatus(PlaylistStatus.FRESH);
			    		// AudioService receives the playlist here, before onHandleIntent sends the
			    		// loaded broadcast.
			    		AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (fileHandler.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before IOException, its superclass, or the
				// compiler rejects the second catch as unreachable.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_STATUS, 0);
		if (prefs != null && prefs.contains(PREF_STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		// Example: the result is PREF_STATUS plus ".", and ACTION_LOAD is that prefix followed by
		// "action.LOAD".
		return PREF_STATUS + ".";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
     * Save the specified playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	boolean savedOK = false;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
	    	setStatus(PlaylistStatus.SAVING);
	    	fileHandler = new Playlist.PlaylistLoader(playlist);
	    	if (fileHandler != null)
	    	{
				try
	    		{
					fileHandler.save(this, fileName);
					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);	// notify of save success
	    		}
				catch (IOException e)
				{
					e.printStackTrace();
				}
	    	}
		}
		if (!savedOK)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }

    /**
     * Every status change is persisted, so components that never bind to the service can still see
     * progress through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	writeStatus(PREF_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus newStatus)
    {
    	// Mode 0 is private mode; commit writes synchronously, so a reader on another thread sees
    	// the new value as soon as this returns.
    	SharedPreferences prefs = getSharedPreferences(PREF_STATUS, 0);
    	if (prefs != null)
    	{
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null)
        	{
        		prefsEditor.putString(key, newStatus.name());
        		prefsEditor.commit();
        	}
    	}
    }

    /**
     * Puts the current status name in the broadcast so receivers can tell cancellation from
     * failure, which means setStatus must run before this is called.
     */
    private void broadcastError(String fileName, String playlistID)
    {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null)
	    {
	    	intent.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistID != null)
	    {
	    	intent.putExtra(EXTRA_PLAYLIST, playlistID);
	    }
	    broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return Podcast30735_PlaylistManager.readStatus(contextWrapper) ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Podcast30735_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Podcast30735_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate()
    {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
    	// A loader that is saving is left alone so the write is not marked cancelled. A pending or
    	// running load is cancelled by setting its state directly.
    	if (status != PlaylistStatus.SAVING && fileHandler != null &&
    			(fileHandler.isPending() || fileHandler.isRunning()))
    	{
        	fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancel loading
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// Set before any validation so isLoading reports true for the whole request,
            	// including an invalid file name.
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the extra is absent; createLoadIntent always supplies
            	// 0, which means no limit.
            	long maxAgeMillis = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if (fileName != null && !"".equals(fileName))
            	{
                	Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                	// Checked after loading returns, so a cancel sent during the load is reported
                	// as CANCELLED_LOADING even if a playlist was read.
                	if (cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
                			(expander != null && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);	// notify cancelled loading
                	}
                	else
                	{
                    	if (playlist != null)
                    	{
                        	if (playlist != null)
                        	{
                            	Intent returnIntent = new Intent();
                            	returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            	returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        		// Replaced only on success, so a failed or stale load keeps the
                        		// previous playlist available for expand and save.
                        		loadedPlaylist = playlist;
                            	returnIntent.putExtra(EXTRA_FILENAME, fileName);
                	    	    returnIntent.putExtra(EXTRA_PLAYLIST, playlist.id);
                	    	    broadcastManager.sendBroadcast(returnIntent);
                        	}
                    	}
                    	else
                    	{
                        	Intent returnIntent = new Intent();
                        	returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        	returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	    	// The status here is STALE, NOT_FOUND or ERROR_LOADING.
                	    	returnIntent.putExtra(EXTRA_STATUS, status.name());
                        	returnIntent.putExtra(EXTRA_FILENAME, fileName);
                    	    broadcastManager.sendBroadcast(returnIntent);
                    	}
                	}
            	}
            	else
            	{
            		// Reached when the file name is null or empty.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);	// error: invalid filename
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion builds on the static playlist, so a successful load or
            	// setLoadedPlaylist must come first.
            	Playlist basePlaylist = loadedPlaylist;
            	if (basePlaylist != null)
            	{
					Playlist playlist = null;
	            	String playlistID = basePlaylist.id;
	            	// Each of these extras is expected to name a string-array resource, and 0 is
	            	// used when an extra is absent.
	            	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean saveAfterExpanding = false;
	            	// Only an empty file name turns saving off; a missing one still reads the
	            	// flag, and savePlaylist then reports ERROR_SAVING.
	            	if (!"".equals(fileName))
	            	{
	            		saveAfterExpanding =
	            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, basePlaylist.id);	// notify cancelled expanding
	            	}
	            	else
	            	{
	            		Resources resources = getResources();
	            		if (resources != null)
	            		{
	            			expander = new Playlist.PlaylistExpander(
	            					basePlaylist.id, basePlaylist.title);
	            			if (expander != null)
	            			{
	            				String[] files = resources.getStringArray(filesResID);
	            				String[] titles = resources.getStringArray(titlesResID);
	            				String[] descriptions =
	            						resources.getStringArray(descriptionsResID);
	            				String[] trackTypes = resources.getStringArray(trackTypesResID);
	            				expander.description = basePlaylist.description;
	            				expander.imageUrl = basePlaylist.imageUrl;
	            				expander.author = basePlaylist.author;
	            				expander.link = basePlaylist.link;
	            				playlist = expander.addTracks(files, titles, descriptions,
	            						trackTypes).build();
	            			}
	            		}
	            	}
            		// A cancel that arrives while tracks are being added is caught here; the
            		// return skips both the expanded broadcast and the save.
            		if (expander != null && expander.isCancelled())
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistID);	// cancelled expanding
                		return;
            		}
            		// AudioService gets the playlist first, then the static field is replaced and
            		// EXPANDED is broadcast. Any save follows after that, so the SAVED broadcast
            		// comes last.
            		if (playlist != null)
            		{
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the expanded playlist.
                		AudioService.onPlaylistExpanded(playlist);
                		if (playlist != null)
                        {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	loadedPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_PLAYLIST, playlist.id);
                	    	broadcastManager.sendBroadcast(returnIntent);
                        }
                		if (saveAfterExpanding)
                		{
                			savePlaylist(playlist, fileName);
                		}
            		}
            		else if (!cancelled)
            		{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistID);	// error expanding
            		}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);	// error: base playlist is null
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is held in the static field; if it is null, savePlaylist
            	// ends with ERROR_SAVING.
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Do nothing -- onStartCommand handles cancellation.
            }
       }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, unlike onHandleIntent, which only
		// sees intents in queue order. That is why cancellation is done here, so it reaches the
		// job that is already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		if (fileHandler != null)
    		{
    			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null)
    		{
    			expander.cancel();
    		}
    		stopSelf();
    	}
	    // The cancel intent is still queued by super, and onHandleIntent then ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
