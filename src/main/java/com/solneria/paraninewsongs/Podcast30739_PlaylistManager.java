/*
 * Background worker that loads, expands and saves one playlist per queued intent and reports each
 * outcome through local broadcasts. Intents run one at a time on the IntentService worker thread.
 * CANCEL is the exception: onStartCommand acts on it at once, on the main thread, by flagging the
 * shared volatile cancelled, loader and expander fields. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static helpers can poll it from other
 * components. The LOAD or EXPAND result is kept in the static loadedPlaylist, which EXPAND and
 * SAVE then work on.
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

public class Podcast30739_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance: a later EXPAND or SAVE in a new instance still
	 * finds the last result, as do callers of getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is never reset, so once set it affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrored into SharedPreferences by setStatus. broadcastError and the not-loaded broadcast
	 * send this value, so it must be set before they go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast30739_PlaylistManager()
	{
		super("Podcast30739_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL is caught here because queued intents wait for the current one to finish, and
			// this path lets it reach the running loader or expander at once.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		/*
		 * Don't cancel the loader while the playlist is being saved.
		 */
		if (status != PlaylistStatus.SAVING)
		{
			// Only a loader that is still pending or running is flagged; a finished one is left
			// alone.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* Defaults to one day */
				long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					/* Load the playlist from its file */
					Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
					// Cancellation is tested before the result, so a playlist read just before
					// CANCEL arrived is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						/* Task cancelled */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						/* Not loaded */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						/* Loaded */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getLoadedPlaylist
						// see the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					/* Invalid filename */
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty filename. The status was set first because
					// broadcastError sends it.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// Read once into a local, so a concurrent setLoadedPlaylist cannot swap the
				// playlist mid-expansion.
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);

					// A missing filename extra gives null, which passes this test; savePlaylist
					// then sets ERROR_SAVING and broadcasts an error.
					boolean save = (!"".equals(cacheFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before the expander is built, so an earlier CANCEL skips the work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Assigned to the field before use, so a CANCEL that arrives during
							// addTracks can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);

								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that lands while addTracks or build runs is caught here, after the
					// work, and wins over any result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs on this thread right after the broadcast. The status
						// therefore moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save)
						{
							/* Save the expanded playlist */
							savePlaylist(expandedPlaylist, cacheFilename);
						}
					}
					else if (!cancelled)
					{
						// Expansion produced no playlist and no cancel was flagged.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds; if that is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/* (Processed in this.onStartCommand) */
			}
		}
	}

	/**
	 * Returns the playlist only if the file loaded and is fresh enough; otherwise it returns null
	 * and leaves the reason in status. Example: now 10,000 and file timestamp 4,000 give an age of
	 * 6,000. With a max of 5,000 the file is STALE; with 0 or 8,000 it is read and FRESH. A
	 * timestamp later than now gives a negative age, which counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled loader that has not failed leaves status at LOADING; onHandleIntent
				// checks for cancellation itself.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAge = now - loader.timestamp;
					if (maxFileAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxFileAgeMillis))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException, its superclass, so a missing file is told apart
				// from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist to filename through a PlaylistLoader built around it, then broadcasts
	 * SAVED or an error. A null playlist, or a null or empty filename, fails before any file work.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field; onDestroy skips cancelling it while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status as the reason, plus the filename and playlist id when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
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

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every status change is written out, so readStatus in other components sees it.
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs.
				edit.commit();
			}
		}
	}

	/**
	 * Sets max age to 0, which switches the age check off in loadPlaylist, so any saved file is
	 * read whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30739_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf needs the stored text to be a
	 * PlaylistStatus name, which saveStatus provides by writing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS))
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/*
	 * Sets the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30739.PlaylistManager.";
	// Commands/actions for sending to this service
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	// Broadcasts/actions to broadcast to listeners
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	final static String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30739.PlaylistManager";
	private final static String STATUS = "STATUS";
}
