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
 * An {@link IntentService} subclass for handling asynchronous loading,
 * expanding and saving of Playlists in a background thread.
 */
public class Podcast30722_PlaylistManager extends IntentService {

	/**
	 * The most recently loaded Playlist, also set locally via the
	 * {@link #setCurrentPlaylist(Playlist)} method.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * A low-level {@link Playlist.PlaylistExpander} for expanding linked
	 * Playlist metadata in a background thread. This member variable is made
	 * visible in order to allow calls to its {@link
	 * Playlist.PlaylistExpander#cancel() cancel()} method from the
	 * {@link #onStartCommand(Intent, int, int) onStartCommand()} method in
	 * response to a {@link #ACTION_CANCEL} request sent from the client. The
	 * onStartCommand method is called in the main UI thread, but the member
	 * variable is set and accessed from within the
	 * {@link #onHandleIntent(Intent) onHandleIntent()} method on a background
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Loader for storing or retrieving saved Playlist objects in the
	 * application data directory.
	 */
	private volatile Playlist.PlaylistLoader storage;

	/**
	 * PlaylistStatus object that holds the most recent status of the
	 * PlaylistManager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true when an {@link #ACTION_CANCEL} request has been received in
	 * {@link #onStartCommand(Intent intent, int flags, int startId)
	 * onStartCommand()}; pending load and expand operations are then reported
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Manager used to send local broadcasts to the clients.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an Intent that starts this service to perform action Load with
	 * the given parameters. If the service is already performing a task this
	 * action will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {

		// The zero max age makes a load started from this intent accept a saved playlist of any
		// age. Without this extra, onHandleIntent falls back to a one-day limit.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast30722_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Loads a saved Playlist file from the application data directory in a
	 * background thread, returning the Playlist object if it was successfully
	 * loaded. Saved Playlists that are older than the specified amount of time
	 * will not be loaded.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxPlaylistAgeMillis) {

		Playlist playlist = null;

		// Instantiate a new PlaylistLoader and load the file from the
		// application's data directory.
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
			try {

				// Store the current time
				long currentTime = System.currentTimeMillis();

				storage.load(this, playlistFilename);
				// A cancelled load returns null without touching the status, so it stays as the
				// caller left it (LOADING). A failed load sets ERROR_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// If there's no age limit, or this playlist file is
					// younger than the age limit
					//
					// Playlist age = currentTime - saved timestamp
					// (a negative age counts as too old when a limit is set)
					long playlistAgeMillis = currentTime - storage.timestamp;
					// A limit of zero or less skips the age check. Example: with a limit of
					// 86400000 (one day), a file saved two hours ago has an age of 7200000 and
					// loads. A timestamp later than now gives a negative age, which counts as
					// STALE.
					if (maxPlaylistAgeMillis <= 0
							|| (playlistAgeMillis >= 0 && playlistAgeMillis <= maxPlaylistAgeMillis)) {

						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only on the FRESH path. The caller sets
						// currentPlaylist after this returns.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Otherwise, the stored playlist is too old to load
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Playlist file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	/**
	 * Returns the most recently written PlaylistStatus value from the
	 * SharedPreferences store associated with the package's Context.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Return default value if a read failed
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The store name must match the one used in writeStatus. The stored string must be a
		// PlaylistStatus constant name, otherwise valueOf throws IllegalArgumentException.
		SharedPreferences statusStorage = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (statusStorage != null && statusStorage.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(statusStorage.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Gets the package's Action String prefix for intent actions handled by the
	 * PlaylistManager. This method can be used by PlaylistManager clients to
	 * register listeners for {@link Intent} broadcasts filtered to the
	 * complete, long-form Action text.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the local application's currently loaded Playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a {@link Playlist} object to the application data directory and
	 * broadcasts whether it was saved successfully.
	 * 
	 * @see #onHandleIntent(Intent)
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename, or a null playlist, reports ERROR_SAVING without touching
		// storage. A null filename is left out of the broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Instantiate a new PlaylistLoader and save the
		// file to the application's data directory.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null)
			return;

		try {
			// Save the file
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// Failed to save the file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Writes a new PlaylistStatus value to the SharedPreferences store
	 * associated with the package's Context.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads this.status for its
		// EXTRA_STATUS. setStatus must therefore come before every broadcastError call.
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Broadcasts a local {@link #ACTION_BROADCAST_PLAYLIST_SAVED} message.
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcast);

	}

	/**
	 * Writes a PlaylistStatus value associated with the specified key to the
	 * SharedPreferences store associated with the package's Context.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences statusStorage = getSharedPreferences(ACTION_PREFIX,
				MODE_PRIVATE);
		if (statusStorage != null) {
			SharedPreferences.Editor storageEditor = statusStorage.edit();
			if (storageEditor != null) {
				storageEditor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a readStatus call made
				// after it returns sees the new value.
				storageEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts a local {@link #ACTION_BROADCAST_ERROR} message.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status set just before the call, not one passed in.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(Podcast30722_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);

	}

	/**
	 * Gets the local application's currently loaded {@link Playlist} object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks if the PlaylistManager is currently expanding playlist metadata.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted value, so it reflects the last status written, even from a
		// service instance that has since stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the PlaylistManager is currently loading a playlist or
	 * expanding playlist metadata.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the PlaylistManager is currently saving a playlist or
	 * expanding playlist metadata.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expansion can end with a save.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Prefix of the Action Strings handled and broadcast by the
	 * PlaylistManager; also the name of its SharedPreferences store.
	 */
	public static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30722.PlaylistManager.";

