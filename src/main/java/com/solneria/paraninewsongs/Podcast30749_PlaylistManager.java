/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current one with tracks from string-array resources, and saving it. Which job runs depends
 * on the intent action, built from getActionPrefix. Every state change goes through setStatus,
 * which keeps the value in a field and also commits its enum name to shared preferences, so the
 * static status queries can read it from any ContextWrapper without a service instance. The
 * current playlist lives in a static field that a successful load or expand replaces and that SAVE
 * writes out. Results go to listeners as local broadcasts, while a CANCEL intent is acted on in
 * onStartCommand before it is queued.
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

public class Podcast30749_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and kept after the service is destroyed for as long as the process
	 * lives; broadcastLoaded, broadcastExpanded and setLoadedPlaylist replace it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast30749_PlaylistManager() {
		super("Podcast30749_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; without the max-age extra, onHandleIntent
	 * would use its default of 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(String.valueOf(getActionPrefix()) + "action.LOAD", null, context,
				Podcast30749_PlaylistManager.class);
		loadIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of zero disables the staleness check
		loadIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null for a stale, failed, cancelled or missing file and sets the matching status,
	 * except on cancellation, where the caller sets CANCELLED_LOADING after checking the loader.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		PlaylistStatus loadStatus;
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Age is measured from when this load began back to the loader's timestamp,
					// e.g. start 1,000,000 and timestamp 900,000 give 100,000 ms, fresh under a
					// one-day limit; a negative age counts as stale, and maxAgeMillis of 0 or less
					// skips the check.
					final long elapsedTime = startTime - this.loader.timestamp;
					if (maxAgeMillis > 0L && (elapsedTime < 0L || elapsedTime > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
					loadedPlaylist = this.loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before the static field is set, which
					// happens later in broadcastLoaded.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e2) {
				e2.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadStatus);
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; the preferences file is named after the
	 * action prefix minus its trailing dot.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), 0);
		if (prefs != null && prefs.contains("STATUS")) {
			curStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return curStatus;
	}

	/**
	 * The trailing dot matters: the preference code strips the last character to form the file
	 * name.
	 */
	public static String getActionPrefix() {
		return "com.solneria.paraninewsongs.Podcast30749.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		Podcast30749_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * playlist is wrapped in a loader, which replaces this.loader, and written out.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.writeStatus("STATUS", status);
	}

	private void broadcastSaved(final String filename) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_SAVED");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as setStatus returns.
	 */
	private void writeStatus(final String key, final PlaylistStatus curStatus) {
		final SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), 0);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, curStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers must call setStatus before
	 * broadcasting.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(String.valueOf(getActionPrefix()) + "broadcast.ERROR");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	static Playlist getLoadedPlaylist() {
		return Podcast30749_PlaylistManager.loadedPlaylist;
	}

	/**
	 * These queries read the last committed status, not the field, so they reflect whatever was
	 * written most recently even if no service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus curStatus = readStatus(cw);
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus curStatus = readStatus(cw);
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance((Context) this);
	}

	@Override
	public void onDestroy() {
		// Loaders are cancelled by setting their state directly; this is skipped while SAVING so
		// that destruction does not mark a save as cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((String.valueOf(getActionPrefix()) + "action.LOAD").equals(action)) {
			// LOADING is written first so isLoadingOrExpanding reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis = intent.getLongExtra(
					"com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
			// A cancel overrides any loaded result: nothing is broadcast as loaded and the static
			// playlist is left unchanged.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				this.broadcastLoaded(filename, loadedPlaylist);
			} else {
				// The STATUS extra tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
				this.broadcastNotLoaded(filename);
			}
		} else {
			if ((String.valueOf(getActionPrefix()) + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = Podcast30749_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Captured up front so every later error broadcast can name the playlist being
				// expanded.
				final String playlistId = loadedPlaylist.id;
				final Playlist expandedPlaylist = null;
				// Callers must supply all four resource IDs, because the arrays are read
				// unconditionally once an expander exists.
				final int systemFilesResId = intent.getIntExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
				final int systemTitlesResId = intent.getIntExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int systemDescriptionsResId = intent.getIntExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int systemTrackTypesResId = intent.getIntExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
				// A missing flag or an empty filename disables saving; a null filename passes this
				// test and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist2;
				// Cancellation before expansion starts reports CANCELLED_EXPANDING here, and the
				// final else-if below checks cancelled so that it does not send a second error.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loadedPlaylist.id);
					expandedPlaylist2 = expandedPlaylist;
				} else if (loadedPlaylist == null) {
					expandedPlaylist2 = expandedPlaylist;
				} else {
					final Resources resources = this.getResources();
					if (resources == null) {
						expandedPlaylist2 = expandedPlaylist;
					} else {
						// The expander starts from the current playlist's id, title and metadata,
						// appends tracks from four parallel arrays and builds a new playlist.
						this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (this.expander == null) {
							expandedPlaylist2 = expandedPlaylist;
						} else {
							final String[] systemFiles = resources.getStringArray(systemFilesResId);
							final String[] systemTitles = resources.getStringArray(systemTitlesResId);
							final String[] systemDescriptions = resources.getStringArray(systemDescriptionsResId);
							final String[] systemTrackTypes = resources.getStringArray(systemTrackTypesResId);
							this.expander.description = loadedPlaylist.description;
							this.expander.author = loadedPlaylist.author;
							this.expander.link = loadedPlaylist.link;
							this.expander.imageUrl = loadedPlaylist.imageUrl;
							expandedPlaylist2 = this.expander.addTracks(systemFiles, systemTitles, systemDescriptions,
									systemTrackTypes).build();
						}
					}
				}
				// A cancel during the build takes precedence over a non-null result.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (expandedPlaylist2 != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					// broadcastExpanded then replaces the static field with the expanded one.
					AudioService.onPlaylistExpanded(expandedPlaylist2);
					if (expandedPlaylist2 != null) {
						this.broadcastExpanded(expandedPlaylist2);
					}
					// The status then moves from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING, and writes the expanded playlist, not the one loaded earlier.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist2, filename);
					}
				} else if (!this.cancelled) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if ((String.valueOf(getActionPrefix()) + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; if nothing was loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Podcast30749_PlaylistManager.loadedPlaylist, filename);
			} else if ((String.valueOf(getActionPrefix()) + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before queuing, so a cancel reaches the job in progress instead
		// of waiting behind it; cancelled is never reset, so later LOAD intents handled by the
		// same instance end as CANCELLED_LOADING.
		if (intent != null
				&& (String.valueOf(getActionPrefix()) + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastLoaded(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			final Intent statusIntent = new Intent();
			statusIntent.setAction(String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_LOADED");
			statusIntent.addCategory("android.intent.category.DEFAULT");
			// The static field is set before sending, so receivers that call getLoadedPlaylist get
			// the new playlist.
			Podcast30749_PlaylistManager.loadedPlaylist = loadedPlaylist;
			statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
			statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
			this.broadcastManager.sendBroadcast(statusIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_NOT_LOADED");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS", this.status.name());
		statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_EXPANDED");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		// Replaces the current playlist before the broadcast, so a later SAVE writes the expanded
		// version.
		Podcast30749_PlaylistManager.loadedPlaylist = expandedPlaylist;
		statusIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		this.broadcastManager.sendBroadcast(statusIntent);
	}
}
