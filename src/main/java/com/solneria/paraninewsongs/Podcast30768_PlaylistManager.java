/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on a worker thread,
 * handling one intent at a time. onHandleIntent picks the work by the intent's action. Load reads
 * a file through Playlist.PlaylistLoader. Expand builds a fuller playlist from string-array
 * resources through Playlist.PlaylistExpander. Save writes the held playlist back to a file. Each
 * step records its progress through setStatus, which keeps a field and a SharedPreferences entry,
 * so other components can poll it with the static getStatus helpers; results go out as local
 * broadcasts, and the static loadedPlaylist carries a loaded playlist into later expand and save
 * requests.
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

public class Podcast30768_PlaylistManager extends IntentService
{
	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;   
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on a cancel intent, and checked by the load and expand branches
     * of onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives the service instance; expand and save requests read the playlist left
     * here by an earlier load or expand, or by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager ;

	private static final String PACKAGE_NAME = "com.solneria.paraninewsongs.";
	/**
	 * Names the SharedPreferences file that holds the status under STATUS_KEY; unlike PREFIX it
	 * has no trailing dot.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + "Podcast30768.PlaylistManager";
	private static final String PREFIX = PACKAGE_NAME + "Podcast30768.PlaylistManager.";	
	private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";   
    private static final String STATUS_KEY = "STATUS";
    public static final String EXTRA_PLAYLIST_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";    
    public static final String EXTRA_PLAYLIST_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";    
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";    
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A max age of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";   
	public static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";    
    public static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";    
	/**
	 * Added to every broadcast sent here, so receivers that filter on the default category match.
	 */
	public static final String CATEGORY = "android.intent.category.DEFAULT";
	
	
	public Podcast30768_PlaylistManager()
	{		
		super("Podcast30768_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent for this service; max age 0 makes loadPlaylist accept a file
	 * of any age instead of the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{		
    	Intent intent = 
    		new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast30768_PlaylistManager.class);
    	intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    	intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);   	
    	return intent;
	}
	

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. If the loader
	 * reports cancelled without throwing, no status is set here and LOADING remains; if it reports
	 * failed, ERROR_LOADING is set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{		
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null)
    	{
    		try
    		{    			
    			long timeNow = System.currentTimeMillis();    			
    			loader.load(this, filename);
    			
    			if (!(loader.isCancelled() || loader.hasFailed()))
    			{
    				// loader.timestamp is the time the file was saved; for example, max age
    				// 86400000 and a file saved 90000000 ms ago gives STALE and a null result.
    				long ageMillis = timeNow - loader.timestamp;
    				
    				// A negative age, meaning a timestamp later than now, also counts as stale
    				// while a max age is set.
    				if (maxAgeMillis > 0 && (ageMillis < 0 || 
    					ageMillis > maxAgeMillis))
    				{    				
    					setStatus(PlaylistStatus.STALE);
    				}
    				else
    				{
    					playlist = loader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService gets the playlist here, before onHandleIntent sends the
    					// PLAYLIST_LOADED broadcast.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			}    					
    			else if (loader.hasFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
        	catch (FileNotFoundException e)
        	{    			
       			// FileNotFoundException is a subclass of IOException, so this catch must come
       			// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
       			setStatus(PlaylistStatus.NOT_FOUND);
       		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
   				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return playlist;
	}


    /**
     * Reads the value that setStatus committed, so it works from any ContextWrapper in the app,
     * not only this service. It returns UNKNOWN when nothing has been stored, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {    	
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
    															PREFS_NAME, MODE_PRIVATE);
    	
    	if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
    	{    		
    		playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, 
    															PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return playlistStatus;
    }

		
	public static String getPrefix() {
		return PREFIX;
	}
	
	
	/**
	 * Lets other code supply the static playlist that expand and save requests read.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;    	
	}
	
	/**
	 * Ends in SAVED and a PLAYLIST_SAVED broadcast only when save returns normally; a null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
	    	// While the status is SAVING, onDestroy leaves the loader alone, so stopping the
	    	// service does not cut a write short.
	    	setStatus(PlaylistStatus.SAVING);

	    	loader = new Playlist.PlaylistLoader(playlist);

	    	if (loader == null)
	    	{
	    		return;
	    	}

    		try
	        {	    			
    			loader.save(this, filename);	    		
   				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);				
				// Returning here skips the ERROR_SAVING path that every other route reaches.
				return;
	        }
	    	catch (IOException e1)
	    	{
	    		e1.printStackTrace();			    		
	    	}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}


	/**
	 * Keeps the field, which broadcasts from this instance read, and the stored copy in step;
	 * commit writes synchronously, so getStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent saveBroadcastIntent = new Intent();
		saveBroadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		saveBroadcastIntent.addCategory(CATEGORY);
		saveBroadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(saveBroadcastIntent);			
	}


	private void putStatus(String name, PlaylistStatus status)
	{
    	SharedPreferences sharedPreferences = getSharedPreferences(
												PREFS_NAME, MODE_PRIVATE);
    	
    	if (sharedPreferences != null)
    	{
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		
    		if (editor != null)
    		{    		
    			editor.putString(name, status.name());
    			editor.commit();    
    		}

    	}    	
	}
	
	/**
	 * Carries the current status name, so each caller sets the specific error status first; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(CATEGORY);
		errorIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		       	
		if (filename != null)
    	{
			errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    	}
    	
		if (playlistId != null)
    	{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}

		broadcastManager.sendBroadcast(errorIntent);	
	}
	

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	

	static boolean isExpanding(ContextWrapper wrapper) 
	{    	
		return getStatus(wrapper).equals(PlaylistStatus.EXPANDING);
	}

	
    /**
     * Each call rereads preferences, so the answer reflects the last setStatus from any run of the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) 
    {
    	PlaylistStatus playlistStatus = getStatus(wrapper);
    	return playlistStatus.equals(PlaylistStatus.LOADING) || 
    		   playlistStatus.equals(PlaylistStatus.EXPANDING);
    }

    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) 
    {
    	PlaylistStatus playlistStatus = getStatus(wrapper);
    	return playlistStatus.equals(PlaylistStatus.SAVING) || 
    		   playlistStatus.equals(PlaylistStatus.EXPANDING);
    }


	/**
	 * broadcastManager must be ready before any intent is handled, since every result path sends
	 * through it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Stops unfinished work when the service goes down: a pending or running loader is marked
	 * CANCELLED unless a save is under way, and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null)
		{			
			if ((loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
				
		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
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
			final String action = intent.getAction();			
			String filename = null;
			
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{		
				Playlist playlist = null;				
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,  
										86400000L);
				
				if (filename == null || "".equals(filename))
				{					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation overrides the load result, so a playlist read successfully is
					// still dropped if a cancel arrived in the meantime.
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}					
					else	//	not cancelled
					{
						// The status sent here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						if (playlist == null) 
						{
							// Broadcast playlist not loaded intent
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							playlistNotLoadedIntent.addCategory(CATEGORY);
							playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, 
																			status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);						
						}
						else //	playlist != null - broadcast playlist loaded
						{					
							if (playlist == null)
							{
								return;
							}
							
							// Broadcast playlist loaded intent
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
							playlistLoadedIntent.addCategory(CATEGORY);
							// Stored before broadcasting, so a receiver reacting to
							// PLAYLIST_LOADED can already get it from getLoadedPlaylist.
							loadedPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);							
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);									
				Playlist expandedPlaylist = null;				
				// Expansion works on the playlist held from an earlier load or expand; with none
				// held it fails at once.
				Playlist partialPlaylist = loadedPlaylist;
								
				if (partialPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(filename, null);
				}
				else
				{		
					String partialPlaylistId = partialPlaylist.id;					
					
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id such as the default 0.
					int filesResId = intent.getIntExtra(
									EXTRA_PLAYLIST_FILES_RES_ID, 0);								
					int titlesResId = intent.getIntExtra(
									EXTRA_PLAYLIST_TITLES_RES_ID, 0);								
					int descsResId = intent.getIntExtra(
									EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);								
					int typesResId = intent.getIntExtra(
							EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);								
					filename = 
								intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);					
					// Saving needs a filename other than the empty string and a true
					// SAVE_AFTER_EXPANDING extra; for example, "list.dat" with the extra false
					// gives no save.
					boolean saveAfterExpanding = !("".equals(filename));					
					boolean ok = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (saveAfterExpanding && ok)
					{
						saveAfterExpanding = true;
					}
					else
					{
						saveAfterExpanding = false;
					}					
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
					}
					else if (partialPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander keeps the partial playlist's id and title, and the
							// fields copied below carry the rest of its metadata; only the tracks
							// come from the four resource arrays.
							expander = new Playlist.PlaylistExpander(partialPlaylist.id,
																	 partialPlaylist.title);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);								
								// Playlist data that's copied to expanded version
								expander.link = partialPlaylist.link;
								expander.imageUrl = partialPlaylist.imageUrl;
								expander.author = partialPlaylist.author;
								expander.description = partialPlaylist.description;
								expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
							}						
						}
					}
					
					// A cancel during addTracks or build is checked before success, so a cancelled
					// expander never leads to EXPANDED.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistId);						
					}
					else	if (expandedPlaylist != null)
					{ 					
						// AudioService gets the expanded playlist before the broadcast, and
						// loadedPlaylist is replaced, so later save requests write the expanded
						// version.
						setStatus(PlaylistStatus.EXPANDED);	
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// Broadcast playlist expanded intent
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							playlistExpandedIntent.addCategory(CATEGORY);
							loadedPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
																		expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after EXPANDED is set and broadcast, and moves the status
						// on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{	
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, partialPlaylistId);						
					}
				}
			}
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                    // savePlaylist sets SAVING again when its checks pass; the save uses whatever
                    // loadedPlaylist holds, whether loaded or expanded.
                    setStatus(PlaylistStatus.SAVING);
                    filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    savePlaylist(loadedPlaylist, filename);
            }
			else if (ACTION_CANCEL.equals(action))
			{				
				// Cancellation is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy. stopSelf then stops the service, and onDestroy
	 * cancels anything still pending or running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{				
				cancelled = true;	
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}				
    			stopSelf();
			}						
		}		

		// The cancel intent is still passed on, so it also reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
