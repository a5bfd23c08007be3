/*
 * Shows a podcast episode list and ties it to a bound audio playback service and a bound download
 * cache service. The playlist comes from one of two places. It is either loaded from a saved file
 * by the playlist manager service, which may expand it from resource arrays and broadcast the
 * result, or built directly from resources. It is handed to the audio service when that service
 * holds no playlist or an equal one. Local broadcasts from the audio, cache, ringtone and playlist
 * services update the list, seek bar and status text, while a background task reconciles each
 * episode's cache state with files on disk and with playback. Binding and receiver registration
 * happen in onStart and are undone in onStop, and menus and dialogs drive play, download, share,
 * track-info and system-sound actions.
 */
package com.solneria.paraninewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is itself the listener for player buttons, episode clicks and context-menu building
 * that the list adapter calls back into. Most of its state lives in fields declared further down,
 * next to the methods that use them.
 */
public class Podcast30762
        extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener
{
	//========================================================================
	// CONSTANTS
	//========================================================================

	// Player type passed to the audio service
	private static final int PLAYER_TYPE_PODCAST = 2;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes; also used as context menu groups for setting sounds
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE = 2;
	private static final int SET_ALARM_PERMISSIONS_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from the storage-permission request codes 1 to 3, so the two kinds of result cannot
	 * collide.
	 */
	private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

	// Sound types passed to SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	// Context menu groups
	private static final int ITEM_OPTION_SHARE = 4;
	private static final int ITEM_INFORMATION = 6;
	private static final int ITEM_OPTION_PLAY_DOWNLOAD = 11;
	private static final int ITEM_OPTION_DOWNLOAD = 12;
	private static final int ITEM_OPTION_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_OPTION_STREAM = 14;
	private static final int ITEM_OPTION_PLAY = 15;
	private static final int ITEM_OPTION_PAUSE = 16;
	private static final int ITEM_OPTION_STOP = 17;
	private static final int ITEM_OPTION_REWIND = 18;
	private static final int ITEM_OPTION_DELETE_DOWNLOAD = 19;

	/**
	 * Path given to both expanders built here, the in-memory one in onCreate and the one handed to
	 * the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Podcast30762/podcast_playlist_45";
	/**
	 * File name the playlist manager loads from and saves to. It is also put into the reload
	 * PendingIntent built by createPlayIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast30762_playlist.json";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86 400 000 ms, the oldest saved playlist accepted on a normal
	 * start or restart.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Returns null until refreshAdapter attaches an adapter. The cast holds because refreshAdapter
	 * only ever sets a PodcastListAdapter.
	 */
	private PodcastListAdapter getAdapter() {
		return (PodcastListAdapter)recyclerView.getAdapter();
	}

	//========================================================================
	// AUDIO SERVICE CONNECTION
	//========================================================================

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder audioServiceBinder) {
			// The binder exposes a reference to the running service, and the cast matches the
			// AudioService class bound in onStart. A null reference skips the playlist steps
			// below.
			audioService = (AudioService)((ServiceBinder)audioServiceBinder).serviceReference.get();
			audioBoundFlag = true;

			// Without a playlist yet, adoption and autoplay wait. refreshAdapter runs the autoplay
			// checks later, once the playlist arrives and the service is known.
			if((playlist != null) && (audioService != null)) {
				// Check service's playlist. If it has one and it's the same, use the service's playlist in the adapter instead.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this screen's playlist. When the service already holds an
				// equal playlist, its instance is used here so the current index and state stay in
				// step. A different playlist is left alone.
				if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
				}
				else {
					// Prefer the servicePlaylist here, in case there are local changes.
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);

						PodcastListAdapter adapter = getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The sync is restarted now that playback state can be read. The old task is
				// cancelled first so only one task reconciles at a time.
				if(cacheTask != null) {
					cacheTask.cancel(true);
				}
				cacheTask = new CacheSyncTask();
				if(cacheTask != null) {
					cacheTask.execute();
				}

				// A track requested by the launching intent wins over a generic pending autoplay.
				// Both are consumed here, so refreshAdapter won't start them a second time.
				if(autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// The menu is rebuilt so goto_current_track visibility is recalculated against the
			// newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// nulls it.
			audioBoundFlag = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder cacheServiceBinder) {
			// Selects the shared cache file and folds this screen's own cache file into it before
			// anything reads cache state.
			audioCacheService = (AudioCacheService)((ServiceBinder)cacheServiceBinder).serviceReference.get();
			cacheBoundFlag = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Podcast30762_cache.dat");

			// If playlist is the same as the service playlist, set autoplay.
			// This service can connect after the audio connection is established.
			if((audioService != null) && (playlist != null)) {
				if(playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			// The adapter may already exist without a cache source when the playlist arrived
			// before this binding completed.
			PodcastListAdapter adapter = getAdapter();
			if(adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			// Start cache sync task
			if(cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			if(cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBoundFlag = false;
			statusListener = null;

			PodcastListAdapter adapter = getAdapter();
			if(adapter != null) {
				adapter.setCacheSource((CacheSource)null);
			}
		}
	};

	//========================================================================
	// AUDIO SERVICE BROADCAST RECEIVER
	//========================================================================

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to events if this is the proper playlist.
			if(!isPlaylistPlaying()) {
				return;
			}

			if("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
				int type = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);

				// Every row is rebound so each one's play, pause and download controls reflect the
				// new service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the SeekBar position.
				if(seekBar != null) {
					// The position is written straight into the seek bar and formatted for the
					// time label. A missing extra gives 0.
					int position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
				// The error replaces the title label text and is kept in statusText, so it
				// survives recreation.
				String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
				if(message != null) {
					showStatusText(message);
				}
			}
		}
	}

	//========================================================================
	// AUDIO CACHE SERVICE BROADCAST RECEIVER
	//========================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update the download button
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			        "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

				if((uri != null) && (uri.length() > 0) && (playlist != null)) {
					playlist.indexOfUri(uri);
				}
			}
			else if("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

				if((uri != null) && (uri.length() > 0) && (playlist != null)) {
					// The toast only appears for files that belong to this playlist, since
					// indexOfUri returns -1 for any other uri.
					if(playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast30762.this, R.string.downloaded_file_deleted, Toast
								.LENGTH_LONG).show();
					}
				}
			}
			else if("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache is ready to use.
				String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");

				if(filename != null) {
					// A load of either the shared cache or this screen's own cache file may change
					// entry states. So the sync task is restarted and all rows are redrawn.
					if(filename.equals("audio_cache.dat") || filename.equals("Podcast30762_cache.dat")) {
						if(cacheTask != null) {
							cacheTask.cancel(true);
						}
						cacheTask = new CacheSyncTask();
						if(cacheTask != null) {
							cacheTask.execute();
						}

						// Update the download button
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

				// Empty messages are dropped instead of showing a blank toast.
				if((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast30762.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	//========================================================================
	// SET-RINGTONE BROADCAST RECEIVER
	//========================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//========================================================================
	// PLAYLIST MANAGER RECEIVER
	//========================================================================

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the playlist still held in the field, before it is replaced
				// below. The service is updated when it holds no playlist or one equal to the old
				// one.
				boolean setPlaylistOnService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

				// The repeat mode comes from the saved preference. The shuffle mode is read before
				// the field changes, so it carries over from the previous playlist or from the
				// service.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast30762_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Make sure the playlist is on the service
					setPlaylistOnService(playlist);

					refreshAdapter();

					// Only this branch asks for a save. expandPlaylist already requests
					// SAVE_AFTER_EXPANDING from the manager.
					savePlaylist();

					if(setPlaylistOnService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist is expandable and not loaded. Start expanding.
				expandPlaylist();
			}
			else if("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that no save is sent here and the
				// refresh animation stops even when the manager returned no playlist.
				boolean setPlaylistOnService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast30762_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Make sure the playlist is on the service
					setPlaylistOnService(playlist);

					refreshAdapter();

					if(setPlaylistOnService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}

					supportInvalidateOptionsMenu();
				}

				// If activity is still refreshing, stop it.
				stopRefreshAnimation();
			}
			else if("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds an enum constant name. valueOf throws
				// IllegalArgumentException for any other string.
				String status = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	//========================================================================
	// CACHE SYNC TASK
	//========================================================================

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
			super();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// A local copy keeps this thread's reference when onStop clears the field.
			AudioCacheService audioCacheService = Podcast30762.this.audioCacheService;
			boolean changed = false;

			// Runs on a worker thread and reads the playlist and audioService fields directly.
			// With no playlist or no cache service nothing is checked and false is returned.
			if((playlist != null) && (audioCacheService != null)) {
				// Without external storage, keepFiles is false and every existence check below
				// fails. Pinned entries get unpinned and DOWNLOADED entries reset to NONE.
				boolean keepFiles = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				if(audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, isSamePlaylist is false. The
					// current-item status repairs further down are then skipped for every row, and
					// any PLAYING or STREAMING row is set to STOPPED.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int max = playlist.size();
					// isCancelled is checked on each pass, so onStop or a restart ends the loop
					// between items.
					for(int position = 0; (position < max) && !isCancelled(); position++) {
						AudioItem item = playlist.getItem(position);
						if(item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// Go through and update the cache status of all cached files
						if(audioCacheService.isItemCached(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// A pinned entry whose file is gone is unpinned. A DOWNLOADED entry
							// becomes pinned when its file exists and drops to NONE when it
							// doesn't. Example: DOWNLOADED with the file present becomes pinned
							// and sets changed to true.
							if(cacheItem.pinned) {
								boolean exists = keepFiles && cachedFileExists(audioCacheService, cacheItem.fileName);
								if(!exists) {
									audioCacheService.setItemPinned(uri, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = keepFiles && cachedFileExists(audioCacheService, cacheItem.fileName);
								if(exists) {
									audioCacheService.setItemPinned(uri, true);
								}
								else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Download the queued ones if auto-download is on and they are downloadable
							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads start only when auto-download is allowed and the
							// item is remote and not a live stream.
							if(autoDownload && (status == CacheItem.CacheState.QUEUED)) {
								if(item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.downloadFile(item.uri, false);
								}
							}
							// Update the status of items that are no longer actually playing or streaming
							else if((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
								// A row left in PLAYING or STREAMING is set to STOPPED unless it
								// is the service's current item in this same playlist.
								if(!isSamePlaylist || !isCurrentItem) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Make sure play, pause, and stop states are properly set for the current track.
						if(isSamePlaylist && isCurrentItem) {
							// Streaming versus local playback picks STREAMING or PLAYING. A
							// stopped current item keeps whatever state it had.
							if(audioService.isPlaying()) {
								if(audioService.isStreaming()) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if(audioService.isPaused()) {
								audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// AudioService isn't available. Just sync the cache, but skip any status updates that would
					// require interrogating AudioService.
					int max = playlist.size();
					for(int position = 0; (position < max) && !isCancelled(); position++) {
						AudioItem item = playlist.getItem(position);
						if(item == null) {
							continue;
						}

						String uri = item.uri;
						if(audioCacheService.isItemCached(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// Same file reconciliation as the branch above. Each continue skips
							// the changed flag when an entry needs no update.
							if(cacheItem.pinned) {
								boolean exists = keepFiles && cachedFileExists(audioCacheService, cacheItem.fileName);
								if(exists) {
									continue;
								}
								audioCacheService.setItemPinned(uri, false);
							}
							else {
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean exists = keepFiles && cachedFileExists(audioCacheService, cacheItem.fileName);
								if(exists) {
									audioCacheService.setItemPinned(uri, true);
								}
								else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			// True when any entry was touched. onPostExecute uses it to decide whether the list
			// needs redrawing.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Update the adapter display if anything changed.
			if(!isCancelled() && changed) {
				if(recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//========================================================================
	// FIELDS
	//========================================================================

	// Pending permission request parameters
	private int pendingPermissionType = -1;
	/**
	 * Both pending values use -1 for "no request". They carry the sound type and list position
	 * across the rationale dialog, the system settings screen and the permission callback.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Static, so it is shared by every instance. populateContextMenu offers the download entries
	 * only when it is true.
	 */
	private static boolean downloadEnabled;
	private boolean shareEnabled;

	/**
	 * -1 means not resolved yet. onCreate fills it from AppUtils.getThemeColor.
	 */
	int themeColor = -1;

	private Playlist playlist;
	/**
	 * -1 means no requested track. It is set from the launching intent and reset to -1 once a
	 * track is started or skipped.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the track resources describe a playlist that needs expanding. It chooses between the
	 * manager path and the in-memory build, and decides whether onStop saves and onRestart reloads
	 * or expands.
	 */
	private boolean playlistExpandable;

	/**
	 * Last status message, kept so onSaveInstanceState can store it and onCreate can show it
	 * again.
	 */
	private String statusText;

	private int toolbarColor;

	//========================================================================
	// BASIC ACTIVITY METHODS
	//========================================================================

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30762_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30762_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		boolean startGettingTrackInfo = false;        // Whether track info was being retrieved before the restart.

		// ---------- RESTORE INSTANCE STATE ----------

		if(savedInstanceState != null) {
			// Restores the dialog, refresh and playlist state written by onSaveInstanceState. The
			// keys must match the ones used there.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending track means a track-info fetch was running. When the progress dialog
			// is restored, onPrepareDialog starts that fetch again.
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null) {
				startGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				showStatusText(statusText);
			}

			startRefreshWhenServiceReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// ---------- PROCESS INTENT ----------

		Intent intent = this.getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreation after a rotation does not
		// trigger autoplay a second time.
		if((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// ---------- LOAD PLAYLIST ----------

		pendingAutoPlay = false;

		// Check to see whether a playlist load or expand operation was in progress.
		if(!Podcast30762_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30762_track_types, R.array.Podcast30762_track_files);
			if(playlistExpandable) {
				refreshActionReady = true;

				// On initial startup, when track info has not been retrieved, accept a cached playlist up to a day old.
				long maxAge = (!showingTrackInfo && !startGettingTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L;

				loadPlaylist(maxAge);
			}
			else {
				// Create the playlist in memory from resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_NAME;
				expander = expander.withResources(this, R.array.Podcast30762_track_files, R.array.Podcast30762_track_titles, R.array
						.Podcast30762_track_descriptions, R.array.Podcast30762_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.solneria.paraninewsongs.Podcast30762_Episode";

				// This playlist is never saved by onStop or reloaded by onRestart, because
				// playlistExpandable is false on this path.
				playlist = expander.build();

				refreshAdapter();
			}
		}
		else {
			// Trust the saved state if available; otherwise read it again
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30762_track_types, R.array.Podcast30762_track_files);
				refreshActionReady = playlistExpandable;
			}

			// A running expand keeps its animation, and its result arrives later through
			// PlaylistManagerReceiver.
			if(Podcast30762_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up a banner ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static AndromoActivity.ActivityThemeChecker parentHelper = new AndromoActivity.ActivityThemeChecker();

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private TextView titleView;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// The view is inflated fresh each time the dialog is created, and onPrepareDialog
			// fills it. Both OK and cancel clear showingTrackInfo, so a recreated activity won't
			// show the dialog again.
			case DIALOG_TRACK_INFO: {
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Cancelling the progress dialog cancels the fetch and removes the dialog. The
				// next showDialog then builds a new one, and onPrepareDialog starts a new fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO) {
			// Fields are filled only while showingTrackInfo is set. Each section's heading, rule
			// and text are shown together when the value is non-empty and set to GONE otherwise.
			if(showingTrackInfo && (infoView != null)) {
				TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// A null or empty title falls back to the track_has_no_title string.
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast metadata
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			// onPrepareDialog runs on every showDialog, so each time this dialog appears a fetch
			// starts for pendingTrack. With no pending track the dialog is removed on the next
			// handler turn.
			final AudioItem track = pendingTrack;
			if(track != null) {
				if(track.type.isLiveStream()) {
					// Live streams: read the stream's metadata, unless it already failed for this URI.
					if(isNewBadHtml(track.uri)) {
						pendingTrack = track;
						// Both callbacks go through showTrackInfo, which clears the task and swaps
						// the progress dialog for the info dialog on the handler's thread.
						Downloader shoutcastTask = new Downloader(new Downloader.DownloadListener() {
							@Override
							public void onResult(DownloadResult result) {
								showTrackInfo(track, result);
							}

							@Override
							public void onStatus(String html, int code) {
								// Only codes -3 and -1 keep the HTML in lastBadHtml.
								if((code == -3) || (code == -1)) {
									lastBadHtml = html;
								}
								showTrackInfo(track, DownloadResult.empty());
							}
						});
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, DownloadResult.empty());
					return;
				}

				pendingTrack = track;
				StreamInfoTask.Listener tagListener = new StreamInfoTask.Listener() {
					@Override
					public void onFileInfoLoadError(IOException e) {
						// A load error is treated as a result with no tags.
						onFileInfoLoaded(null);
					}

					@Override
					public void onFileInfoLoaded(DownloadResult tags) {
						infoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						// A non-empty tag title replaces the item's title. With no tags, album,
						// artist and year become empty strings, and the description always comes
						// from the item.
						if((tags != null) && (tags.songTitle != null) && (tags.songTitle.length() > 0)) {
							trackInfoTitle = tags.songTitle;
						}
						else {
							trackInfoTitle = track.title;
						}
						trackInfoAlbum = (tags != null) ? tags.album : "";
						trackInfoArtist = (tags != null) ? tags.artist : "";
						trackInfoYear = (tags != null) ? tags.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;

						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				// Assets are read through a file descriptor; any other non-live track is read from
				// its uri by StreamInfoTask.
				if(track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					infoTask = assetTask;
					try {
						String uri = track.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". With a
						// null or empty folder the uri is opened as is.
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch(IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;
						// Posted rather than run inline, so the progress dialog is removed only
						// after onPrepareDialog has returned.
						if(handler != null) {
							// Show what is known about the track without tags.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setTrackInfo(track, null);
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask urlTask = new StreamInfoTask(tagListener);
				infoTask = urlTask;
				urlTask.execute(new String[]{track.uri});
				return;
			}

			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is kept only when shareMenuVisible is set, and is then forced into the
		// toolbar with its icon. Otherwise it is removed.
		if(shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured only when the refresh action is wanted. A refresh that
		// started before the menu existed gets its animation now, through
		// startRefreshWhenServiceReady.
		if(refreshActionReady) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startRefreshWhenServiceReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show "Go to current episode" only if the current Playlist is the same as the displayed one.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			boolean show = false;
			if((playlist != null) && (audioService != null)) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if(isSamePlaylist && (index != -1)) {
					show = true;
				}
			}

			item.setVisible(show);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type passed in setSoundWithPermission, so each case maps
		// back to its sound. The track comes from pendingPermissionTrack, and both pending values
		// are reset after the switch whatever the outcome.
		switch(requestCode) {
			case SET_RINGTONE_PERMISSIONS_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE: {
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_PERMISSIONS_REQUEST_CODE: {
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionTrack, SOUND_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system write-settings screen, a granted permission lets the stored
		// request continue into the storage-permission step. Otherwise the request is dropped.
		if(requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Intent intent;
		switch(item.getItemId()) {
			// Repeat and shuffle choices act only when a playlist exists. With no playlist,
			// handled stays false and super receives the item.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if(playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if(playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh: {
				// Saving the scroll position first lets refreshAdapter return to it when the
				// expanded playlist arrives.
				saveScrollPosition();

				// Start/restart playlist expanding
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast",  "Refresh",  "Podcast30762");

				handled = true;
				break;
			}
			case R.id.share: {
				String shareText = "";

				// If a track has actually been chosen by the user, then allow sharing of title and link. Otherwise
				// share the app's name.
				if((audioService != null) && audioService.isActive()) {
					// Example: a now-playing text T gives listening_to(T), then a space and the
					// current item's uri. When the text equals the no_track string, only the uri
					// is shared.
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0)) {
						if(!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
					}

					// Append URI
					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildShareText(playlist.getCurrentItem());
				}

				// If no shareable text is supplied, then share the app's name.
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// The screen's playlist index is only meaningful when the service plays this same
				// playlist, so both conditions are needed.
				boolean isSamePlaylist = (playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				int index = ((playlist != null) && (audioService != null)) ? playlist.getCurrentIndex() : -1;
				if(isSamePlaylist && (index != -1)) {
					intent = new Intent(this, Podcast30762_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX",  index);

					// The episode screen gets the playlist through
					// Podcast30762_PlaylistManager.setCurrentPlaylist. The intent carries only the
					// index.
					Podcast30762_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					// Stop is sent to the service as its own stop action through startService,
					// rather than called directly.
					intent = new Intent(audioService.getStopAction(), null, Podcast30762.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The position is saved on every pause, so the list returns to the same episode after a
		// refresh or restart.
		saveScrollPosition();

		configChanging = false;
	}

	@Override
	public void onDestroy() {
		// A running track-info fetch is cancelled and dropped together with the activity.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// A playlist that was expanded but not saved is expanded again, and a saved one is
		// reloaded with the one-day limit. Any other status leaves the current playlist as it is.
		if(playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Podcast30762_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change. onPause clears the flag again.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Track info
		if(pendingTrack != null) {
			// Only a pending track is saved. Its presence tells onCreate that a fetch was in
			// progress.
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view. When no info dialog is showing, the
		// key is not written and onCreate falls back to 0.
		if(showingTrackInfo && (infoView != null)) {
			View view = infoView.findViewById(R.id.scrollview);
			if(view != null) {
				infoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh animation state and refresh button
		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenServiceReady);
		outState.putBoolean("NeedRefreshAction", refreshActionReady);

		// Playlist is expandable
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Playlist status text
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play-mode preference is read again on every start.
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// audioBindRequested prevents a second bindService while the first connection is still
		// pending. onStop clears both flags after unbinding.
		if(!audioBoundFlag && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBoundFlag && !cacheBindRequested) {
			cacheBindRequested = true;

			// The intent uses the application context. The service is started as well as bound, so
			// it keeps running after onStop unbinds.
			Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBoundFlag && (audioCacheService != null)) {
			// Re-set the current cache
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Podcast30762_cache.dat");
		}

		// Set up cache broadcast receiver
		if(cacheReceiver == null) {
			// Each receiver is created and registered once per start. onStop unregisters it and
			// nulls the field, so the next onStart registers it again.
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Set up audioService broadcast receiver
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up setRingtone broadcast receiver
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up playlist broadcast receiver
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int muted) {
		// A vibrant value of -1 leaves toolbarColor at its previous value.
		if(vibrant != -1) {
			toolbarColor = vibrant;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// If the playlist is expandable, then save it.
		if(playlistExpandable) {
			if(!Podcast30762_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Drop the sync task
		if(cacheTask != null) {
			// Cancelled before the services are unbound. The task's isCancelled check ends its
			// loop at the next item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service connection
		if(audioBoundFlag || audioBindRequested) {
			unbindService(audioConnection);
			audioBoundFlag = false;
			audioBindRequested = false;
		}

		// The adapter loses its cache source before the service reference is dropped, so rows stop
		// reading cache state from an unbound service.
		PodcastListAdapter adapter = getAdapter();
		if(adapter != null) {
			adapter.setCacheSource((CacheSource)null);
		}

		// Runs before audioCacheService is nulled below, so the service's changes can still be
		// written.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbind the cache service if present
		if(cacheBoundFlag || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBoundFlag = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Drop the broadcast receiver(s)
		if(cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again on next use.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ---------- ON-CLICK LISTENERS ----------

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Play always hands this playlist to the service and starts at the playlist's
					// current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;

					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast30762.this, audioService.getClass());
					intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast",  "Play",  "Podcast30762");
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast30762.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast30762.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
				// If there's a player with this playlist in it, send the appropriate action. Otherwise, just step
				// to the prev item in the playlist.
				if(isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast30762.this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {
				// If there's a player with this playlist in it, send the appropriate action. Otherwise, just step
				// to the next item in the playlist.
				if(isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Podcast30762.this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current mode and
				// shows a toast naming the new state. Only the playlist field changes.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
				// is no playlist. setRepeatMode also stores the choice.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items are added with the list position as item id and the action as group id, so
		// index is the episode's position in the playlist.
		int index = item.getItemId();
		if(index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch(groupId) {
			// Set ringtone
			case SET_RINGTONE_PERMISSIONS_REQUEST_CODE: {
				// Setting a sound first needs write-settings access. Without it, the request is
				// stored and the system settings screen is offered before continuing.
				if(pendingRingtoneRequest) {
					if(canWriteSettings()) {
						setSoundWithPermission(SET_RINGTONE_PERMISSIONS_REQUEST_CODE,  index);
					}
					else {
						requestWriteSettings(SET_RINGTONE_PERMISSIONS_REQUEST_CODE,  index);
					}
				}
				break;
			}

			// Set notification sound
			case SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE: {
				if(pendingNotificationRequest) {
					if(canWriteSettings()) {
						setSoundWithPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE,  index);
					}
					else {
						requestWriteSettings(SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE,  index);
					}
				}
				break;
			}

			// Set alarm sound
			case SET_ALARM_PERMISSIONS_REQUEST_CODE: {
				if(pendingAlarmRequest) {
					if(canWriteSettings()) {
						setSoundWithPermission(SET_ALARM_PERMISSIONS_REQUEST_CODE,  index);
					}
					else {
						requestWriteSettings(SET_ALARM_PERMISSIONS_REQUEST_CODE,  index);
					}
				}
				break;
			}

			// Share
			case ITEM_OPTION_SHARE: {
				if(shareEnabled) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if(item2 != null) {
							String shareText = buildShareText(item2);
							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Download and play file
			case ITEM_OPTION_PLAY_DOWNLOAD: {
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if((item2 != null) && item2.isRemote() && !item2.type.isLiveStream()) {
						// The PendingIntent lets playback of this episode start once the download
						// finishes. It goes to the cache service with autoplay set, directly when
						// bound or as an intent extra otherwise.
						int code = RequestCodes.next();
						PendingIntent downloadIntent = Podcast30762.createPlayPendingIntent(this, playlist, index, item2.title, code);

						if(downloadIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.startDownload(item2.uri, false, true, downloadIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", downloadIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast",  "Play",  "Podcast30762");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,  Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Download file
			case ITEM_OPTION_DOWNLOAD: {
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if((item2 != null) && item2.isRemote() && !item2.type.isLiveStream()) {
						// If the cache service isn't bound, then do it with an intent.
						if(audioCacheService != null) {
							audioCacheService.downloadFile(item2.uri, false);
						}
						else {
							Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item2.uri);
							intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case ITEM_OPTION_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service. Without it, this choice does nothing.
				if((playlist != null) && (audioCacheService != null)) {
					AudioItem item2 = playlist.getItem(index);
					if(item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}

			case ITEM_OPTION_STREAM:   // When auto-download is on, this item means "stream instead"
			case ITEM_OPTION_PLAY: {
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast",  "Play",  "Podcast30762");
				break;
			}

			// Pause
			case ITEM_OPTION_PAUSE: {
				if((audioService != null) && (playlist != null)) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only when the selected row is the current episode of the
					// playlist the service holds.
					boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(index);
					if(isCurrent) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);

						Intent intent = new Intent(audioService.getPauseAction(), null, Podcast30762.this, audioService.getClass());
						startService(intent);
					}
				}

				break;
			}

			// Stop
			case ITEM_OPTION_STOP: {
				if((audioService != null) && (playlist != null)) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(index);
					if(isCurrent) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);

						Intent intent = new Intent(audioService.getStopAction(), null, Podcast30762.this, audioService.getClass());
						startService(intent);
					}
				}

				break;
			}

			// Rewind
			case ITEM_OPTION_REWIND: {
				if((audioService != null) && (playlist != null)) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the current episode the player seeks to 0 and the saved progress is
					// cleared. For any other episode only the cache's progress is cleared, which
					// needs the cache service.
					boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(index);

					boolean updateSelection = false;
					if(isCurrent) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						audioService.seekTo(0);

						if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index),  0);
						}

						updateSelection = true;
					}
					else {
						if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index),  0);
							updateSelection = true;
						}
					}

					if(updateSelection) {
						// Update the list contents
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete downloaded file
			case ITEM_OPTION_DELETE_DOWNLOAD: {
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if(item2 != null) {
						// Deletion goes through an intent when the cache service isn't bound and
						// directly otherwise. The resulting DELETED broadcast shows a toast.
						if(audioCacheService == null) {
							Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item2.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteFile(item2.uri);
						}
					}
				}
				break;
			}

			// Track information
			case ITEM_INFORMATION: {
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if(item2 != null) {
						// The track is kept in pendingTrack, and onPrepareDialog for the progress
						// dialog starts the fetch.
						pendingTrack = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		// An invalid position adds nothing to the menu.
		if((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Nothing else to display without cache info
			if(audioCacheService != null) {
				// This branch covers remote episodes that are not local files and have no cache
				// entry. Every other episode uses the else branch further down.
				if((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasCacheEntry(item.uri)) {
					if(downloadEnabled) {
						CacheItem.CacheState state;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing. Download-and-play also requires that it is not streaming.
						// Example: a STOPPED item gets both entries.
						boolean canDownload = (audioCacheService != null) && (
								(state = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.QUEUED) && (
								state != CacheItem.CacheState.DOWNLOADING) && (
								state != CacheItem.CacheState.DOWNLOADED) && (
								state != CacheItem.CacheState.PLAYING);
						if(canDownload) {
							// Offer to play the downloaded version
							if(audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(ITEM_OPTION_PLAY_DOWNLOAD, position, 0,  R.string.audio_context_menu_download_and_play);
							}

							menu.add(ITEM_OPTION_DOWNLOAD, position, 0,  R.string.audio_context_menu_download);
						}
					}

					// Offer to cancel an in-process download
					boolean isDownloading = (audioCacheService != null) && (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
					if(isDownloading) {
						menu.add(ITEM_OPTION_CANCEL_DOWNLOAD, position, 0,  R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState state;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean notCachedNotPlaying = (audioCacheService != null) && (
							(state = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.STREAMING) && (
							state != CacheItem.CacheState.DOWNLOADING) && (
							state != CacheItem.CacheState.DOWNLOADED) && (
							state != CacheItem.CacheState.PLAYING);
					if(notCachedNotPlaying) {
						// Offer to stream the track without downloading it.
						menu.add(ITEM_OPTION_STREAM, position, 0,  R.string.audio_context_menu_stream);
					}

					// Pause
					boolean isSamePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(position);
					// Pause needs the row to be current in the service's playlist with the service
					// playing. Stop also appears while paused, and rewind when the service
					// position is past 0.
					if(isCurrent && audioService.isPlaying()) {
						menu.add(ITEM_OPTION_PAUSE, position, 0,  R.string.audio_context_menu_pause);
					}

					// Stop or rewind if this is really the current playlist item.
					if(isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(ITEM_OPTION_STOP, position, 0,  R.string.audio_context_menu_stop);

						// Rewind position if it's greater than zero.
						if((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(ITEM_OPTION_REWIND, position, 0,  R.string.audio_context_menu_rewind);
						}
					}
					// Offer rewind if the saved position is > 0.
					else if(audioCacheService.getCachedSize(item.uri) > 0) {
						menu.add(ITEM_OPTION_REWIND, position, 0,  R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean isSamePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(position);
					// Here the playback state comes from the playlist's state field. Example: a
					// current row in Preparing gets Play, Pause and Stop.
					AudioService.PlaybackState playbackState = playlist.state;

					if(!isCurrent || (playbackState != AudioService.PlaybackState.Playing)) {
						menu.add(ITEM_OPTION_PLAY, position, 0,  R.string.audio_context_menu_play);
					}

					if(isCurrent) {
						// Pause only if currently playing
						if((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
							menu.add(ITEM_OPTION_PAUSE, position, 0,  R.string.audio_context_menu_pause);
						}

						// Stop if anything but stopped
						if(playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(ITEM_OPTION_STOP, position, 0,  R.string.audio_context_menu_stop);
						}

						// Rewind position if it's greater than zero.
						if((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(ITEM_OPTION_REWIND, position, 0,  R.string.audio_context_menu_rewind);
						}
					}
					else if((item != null) && (audioCacheService.getCachedSize(item.uri) > 0)) {
						menu.add(ITEM_OPTION_REWIND, position, 0,  R.string.audio_context_menu_rewind);
					}

					// If the file is cached, offer to delete it
					if((item != null) && audioCacheService.hasCacheEntry(item.uri)) {
						menu.add(ITEM_OPTION_DELETE_DOWNLOAD, position, 0,  R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is offered for every valid row when sharing is enabled, whether or not the
			// cache service is bound.
			if(shareEnabled) {
				menu.add(ITEM_OPTION_SHARE, position, 0,  R.string.audio_context_menu_share);
			}
		}
	}

	// ---------- REPEAT AND SHUFFLE METHODS ----------

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		if(mode == null) {
			// Order of preference: the screen's playlist, then the service, then SEQUENTIAL.
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// setRepeatMode keeps the chosen mode in this preference; OFF until one is chosen.
	private Playlist.RepeatMode getRepeatModeDefault() {
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	// ---------- REPEAT AND SHUFFLE METHODS (END)----------

	int infoScrollY;
	/**
	 * Track-info dialog state, saved and restored across recreation so the dialog reappears with
	 * the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Written from the metadata download callback and compared in isNewBadHtml before a
	 * live-stream fetch.
	 */
	volatile String lastBadHtml;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private View infoView;

	// Not serialized
	AudioItem pendingTrack;
	/**
	 * pendingTrack and infoTask are set while a track-info fetch runs. Each completion or cancel
	 * path in this class clears both.
	 */
	TrackInfoTask infoTask;

	private void refreshAdapter() {
		if(recyclerView == null) {
			return;
		}

		// Attach adapter
		if(recyclerView.getAdapter() == null) {
			// The first call attaches a new adapter with the current cache service, which may
			// still be null. Later calls swap the playlist into the same adapter.
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30762));
		}

		// Reuse adapter
		else {
			PodcastListAdapter adapter = getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if((playlist != null) && (audioService != null)) {
			// Example: autoPlayTrack 3 while the service already plays or prepares this playlist
			// means no restart, and autoPlayTrack resets to -1. pendingAutoPlay starts track 0
			// only when the service is preparing, or paused on another playlist.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts unless this playlist is already playing or preparing. The
				// requested track is cleared either way.
				if(!samePlaylist || !(audioService.isPlaying() || audioService.isPreparing())) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(pendingAutoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}

			pendingAutoPlay = false;
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Reads the position saved by saveScrollPosition from this activity's private preferences. The
	 * default is 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int firstPosition = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}

	private void saveScrollPosition() {
		if(layoutManager != null) {
			// The first fully visible row is saved, and NO_POSITION, meaning nothing is fully
			// visible, becomes 0.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstPosition);

					// Also save the playlist's state and position.
					if(playlist != null) {
						prefsEditor.putString("playerState",  playlist.state.name());
						prefsEditor.putInt("currentTrack",  playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes further into the background.
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions are ignored. Otherwise the playlist is published to the manager and
		// the episode screen launch goes through AdManager.showInterstitial with an AdLoadAction
		// wrapping the intent.
		if(position < 0) {
			return;
		}

		// Start the episode activity
		Intent intent = new Intent(this, Podcast30762_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX",  position);

		Podcast30762_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoadAction onAdClick = new AdLoadAction(this, intent);
		AdManager.showInterstitial(this, onAdClick);
	}

	private void playTrackAt(int position) {
		if(playlist != null) {
			// The index is set on the playlist first, then the adapter supplies the item. The play
			// command goes out only when both the item and the service exist.
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PodcastListAdapter adapter1 = getAdapter();
		if(adapter1 != null) {
			item = (AudioItem)adapter1.getItem(position);
		}

		if((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast30762.this, audioService.getClass());
			intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", position);

			// Resume from the saved position, if any.
			if(audioCacheService != null) {
				// The value getCachedSize returns for the uri is sent as SEEK_TO when it is zero
				// or more. A negative value sends no seek.
				int currentPos = audioCacheService.getCachedSize(item.uri);
				if(currentPos >= 0) {
					intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", currentPos);
				}
			}

			startService(intent);

			titleView = null;

			// If the connection was lost, the same play intent is used to bind again, and
			// onServiceConnected then repeats adoption and autoplay.
			if(!audioBoundFlag) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setPlaylistOnService(Playlist playlist) {
		if((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null) {
				Playlist.prepare();

				// The block runs whenever the service holds a different object than the new
				// playlist; an identical object needs no remapping.
				if(servicePlaylist != playlist) {
					// An unrelated service playlist stops here without touching the service.
					if(!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Example: the service playlist's index 2 no longer matches the service's
					// current item, so that item is looked up in the new playlist by identity,
					// then by uri. If neither finds it, the index stays -1 and the current index
					// is left unchanged.
					int index = servicePlaylist.getCurrentIndex();

					// If the service's current track has changed, look up the playing item in the new playlist.
					if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if(playingItem != null) {
							index = playlist.indexOf(playingItem);

							if(index == -1) {
								index = playlist.indexOfUri(playingItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if(playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so its rows show the live
				// state.
				playlist.state = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	// ---------- UTILITY METHODS ----------

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Called from download callbacks. The dialog changes are posted to the handler so they run
		// on the handler's thread.
		infoTask = null;
		pendingTrack = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, result);

					infoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;

		// Identity check: only a result other than the object DownloadResult.empty() returns adds
		// stream data. Example: a song title S gives the item title, two line separators, then S.
		// A status of 0 reports offline and any other value online.
		if((result != null) && (result != DownloadResult.empty())) {
			String CRLF = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + CRLF + CRLF + result.getSongTitle() : item.title;

			shoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += CRLF +
			             getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			shoutcast += CRLF + getString(R.string.metadata_peak_listeners, result.peakListeners);
			shoutcast += CRLF + getString(R.string.metadata_max_listeners, result.maxListeners);
			shoutcast += CRLF + getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;

		// Stream info never carries artist, album or year, so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	private void setTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void startRefreshAnimation() {
		// Defer the refresh animation until there's an action item for it.
		boolean isStartRefreshNeeded = false;
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			isStartRefreshNeeded = true;
		}

		// Remembered so onCreateOptionsMenu, and a recreated activity through saved state, can
		// start the animation once the item exists.
		startRefreshWhenServiceReady = isStartRefreshNeeded;
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startRefreshWhenServiceReady = false;
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant, so true is returned.
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, so ringtones aren't refused on
		// that basis.
		if(telephonyManager == null) {
			hasTelephony = true;
		}
		else {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	@SuppressWarnings("RedundantIfStatement")
	private boolean isPlaylistPlaying() {
		// True whenever the service holds an equal playlist, whether it is playing, paused or
		// stopped.
		if((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

			if(isSamePlaylist) {
				return true;
			}
		}

		return false;
	}

	private boolean cachedFileExists(AudioCacheService audioCacheService, String filePath) {
		// Null or empty names count as missing. Other names are resolved through the cache
		// service's getFilePath.
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private String getSoundTypeName(int type) {
		int titleId;
		// Any type other than the three sound constants throws IllegalArgumentException.
		switch(type) {
			case SOUND_TYPE_RINGTONE: {
				titleId = R.string.ringtone;
				break;
			}
			case SOUND_TYPE_NOTIFICATION: {
				titleId = R.string.notification_sound;
				break;
			}
			case SOUND_TYPE_ALARM: {
				titleId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(titleId);
	}

	private void requestWriteSettings(int type, int index) {
		// Stored before the dialog so onActivityResult can resume the request. Both the negative
		// button and cancel clear it.
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										switch(which) {
											case DialogInterface.BUTTON_POSITIVE: {
												Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												// Opens the write-settings page for this package.
												// The result comes back with
												// REQUEST_CODE_CAN_WRITE_SETTINGS.
												permissionIntent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
												startActivityForResult(permissionIntent, REQUEST_CODE_CAN_WRITE_SETTINGS);
												break;
											}
											case DialogInterface.BUTTON_NEGATIVE:
											default: {
												pendingPermissionType = -1;
												pendingPermissionTrack = -1;
												break;
											}
										}
									}
								}, new DialogInterface.OnCancelListener() {
									                 @Override
									                 public final void onCancel(DialogInterface dialog) {
										                 pendingPermissionType = -1;
										                 pendingPermissionTrack = -1;
									                 }
								                 }
		);
	}

	private void setSoundWithPermission(int type, int index) {
		// Stored first so the permission callback knows which track and sound type to use.
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		if(ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog explains first, and its OK button makes the
			// request with pendingPermissionType as the request code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface
						                .OnClickListener() {
					                                @Override
					                                public final void onClick(DialogInterface dialog, int which) {
														switch(which) {
															case DialogInterface.BUTTON_POSITIVE: {
																ActivityCompat.requestPermissions(
																		Podcast30762.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
																break;
															}
															case DialogInterface.BUTTON_NEGATIVE:
															default: {
																pendingPermissionType = -1;
																pendingPermissionTrack = -1;
																break;
															}
														}
													}
												}, new DialogInterface.OnCancelListener() {
													                 @Override
													                 public final void onCancel(DialogInterface dialog) {
																		 pendingPermissionType = -1;
																		 pendingPermissionTrack = -1;
													                 }
												                 }
				);
				return;
			}

			// Storage permission not currently granted. Just request it.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Permission has been granted.
		switch(type) {
			case SET_RINGTONE_PERMISSIONS_REQUEST_CODE: {
				setAsSound(index, SOUND_TYPE_RINGTONE);
				break;
			}
			case SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE: {
				setAsSound(index, SOUND_TYPE_NOTIFICATION);
				break;
			}
			case SET_ALARM_PERMISSIONS_REQUEST_CODE: {
				setAsSound(index, SOUND_TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			// Only the playlist changes. Unlike setRepeatMode, the service and preferences are not
			// updated.
			playlist.shuffleMode = shuffleMode;
		}

		// Display the message
		if((message != null) && (message.length() > 0)) {
			// One Toast is reused, so repeated taps update a single toast instead of creating a
			// new one each time.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set if playlist is playing...
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Ditto if playlist is not playing.
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the last repeatMode
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		// Written to the same preferences file and key that getRepeatModeDefault reads, so later
		// loaded or expanded playlists start with this mode.
		prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE",  repeatMode.name());
				editor.commit();
			}
		}

		// Display the message
		if((message != null) && (message.length() > 0)) {
			if((message != null) && (message.length() > 0)) {
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	// Asks permission to do a protected operation.
	private void showPermissionRationale(String message,
	                                     DialogInterface.OnClickListener listener,
	                                     DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both OK and Cancel, and callers switch on which button was
		// pressed.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private int seekPositionA = 0xdfffffff;
	private int seekPositionB = 0xdfffffff;

	// Whether the URI differs from the last one whose info could not be read.
	private boolean isNewBadHtml(String fileName) {
		return (fileName != null) && !fileName.equals(lastBadHtml);
	}

	/**
	 * The bound flags are set in the connection callbacks, and the requested flags when
	 * bindService is called. So onStop unbinds even if the connection never arrived.
	 */
	private boolean audioBoundFlag;
	private boolean audioBindRequested = false;
	private boolean cacheBoundFlag;
	private boolean cacheBindRequested;

	private Toast toast = null;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private CacheSource statusListener;

	private boolean configChanging;
	/**
	 * Only one sync task is kept, and each restart cancels the previous one.
	 */
	private CacheSyncTask cacheTask;

	private LocalBroadcastManager localBroadcastManager;

	// Audio broadcast receiver
	private AudioServiceReceiver audioServiceReceiver;

	// Cache broadcast receiver
	private AudioCacheServiceReceiver cacheReceiver;

	// Ringtone setter broadcast receiver
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist manager broadcast receiver
	private PlaylistManagerReceiver playlistReceiver;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Each run flips the time label between visible and invisible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private boolean shareMenuVisible = false;
	private boolean timeBlinkVisible = false;
	private boolean startRefreshWhenServiceReady;

	private MenuItem refreshMenuItem;
	private boolean refreshActionReady;

	private TextView timeCurrentView;
	private SeekBar seekBar;

	// Progress updater
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and time label from the service, and reposts itself every 1000 ms while
	 * playing. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();

					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * With flags 0, an existing PendingIntent for an equal intent and the same request code is
	 * returned with its old extras. So the request code is what separates one episode's play
	 * intent from another's.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
	                                            Playlist playlist, int index, String title,
	                                            int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int index,
	                               String title) {
		// Targets the audio service's PLAY action with the track index, player type, playlist id
		// when known, the manager prefix and an optional title.
		Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY",
				null, context, AudioService.class);
		intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

		if(playlist != null) {
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID",
					playlist.id);
		}
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast30762_PlaylistManager.getActionPrefix());
		if((title != null) && !title.isEmpty()) {
			intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
		}

		// Lets the audio service reload the playlist before playing.
		Intent playlistIntent = Podcast30762_PlaylistManager.createLoadIntent(
				context, PLAYLIST_FILENAME);
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));
		return intent;
	}

	private String buildShareText(AudioItem item) {
		String shareText = "";
		if(item != null) {
			String title = item.title;

			if((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;

				boolean hasArtist   = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum    = ((album != null) && (album.length() > 0));
				boolean hasDate     = ((date != null) && (date.length() > 0));

				// Append "(artist, album, date)" with whatever parts are present
				if(hasArtist || hasAlbum || hasDate) {
					// Example: title T with album B and no artist or date gives "T (B)". With
					// artist A and a date it gives "T (A, formatted date)", and with only a date,
					// "T (formatted date)".
					String text = title + " (";
					if(hasArtist) {
						text = text + artist;
						if(hasAlbum) {
							text = text + ", " + album;
						}
						if(hasDate) {
							Date parsedDate = DateParser.parse(date);
							text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(!hasAlbum) {
						if(hasDate) {
							Date parsedDate = DateParser.parse(date);
							text = text + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						text = text + album;
						if(hasDate) {
							Date parsedDate = DateParser.parse(date);
							text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = text + ")";
				}

				// Inside this branch the title is non-empty, so the uri always follows it after a
				// space.
				shareText = ((title.length() > 0) ? title + " " : title) + item.uri;
			}
			else {
				// With no title only the uri is shared. With neither, an empty string goes into
				// listening_to.
				if((item.uri != null) && (item.uri.length() > 0)) {
					shareText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	private boolean pendingRingtoneRequest = false;
	private boolean pendingNotificationRequest = false;
	private boolean pendingAlarmRequest = false;

	private void setAsSound(int index, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and for ringtones only, telephony. Each failure shows a toast and stops.
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null) {
					// Do not allow live streams to be set as system sounds.
					if(item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();

						return;
					}

					// A ringtone can't be set on a device without telephony.
					if(!hasTelephony() && (ringtoneType == SOUND_TYPE_RINGTONE)) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();

						return;
					}

					// The work happens in SetRingtoneService, which receives the item, the
					// playlist folder and the sound type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			final Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void showStatusText(String message) {
		// Stored before display, so a message survives recreation even when the title view isn't
		// found.
		statusText = message;

		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if(titleView != null) {
			titleView.setText(message);
		}
	}

	// Storage check
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	private int lastRotation = -1;

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Ask the playlist manager to load the saved playlist if it isn't older than the given age.
		Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.LOAD", null, this,
				Podcast30762_PlaylistManager.class);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
		// expandPlaylist.
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.SAVE", null, this,
				Podcast30762_PlaylistManager.class);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager's save works on the playlist set here, so it is set before the SAVE request
		// is sent.
		Podcast30762_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30762.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast30762_PlaylistManager.class);

		// A playlist built without resources becomes the manager's current one. The manager
		// receives the resource array ids and file name as extras, and answers with
		// PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_NAME;
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.solneria.paraninewsongs.Podcast30762_Episode";

		Podcast30762_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30762_track_files);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30762_track_titles);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
				.Podcast30762_track_descriptions);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30762_track_types);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);

		startService(intent);
		// The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	/**
	 * Cleared in onCreate and consumed by onServiceConnected and refreshAdapter, which start track
	 * 0 under their own conditions.
	 */
	private boolean pendingAutoPlay;
}
