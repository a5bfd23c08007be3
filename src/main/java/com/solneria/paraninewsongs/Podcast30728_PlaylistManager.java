/*
 * Loads, expands and saves playlists as an IntentService, handling one intent at a time on its
 * worker thread, storing each step's status in private SharedPreferences and reporting outcomes
 * through local broadcasts. LOAD reads a file through a PlaylistLoader and checks its age. It then
 * passes the result to AudioService and keeps it in a static field. EXPAND builds a new playlist
 * from that static playlist plus string-array resources, and SAVE writes the static playlist to a
 * file. CANCEL is caught in onStartCommand on the main thread, which sets a volatile flag and
 * cancels the current loader or expander; the worker checks both after each step. Static helpers
 * let other components read the stored status without binding to the service.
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

public class Podcast30728_PlaylistManager extends IntentService {

	/** 
	 * Static variable for storing the currently loaded playlist. 
	 */
	private static Playlist loadedPlaylist;
	
	/** 
	 * Playlist file. 
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** 
	 * Playlist expander. 
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** 
	 * Status of playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** 
	 * LocalBroadcastManager for transmitting status info. 
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** 
	 * Set when a cancel request has been received. 
	 */
	private volatile boolean cancelled;
	
	/**
	 * This constructor is required, and calls the super IntentService(String)
	 * constructor.
	 */
	public Podcast30728_PlaylistManager() {
		// The name given to the superclass names the worker thread that IntentService creates.
		super("Podcast30728_PlaylistManager");
	}
	
	/**
	 * Utility method to help activities create an intent for calling this service directly. 
	 * 
	 * @param context Context of calling activity
	 * @param filename Name of playlist file to load 
	 * 
	 * @return Intent that you can call to run PlaylistManager
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30728.PlaylistManager.action.LOAD", null,
				context, Podcast30728_PlaylistManager.class);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// runs when the max age is above 0; without this extra, onHandleIntent would use its
		// 86,400,000 ms default.
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or a missing file. Each case except plain
	 * cancellation sets its own status first; a cancelled load leaves the status alone so that
	 * onHandleIntent can report CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// The loader is kept in the field rather than a local so that onStartCommand or onDestroy
		// can mark it cancelled while load runs.
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile == null)
			return null;
		
		Playlist playlist = null;
		try {
			long startTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			
			if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if(playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Age is measured from the moment before loading began. Example: a startTime of
			// 1,000,000 and a timestamp of 900,000 give an age of 100,000, which passes a one-day
			// limit of 86,400,000.
			long ageInMilliseconds = startTime - playlistFile.timestamp;

			// A timestamp later than startTime gives a negative age, which also counts as stale; a
			// max age of 0 or less accepts any age.
			if((maxAgeMilliseconds > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeMilliseconds))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The file is only read after the age check, so a stale file is never parsed.
			playlist = playlistFile.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent stores it in the
			// static field.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	// static methods
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// default return value
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This is the same preference file name and "STATUS" key that saveStatus writes, so any
		// component's context can read the service's status.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.solneria.paraninewsongs.Podcast30728.PlaylistManager", Context.MODE_PRIVATE);
		
		if(preferences != null)	{
			String key = "STATUS";
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			if(preferences.contains(key))
				result = PlaylistStatus.valueOf(preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The action and broadcast strings in this class begin with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.solneria.paraninewsongs.Podcast30728.PlaylistManager.";
	}
	
	/**
	 * The field is static, so the playlist outlives this service instance; later EXPAND and SAVE
	 * intents read it back.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// Methods
	
	private void savePlaylist(Playlist playlist, String newFilename) {
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
		if((playlist != null) && (newFilename != null) && (!"".equals(newFilename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field while the status is SAVING; onDestroy checks that
			// status and leaves the save running.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if(playlistFile == null)
				return;

			try {
				playlistFile.save(this, newFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(newFilename);
				// The return skips the error path below; an IOException falls through to it.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// If we get here, there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(newFilename, null);
	}
	
	/**
	 * Every status change goes through here. The volatile field serves broadcastError and
	 * onDestroy, and the stored copy serves the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solneria.paraninewsongs.Podcast30728.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
		
		// broadcastManager is only set in onCreate, so broadcasts cannot be sent before the
		// service is created.
		broadcastManager.sendBroadcast(intent);
	}	
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.solneria.paraninewsongs.Podcast30728.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				editor.commit();
			}
		}
	}	
	
	/**
	 * The current status name goes in every error broadcast so receivers can tell which step
	 * failed; the filename and playlist ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {			
		Intent intent = new Intent();
		intent.setAction("com.solneria.paraninewsongs.Podcast30728.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) 
			intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
		if(playlistID != null)
			intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return (loadedPlaylist);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns false for every other status, including any error status left behind after a failed
	 * load.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}	
	
	// Override methods
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must run before any intent is handled, since every broadcast helper uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish; otherwise a pending or running loader is cancelled by
	 * setting its state directly, while the expander is cancelled through cancel().
	 */
	@Override
	public void onDestroy() {
		// Cancel file loader if still running, unless it is saving
		if((this.status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Cancel expander if still running
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent == null)
			return;

		final String action = intent.getAction();
		// Each non-LOAD branch below returns, so only LOAD reaches the code after this block;
		// unknown actions, including CANCEL, do nothing here.
		if (!"com.solneria.paraninewsongs.Podcast30728.PlaylistManager.action.LOAD".equals(action)) {
			if("com.solneria.paraninewsongs.Podcast30728.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPANDING is set before any checks, so isExpanding reports true even while a
				// missing playlist is being reported.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Check if there's a loaded playlist to expand
				Playlist playlist = getLoadedPlaylist();
				if(playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
					
				String playlistID = playlist.id;
					
				// Each resource ID is 0 when its extra is absent.
				int filesArrayResourceID = intent.getIntExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayResourceID = intent.getIntExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayResourceID = intent.getIntExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayResourceID = intent.getIntExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A save needs SAVE_AFTER_EXPANDING to be true and a filename other than ""; a
				// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				if(!"".equals(filename) && intent.getBooleanExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					saveAfterExpanding = true;

				// Do the actual expansion
				Playlist newPlaylist = null;
					
				// If a cancel came first, cancellation is reported here and newPlaylist stays
				// null; the later else-if checks !cancelled, so the cancel is not also reported as
				// an error.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if(playlist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The expander is held in the field so that a CANCEL can call cancel() on
						// it while addTracks runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if(playlistExpander != null) {
							// Get the string arrays for expansion from resources
							String[] filesStrArray = resources.getStringArray(filesArrayResourceID);
							String[] titlesStrArray = resources.getStringArray(titlesArrayResourceID);
							String[] descriptionsStrArray = resources.getStringArray(descriptionsArrayResourceID);
							String[] trackTypesStrArray = resources.getStringArray(trackTypesArrayResourceID);

							// The new playlist copies the loaded playlist's description, author,
							// link and image; its id and title come through the constructor.
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							playlistExpander.imageUrl = playlist.imageUrl;
								
							newPlaylist = playlistExpander.addTracks(filesStrArray, titlesStrArray, 
									descriptionsStrArray, trackTypesStrArray).build();
						}
					}
				}
				
				// This check runs after build, so a cancel during addTracks is reported as
				// CANCELLED_EXPANDING with the original id, even if build returned a playlist.
				if((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				
				if(newPlaylist != null) {
					// The order is: EXPANDED, then AudioService, then the static field is
					// replaced, then the broadcast, then the optional save; a save overwrites
					// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					// Broadcast PLAYLIST_EXPANDED
					if(newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.solneria.paraninewsongs.Podcast30728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(newPlaylist);
						broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else if(!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				return;
			}
			else if("com.solneria.paraninewsongs.Podcast30728.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save uses whatever the static field holds now; if no playlist has been
				// loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(),
						intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME"));
				return;
			}
			// Cancel requests are handled in onStartCommand(); other actions are ignored
			return;
		}
		
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
		
		// Without the extra, the max age is 86,400,000 ms, which is 24 hours; createLoadIntent
		// passes 0 to turn the check off.
		long maxAgeMilliseconds = intent.getLongExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		
		// Check filename parameter
		if((filename == null) || "".equals(filename)) {	
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
		
		// Cancellation is checked after loading and wins over a successful result, so a playlist
		// loaded just before a cancel is dropped.
		if(cancelled || (playlistFile != null && playlistFile.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		if(playlist != null) {
			// Broadcast PLAYLIST_LOADED
			if(playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.solneria.paraninewsongs.Podcast30728.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is only replaced on success, so a failed load leaves the
				// previous playlist in place.
				setLoadedPlaylist(playlist);
				broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else {
			// Broadcast PLAYLIST_NOT_LOADED
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"com.solneria.paraninewsongs.Podcast30728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status sent here is the one loadPlaylist set, such as NOT_FOUND, STALE or
			// ERROR_LOADING.
			broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", this.status.name());
			broadcastIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * This runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
	 * intent is still being handled on the worker. The cancelled flag stays true for the rest of
	 * this instance's life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if ("com.solneria.paraninewsongs.Podcast30728.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}
}
