package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// ################# PLAYLIST MANAGER #################
// A service to handle playlist storage and loading.
// - Saves the shared playlist to a file.
// - Loads a playlist from a file and broadcasts when loading finishes.
// - Expands the shared playlist from "files", "titles", "descriptions" and
//   "track_types" array resources and broadcasts when expanding finishes.
// ####################################################

public class Podcast30744_PlaylistManager extends IntentService {

	// *** CLASS ATTRIBUTES ***

	// used to construct broadcasted action strings
	private static final String PACKAGE_NAME = "com.solneria.paraninewsongs.Podcast30744";
	/**
	 * Actions and broadcasts share PREFIX, which getPrefix() hands to receivers. Extras use
	 * EXTRA_PREFIX, which lacks the "Podcast30744" part, so keep the two apart when building
	 * names.
	 */
	private static final String PREFIX = PACKAGE_NAME + ".PlaylistManager.";

	// name of the shared preferences that hold the status
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

	// used to construct extra names
	private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";

	// service actions
	public static final String ACTION_LOAD   = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// broadcasted actions
	public static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";

	// service extras
	static final String EXTRA_FILENAME                      = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING          = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// broadcasted extras
	public static final String EXTRA_STATUS         = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID    = EXTRA_PREFIX + "extra.PLAYLIST_ID";


	// *** SHARED DATA ***

	// playlist shared between this service and its callers
	private static Playlist sharedPlaylist;


	// *** OBJECTS THAT PERSIST THROUGH LIFETIME ***

	// use this for sending local broadcast with data
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	// *** NON-PERSISTENT OBJECTS ***

	// object to handle reading/writing playlist
	private volatile Playlist.PlaylistLoader playlistStorage;

	// object to expand a track uri collection into a playlist
	private volatile Playlist.PlaylistExpander playlistExpander;


	// *** STATUS VARIABLES ***

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled = false;


	// *** METHODS ***

	// service constructor
	public Podcast30744_PlaylistManager() {
		// IntentService runs each command on one worker thread, one at a time in arrival order, so
		// a LOAD never overlaps an EXPAND or a SAVE.
		super("Podcast30744_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// get a local broadcast manager to send intents to our app
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left alone so the file is not cut short. The expander is cancelled
	 * whatever the status.
	 */
	@Override
	public void onDestroy() {
		// stop loading, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING) {

			// if the loader is still busy, set flag to cancel it
			if (playlistStorage != null) {
				if (playlistStorage.isPending()
				 || playlistStorage.isRunning()) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// cancel audio file expander, if it is active
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
			 || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	// returns playlist prefix, so receivers know what broadcasts to listen for
	public static String getPrefix() {
		return PREFIX;
	}


	// get the storage status by accessing a shared variable
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// The status lives in shared preferences so activities can poll it through these static
		// helpers without binding to the service. The stored string must be a PlaylistStatus
		// constant name, since valueOf throws otherwise.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
																		 PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// tell calling activity if loading/expanding is in progress
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
			 || status == PlaylistStatus.EXPANDING);
	}

	// tell calling activity if saving/expanding is in progress
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
			 || status == PlaylistStatus.EXPANDING);
	}

