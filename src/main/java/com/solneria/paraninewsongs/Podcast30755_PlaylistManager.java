/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts and a status string kept in SharedPreferences. onStartCommand runs
 * before queuing, so a CANCEL intent sets the cancelled flag and cancels the live loader or
 * expander while onHandleIntent may still be busy. A successful load or expand replaces the static
 * currentPlaylist, and the expand and save actions read from it, so they only do useful work after
 * a load or a setCurrentPlaylist call. The static readStatus and is* helpers let other components
 * poll the persisted status without binding to the service.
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

public class Podcast30755_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand on the main thread marks it cancelled while the worker
	 * thread is using it; it holds whichever loader ran last, for loading or saving.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * broadcastError copies this into EXTRA_STATUS, so setStatus must run before each error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so later intents handled by the
	 * same instance still see it as true.
	 */
	private volatile boolean cancelled;

	private static String PACKAGE = "com.solneria.paraninewsongs.Podcast30755";
	/**
	 * The preference file name is this prefix without its trailing dot, as computed in readStatus
	 * and writeStatus.
	 */
	private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
	protected static final String STATUS = "STATUS";
	private static final String FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * Static, so it outlives each service instance and other classes can reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast30755_PlaylistManager()
	{
		super("Podcast30755_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Podcast30755_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
		// millis > 0. A LOAD intent without this extra falls back to 86400000 ms (24 × 60 × 60 ×
		// 1000, one day).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null on cancel, reader failure, staleness or I/O error. Status is left as LOADING
	 * only on cancel; a reader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long millis)
	{
		Playlist playlist = null;
		// Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
		// a load in progress.
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				store.load(this, filename);
				if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (store.isCancelled() || store.hasFailed())
				{
					return null;
				}
				// Example: start 10000 and timestamp 4000 give an age of 6000, so with millis 5000
				// the playlist is STALE and read is skipped.
				long age = start - store.timestamp;
				// a negative age means the stored date is invalid
				if ((millis > 0) && ((age < 0) || (age > millis)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = store.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent makes it current and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this handler has to come
				// first to set NOT_FOUND instead of ERROR_LOADING.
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

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS))
		{
			String status = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());

			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader alone, so destroying the
			// service does not mark a save in progress as cancelled.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null)
			{
				try
				{
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Updates the field for this instance's broadcasts and persists the status for readers
		// that only hold a ContextWrapper.
		writeStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end
		// with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Both checks read volatile fields that onStartCommand and the worker thread also write.
		if (status != PlaylistStatus.SAVING)
		{
			if ((store != null) && (store.isPending() || store.isRunning()))
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, millis);
					// loadPlaylist returns null and leaves status at LOADING when cancelled; this
					// branch turns that into CANCELLED_LOADING and an error broadcast, not
					// NOT_LOADED.
					if (cancelled
							|| ((store != null) && store.isCancelled())
							|| ((builder != null) && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist sees the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so that the whole expand works from one playlist even if
				// setCurrentPlaylist is called during it.
				Playlist original = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = original.id;
					// A missing extra gives 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not resolve, so all four ids
					// must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// A null filename passes the empty-string test, so with the flag set it still
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (original != null)
						{
							Resources res = this.getResources();
							if (res != null)
							{
								builder = new Playlist.PlaylistExpander(original.id, original.title);
								if (builder != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = builder;
									// The expander starts from the original's id and title and
									// copies its other metadata, so the expanded playlist keeps
									// that metadata and gains the resource tracks.
									expander.description = original.description;
									expander.imageUrl = original.imageUrl;
									expander.author = original.author;
									expander.link = original.link;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// This catches a CANCEL that arrived while the tracks were being built, after
					// the earlier cancelled check had passed.
					if ((builder != null) && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Notified with the expanded playlist before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers may get
							// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error for the same
							// playlist.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else if (!cancelled)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// If currentPlaylist is null, savePlaylist replaces this SAVING status with
				// ERROR_SAVING and broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				String filename;
				filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag is set first so that onHandleIntent sees it even when no loader or
				// expander exists yet.
				cancelled = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
