/*
 * Background service that loads, expands and saves a playlist on its worker thread, one intent at
 * a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private shared preferences under the key "STATUS", so static helpers such
 * as readStatus can report progress from any context. A loaded or expanded playlist is kept in a
 * static field; expand and save read from that field, so a load or setCurrentPlaylist must come
 * first. Cancel intents are acted on in onStartCommand, which flags the running loader and
 * expander.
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

public class Podcast30759_PlaylistManager extends IntentService
{

	/**
	 * Preferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30759.PlaylistManager";

	private static final String ACTION_PREFIX = "com.solneria.paraninewsongs.Podcast30759.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";


	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent, so
	 * it is volatile for visibility across threads.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by every load and save; onStartCommand and onDestroy reach it from the main thread
	 * to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError sends its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Podcast30759_PlaylistManager()
	{
		super("Podcast30759_PlaylistManager");
	}



	/**
	 * A max age of 0 means no age limit in loadPlaylist. An intent that lacks this extra gets the
	 * 86400000 ms default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast30759_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return(intent);
	}



	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and its timestamp
	 * is within maxAgeMillisecs; otherwise it returns null and the status says why. Example: a max
	 * age of 3600000 and a timestamp 7200000 ms old gives STALE and null. A timestamp in the
	 * future gives a negative age and is also STALE, unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		final Playlist.PlaylistLoader localLoader = loader;
		Playlist playlist = null;
		if(localLoader != null)
		{
			try
			{
				// Taken before the load, so the time the load itself takes does not count toward
				// the age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that was cancelled or has failed yields no playlist. A cancel leaves
				// the status at LOADING; a failure sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentTime - loader.timestamp;
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}



	/**
	 * Returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return(result);
	}



	public static String getActionPrefix() {
		return(ACTION_PREFIX);
	}



	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}



	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the playlist is wrapped in a new loader, and onDestroy leaves that
	 * loader alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	/**
	 * Writes both the field and preferences. commit is synchronous, so a readStatus call made
	 * after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}



	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}



	private void saveStatus(final String tag, final PlaylistStatus status) {
		SharedPreferences pref;
		pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null)
			{
				edit.putString(tag, status.name());
				edit.commit();
			}
		}
	}



	/**
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}



	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}



	/**
	 * These helpers read the persisted status, so they report the last recorded step even after
	 * the service has been destroyed.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}



	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}



	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running. A pending or running load is marked cancelled,
		// and an active expander is cancelled.
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}



	/**
	 * Runs on the IntentService worker thread for each queued intent in turn and dispatches on the
	 * action.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename;
		String playlistId;
		final String action;
		Playlist playlist;
		Intent msg;

		if(intent != null)
		{
			action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Recorded before the filename check, so an empty or missing filename goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Any cancellation flag takes precedence over the result, so a playlist that
					// did load is still reported as CANCELLED_LOADING.
					if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if(playlist != null)
					{
						if(playlist != null)
						{
							msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(msg);
						}
						return;
					}

					// Reached when loadPlaylist returned null without a cancel.
					msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(msg);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// partway through expansion.
				final Playlist current = currentPlaylist;
				if(current != null)
				{
					playlistId = current.id;
					// Each id defaults to 0 when absent. Resources.getStringArray throws
					// NotFoundException for an unknown id, so callers must supply all four.
					final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving is attempted and
					// savePlaylist then records ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if(this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					}
					else if(current != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(current.id, current.title);
							if(this.expander != null)
							{
								// The arrays go to addTracks in the order files, titles,
								// descriptions, types.
								final String[] files = resources.getStringArray(filesRid);
								final String[] titles = resources.getStringArray(titlesRid);
								final String[] descriptions = resources.getStringArray(descsRid);
								final String[] types = resources.getStringArray(trackTypesRid);
								this.expander.description = current.description;
								this.expander.link = current.link;
								this.expander.author = current.author;
								this.expander.imageUrl = current.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Checked after build, so a cancel during expansion discards the built
					// playlist.
					if(this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(playlist != null)
					{
						// Order matters: record EXPANDED, tell the audio service, store and
						// broadcast, then save. The save statuses then overwrite EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(msg);
						}
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else if(!this.cancelled)
					{
						// Reached only when the flag is clear; a cancelled run was already
						// reported at the flag check above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// No current playlist to expand, so the error carries neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}



	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
	 * reaches a load or expansion that is busy on the worker thread, and stopSelf then ends the
	 * service. The cancel intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if(this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
