/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. It also saves a status value in shared
 * preferences, which the static readers let other components query. A successful load stores the
 * playlist in a static field, and expand and save later read that field, so expanding or saving
 * with nothing loaded ends in an error status. Cancel intents are caught in onStartCommand on the
 * main thread, where they set a flag and cancel the current loader or expander while
 * onHandleIntent may still be running.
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

public class Podcast30721_PlaylistManager extends IntentService {
	
	/**
	 * The action prefix also serves as the name of the shared preferences file that holds the
	 * persisted status.
	 */
	final static String ACTION_PREFIX="com.solneria.paraninewsongs.Podcast30721.PlaylistManager.";
	
	final static String ACTION_SAVE=ACTION_PREFIX  + "action.SAVE";
	final static String ACTION_LOAD=ACTION_PREFIX  + "action.LOAD";
	final static String ACTION_EXPAND=ACTION_PREFIX  + "action.EXPAND";
	final static String ACTION_CANCEL=ACTION_PREFIX  + "action.CANCEL";
	
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Extras use a shorter prefix than the actions and broadcasts
	final static String EXTRA_PREFIX="com.solneria.paraninewsongs.PlaylistManager.";
	final static String EXTRA_FILENAME=EXTRA_PREFIX + "extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	final static String EXTRA_TITLES_RES_ID=EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_FILES_RES_ID=EXTRA_PREFIX + "extra.FILES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS=EXTRA_PREFIX + "extra.STATUS";
	final static String EXTRA_PLAYLIST_ID=EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance; it is set by sendPlaylistLoaded,
	 * sendPlaylistExpanded and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String STATUS="STATUS";

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onStartCommand and never cleared, so any later request handled by the same instance
	 * also sees itself as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast30721_PlaylistManager() {
		super("Podcast30721_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String title) {
		final Intent intent=new Intent(ACTION_LOAD, null, context, Podcast30721_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, title);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the data is
	 * not stale; in every other case it returns null with the status already set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can cancel a load that is in
		// progress.
		loader = new Playlist.PlaylistLoader();

		if (loader!=null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the load.
				final long now=System.currentTimeMillis();
				loader.load(this, filename);
				// After a cancel, this returns null and leaves the status as the caller set it. A
				// truncation error sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;
					// For example, with the default max age of 86,400,000 ms and a timestamp 25
					// hours old, the age is 90,000,000, which is above the max age, so the result
					// is STALE and null. A negative age, meaning a timestamp in the future, also
					// counts as stale.
					if(maxAge>0 && (age<0 || age>maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the fresh playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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
	 * Returns UNKNOWN when no status has been written yet; the stored string must be a
	 * PlaylistStatus name because valueOf is used to read it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		final SharedPreferences  prefs = context.getSharedPreferences(ACTION_PREFIX, 0);
		if(prefs!=null)
		{
			if(prefs.contains(STATUS))
			{
				status=PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Keeps the in-memory copy, which broadcasts and onDestroy use, in step with the persisted
	 * copy.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status=status;
		writeStatus(STATUS, status);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is left alone so the write is not cancelled; the
		// expander is cancelled in any case.
		if (status!=PlaylistStatus.SAVING)
		{
			if(loader!=null)
			{
				if(loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander!=null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	};
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default of 24*60*60*1000 = 86,400,000 ms (one
				// day) applies; createLoadIntent passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) 
				{
					final Playlist playlist=loadPlaylist(filename, maxAge);
					// All three cancel sources are checked again because a cancel can arrive while
					// loadPlaylist is running.
					if (!cancelled &&
						(loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled()))
					{
						if(playlist!=null)
						{
							sendPlaylistLoaded(filename, playlist);
						} else {
							// The not-loaded broadcast carries whatever status loadPlaylist set,
							// such as STALE, NOT_FOUND or ERROR_LOADING.
							status=sendPlaylistNotLoaded(filename, status);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so the whole expand uses the same
				// playlist.
				final Playlist playlist = loadedPlaylist;
				Playlist newPlaylist=null;
				if (playlist != null) 
				{
					// Each of these extras names a string-array resource that is read through
					// getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);					
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);					
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);					
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					

					final String filename = intent.getStringExtra(EXTRA_FILENAME);					
					// Saving after expanding needs both the flag and a filename other than the
					// empty string; a null filename passes this test, but savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						final Resources res = this.getResources();
						if (res != null)
						{
							// Stored in a field so that a cancel arriving during addTracks can
							// reach it. The metadata copied below makes the expanded playlist keep
							// the loaded playlist's link, author, image and description.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) 
							{
								final String[] linkFiles = res.getStringArray(filesResId);
								final String[] linkTitles = res.getStringArray(titlesResId);
								final String[] linkDescriptions = res.getStringArray(descriptionsResId);
								final String[] linkTypes = res.getStringArray(trackTypesResId);

								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;

								final Playlist.PlaylistExpander expandResult = expander.addTracks(linkFiles, linkTitles, linkDescriptions, linkTypes);
								newPlaylist = expandResult.build();
							}
						}
					}
					// A cancel during addTracks takes priority over a built result, so nothing is
					// reported as expanded or saved.
					if(expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					if (newPlaylist!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the expanded
						// broadcast and the optional save.
						AudioService.onPlaylistExpanded(newPlaylist);

						if(newPlaylist!=null)
						{
							sendPlaylistExpanded(newPlaylist);
						}

						if(saveAfterExpand)
						{
							savePlaylist(newPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent!=null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled=true;
				if (loader != null) 
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) 
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// loader and expander again.
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	private void writeStatus(final String statusName, final PlaylistStatus status) {
		SharedPreferences  prefs = getSharedPreferences(ACTION_PREFIX, 0);
		if(prefs!=null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null)
			{
				editor.putString(statusName, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once this call returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Checks the inputs before changing the status. The new loader wraps the playlist for writing
	 * and replaces the loader field; because the status is SAVING, onDestroy leaves it running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The status extra comes from the in-memory field, so setStatus must run before each call.
	 */
	private void broadcastError(final String filename, final String loadedPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
		if(loadedPlaylistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the status it was given unchanged, so the caller's assignment leaves the field as it
	 * was.
	 */
	private PlaylistStatus sendPlaylistNotLoaded(final String filename, PlaylistStatus status) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
		return status;
	}
	
	private void broadcastSaved(final String filename) {
		 final Intent intent = new Intent();
		 intent.setAction(BROADCAST_PLAYLIST_SAVED);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra(EXTRA_FILENAME, filename);
		 localBroadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Besides broadcasting, this stores the playlist in the static field that later expand and
	 * save requests read.
	 */
	private void sendPlaylistLoaded(final String filename, final Playlist playlist) {
	    if(playlist!=null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
	    }
	}
	
	private void sendPlaylistExpanded(final Playlist playlist) {
	    if(playlist!=null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
	    }
	}
	
	/**
	 * Lets other code supply the playlist used by expand and save without sending a load request.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		Podcast30721_PlaylistManager.loadedPlaylist=playlist;
	}
}
