/*
 * Runs playlist load, expand and save requests on a background worker, one queued intent at a
 * time, and reports each outcome to in-app listeners through local broadcasts. Every step records
 * a PlaylistStatus both in a volatile field and in shared preferences, so static helpers such as
 * isLoadingOrExpanding can check progress from other components without holding the service.
 * Loading reads a file through Playlist.PlaylistLoader, expanding builds a new playlist from the
 * current one plus four string-array resources, and saving writes a playlist back through a
 * loader. A successful load or expand replaces the static current playlist, which later expand and
 * save requests work from. Cancel intents are acted on as they arrive in onStartCommand rather
 * than waiting in the queue.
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

public class Podcast30727_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; it is set by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by the EXPAND and SAVE branches.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * This and the three fields below are volatile because onStartCommand writes them on the main
	 * thread while onHandleIntent reads them on the IntentService worker thread; status mirrors
	 * the last value setStatus wrote to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load, and is replaced by a loader wrapping the playlist
	 * during a save, so cancel and onDestroy act on whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an IntentService. 
	 *
	 */
	public Podcast30727_PlaylistManager(){
		super("Podcast30727_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent aimed at this service, with no data URI.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(Podcast30727_PlaylistManager.ACTION_LOAD,null, context, Podcast30727_PlaylistManager.class);
		intent.putExtra(Podcast30727_PlaylistManager.EXTRA_FILENAME, filename);
		// An age limit of 0 turns off the staleness check, since loadPlaylist tests age only when
		// maxAge is above zero; the 24-hour default in onHandleIntent applies only when this extra
		// is absent.
		intent.putExtra(Podcast30727_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}
	
	/**
	 * Returns null when loading is cancelled, already finished, stale, missing or unreadable. Each
	 * of these except cancelled also records a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		
		Playlist playlist = null;
		
		this.playlistFile = new Playlist.PlaylistLoader();
		if(this.playlistFile != null){
			try{
				// Taken before the load so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				
				// if the loader state indicates cancelled or finished then return
				if(this.playlistFile.isCancelled() || this.playlistFile.hasFailed()){
					// A cancel leaves the status as the caller set it, which is LOADING until the
					// cancel is seen later.
					if(this.playlistFile.hasFailed()){
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				if(maxAge > 0L){
					// Example: with maxAge 86,400,000 (24 hours) and a timestamp 25 hours before
					// now, age is 90,000,000, which exceeds maxAge, so the result is STALE; a
					// timestamp later than now gives a negative age and is treated the same way.
					final long age = now - this.playlistFile.timestamp;
					
					if(age < 0L || age > maxAge){
						// too old or in the future!
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				
				playlist = this.playlistFile.read(this);

				this.setStatus(PlaylistStatus.FRESH);
				
				// FRESH is recorded before this call, so a status query made during it already
				// sees FRESH.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e){
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for a missing file to record NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			cw.getSharedPreferences(
					PREFS_NAME, 
					Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS)){
			// The stored text has to be a PlaylistStatus constant name, as Enum.valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		Podcast30727_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return Podcast30727_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw){
		// Reads the persisted status, so the answer reflects the last setStatus of any instance,
		// even after the service has stopped.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw){
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw){
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Action and broadcast names start with this prefix, while extras use EXTRA_PREFIX below.
	 */
	public static String getActionPrefix(){
		return "com.solneria.paraninewsongs.Podcast30727.PlaylistManager.";
	}
	
	private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";
	
	private static final String ACTION_LOAD = 			
		Podcast30727_PlaylistManager.getActionPrefix()+"action.LOAD";
	
	private static final String ACTION_EXPAND = 			
		Podcast30727_PlaylistManager.getActionPrefix()+"action.EXPAND";
	
	private static final String ACTION_SAVE = 			
		Podcast30727_PlaylistManager.getActionPrefix()+"action.SAVE";
	
	private static final String ACTION_CANCEL = 			
		Podcast30727_PlaylistManager.getActionPrefix()+"action.CANCEL";
		
	private static final String EXTRA_FILENAME = 			
		EXTRA_PREFIX+"extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 			
		EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = 			
		EXTRA_PREFIX+"extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = 			
		EXTRA_PREFIX+"extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 			
		EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 			
		EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 			
		EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_ACTION_PREFIX = 			
		Podcast30727_PlaylistManager.getActionPrefix()+"broadcast.";
		
	private static final String BROADCAST_PLAYLIST_LOADED = 			
		Podcast30727_PlaylistManager.BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 			
		Podcast30727_PlaylistManager.BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 			
		Podcast30727_PlaylistManager.BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 			
		Podcast30727_PlaylistManager.BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = 			
		Podcast30727_PlaylistManager.BROADCAST_ACTION_PREFIX+"ERROR";
	
	private static final String EXTRA_STATUS = 			
		EXTRA_PREFIX+"extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = 			
		EXTRA_PREFIX+"extra.PLAYLIST_ID";
	
	private static final String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30727.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Every status change goes through here so the field used in broadcasts and the preference
	 * read by readStatus stay in step.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		this.saveStatus(PREF_STATUS,status);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result is sent through this
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a request without a
				// filename still passes through LOADING before ending as ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// default to 24 hours (24 * 60 * 60 * 1000) but will be 
				// supplied by the caller if required
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						(24L * 60L * 60L * 1000L));

				if (filename != null && !"".equals(filename)) {
						
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					
					// if the caller decides to cancel then we are finished.
					// PlaylistLoader will also tell us to cancel if decided to!
					if(this.cancelled ||  
							(this.playlistFile != null && this.playlistFile.isCancelled()) || 
							(this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						// Any of the three cancel signals ends the load as CANCELLED_LOADING even
						// when a playlist was read, and that playlist is then neither broadcast
						// nor made current.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename,null);
					}
					else{
						if(playlist != null){
							this.broadcast_PlaylistLoaded(playlist,filename);
						}
						else{
							// the playlist was not loaded (stale, missing or unreadable)
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS,this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        	this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else{
					// no filename!
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,null);
				}

			} 
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion works only from the static current playlist, so a load or an earlier
				// expand must have set it; otherwise the request ends as ERROR_EXPANDING with
				// neither filename nor id in the broadcast.
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist currentPlaylist = Podcast30727_PlaylistManager.currentPlaylist;
				
				if(currentPlaylist != null){
					Playlist expandedPlaylist = null;
					final String playlistId = currentPlaylist.id;
					
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding; a null one does not,
					// and savePlaylist then rejects it, recording ERROR_SAVING after the expanded
					// broadcast.
					final boolean saveAfterExpanding = 
						"".equals(filename) ? false :  
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// No expansion is attempted here and expandedPlaylist stays null; the
					// !this.cancelled test further down then keeps a second error broadcast from
					// being sent.
					if(this.cancelled){
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					}
					else{
						final Resources resources = this.getResources();
						
						if(resources != null){
						
							this.playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							
							if(this.playlistExpander != null){
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The header carries over from the current playlist into the
								// expanded one.
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.link = currentPlaylist.link;
								this.playlistExpander.author = currentPlaylist.author;
								this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
								
								// A null result here is treated below as an expansion error.
								expandedPlaylist = this.playlistExpander
									.addTracks(files, 
											titles, 
											descriptions, 
											trackTypes)
									 .build();
							}
						}
					}
					
					// Checked after the attempt because a cancel can arrive on the main thread
					// while addTracks or build is running.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()){
						// cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					if(expandedPlaylist != null){

						this.setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// This broadcast also makes the expanded playlist current, so a following
						// SAVE request writes the expanded one.
						this.broadcast_PlaylistExpanded(
								expandedPlaylist, playlistId);
						
						// The save runs on this same worker thread after the expanded broadcast,
						// so listeners hear of the expansion before the save result.
						if(saveAfterExpanding){
							// auto save the playlist after expanding (if we were
							// told to do so.
							this.savePlaylist(
									expandedPlaylist, filename);
						}
					}
					else if(!this.cancelled){
						// if the expansion resulted in a null result then 
						// there was an error during expansion
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else{
					// nothing to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else
			if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before savePlaylist checks its inputs, so a missing current
				// playlist or filename moves straight on to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				final Playlist currentPlaylist = Podcast30727_PlaylistManager.currentPlaylist;
				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
					
				this.savePlaylist(currentPlaylist, filename);
			}
			else
			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * IntentService queues each intent for one worker thread, so a cancel handled only in
	 * onHandleIntent would wait until the running load or expand finished; acting here on the main
	 * thread reaches the job in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// HANDLE CANCELATION IMMEDIATELY
		if (intent != null) {
			final String action = intent.getAction();
			
			if(Podcast30727_PlaylistManager.ACTION_CANCEL.equals(action)){
				this.cancelled = true;
				if(this.playlistFile != null){
					this.playlistFile.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.playlistExpander != null){
					this.playlistExpander.cancel();
				}
				// The intent is still handed to super below, which queues it like any other, so it
				// later reaches the empty CANCEL branch.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcast_PlaylistLoaded(final Playlist playlist, final String fromFilename){
		
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A successful load replaces the static current playlist before listeners are told.
        Podcast30727_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, fromFilename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(broadcastIntent);

	}
		
	/**
	 * Shared by SAVE and by the save after expanding; each call ends in one broadcast, either
	 * SAVED on success or an error carrying ERROR_SAVING and the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		
		if(playlist != null && filename != null && !"".equals(filename)){
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader kept from loading; onDestroy leaves this one uncancelled while
			// the status is SAVING so the write can finish.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if(this.playlistFile != null){
				try{
					this.playlistFile.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					return;
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename,null);
	}
	
	private void broadcast_PlaylistExpanded(final Playlist playlist, final String fromPlaylistId){
		
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast30727_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(broadcastIntent);

	}
	
	private void broadcastPlaylistSaved(final String filename){
		
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);

	}
	
	private void broadcastError(final String fromFilename,final String fromPlaylistId){
		
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field tells listeners which failure occurred, so callers run setStatus just
        // before this call.
        broadcastIntent.putExtra(EXTRA_STATUS,this.status.name());
        
        // Null filenames and ids are left out of the intent rather than stored as null extras.
        if(fromFilename != null){
        	broadcastIntent.putExtra(EXTRA_FILENAME, fromFilename);
        }
        if(fromPlaylistId != null){
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fromPlaylistId);
        }
		this.broadcastManager.sendBroadcast(broadcastIntent);

	}
	
	/**
	 * A load still running or pending is cancelled so it does not outlive the service, while a
	 * loader used for saving is skipped when the status is SAVING.
	 */
	@Override
	public void onDestroy(){
		// cancel the loaders here because once destroyed
		// nothing stops them from continuing
		if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())){
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())){
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = 
			this.getSharedPreferences(
					PREFS_NAME, 
					Context.MODE_PRIVATE);
	
		if(prefs != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null){
				prefsEditor.putString(key, status.name());
				// commit writes synchronously before returning, so readStatus calls made after
				// setStatus see the new value.
				prefsEditor.commit();
			}
		}
	}


}
