/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action, and reports each outcome as a local broadcast. Progress is kept both in the
 * volatile status field and in shared preferences under "STATUS", so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. The loaded or expanded playlist
 * sits in a static field shared across instances, and expand and save act on whatever it holds, so
 * a load or a setCurrentPlaylist call has to come first. Cancel requests skip the queue and mark
 * the running loader or expander cancelled.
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

public class Podcast30770_PlaylistManager extends IntentService {

	/**
	 * Action, broadcast and settings-file names all build on this prefix; the extra keys use
	 * EXTRA_PREFIX, which lacks the Podcast30770 segment.
	 */
	public static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30770.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.extra.";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The preferences file name is the action prefix without its trailing dot; getStatus and
	 * saveStatus both use it, so the static checks read what the worker wrote.
	 */
	private static final String SETTINGS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Static, so it outlives any one service instance; it is replaced only by setCurrentPlaylist
	 * and by the loaded and expanded broadcast helpers.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	public Podcast30770_PlaylistManager() {
		super("Podcast30770_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the stored file is used
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30770_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Assigned in onCreate; every broadcast helper uses it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Returns null when the file is missing, stale or unreadable, with the status set to match. If
	 * the loader reports cancelled after open, the status is left as the caller set it; if it
	 * reports failed, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// started rather than from when reading finished.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, playlistFilename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAgeMillisecs 86400000 and a timestamp 1000 ms before now,
					// the age is 1000 and the playlist is fresh; a timestamp later than now gives
					// a negative age, which counts as stale unless the limit is 0 or less.
					long playlistAgeMillisecs = now - playlistLoader.timestamp;

					if (maxAgeMillisecs <= 0
							|| (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service gets the playlist here, before onHandleIntent checks
						// for cancellation; currentPlaylist itself is set only when the loaded
						// broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service and returns UNKNOWN when
	 * nothing was ever written; a stored name that PlaylistStatus does not define makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails before any I/O, with ERROR_SAVING and an
	 * error broadcast that includes the filename only when it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left by an earlier load; onDestroy does not cancel it while the
		// status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Each status change is written through with commit, which blocks until stored, so getStatus
	 * in another component sees it right away.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		saveStatus("STATUS", value);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(Podcast30770_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());

				settingsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failure status first; filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Podcast30770_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);

		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);

		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't stop the loader while it is saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Cancels by writing the loader's state field directly rather than through a method.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String playlistAction = intent.getAction();
			if (ACTION_LOAD.equals(playlistAction)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is one day; createLoadIntent
				// sends 0 for no limit.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// if cancelled or stopped during load, report the cancellation instead of the result
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						// A null result here means the file was stale, missing or unreadable; the
						// not-loaded broadcast carries the status that loadPlaylist left.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlistFilename, playlist);
						} else {
							broadcastPlaylistNotLoaded(playlistFilename);
						}
					}
				} else { // couldn't determine filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(playlistAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static field, so this run keeps the same playlist even if
				// another thread replaces it.
				Playlist currentPlaylist = Podcast30770_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;

					// All four resource ids are required: with the default 0, getStringArray finds
					// no resource and throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename does not equal the empty string, so with the flag set a save
					// is still requested, and savePlaylist then answers with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;

					// if cancelled before expansion, report the cancellation
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// The expander starts from the current playlist's id and title,
								// and copies its author, image, description and link before the
								// tracks from resources are added.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									playlistExpander.author = currentPlaylist.author;
									playlistExpander.imageUrl = currentPlaylist.imageUrl;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.link = currentPlaylist.link;

									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// if cancelled or stopped during expansion, report the cancellation instead of the result
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is given the expanded playlist. The
							// expanded one becomes current in the broadcast below, before any
							// save.
							AudioService.onPlaylistExpanded(playlist);

							broadcastPlaylistExpanded(playlist);
							// The save works on the expanded playlist, now current, and sends its
							// own saved or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, playlistFilename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else { // no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(playlistAction)) {
				setStatus(PlaylistStatus.SAVING);

				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static currentPlaylist holds; if nothing was loaded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(playlistAction)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker queues it, so a cancel
	 * takes effect while an earlier request is still in onHandleIntent. The cancel intent is still
	 * passed to super, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String playlistAction = intent.getAction();
			if (ACTION_CANCEL.equals(playlistAction)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Podcast30770_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Runs only after a load that succeeded and was not cancelled, so only that kind of
			// load changes currentPlaylist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(Podcast30770_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the reason from the status, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Podcast30770_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending, so a receiver that calls getCurrentPlaylist on this broadcast
			// gets the expanded playlist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}
}
