/*
 * Runs playlist jobs one at a time on a background thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each outcome goes out as a local
 * broadcast. Progress is also kept as a PlaylistStatus in shared preferences, which the static
 * helpers read, so callers can check it without a service instance. A loaded or expanded playlist
 * becomes the static current playlist, and EXPAND and SAVE act on that, so a successful LOAD or a
 * setCurrentPlaylist call must come first. Cancellation arrives on the main thread through
 * onStartCommand, which sets volatile flags and cancels the running loader or expander.
 * onHandleIntent checks those flags after each step.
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

public class Podcast30743_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value given to setStatus. The error and not-loaded broadcasts send it to say
	 * why a job ended, and onDestroy reads it on the main thread while the worker thread writes
	 * it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, for a CANCEL intent, and nothing here clears it, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and save, and cancelled from the main thread by onStartCommand and
	 * onDestroy while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30743.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.solneria.paraninewsongs.Podcast30743.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String STATUS = "STATUS";
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Static, so it outlives the service instance. It is written by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the stored status, so EXPANDING also counts as loading here, and the result still
	 * holds after the service has stopped.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);

		return ((playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);

		return ((playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast30743_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if ((sharedPreferences != null) && sharedPreferences.contains(STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences
					.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast30743_PlaylistManager.class);

		// Load the specified playlist file, ignoring its date for staleness
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist checks age only when maxAgeMillis > 0, so a value of 0 loads the file
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Podcast30743_PlaylistManager() {
		super("Podcast30743_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create a broadcast manager to send result messages.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The current status name goes with the broadcast so receivers can tell which step failed,
	 * such as ERROR_SAVING or CANCELLED_LOADING. The filename and playlist id are added only when
	 * present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Rejects a null playlist or a null or empty filename before touching any file. Otherwise the
	 * save ends in SAVED or ERROR_SAVING, each with its own broadcast. Keeping the saver in
	 * fileTask lets onStartCommand reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask != null)
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one by one on a single worker thread, so
		// LOAD, EXPAND and SAVE never overlap inside one service instance.
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			final String filename;
			long maxAgeMillis;

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoading reports true even
				// for a request that fails straight away.
				setStatus(PlaylistStatus.LOADING);

				// Get the filename to load from the intent
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get the maximum playlist age from the intent
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// Is there no file to load?
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Was this operation cancelled before it finished?
				if (cancelled
						|| ((fileTask != null) && fileTask.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					// The cancel check comes after the load and wins over its result: a playlist
					// that did load is dropped and does not become current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Send a broadcast to let the client know if the playlist was
				// loaded
				if (playlist != null) {
					// Besides sending the broadcast, this makes the loaded playlist the current
					// one.
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The broadcast carries the status loadPlaylist left behind, for example
					// NOT_FOUND, STALE or ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Is there no playlist to expand?
				Playlist current = currentPlaylist;

				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is taken before expansion so that error broadcasts can still name the
				// playlist when expansion returns null.
				String playlistId = current.id;

				// Are we supposed to save the playlist ?
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a filename that is not empty. A missing
				// (null) filename still passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// Expand the "current" playlist
				playlist = expandPlaylist(intent, current);

				// Was this operation cancelled before it finished?
				if ((expander != null) && expander.isCancelled()) {
					// A cancel that arrives before expansion starts is handled inside
					// expandPlaylist, which broadcasts and returns null. Because cancelled is then
					// true, the final else-if does not send a second error.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					// The audio service gets the expanded playlist first;
					// broadcastExpansionFinished then makes it the current playlist and notifies
					// receivers.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastExpansionFinished(playlist);
					}

					// savePlaylist leaves the status at SAVED or ERROR_SAVING, which replaces
					// EXPANDED.
					if (saveAfterExpanding) {
						// Save the newly expanded playlist
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) {
					// A null result with no cancel, for example when getResources returns null, is
					// reported as an expansion error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the "current" playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
				// then sets SAVING again itself.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread before the intent joins the queue. This is how a CANCEL reaches a
	 * job the worker thread is busy with; the CANCEL intent is still passed to super and queued
	 * afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Is the cancel action being requested?
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Let the onHandleIntent method, if running, know about the
			// cancellation
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// Stop the service
			stopSelf();
		}

		// Continue with superclass onStartCommand method
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is not cancelled while the status is SAVING, so a save in progress can finish.
	 * The expander is cancelled whenever it is running or pending.
	 */
	@Override
	public void onDestroy() {
		// Cancel any unfinished file operation, unless a save is in progress
		if ((status != PlaylistStatus.SAVING) && (fileTask != null)
				&& (fileTask.isRunning() || fileTask.isPending()))
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		// Continue with superclass onDestroy method
		super.onDestroy();
	}

	/**
	 * Returns null and leaves the reason in status when the file is missing, cannot be read, the
	 * load is cancelled or fails, or the file is too old. Only a fresh file is read and handed to
	 * the audio service.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
			try {
				long currentTimeMillis = System.currentTimeMillis();

				fileTask.load(this, filename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if (fileTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileTask.isCancelled() || fileTask.hasFailed())
					return playlist;

				// The time is sampled before the load. Example: maxAgeMillis 86400000 and a file
				// stamped 90000000 ms before the sample gives ageMillis 90000000 > 86400000, so
				// STALE. A timestamp in the future gives a negative age, which is also treated as
				// stale.
				long ageMillis = (currentTimeMillis - fileTask.timestamp);

				if ((maxAgeMillis > 0)
						&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// The playlist is read only after the age check, so a stale file is never read
				// into a playlist.
				playlist = fileTask.read(this);

				// Mark the loaded playlist as fresh
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give the separate NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	/**
	 * Builds a new playlist from the given playlist's id, title, link, author, description and
	 * image URL, plus tracks from four string-array resources named in the intent. On an early
	 * cancel it broadcasts the error itself before returning null.
	 */
	private Playlist expandPlaylist(Intent intent, Playlist playlist) {
		// Was this operation cancelled before it started?
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return null;
		}

		// Get the application resources
		Resources resources = getResources();

		if (resources == null) {
			return null;
		}

		// Create an expander for the specified playlist
		expander = new Playlist.PlaylistExpander(playlist.id,
				playlist.title);
		if (expander == null) {
			return null;
		}

		// Get the static arrays needed to expand the playlist
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
				0);

		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);

		// Copy the playlist's expansion properties to the expander
		expander.link = playlist.link;
		expander.author = playlist.author;
		expander.description = playlist.description;
		expander.imageUrl = playlist.imageUrl;

		// Expand the specified playlist
		return expander.addTracks(files, titles, descriptions, trackTypes).build();
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before the broadcast goes out, so a receiver can call
		// getCurrentPlaylist straight away.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a missing file (NOT_FOUND) from an outdated one
		// (STALE).
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpansionFinished(Playlist playlist) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(Podcast30743_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(Podcast30743_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates both the in-memory field, which this service's broadcasts use, and the stored copy,
	 * which the static status helpers read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		if (sharedPreferences == null)
			return;

		SharedPreferences.Editor editor = sharedPreferences.edit();

		if (editor == null)
			return;

		editor.putString(name, value.name());
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows, and a receiver calling readStatus sees it.
		editor.commit();
	}
}
