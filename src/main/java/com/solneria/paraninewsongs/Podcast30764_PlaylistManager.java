/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. Each step's status is written both to a field and to SharedPreferences, so the static
 * query helpers can read it from any component. Results go out as local broadcasts. The playlist
 * is kept in a static field: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a
 * file. CANCEL is caught in onStartCommand on the main thread, so it can stop loader or expander
 * work that is already running instead of waiting in the queue.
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

public class Podcast30764_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager";
	private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.";

	private static final String LOAD = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_SAVED_BROADCAST = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preference key under which the current status is stored.
	private static final String STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 hours. This default applies only when a LOAD intent has no max-age extra;
	 * intents from createLoadIntent carry 0, which accepts a playlist of any age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Podcast30764_PlaylistManager() {
		super("Podcast30764_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(LOAD, null, ctx, Podcast30764_PlaylistManager.class);
		i.putExtra(FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		i.putExtra(MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null whenever no playlist was read (cancelled, failed, stale or not found) and
	 * leaves the reason in status, which the caller puts in its NOT_LOADED broadcast. If the load
	 * was cancelled, status is left unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();

		if (fileStore != null) {
			try {

				// Time is taken before loading, so age is measured from when the load began. For
				// example, with maxAge 86400000 and a file saved two hours earlier, ageMillis is
				// 7200000 and the playlist is accepted; a timestamp in the future gives a negative
				// age and STALE.
				long nowMillis = System.currentTimeMillis();

				fileStore.load(this, filename);

				if (! fileStore.isCancelled() && ! fileStore.hasFailed()) {

					boolean ageOK;
					long ageMillis = nowMillis - fileStore.timestamp;

					// A max age of zero or less accepts a playlist of any age.
					if (maxAge > 0) {
						ageOK = ageMillis >= 0 && ageMillis <= maxAge;
					}
					else {
						ageOK = true;
					}

					if (ageOK) {

						playlist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the LOADED broadcast is sent in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the last persisted status, which may come from an earlier run of the service. It
	 * returns UNKNOWN when nothing is stored; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, and an IOException during save all reach the
	 * shared ERROR_SAVING path at the end. Only a successful save returns early with SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && ! "".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			fileStore = new Playlist.PlaylistLoader(playlist);

			if (fileStore != null) {
				try {

					fileStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus called after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name tells receivers which failure happened, such as CANCELLED_EXPANDING
	 * or ERROR_SAVING. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(FILENAME, filename);
		if (playlistId != null) i.putExtra(PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader is left untouched while saving. In any other state, a pending or running loader
		// is marked CANCELLED, and a pending or running expander is cancelled as well.
		if (status != PlaylistStatus.SAVING) {

			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (LOAD.equals(action)) {

				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME);
				
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && ! "".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation takes priority over a result and can come from the CANCEL flag,
					// the loader's own state or an expander left from an earlier request.
					boolean cancel = cancelled || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled());

					if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {

							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getLoadedPlaylist get the new one.
							loadedPlaylist = playlist;
							i.putExtra(FILENAME, filename);
							i.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} 
					else {
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds the reason the load returned null, for example STALE
						// or NOT_FOUND.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever LOAD or setLoadedPlaylist last stored; with none stored
				// it fails with ERROR_EXPANDING and an error broadcast that has no extras.
				Playlist playlist = loadedPlaylist;
				
				Playlist result;
				
				int expansionId;
				int propertyMapTitlesId;
				int propertyMapDescriptionsId;
				int trackTypesId;
				String saveFilename;
				boolean saveAfterExpanding;
				
				if (playlist != null) {

					String playlistId = playlist.id;

					// The four extras are string-array resource ids and are read in parallel by
					// the expander; any missing extra gives id 0.
					expansionId = intent.getIntExtra(FILES_RES_ID, 0);
					propertyMapTitlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					propertyMapDescriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					result = null;
					saveFilename = intent.getStringExtra(FILENAME);
					// Saving needs both the flag and a non-empty filename. A missing filename
					// still passes this test and is then rejected inside savePlaylist, which
					// reports ERROR_SAVING after the EXPANDED broadcast.
					saveAfterExpanding = ! "".equals(saveFilename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {

								String[] expansion = res.getStringArray(expansionId);
								String[] titles = res.getStringArray(propertyMapTitlesId);
								String[] descriptions = res.getStringArray(propertyMapDescriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								
								// Playback state is copied so the expanded playlist keeps the
								// current track, repeat and shuffle; the position stays with AudioService.
								expander.currentIndex = playlist.getCurrentIndex();
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;

								// The expander takes over the playlist's id and title and adds the
								// tracks from the four resource arrays to build the new playlist.
								result = expander.addTracks(expansion, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins over a null result, so the status is
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then the static playlist is replaced and the
						// EXPANDED broadcast sent, and only then is the optional save run, so a
						// save failure does not undo the expansion.
						AudioService.onPlaylistExpanded(result);
						
						if (result != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = result;
							i.putExtra(PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(i);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(result, saveFilename);
						} 
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action)) {
				
				// Set here as well as inside savePlaylist, so that isSavingOrExpanding is true
				// even if the save is rejected at once.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, ahead of the queue, which lets CANCEL
	 * reach the loader or expander while onHandleIntent is busy. Every intent, CANCEL included, is
	 * still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which cancels any work still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