	// tell calling activity if expanding is in progress
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	// change the storage status by updating a shared variable
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;
		writeStatus("STATUS", new_status);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus() from another component right
				// after this sees the new value.
				editor.commit();
			}
		}
	}

	// service handles commands
	@Override
	protected void onHandleIntent(Intent intent) {

		// no intent, so no command
		if (intent == null)
			return;

		// no command
		String action = intent.getAction();
		if (action == null)
			return;

		// originator wants to load playlist from a file
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding() is already true while the
			// filename is checked.
			setStatus(PlaylistStatus.LOADING);
			// Without the extra the age limit is 86400000 ms, that is 24 × 60 × 60 × 1000.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);

				// if loading was cancelled, report it
				if (cancelled
				// or the loader or the expander was cancelled...
				|| playlistStorage != null && playlistStorage.isCancelled()
				|| playlistExpander != null && playlistExpander.isCancelled()
				 ) {
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// send intent that playlist loading was cancelled
					broadcastError(filename, null);
				}

				else
				if (playlist != null) {
					// save playlist as static variable
					if (playlist != null) {
						// send message that playlist load is complete
						Intent completeIntent = new Intent();
						completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast goes out, so a receiver
						// calling getSharedPlaylist() gets this playlist.
						sharedPlaylist = playlist;
						completeIntent.putExtra(EXTRA_FILENAME, filename);
						completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(completeIntent);
					}
					
				}
				else {
					// send message that playlist has not been loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra carries whatever loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
		}
		
		// originator wants to expand a collection of URIs into a playlist
		else
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// the playlist to expand is taken from the shared variable
			Playlist original = sharedPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept before expanding so every error or cancel broadcast below names the
			// original playlist.
			String playlistId = original.id;
			// All four resource ids must be sent. The default 0 is never a valid resource id, and
			// getStringArray throws for it.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename with the flag set still reaches
			// savePlaylist, which reports ERROR_SAVING.
			boolean save = !"".equals(filename)
					     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			// if expansion was cancelled...
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else
			if (original != null) {
				Resources res = getResources();
				if (res != null)
				{
					playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
					if (playlistExpander != null) {
						// (resource ids come as intent extras, the string arrays are read here)
						String[] files         = res.getStringArray(files_res_id);
						String[] titles        = res.getStringArray(titles_res_id);
						String[] descriptions  = res.getStringArray(descriptions_res_id);
						String[] track_types   = res.getStringArray(track_types_res_id);
						// copy playlist attributes
						playlistExpander.description = original.description;
						playlistExpander.imageUrl = original.imageUrl;
						playlistExpander.author = original.author;
						playlistExpander.link = original.link;
						// expand files arrays
						playlist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
					}
				}
			}

			// This is checked before the null test, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else
			// if playlist could not be expanded,
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);

				// tell the audio service about the expanded playlist
				AudioService.onPlaylistExpanded(playlist);

				// send intent that playlist expansion is finished
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast. Saving
					// runs afterwards, so receivers see EXPANDED before SAVED or a save error.
					sharedPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				if (save) {
					savePlaylist(playlist, filename);
				}
			}
		}
		
		// originator wants to directly save the shared Playlist into a file
		else
		if (ACTION_SAVE.equals(action)) {
			// SAVING is stored before the save starts, so onDestroy() does not cancel the storage
			// object mid-write.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		
		// originator wants to stop any loading/saving/expanding process
		else
		if (ACTION_CANCEL.equals(action)) {
			// does nothing here,
			// the flags are set in onStartCommand()
		}
	}

	// sets the cancel flags before the command is queued
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			// This runs as each command arrives, before queued commands are handled, so a CANCEL
			// reaches a command already running. The volatile fields make the flags visible to the
			// worker thread.
			if (intent != null) {
				String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					// cancelled is never cleared, so any later LOAD or EXPAND in this instance
					// ends as cancelled. stopSelf() ends the instance even with commands still
					// queued.
					cancelled = true;
					if (playlistStorage != null) {
						playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					stopSelf();
				}
			}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is reported as ERROR_SAVING without creating a storage
		// object.
		if (playlist == null
		 || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// save playlist to file
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage != null) {
			try {
				playlistStorage.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver calling
				// isSavingOrExpanding() already gets false.
				setStatus(PlaylistStatus.SAVED);
				// send intent that the file was successfully saved
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// fall thru to setStatus(PlaylistStatus.ERROR_SAVING)
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// load the playlist, if it's in the cache
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		// load the playlist, if it's in the cache
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The time is taken before the file is opened, so the read time is not counted as
				// age.
				long current_time_millisecs = System.currentTimeMillis();

				// attempt to load playlist file from cache
				playlistStorage.load(this, filename);

				// if loading was cancelled or failed, there is nothing to return
				if (playlistStorage.isCancelled()
				 || playlistStorage.hasFailed()
				 ) {
					if (playlistStorage.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// (a maximum age of zero or less disables the freshness check)
					long file_age_millisecs = current_time_millisecs - playlistStorage.timestamp;

					// if old item is too old to use...
					if (max_age_millisecs > 0
					 && (file_age_millisecs < 0
					  || file_age_millisecs > max_age_millisecs)) {
						// A saved time in the future gives a negative age and is also stale. With
						// a limit of 86400000, a file saved 90000000 ms ago is stale and one saved
						// 3600000 ms ago is fresh.
						setStatus(PlaylistStatus.STALE);
					}
					else {
		        		playlist = playlistStorage.read(this);
	    				setStatus(PlaylistStatus.FRESH);

						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
		    		}
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass. Java
				// rejects the reverse order as unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
				// not an error, just a missing file
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// send intent that an error occurred
	private void broadcastError(String filename, String playlist_id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field at send time, so callers must call setStatus()
		// first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(errorIntent);
	}

	// send intent that a playlist file was saved
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}


	// ########## STATIC METHODS ##########

	// returns the shared Playlist
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	// set the shared Playlist
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	// create intent for loading
	static Intent createLoadIntent(Context activity, String filename) {
		Intent intent = new Intent(
				Podcast30744_PlaylistManager.ACTION_LOAD,
				null,
				activity,
				Podcast30744_PlaylistManager.class);
		// Loads started from here pass a maximum age of 0, so any readable file is used however
		// old.
		intent.putExtra(Podcast30744_PlaylistManager.EXTRA_FILENAME, filename);
		// a maximum age of zero disables the freshness check
		intent.putExtra(Podcast30744_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
}
