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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. Each
 * status change is also stored in SharedPreferences, so other components can query it through
 * readStatus without binding.
 */
public class Podcast30729_PlaylistManager extends IntentService  {

	private static final String ACTION_PREFIX =
		"com.solneria.paraninewsongs"
		+ ".Podcast30729.PlaylistManager.";

	/**
	 * Extra keys use a shorter prefix than the action names; senders must use these constants
	 * rather than building keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX =
		"com.solneria.paraninewsongs"
		+ ".PlaylistManager.";

	private static final String PREFS_NAME =
		"com.solneria.paraninewsongs"
		+ ".Podcast30729.PlaylistManager";

	// Receivable
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Receivable
	public static final String EXTRA_MAX_AGE =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Broadcastable
	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX
		+ "broadcast.";
	public static final String ACTION_BROADCAST_ERROR =
		ACTION_BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Included in broadcasts:
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Included in expand request intents:
	public static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Holds the loaded playlist after loading is complete; the playlist is
	// expected to be passed from this class to the AudioService, but this
	// variable is also made available for convenience.
	private static Playlist lastPlaylist = null;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the stored status. broadcastError and the not-loaded broadcast read this field, so
	 * setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	/**
	 * A utility method to prepare an Intent to play a playlist that is already
	 * saved in a specific file.
	 * @param context	Context within which the returned Intent will be used
	 * @param audioItemsFilename	File's absolute path
	 */
	static Intent createLoadIntent(
		final Context context, final String audioItemsFilename
	) {
		final Intent intent = new Intent(
			ACTION_LOAD, null, context, Podcast30729_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, audioItemsFilename);
		// A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * A utility method that reports whether this {@code PlaylistManager} is
	 * currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A utility method that reports whether this {@code PlaylistManager} is
	 * currently either loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A utility method that reports whether this {@code PlaylistManager} is
	 * currently either saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A utility method to read the current status.
	 * @param contextWrapper
	 * Typically, the ContextWrapper that wraps the Service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
           PREFS_NAME, Context.MODE_PRIVATE
		);
		if (
			prefs != null
			&& prefs.contains("STATUS")
		) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name, so only writeStatus should write this key.
			status = PlaylistStatus.valueOf(prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	/**
	 * A utility method to remember the current status.
	 * @param key	A tag, such as "STATUS"
	 */
	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE
		);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Remember the current status in a standard way.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Gets a common prefix for the component action names.
	 * @return The prefix for the component action names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Podcast30729_PlaylistManager() {
		super("Podcast30729_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because that method runs queued
		// intents in order. A CANCEL would otherwise wait behind the very request it is meant to
		// stop. This runs on the main thread, which is why the fields it touches are volatile.
		if (
			intent != null
			&& ACTION_CANCEL.equals(intent.getAction())
		) {
			// Update fields that help onHandleIntent decide.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write in progress is not cut off when the
		// service stops.
		if (
			status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning())
		) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
			expander != null
			&& (expander.isPending() || expander.isRunning())
		) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Attempts to save the given playlist to a given file.
	 * @param	playlist A playlist object that is already loaded with
	 * audio items. For example, it may have been loaded from an existing
	 * playlist or expanded from a template.
	 * @param	filename	The playlist name for saving.
	 */
	private void savePlaylist(
		final Playlist playlist, final String filename
	) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (
			playlist != null
			&& filename != null
			&& !"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			
			// Save the loaded or expanded playlist in a specified file.
			// Effectively wrap it in a new PlaylistLoader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// Save the loaded playlist in a specified file.
				loader.save(this, filename);
				// Notify clients
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Notify clients about the error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Attempts to load the audio items list from an already saved file.
	 * @param 	playlistFilename	The audio playlist file's name
	 * 					(effectively, its absolute path)
	 * @param	maxPlaylistAge		Maximum age of the loadable playlist
	 * 					relative to the moment when this method is called.
	 * @return	A playlist object, if the playlist is recent enough and no other
	 * 					error occurs; null otherwise.
	 */
	private Playlist loadPlaylist(
		final String playlistFilename,
		final long maxPlaylistAge
	) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				final long currentTime = System.currentTimeMillis();
				
				// Load the playlist.
				loader.load(this, playlistFilename);
			
				// Proceed only if the reading was neither cancelled nor
				// failed and the loaded playlist is not too old.
				if (
					!loader.isCancelled()
					&& !loader.hasFailed()
				) {
					// Example: with the default 86400000 ms (24 h), a file stamped 3 h ago has age
					// 10800000 and is accepted. A timestamp in the future gives a negative age and
					// is rejected.
					final long age = currentTime - loader.timestamp;
					if (
						maxPlaylistAge <= 0
						|| (age >= 0 && age <= maxPlaylistAge)
					) {
						// Extract the loaded audio items.
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Let the Service know.
						AudioService.onPlaylistLoaded(newPlaylist);
						
						return newPlaylist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Also reached when the loader was cancelled or failed without throwing. A cancel leaves
		// the status as the caller left it (LOADING); a failure sets ERROR_LOADING.
		return newPlaylist;
	}

	/**
	 * Sends a broadcast intent notifying components
	 * that playlist saving is complete successfully.
	 */
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send a broadcast intent notifying on an unsuccessful operation.
	 * @param filename	The playlist file's absolute path;
	 * may be useful for troubleshooting.
	 * @param playlistID	The playlist ID; may be useful for troubleshooting.
	 */
	private void broadcastError(
		final String filename,
		final String playlistID
	) {
		final Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistID != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
	    }
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Remember the most recently loaded or expanded playlist.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Intent responseIntent;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: 24 hours.
				final long maxPlaylistAge = intent.getLongExtra(
					EXTRA_MAX_AGE,
					86400000L);
				if (
					playlistFilename == null
					|| "".equals(playlistFilename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Request that the playlist be loaded.
				// Do NOT let the broadcast listeners have this object yet,
				// just store it in a local variable temporarily.
				final Playlist newPlaylist =
					loadPlaylist(playlistFilename, maxPlaylistAge);

				// If the service request has been cancelled, report it.
				if (
					cancelled
					|| loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()
				) {
					// Notify broadcast lisrteners (clients) about this event.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				if (newPlaylist != null) {
					// Notify the audio service that the playlist is ready.
					responseIntent = new Intent();
					responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers can fetch the playlist through
					// getLastPlaylist; only its ID travels in the intent.
					lastPlaylist = newPlaylist;
					// Playlist need not actually be transferred by value!
					responseIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					responseIntent.putExtra(
						EXTRA_PLAYLIST_ID, newPlaylist.id
					);
					broadcastManager.sendBroadcast(responseIntent);
				} else {
					responseIntent = new Intent();
					responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
					responseIntent.putExtra(EXTRA_STATUS, status.name());
					responseIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(responseIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// NOTE: newPlaylist is a local variable;
				// it should only be assigned if the task has not been stopped.
				Playlist newPlaylist = null;

				// NOTE: originalPlaylist is a local variable;
				// it should be remembered locally
				// in case a broadcast error needs to be sent.
				Playlist originalPlaylist = lastPlaylist;
				String templatePlaylistID = null;
				if (originalPlaylist != null) {
					templatePlaylistID = originalPlaylist.id;
				} else {
					// Exit immediately if no template has been loaded yet
					// to start from.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templatePlaylistID);
					return;
				}

				// Get res IDs from Intent extras, if provided;
				// default 0 means this item cannot be used.
				final int FileNamesRes = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0
				);
				// The titles extra feeds the second argument passed to expand.
				final int HTTPPlaylistURIsRes = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0
				);
				final int AdHocItemDescriptionsRes = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0
				);
				final int AdHocItemTypesRes = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0
				);

				// See if the new playlist built by this method should be
				// saved to a file after it has been broadcast.
				String newPlaylistFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				boolean doSave = false;
				// A missing filename (null) still lets the save flag through. savePlaylist then
				// reports ERROR_SAVING after the expanded broadcast.
				if (
					!"".equals(newPlaylistFilename)
				) {
					doSave = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false
					);
				}

				// Request that the playlist be expanded using the most
				// recently loaded playlist as a template.
				if (cancelled) {
					// Notify broadcast lisrteners about this event.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylistID);
					return;
				} else {
					final Resources resources = getResources();
					if (
						originalPlaylist == null
						|| resources == null
					) {
						newPlaylist = null;
					} else {
						this.expander = new Playlist.PlaylistExpander(
							originalPlaylist.id,
							originalPlaylist.title
						);
						if (this.expander != null) {

							// Default expander method: include files from resources.
							final String[] mFileNames;

							String[] mHTTPPlaylistURIs = null;
							String[] mAdHocItemDescriptions = null;

							String[] mAdHocItemTypes = null;

							mFileNames =
								resources.getStringArray(FileNamesRes);
							if (HTTPPlaylistURIsRes != 0) {
								mHTTPPlaylistURIs =
									resources.getStringArray(HTTPPlaylistURIsRes);
							}
							if (AdHocItemDescriptionsRes != 0) {
								mAdHocItemDescriptions =
									resources.getStringArray(AdHocItemDescriptionsRes);
							}
							if (AdHocItemTypesRes != 0) {
								mAdHocItemTypes =
									resources.getStringArray(AdHocItemTypesRes);
							}

							// The expanded playlist takes the template's metadata, options,
							// attributes and extras; the template's ID and name go to the
							// constructor.
							expander.description = originalPlaylist.description;
							expander.link = originalPlaylist.link;
							expander.author = originalPlaylist.author;
							expander.imageUrl = originalPlaylist.imageUrl;

							newPlaylist = expander
							.addTracks(mFileNames, mHTTPPlaylistURIs,
								mAdHocItemDescriptions, mAdHocItemTypes).build();
						}
					}
				}
				
				// If the service request has been cancelled, report it.
				if (
					expander != null
					&& expander.isCancelled()
				) {
					// Notify broadcast lisrteners about this event.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylistID);
					return;
				}

				// Notify broadcast lisrteners that what we have now is the most
				// recaently loaded playlist, which can be accessed here.
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Let the Service know.
					AudioService.onPlaylistExpanded(newPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templatePlaylistID);
					return;
				}
				if (newPlaylist != null) {
					// Notify the audio service that the playlist is ready.
					responseIntent = new Intent();
					responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the template, so a later EXPAND or SAVE works on this expanded
					// playlist.
					lastPlaylist = newPlaylist;
					// Playlist need not actually be transferred by value!
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(responseIntent);
				}

				// If needed, save the newly built playlist.
				if (doSave) {
					savePlaylist(newPlaylist, newPlaylistFilename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the playlist that was most recently loaded or expanded.
				final String newPlaylistFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				// With no playlist loaded or expanded yet, lastPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(lastPlaylist, newPlaylistFilename);
			} else if (ACTION_CANCEL.equals(action)){
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

}
