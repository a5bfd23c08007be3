/*
 * Runs playlist work in the background, one queued intent at a time: it loads a playlist file,
 * rebuilds the in-memory playlist with tracks from string-array resources, or saves it. Callers
 * send intents using the ACTION_ constants and get local broadcasts back, carrying filename,
 * playlist id and status extras. The current playlist sits in a static field shared by every
 * instance, so a load or expand makes it available to later expand and save requests. Every status
 * change is written both to a volatile field and to shared preferences, which the static is…
 * helpers read. Cancel intents are caught in onStartCommand and set flags that the worker checks
 * between steps.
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

public class Podcast30732_PlaylistManager extends IntentService {
	/*
	 * Actions supported.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/*
	 * Broadcast actions.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/*
	 * Extras used for action intents.
	 */
	private static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Extras used for broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Copy of the last status passed to setStatus. It is volatile because onHandleIntent writes it
	 * on the worker thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that a cancel handled on the main thread can reach the loader or expander
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances and by callers of setLoadedPlaylist; a successful load or expand
	 * replaces it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is read.
	 * Without this extra, the default would be one day (86400000 ms).
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast30732_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Lets any component with a context read the status persisted by writeStatus without binding
	 * to the service; returns UNKNOWN until a status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		final PlaylistStatus DEFAULT = PlaylistStatus.UNKNOWN;
		PlaylistStatus playlistStatus = DEFAULT;
		// Mode 0 is MODE_PRIVATE, and the file name must match the one used in writeStatus.
		SharedPreferences prefs = ctx.getSharedPreferences("com.solneria.paraninewsongs.Podcast30732.PlaylistManager",
				0);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				playlistStatus = PlaylistStatus.valueOf(
						prefs.getString("STATUS", DEFAULT.name())
						);
		return playlistStatus;
	}

	/**
	 * Gets the string prefix required by calling activities in filtering
	 * Intents/Broadcasts.
	 * 
	 * @return A string containing the required prefix.
	 */
	public static String getActionPrefix() {
		return "com.solneria.paraninewsongs.Podcast30732.PlaylistManager.";
	}

	/**
	 * Injects a playlist previously loaded into memory.
	 * 
	 * @param playlist The playlist loaded into memory to inject.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Gets a playlist previously loaded into memory.
	 * 
	 * @return The playlist loaded into memory.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Tests whether a playlist is in the process of being expanded.
	 * 
	 * @param ctx The application's context.
	 * 
	 * @return <code>true</code> if a playlist is being expanded,
	 *         otherwise <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether a playlist is in the process of being loaded
	 * or expanded.
	 * 
	 * @param ctx The application's context.
	 * 
	 * @return <code>true</code> if a playlist is either being loaded
	 *         or expanded, otherwise <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests whether a playlist is in the process of being saved
	 * or expanded.
	 * 
	 * @param ctx The application's context.
	 * 
	 * @return <code>true</code> if a playlist is either being saved
	 *         or expanded, otherwise <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * IntentService needs a no-argument constructor; the name given here is used for its worker
	 * thread.
	 */
	public Podcast30732_PlaylistManager() {
		super("Podcast30732_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops work that is still active when the service is torn down. The loader is skipped while
	 * status is SAVING, so a save in progress is not marked cancelled; otherwise the loader is
	 * cancelled by setting its state directly.
	 */
	@Override
	public void onDestroy() {
		// Cancel the PlaylistLoader, if active.
		if (status !=  PlaylistStatus.SAVING && loader != null)
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Cancel the PlaylistExpander, if active.
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from onStartCommand can arrive during the read. If any of the three
					// checks trips, the result is dropped and CANCELLED_LOADING is sent instead.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so receivers can fetch the
								// playlist with getLoadedPlaylist().
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// loadPlaylist returned null without being cancelled. The status it
							// set, for example STALE or NOT_FOUND, goes out so receivers can tell
							// why.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;
				String filename = null;
				Playlist loadedPlaylist = getLoadedPlaylist();

				// Expansion starts from the playlist already in memory and needs its id and
				// metadata.
				if (loadedPlaylist != null)
				   playlistId = loadedPlaylist.id;
				else {
					// No playlist loaded to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// Each extra names a string-array resource, and the four arrays are passed
				// together to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the flag and a filename. A null filename still passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources res = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (loadedPlaylist != null && (res = getResources()) != null) {
					// The expander is seeded with the loaded playlist's id, title and metadata;
					// only the tracks come from the resources.
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.description = loadedPlaylist.description;
						expander.link = loadedPlaylist.link;
						expander.author = loadedPlaylist.author;
						expander.imageUrl = loadedPlaylist.imageUrl;

						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				// The expander may have been cancelled from onStartCommand while tracks were being
				// added, in which case its result is discarded.
				if (expander == null || !expander.isCancelled()) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Qualified name is needed to reach the static field past the local.
							Podcast30732_PlaylistManager.loadedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist writes SAVING, then SAVED or ERROR_SAVING, and sends
							// its own broadcast.
							savePlaylist(playlist, filename);
							return;
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writing SAVING first also tells onDestroy to leave the loader alone.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand(...).
			}
		}
	}

	/**
	 * Runs loader.load and then uses the loader's timestamp to decide whether to read the
	 * playlist. The current time is taken before loading. With a one-day limit, a timestamp 2
	 * hours old gives an age of 7200000 ms, which is within 86400000, so the playlist is read and
	 * marked FRESH. An age of 25 hours gives STALE and null, and a future timestamp gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					// onHandleIntent reports cancellation, so only a failure sets ERROR_LOADING
					// here.
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long fileAgeMillisecs = nowMillisecs - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success it sends SAVED and returns early. A null playlist, a null or empty filename, or
	 * an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra is read from the status field, so setStatus must be called first. Filename
	 * and id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every status change goes through here, which keeps the field and the persisted copy equal.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		writeStatus("STATUS", playlistStatus);
	}

	private void writeStatus(final String KEY, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.Podcast30732.PlaylistManager",
				0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY, playlistStatus.name());
				// commit writes synchronously, so a readStatus call right after it sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Set on the main thread by a cancel intent and checked by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued. A cancel
	 * therefore takes effect while earlier work is still running, instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Stop the PlaylistLoader or PlaylistExpander, if active.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued; onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}
}
