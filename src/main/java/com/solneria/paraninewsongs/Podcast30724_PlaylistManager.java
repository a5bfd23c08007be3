/*
 * Runs playlist load, expand, save and cancel requests on the worker thread of an IntentService
 * and reports each outcome through local broadcasts. A load reads a saved playlist file and keeps
 * it in a static slot. An expand builds a larger playlist from that slot plus string-array
 * resources and can save it afterwards. Each status change is stored in private SharedPreferences,
 * so other components can query progress through the static helpers without binding to the
 * service. Cancel requests are handled in onStartCommand on the main thread, because
 * onHandleIntent handles intents one at a time.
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

/**
 * The action constants are private, so outside code obtains a load intent through
 * createLoadIntent, which is the only intent factory here.
 */
public class Podcast30724_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast names are built from this prefix, and the trailing dot is stripped
	 * off it to name the preferences file.
	 */
	private static final String ACTION_PREFIX =
									"com.solneria.paraninewsongs.Podcast30724.PlaylistManager.";
	private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX =
										ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED      =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 	 =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED       =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * The extra keys use their own prefix, so receivers must read results with these public
	 * constants rather than rebuilding the names.
	 */
	private static final String EXTRA_PREFIX =
									"com.solneria.paraninewsongs.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Drops the final dot of ACTION_PREFIX, giving
	 * "com.solneria.paraninewsongs.Podcast30724.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist survives between service instances; a load sets it and an expand both
	 * reads and replaces it.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send
	 * this value, so it must be updated before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, whereas an intent
	 * without this extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
									Podcast30724_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null for a cancelled, failed, stale or missing file, and leaves the reason in status
	 * for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try {
			// The time is taken before loading, so a slow load does not inflate the computed age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long timestamp = loader.timestamp;
				long age = now - timestamp;
				// a non-positive max age accepts a playlist of any age
				if (maxAge <= 0 || age >= 0 && age <= maxAge) {
					// Only a fresh playlist is read and passed to AudioService. For example, with
					// maxAge 86,400,000 a file saved 90,000,000 ms ago is marked STALE and not
					// read, and a timestamp in the future gives a negative age, which is also
					// STALE.
					playlist = loader.read(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * file system.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		// Assigning the saving loader to the field lets onDestroy see it, and onDestroy skips
		// cancellation while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
			
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Static and context-based, so any component can read the last status the service stored;
	 * UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs  =
				context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The stored string comes from writeStatus through name(), so valueOf maps it back to
			// the same constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
								PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that usually
	 * follows.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * Keeps the field and the preference in step; callers rely on this before sending any
	 * broadcast that carries the status.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Both filename and id are optional; a receiver can tell which request failed from whichever
	 * extra is present together with EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work even
	 * when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast30724_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
		
	static boolean isExpanding(ContextWrapper context) {
		return Podcast30724_PlaylistManager.readStatus(context) ==
				PlaylistStatus.EXPANDING;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast30724_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	public Podcast30724_PlaylistManager() {
		super("Podcast30724_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks an unfinished loader cancelled unless a save is in progress, so a teardown does not
	 * interrupt a write; a pending or running expander is also cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
								(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, which can happen when the system restarts the service.
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Absent the extra, the max age defaults to 24 h, that is 24 × 60 × 60 × 1000 =
			// 86,400,000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
									24l * 60l * 60l * 1000l);

			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancel overrides a playlist that
				// loaded in time, and the status changes from FRESH to CANCELLED_LOADING.
				if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {

					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
                    if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static slot is set before the broadcast, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;
                        successIntent.putExtra(EXTRA_FILENAME, filename);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                } else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist that an earlier load, expand or setLoadedPlaylist call
			// left in the static slot; without one the request ends in ERROR_EXPANDING with no id.
			Playlist playlist = Podcast30724_PlaylistManager.getLoadedPlaylist();
			String id = playlist == null ? null : playlist.id;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving after expansion is honoured only when the filename is not the empty
				// string.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// A cancel received before work starts stops here, without reading any resources.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
				// The expander takes the id, title and metadata of the loaded playlist and appends
				// the tracks from the four resource arrays.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null) {
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				expander.description = playlist.description;
				expander.link        = playlist.link;
				expander.author      = playlist.author;
				expander.imageUrl    = playlist.imageUrl;
				expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
				}
				}
				} else {
					expandedPlaylist = null;
				}
				// A cancel that arrives during expansion discards any built result and reports
				// CANCELLED_EXPANDING with the original id.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					// loadedPlaylist is replaced by the expanded one only afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intentSuccess = new Intent();
						intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						intentSuccess
								.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentSuccess);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING, so this first update
			// only makes the status visible earlier.
			updateStatus(PlaylistStatus.SAVING);
			savePlaylist(Podcast30724_PlaylistManager.getLoadedPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing, stopSelf already called in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Podcast30724_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// The flag stays set for the rest of this instance's life, so requests queued
				// after the cancel end up reporting cancellation or doing nothing.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super so it is queued, and onHandleIntent
				// ignores it.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
