/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is committed to a private
 * preferences file, so other components can poll progress through readStatus and the is... helpers
 * without binding to the service. The static sharedPlaylist hands playlists between callers and
 * the service: expand and save read it, and the loaded and expanded broadcasts replace it. A
 * cancel request arrives on the main thread through onStartCommand and sets volatile flags that
 * the worker checks after loading or expanding.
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

public class Podcast30750_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30750.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * The preferences file holds a single key, PREF_STATUS, whose value is a PlaylistStatus
	 * constant name.
	 */
	public static final String PREF_NAME = "com.solneria.paraninewsongs.Podcast30750.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; set by callers through setSharedPlaylist and
	 * by the loaded and expanded broadcasts.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Podcast30750_PlaylistManager() {
		super("Podcast30750_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so the one-day default in
	 * onHandleIntent applies only to load intents built elsewhere.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Podcast30750_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; every other outcome returns
	 * null and leaves the reason in status. A cancelled load leaves status unchanged for
	 * onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo == null)
			return p;

		try {
			// The time is taken before loading, so time spent loading is not counted in the age.
			long now = System.currentTimeMillis();
			playlistIo.load(this, filename);
			if (playlistIo.isCancelled())
				return p;
			if (playlistIo.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}

			long age = now - playlistIo.timestamp;

			// With maxAge 86400000 and a file stamped two hours ago, age is 7200000, so the
			// playlist is read and marked FRESH; a timestamp in the future gives a negative age
			// and STALE.
			if (maxAge <= 0 || (age >= 0L && age <= maxAge)) {
				p = playlistIo.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(p);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * Requires a non-null playlist and a non-empty file name. Success sets SAVED and sends the
	 * saved broadcast; any failure sets ERROR_SAVING and sends an error broadcast with the given
	 * file name, which may be null.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean error = false;

		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(p);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		} else {
			error = true;
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * The field is used in broadcasts, and the persisted copy is what readStatus returns to other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefName, PlaylistStatus prefVal) {
		SharedPreferences sp = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp == null)
			return;

		SharedPreferences.Editor spe = sp.edit();
		if (spe == null)
			return;

		spe.putString(prefName, prefVal.name());
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows it is sent.
		spe.commit();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Podcast30750_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running load is cancelled unless a save is in progress, so a save can finish. A pending or
	 * running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& playlistIo != null
				&& (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the file name is checked, so even a rejected request passes
			// through it.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// defaults to one day
			final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist p = loadPlaylist(filename, maxAge);

			// Any cancel flag wins here, even when a playlist was loaded, and replaces whatever
			// status loadPlaylist set.
			if (cancelled
					|| (playlistIo != null && playlistIo.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (p != null) {
				broadcastPlaylistLoaded(p, filename);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The source playlist must have been placed in sharedPlaylist before this intent is
			// handled; its id, title and metadata seed the expander.
			Playlist dummyPlaylist = sharedPlaylist;
			if (dummyPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String multipartPlaylistId = dummyPlaylist.id;

			// All four extras must be valid string-array resource ids. getStringArray throws
			// Resources.NotFoundException for an id it cannot find, such as the default 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);

			// A missing file name is null, not "", so with the flag set the save is still
			// attempted, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filenameToSaveAs)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist p = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, dummyPlaylist.id);
			} else if (dummyPlaylist != null) {
				Resources res = this.getResources();
				if (res != null) {
					// The expander is stored in the field before building, so onStartCommand or
					// onDestroy can cancel it mid-build.
					expander =
							new Playlist.PlaylistExpander(dummyPlaylist.id,	dummyPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypeResId);
						expander.author = dummyPlaylist.author;
						expander.description = dummyPlaylist.description;
						expander.link = dummyPlaylist.link;
						expander.imageUrl = dummyPlaylist.imageUrl;
						p = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// A cancel that arrived during building discards the built playlist.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, multipartPlaylistId);
				return;
			}

			if (p != null) {
				// The order is status, then AudioService, then the broadcast that replaces
				// sharedPlaylist, and only then the optional save, so the saved broadcast follows
				// the expanded one.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(p);
				broadcastPlaylistExpanded(p);
				if (saveAfterExpanding) {
					savePlaylist(p, filenameToSaveAs);
				}
			} else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, multipartPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			Playlist p = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(p, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing here. Handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * intent is still being handled. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every error broadcast carries the current status name; the file name and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String multiPartId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (multiPartId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, multiPartId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		if (p == null)
			return;

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// sharedPlaylist is replaced before the broadcast is sent, so receivers can fetch it with
		// getSharedPlaylist when the broadcast arrives.
		sharedPlaylist = p;

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (p == null)
			return;

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		sharedPlaylist = p;

		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
