/*
 * Runs playlist load, expand and save requests one at a time as an IntentService. Progress is
 * tracked in a status that is kept both in a field and in private shared preferences, so static
 * helpers such as isLoading can read it from any context. A load reads a saved playlist, marks it
 * stale when it is older than a given age, records it as the current playlist and broadcasts the
 * outcome within the app. An expand builds a new playlist from the current one plus track arrays
 * in resources, and can save it afterwards. Cancel is handled in onStartCommand, before the intent
 * is queued, by setting a flag and marking the running tasks cancelled.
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

/**
 * Service that loads, expands and saves playlists on its worker thread.
 */
public class Podcast30769_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed one. Load
	 * and expand replace it on success, setCurrentPlaylist sets it from outside, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;// The most recently loaded or
								// expanded playlist.
	private volatile Playlist.PlaylistLoader loadTask; // The object which executes the load
							// and save tasks for the playlist.
	private volatile Playlist.PlaylistExpander expandTask; // The object which executes the
							// expansion task for the playlist.

	private volatile boolean cancelled; // true if loadTask and expandTask have
										// been cancelled.

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, before any request reaches onHandleIntent. Every broadcast goes through it
	 * and so stays inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/*
	 * Allowed actions that we can receive as intent requests for this service.
	 */
	public static final String ACTION_LOAD = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.action.SAVE";
	/**
	 * Intercepted in onStartCommand on the main thread, because a queued request would only reach
	 * onHandleIntent after the running one finishes.
	 */
	public static final String ACTION_CANCEL = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.action.EXPAND";
	/*
	 * Extras we can receive or add as parameters to intent requests for
	 * this service. These may modify the behavior of the action.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
	/* Resources identifying track arrays to add as parameters to ACTION_EXPAND */
	public static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Actions that we can send out as broadcasts.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.ERROR";

	/**
	 * Private preferences file that holds the status under PREFS_STATUS as an enum constant name.
	 */
	public static final String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30769.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	public Podcast30769_PlaylistManager() {
		super("Podcast30769_PlaylistManager");
	}

	/**
	 * Helper method to create an intent to load a playlist. No maximum age is
	 * set, so the saved playlist is loaded whatever its age.
	 * 
	 * @param context
	 *            the context to use.
	 * @param filename
	 *            the playlist file to load.
	 * @return The corresponding intent. Callers should call startService() on
	 *         this to actually launch it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(Podcast30769_PlaylistManager.ACTION_LOAD, null,
				context, Podcast30769_PlaylistManager.class);
		serviceIntent.putExtra(Podcast30769_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent would use
		// its default of 86400000 ms instead.
		serviceIntent.putExtra(Podcast30769_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	/**
	 * Load an playlist into memory
	 * 
	 * @param filename
	 *            the source filename.
	 * @param maxAgeMilliSecs
	 *            if > 0, only load the last-saved version of the playlist if
	 *            it was saved less than maxAgeMillisecs ago.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stays null when no status change is due here: on success FRESH is set directly, and
		// after a cancel the caller reports the outcome.
		PlaylistStatus targetStatus = null;
		Playlist loadedPlaylist = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {
			try {
				// Taken before load, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();

				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = now - loadTask.timestamp;

					// A maxAgeMilliSecs of 0 or less skips the check. Example: max 86400000, now
					// 100000000 and timestamp 10000000 give an age of 90000000, which is over the
					// limit, so the playlist is STALE and never read. A timestamp later than now
					// gives a negative age, which is also STALE.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						// The saved playlist is too old.
						targetStatus = PlaylistStatus.STALE;
					} else {
						loadedPlaylist = (loadTask.read(this));
						updateStatus(PlaylistStatus.FRESH);

						// Notify the audio service of the loaded playlist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loadTask.hasFailed()) {
					targetStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				targetStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				targetStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Null also when open was cancelled or reported an error; after a cancel the status set
			// by the caller stays in place.
			if (targetStatus != null)
				updateStatus(targetStatus);
		}

		// Null for stale, missing, failed and cancelled loads. onHandleIntent tells these apart
		// through the cancel flags and the stored status.
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context, even when no
	 * service instance exists. Returns UNKNOWN when nothing is stored; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN
					.name()));

		return status;
	}

	/**
	 * Save an audio item playlist to a playlist file.
	 * 
	 * @param playlist
	 *            the playlist
	 * @param filename
	 *            the target filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces loadTask, so a cancel arriving now targets this saver. onDestroy leaves the
			// saver unmarked while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (saved) {
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Common prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys and PREFS_NAME do not
	 * start with it.
	 */
	public static String getActionPrefix() {
		return "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String parameterName, PlaylistStatus parameterValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(parameterName, parameterValue.name());
				// commit writes synchronously and blocks the calling thread; every caller in this
				// class runs on the worker thread.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status first, so this carries the failure reason, such as
		// ERROR_SAVING or CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;

		expanding = (readStatus(context) == PlaylistStatus.EXPANDING);
		return expanding;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus checkStatus;

		checkStatus = readStatus(context);
		// Based on the persisted status; EXPANDING also counts as loading.
		loading = (checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING);
		return loading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus checkStatus;

		checkStatus = readStatus(context);
		// EXPANDING also counts as saving, since an expand ends with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		saving = (checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING);
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING. Otherwise a pending or
		// running loader is stopped by setting its state directly, and the expander through
		// cancel().
		if (status != PlaylistStatus.SAVING && loadTask != null) {
			if (loadTask.isPending() || loadTask.isRunning()) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, in the order the intents were
	 * started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename check, so isLoading reports true for the whole
				// request.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Podcast30769_PlaylistManager.EXTRA_FILENAME);
				// Defaults to 86400000 ms when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(Podcast30769_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Nothing in this class resets the cancelled flag, so once it is set, every
					// later load on this instance lands here. A cancelled expander left over from
					// an earlier expand also sends a load here.
					if (cancelled
							|| ((loadTask != null) && (loadTask.isCancelled())
									|| ((expandTask != null) && (expandTask.isCancelled())))) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Record the loaded playlist.
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent is whatever loadPlaylist stored: STALE, NOT_FOUND or
						// ERROR_LOADING, or FRESH if read returned null.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Copied from the static field once, so a concurrent setCurrentPlaylist does not
				// change the source partway through.
				Playlist imPlaylist = currentPlaylist;
				String originalPlaylistID = null;
				Playlist expandedPlaylist = null;

				if (imPlaylist != null) {
					originalPlaylistID = imPlaylist.id;
					// An absent extra gives 0, which is never a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException. Callers must supply
					// all four arrays.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before any work, so a cancel that arrived while this request waited
					// in the queue takes effect.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, imPlaylist.id);
					} else if (imPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Starts from the current playlist's id and title. The rest of the
							// metadata is copied onto the expander before the tracks are added.
							expandTask = new Playlist.PlaylistExpander(imPlaylist.id,
									imPlaylist.title);
							if (expandTask != null) {
								String[] docRange = res.getStringArray(filesResID);
								String[] titleRange = res.getStringArray(titlesResID);
								String[] descriptionRange = res.getStringArray(descriptionsResID);
								String[] trackTypeRange = res.getStringArray(trackTypesResID);
								expandTask.description = imPlaylist.description;
								expandTask.link = imPlaylist.link;
								expandTask.author = imPlaylist.author;
								expandTask.imageUrl = imPlaylist.imageUrl;
								expandedPlaylist = expandTask.addTracks(docRange, titleRange,
										descriptionRange, trackTypeRange).build();
							}
						}
					}

					// A cancel that reached the expander takes precedence even if build returned a
					// playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored, the audio service is notified and the broadcast is
						// sent before any save, so PLAYLIST_EXPANDED comes before PLAYLIST_SAVED
						// or the save error.
						updateStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service that the playlist was expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Record the expanded playlist.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				} else {
					// There is no current playlist to expand, so the error carries no playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(Podcast30769_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand below.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a request already
	 * running in onHandleIntent instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Volatile, so the worker thread sees the new value at its next check.
				cancelled = true;

				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}

				// Stop this service.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed to IntentService, which queues it for
		// onHandleIntent.
		int mode = super.onStartCommand(intent, flags, startId);

		return mode;
	}
}