	/**
	 * Extra keys use this prefix, not ACTION_PREFIX, so senders and receivers must use the EXTRA_
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	protected static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";

	/**
	 * Intent action to take to load a saved Playlist from the application data
	 * directory in a background thread.
	 */
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Intent action to take to expand an already loaded Playlist in a
	 * background thread. This Intent should have the following Extra fields: <br>
	 * <ul>
	 * <li>{@link #EXTRA_FILES_RES_ID}
	 * <li>{@link #EXTRA_TITLES_RES_ID}
	 * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}
	 * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}
	 * <li>{@link #EXTRA_FILENAME} (only if playlist will be automatically saved
	 * upon completion)
	 * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} (optional)
	 * </ul>
	 */
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Intent action to take to save the currently loaded Playlist object to the
	 * application data directory in a background thread. This Intent will have
	 * the filename to save the Playlist under in its {@link #EXTRA_FILENAME}
	 * field.
	 */
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Intent action to take to cancel all outstanding background load, save,
	 * and expand calls.
	 */
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast action indicating that a Playlist object has been loaded and
	 * can be retrieved using the {@link #getCurrentPlaylist()} method
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action indicating that a Playlist object has been expanded and
	 * can be retrieved using the {@link #getCurrentPlaylist()} method
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action indicating that a Playlist object failed to load
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action indicating that a Playlist object was saved to a file.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action indicating that a process was cancelled or failed to
	 * complete and could not return the requested Playlist.
	 */
	protected static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Playlist ID
	 */
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Name of the PlaylistManager object's status
	 */
	protected static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	
	/**
	 * Boolean indicating whether an expanded Playlist should be saved after
	 * expanding.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Integer resource ID for the file names to expand a Playlist with.
	 */
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	/**
	 * Integer resource ID for the title Strings to set for expanded Playlist
	 * files.
	 */
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * Integer resource ID for the description Strings to set for expanded
	 * Playlist files.
	 */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Integer resource ID for the track types to set for expanded Playlist
	 * files.
	 */
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * String passed from the client that defines the file name to load a
	 * Playlist from, or save a Playlist under.
	 */
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	/**
	 * Maximum number of milliseconds that a previously saved Playlist's
	 * timestamp can be older than the current time before it is considered
	 * stale. Zero or less loads stored playlist files regardless of age; if
	 * the extra is missing, one day is used.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Default maximum playlist age: one day.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	/**
	 * Key for writing PlaylistStatus values to a SharedPreferences object.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	public Podcast30722_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Podcast30722_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// broadcastManager must be set here, since onHandleIntent runs only after onCreate and
		// every branch uses it.
		super.onCreate();
		// Get a LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The user or system has requested that the Service be stopped. Cancel any
	 * outstanding Playlist tasks or operations in progress before stopping the
	 * service.
	 */
	@Override
	public void onDestroy() {
		// Stop any loading operation in progress
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING the loader is not marked cancelled, so a save in progress
			// is left to finish. Any other loader activity is stopped.
			if (storage != null
					&& (storage.isRunning() || storage.isPending()))
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop any expanding operation in progress
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}


	/**
	 * When invoked using an Intent with an
	 * {@link Podcast30722_PlaylistManager#ACTION_LOAD},
	 * {@link Podcast30722_PlaylistManager#ACTION_EXPAND} or
	 * {@link Podcast30722_PlaylistManager#ACTION_SAVE} Action String, this
	 * method loads, expands or saves the Playlist object and broadcasts a
	 * message to the calling Activity when it has completed the task. It has
	 * no effect when invoked using a
	 * {@link Podcast30722_PlaylistManager#ACTION_CANCEL} Action String.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			// ///////////////////////////////////////////////
			//
			// If we're loading a Playlist file
			//
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check so isLoading reports true from the
				// moment the request is taken.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default is one day when the extra is absent. createLoadIntent always sets it
				// to zero.
				final long maxPlaylistAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						Podcast30722_PlaylistManager.MILLISECONDS_PER_DAY);

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Attempt to load the saved Playlist
				Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);

				// Once set, cancelled stays true for the rest of this service instance. A
				// cancelled earlier expansion in the same instance also makes this load report
				// CANCELLED_LOADING.
				if (!cancelled && (storage == null || !storage.isCancelled())
						&& (expander == null || !expander.isCancelled())) {

					if (playlist != null) {
						//
						// If we successfully loaded the playlist
						//
						// Send its values back to the Activity
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers calling
							// getCurrentPlaylist() see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcast
									.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						//
						// If we failed to load the playlist
						//
						// Send an error message to the Activity
						Intent broadcast = new Intent();
						broadcast
								.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the last status loadPlaylist wrote: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(broadcast);
					}

				} else {
					// LOADING operation was interrupted
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}

				// ///////////////////////////////////////////////
				//
				// If we're expanding a Playlist object
				//
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist mPlaylist = null;
				// The static field is read once so the whole expansion uses one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist basePlaylist = currentPlaylist;

				// Nothing to expand without a loaded Playlist
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four resource IDs must be supplied. The default of 0 is not a valid ID and
				// makes getStringArray throw Resources.NotFoundException.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A save needs both a non-empty filename and the flag. A missing filename still
				// passes this test and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				//
				// Expand a previously loaded Playlist
				//
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (basePlaylist != null) {
					Resources mRes = getResources();
					if (mRes != null) {
						// The expander starts from the base playlist's id and title, and the
						// fields below copy its folder, description, link and author into the result.
						expander = new Playlist.PlaylistExpander(basePlaylist.id,
								basePlaylist.title);

						if (expander != null) {
							String[] mFiles = mRes.getStringArray(filesResID);
							String[] mTitles = mRes.getStringArray(titlesResID);
							String[] mDesc = mRes.getStringArray(descsResID);
							String[] mTypes = mRes.getStringArray(typesResID);
							expander.folder = basePlaylist.folder;
							expander.description = basePlaylist.description;
							expander.link = basePlaylist.link;
							expander.author = basePlaylist.author;
							// addTracks() runs on this worker thread. A cancel() from onStartCommand
							// on the main thread reaches it through the volatile expander field.
							mPlaylist = expander.addTracks(mFiles,
									mTitles, mDesc, mTypes).build();
						}
					}
				}

				// If the ACTION_CANCEL Intent was received during EXPANSION
				// operation
				if (expander != null && expander.isCancelled()) {
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING even when a playlist came back.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}

				// Otherwise, if we successfully got a new Playlist
				if (mPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(mPlaylist);

					//
					// If we successfully expanded the playlist
					//
					// Send its values back to the Activity
					if (mPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, currentPlaylist is set before the broadcast so
						// receivers read the expanded playlist.
						currentPlaylist = mPlaylist;
						broadcast
								.putExtra(EXTRA_PLAYLIST_ID, mPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Optionally save the playlist for faster retrieval later
					// on
					if (saveAfterExpanding)
						savePlaylist(mPlaylist, playlistFilename);

				} else if (!cancelled) {
					// EXPANDING operation was unsuccessful
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}

				// ///////////////////////////////////////////////
				//
				// If we're saving the Playlist object
				//
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist takes currentPlaylist as it is now. If it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

				// ///////////////////////////////////////////////
				//
				// If we received a request to cancel all async operations
				//
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Called by the system every time a client starts the service by calling
	 * {@link android.content.Context#startService}, passing it an Intent
	 * specifying {@link #onHandleIntent(Intent) onHandleIntent()}'s work. The
	 * PlaylistManager Service also handles {@link #ACTION_CANCEL} Intents here
	 * by cancelling the running operations and stopping itself.<br>
	 * <br>
	 * Note that only the system calls this method; it should not be called
	 * directly.
	 * 
	 * @param intent
	 *            contains the work request passed to
	 *            {@link android.content.Context#startService}.
	 * 
	 * @param flags
	 *            Flags about the start request: 0 or
	 *            {@link #START_FLAG_REDELIVERY} or
	 *            {@link #START_FLAG_RETRY}.
	 * 
	 * @param startId
	 *            A unique integer ID representing this specific request to
	 *            start.
	 * 
	 * @return int An integer indicating what semantics the system should use
	 *         for the service's current started state. This return value can be
	 *         one of:<br>
	 *         {@link #START_STICKY},{@link #START_NOT_STICKY} or
	 *         {@link #START_REDELIVER_INTENT}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			//
			// If a request to CANCEL was received, set the cancelled flag to
			// true and stop the current task.
			//
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread, before the CANCEL intent reaches the worker queue.
				// The volatile flags let the running task see it. The intent is still queued
				// afterwards, and onHandleIntent ignores it.
				cancelled = true;

				// Stop any loading or saving operation in progress
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Stop any expanding operation in progress
				if (expander != null)
					expander.cancel();

				// This stops the whole service, and onDestroy repeats the cancellation for
				// anything still running.
				stopSelf();
			}
		}

		// Call the superclass's onStartCommand method, which queues the
		// Intent for onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
}
