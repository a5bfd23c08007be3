/*
 * Shows a podcast's episode list and lets the user play, stream, download, delete, share and
 * inspect episodes through a bound audio service and a bound audio cache service. onStart binds
 * both services and registers four local broadcast receivers. onStop saves the playlist, cancels
 * the cache-state task, unbinds and unregisters everything, so the service fields are only usable
 * between those two calls. The playlist is either built straight from array resources or, when
 * expandable, loaded or expanded by a playlist manager service that reports back by broadcast. A
 * background task reconciles each track's cache state with storage and the player, then refreshes
 * the adapter.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.solneria.paraninewsongs.AudioService.PlaybackState;
import com.solneria.paraninewsongs.CacheItem.CacheState;
import com.solneria.paraninewsongs.Playlist.AdvanceMode;
import com.solneria.paraninewsongs.Playlist.RepeatMode;
import com.solneria.paraninewsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons and as the list adapter's row-click and
 * context-menu listener, so the adapter calls back into onEpisodeClick and populateContextMenu
 * with row indexes that double as playlist indexes.
 */
public class Podcast30723 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

	//-----------------------------------------------------------------------------------------------
	// Instance variables
	//-----------------------------------------------------------------------------------------------

	int themeId = -1;
	/**
	 * Request code of a ringtone, notification or alarm action that is waiting on a permission, or
	 * -1 when none is pending; it is always set together with pendingTrackIndex.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index the pending permission action applies to, or -1; onActivityResult only
	 * resumes the action when both this and pendingPermissionRequest differ from -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in every onStart from the podcast preferences' default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by setRepeatMode, so rapid repeat-mode taps replace the text of one toast instead of
	 * queueing a new toast per tap.
	 */
	private Toast toast = null;

	private int defaultFlagsA = -536870913;
	private int defaultFlagsB = -536870913;
	/**
	 * These four flags gate the ringtone, notification, alarm and share context actions; they
	 * start false here, and onContextItemSelected treats a gated group as handled while doing
	 * nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * True when the track resources describe a playlist that the playlist manager must load or
	 * expand instead of one built directly; saved across recreation and checked by onRestart and
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the inflated menu.
	 */
	private boolean shareMenuVisible = false;

	/**
	 * Static, so its value is shared by every instance; populateContextMenu offers Download and
	 * Download and Play only while it is true.
	 */
	private static boolean downloadEnabled;

	/**
	 * At most one cache-state task is referenced: before a new one is stored the old one is
	 * cancelled, and onStop cancels and clears it.
	 */
	@Nullable
	private Podcast30723.LoadCacheStateTask cacheTask;

	/**
	 * Flipped on each titleBlinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkState = false;
	/**
	 * When set, the next service connection or episode list refresh starts track 0; onCreate
	 * clears it, and each path that acts on it clears it again.
	 */
	private boolean pendingRefresh;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once, either by
	 * the audio service connection or by refreshEpisodeList.
	 */
	private int autoPlayTrack = -1;
	@Nullable
	private TextView currentTimeView;
	@Nullable
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle; saved with the instance state and shown again by onCreate
	 * after recreation.
	 */
	private String statusText;
	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records that the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Obtained in onCreate; all four receivers are registered with it in onStart and unregistered
	 * from it in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	@Nullable
	private SetRingtoneReceiver ringtoneReceiver;
	@Nullable
	private PlaylistManagerReceiver playlistReceiver;
	@Nullable
	private AudioServiceReceiver audioReceiver;

	/**
	 * serviceBinding marks that a bind call was issued; serviceBound is set once
	 * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	@Nullable
	private AudioService audioService;

	/**
	 * Same pair of flags as for the audio service, used in the same way for the cache service
	 * binding.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;
	@Nullable
	private AudioCacheService audioCacheService;
	@Nullable
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The inflated track-info layout; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	@Nullable
	private Playlist playlist;
	@Nullable
	private CacheSource cacheSource;
	@Nullable
	private SeekBar progressBar;

	/**
	 * Body colour from the toolbar swatch callback; a -1 value is ignored and the previous colour
	 * kept.
	 */
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	@Nullable
	private MenuItem refreshMenuItem;

	/**
	 * Static and shared across instances; used only to decide whether the parent screen is
	 * reachable.
	 */
	private static ActivityThemeChecker themeHelper = new ActivityThemeChecker();

	/**
	 * Display rotation recorded at the end of onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Created with the activity on its thread, so Runnables posted to it run there; metadata
	 * results are moved back to the UI through it.
	 */
	private final Handler handler = new Handler();

	//-----------------------------------------------------------------------------------------------
	// Service connections
	//-----------------------------------------------------------------------------------------------

	private ServiceConnection audioConnection = new ServiceConnection() {

		// Adopts the service's playlist when it is the same list, or gives the service this list
		// when it has none, then restarts cache reconciliation and plays any pending track.
		// Example: autoPlayTrack 3 from the launching intent plays track 3 here and resets
		// autoPlayTrack to -1 and pendingRefresh to false, so refreshEpisodeList does not play it
		// a second time.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the connection is made.
			ServiceBinder binder = (ServiceBinder)service;
			// The binder only holds a reference to the service, read here and cast on the
			// assumption that the bound service is an AudioService.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Get any active playlist from the service.
			if(playlist != null && audioService != null) {
				// Nothing below runs while this screen has no playlist yet; the playlist receiver
				// syncs the service later in that case.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist means nothing is loaded there, so this
				// screen's list becomes the service's list.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// When the service already holds a different playlist it is left alone and
					// this screen keeps its own list.
					if(playlist.isSamePlaylist(servicePlaylist)) {
						// The service's object replaces the local one so both share one current
						// index and playback state, and the adapter is switched to that object.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Update cache status.
				if(cacheTask != null) {
					// Cancelling stops the running pass at its next isCancelled check, so only the
					// new pass keeps writing cache state.
					cacheTask.cancel(true);
				}
				cacheTask = new Podcast30723.LoadCacheStateTask();
				if(cacheTask != null) {
					cacheTask.execute();
				}

				// If the activity was started to play a track, start playing it now.
				if(autoPlayTrack >= 0) {
					// playTrack needs the adapter to return the item at this index; with no
					// adapter yet, the index is set but nothing plays.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if(pendingRefresh) {
					// pendingRefresh without an auto-play track starts from the first track.
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Update the options menu.
			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Called when the connection is lost or disconnected
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service, points it at the shared cache file, folds the older
	 * per-podcast cache into it, hands it to the adapter and starts a reconcile pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the connection is made.
			ServiceBinder binder = (ServiceBinder)service;
			// The reference is cast on the assumption that the bound service is an
			// AudioCacheService and is used straight away below.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// Set the current cache file name.
			audioCacheService.setCurrentFile("audio_cache.dat");

			// Merge and delete the old cache, if it exists.
			audioCacheService.mergeAndDeleteCache("Podcast30723_cache.dat");

			// When the audio service is playing this same playlist it is marked active again.
			if(audioService != null && playlist != null) {
				if(playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			// Tell the adapter about the cache.
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				// The adapter reads download and progress state for each row from this source.
				adapter.setCacheSource(audioCacheService);
			}

			// Update the cache state.
			if(cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new Podcast30723.LoadCacheStateTask();
			if(cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Called when the connection is lost or disconnected
			cacheBound = false;
			// Clears the cache references here and in the adapter so rows stop reading from a lost
			// service.
			cacheSource = null;
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource((CacheSource)null);
			}

		}
	};

	/**
	 * Opens the episode screen for the tapped row after the ad step; negative positions are
	 * ignored.
	 */
	@Override
	public void onEpisodeClick(int position) {
		if(position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast30723_Episode.class);
		// CLEAR_TOP reuses an episode screen already on the back stack instead of stacking
		// another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// Hand the playlist to the episode activity.
		Podcast30723_PlaylistManager.setLoadedPlaylist(this.playlist);

		// The intent is handed to the ad manager's action instead of being started here directly.
		AdManager.showInterstitial(this, new AdLoadAction(this, intent));
	}

	/**
	 * Builds a row's long-press menu, using the row index as every item's id and a group constant
	 * for the action, so onContextItemSelected reads the action from the group and the track from
	 * the id. Non-remote, local-file or cached items, and a null item, get play, pause, stop,
	 * rewind and delete choices. A remote item with no cache entry gets download, stream and
	 * playback choices chosen from its cache state. Nothing but Share is added while the cache
	 * service is unbound.
	 */
	@Override
	public void populateContextMenu(@NonNull ContextMenu menu, int index) {
		// An invalid index or no playlist leaves the menu empty, without a header.
		if(playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		boolean downloadAllowed;
		AudioItem item = playlist.getItem(index);
		if(item != null) {
			// The header falls back to a generic title when the index holds no item.
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if(audioCacheService != null) {
			// A null item also lands in this branch, so the else branch can read item.uri; only a
			// remote, non-local item without a cache entry goes to the else.
			if(item == null || !item.isRemote() || item.isLocalFile() || audioCacheService.hasCacheEntry(item.uri)) {
				boolean sameList;
				sameList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				// playingThisTrack needs the service to hold this same playlist and this row to be
				// the list's current index.
				boolean playingThisTrack = (sameList && playlist.isCurrentIndex(index));
				PlaybackState playbackState = playlist.state;
				// Play is offered unless this very row is already playing, so a paused or stopped
				// current row still gets Play.
				if(!playingThisTrack || playbackState != PlaybackState.Playing) {
					final String playEpisodeTitle = getString(R.string.audio_context_menu_play);
					menu.add(Podcast30723.PLAY_GROUP, index, Menu.NONE, playEpisodeTitle);
				}

				if(playingThisTrack) {
					// Pause applies while playing or preparing; Stop applies in any state except
					// stopped.
					if(playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
						final String pauseEpisodeTitle = getString(R.string.audio_context_menu_pause);
						menu.add(Podcast30723.PAUSE_GROUP, index, Menu.NONE, pauseEpisodeTitle);
					}
					if(playbackState != PlaybackState.Stopped) {
						final String stopEpisodeTitle = getString(R.string.audio_context_menu_stop);
						menu.add(Podcast30723.STOP_GROUP, index, Menu.NONE, stopEpisodeTitle);
					}
					// Rewind appears for the current row once playback has moved past position 0.
					if(audioService != null && audioService.getPosition() > 0) {
						final String rewindEpisodeTitle = getString(R.string.audio_context_menu_rewind);
						menu.add(Podcast30723.REWIND_GROUP, index, Menu.NONE, rewindEpisodeTitle);
					}
				} else {
					// For other rows a positive stored value offers Rewind; playTrack uses the
					// same value as its seek position, so it marks a resumable track.
					if(item != null && audioCacheService.getCachedSize(item.uri) > 0) {
						final String rewindEpisodeTitle = getString(R.string.audio_context_menu_rewind);
						menu.add(Podcast30723.REWIND_GROUP, index, Menu.NONE, rewindEpisodeTitle);
					}
				}

				// Delete is offered only when the cache actually has an entry for the URI.
				if(item != null && audioCacheService.hasCacheEntry(item.uri)) {
					// The file is in the cache, so offer to delete it.
					final String deleteToastTitle = getString(R.string.audio_context_menu_delete);
					menu.add(Podcast30723.DELETE_GROUP, index, Menu.NONE, deleteToastTitle);
				}
			} else {
				String uri = item.uri;
				if(downloadEnabled) {
					CacheState status;
					// Download is allowed unless the item is QUEUED, DOWNLOADING, DOWNLOADED or
					// PLAYING. Example: a STOPPED item passes, while a DOWNLOADING one fails and
					// gets Cancel Download below instead.
					downloadAllowed = audioCacheService != null && (status = audioCacheService.getItemStatus(uri)) != CacheState.QUEUED
							&& status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;

					if(downloadAllowed) {
						// If the user clicks Download and Play, the file will be downloaded and played.
						if(audioCacheService.getItemStatus(item.uri) != CacheState.STREAMING) {
							final String playAudioTitle2 = getString(R.string.audio_context_menu_download_and_play);
							menu.add(Podcast30723.DOWNLOAD_AND_PLAY_GROUP, index, Menu.NONE, playAudioTitle2);
						}

						// If the user clicks Download, the file will be downloaded.
						final String downloadAudioTitle = getString(R.string.audio_context_menu_download);
						menu.add(Podcast30723.DOWNLOAD_GROUP, index, Menu.NONE, downloadAudioTitle);
					}
				}

				// Cancel Download is shown whether or not downloadEnabled is set.
				if(audioCacheService != null && audioCacheService.getItemStatus(item.uri) == CacheState.DOWNLOADING) {
					// If the user clicks Cancel Download, the pending download will be cancelled.
					final String cancelDownloadTitle = getString(R.string.audio_context_menu_cancel_download);
					menu.add(Podcast30723.CANCEL_DOWNLOAD_GROUP, index, Menu.NONE, cancelDownloadTitle);
				}

				CacheState streamStatus;
				// Stream differs from download only in the excluded states: it is hidden while
				// STREAMING but still shown while QUEUED, and it ignores downloadEnabled.
				boolean streamAllowed = audioCacheService != null && (streamStatus = audioCacheService.getItemStatus(item.uri)) != CacheState.STREAMING
						&& streamStatus != CacheState.DOWNLOADING && streamStatus != CacheState.DOWNLOADED && streamStatus != CacheState.PLAYING;
				if(streamAllowed) {
					// Offer to stream the entry if it isn't downloaded, downloading or playing.
					final String streamAudioTitle = getString(R.string.audio_context_menu_stream);
					menu.add(Podcast30723.STREAM_GROUP, index, Menu.NONE, streamAudioTitle);
				}

				boolean sameList;
				sameList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playingThisTrack = (sameList && playlist.isCurrentIndex(index));
				// For remote items the player's own isPlaying and isPaused decide Pause and Stop,
				// unlike the playlist's state used in the first branch.
				if(playingThisTrack && audioService.isPlaying()) {
					final String pauseEpisodeTitle = getString(R.string.audio_context_menu_pause);
					menu.add(Podcast30723.PAUSE_GROUP, index, Menu.NONE, pauseEpisodeTitle);
				}
				// Stop and the position-based Rewind need the service to be playing or paused on
				// this track; otherwise the stored value decides Rewind.
				if(playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
					final String stopEpisodeTitle = getString(R.string.audio_context_menu_stop);
					menu.add(Podcast30723.STOP_GROUP, index, Menu.NONE, stopEpisodeTitle);
					if(audioService != null && audioService.getPosition() > 0) {
						final String rewindEpisodeTitle = getString(R.string.audio_context_menu_rewind);
						menu.add(Podcast30723.REWIND_GROUP, index, Menu.NONE, rewindEpisodeTitle);
					}
				} else {
					if(audioCacheService.getCachedSize(item.uri) > 0) {
						final String rewindEpisodeTitle = getString(R.string.audio_context_menu_rewind);
						menu.add(Podcast30723.REWIND_GROUP, index, Menu.NONE, rewindEpisodeTitle);
					}
				}
			}
		}

		// Share is appended after the playback items for every valid row, independent of the cache
		// service.
		if(shareAllowed) {
			// If the user clicks Share, the item will be shared as text.
			final String shareTitle = getString(R.string.audio_context_menu_share);
			menu.add(Podcast30723.SHARE_GROUP, index, Menu.NONE, shareTitle);
		}
	}

	//-----------------------------------------------------------------------------------------------
	// Overrides
	//-----------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics uses the same string resource as the toolbar title.
		return getString(R.string.Podcast30723_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared theme checker for the material theme.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Handles the return from the system write-settings screen: when writing is now allowed and an
	 * action is pending it resumes through the storage-permission step, otherwise the pending
	 * values are dropped. Other request codes pass straight to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case PERMISSION_REQUEST_CODE:
			if(canWriteSettings()) {
				// Both pending values are needed to resume; they stay -1 when the settings screen
				// was opened without a pending action.
				if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setAsRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				// A refusal clears both values so a later grant does not resume an old action.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play, pause and stop go to the audio service as
	 * intents; previous and next go to the service only when it holds this playlist, otherwise
	 * they just move this list's current index and redraw the rows. A null view is ignored.
	 */
	@Override
	public void onClick(@Nullable View v) {
		if(v == null) {
			return;
		}

		int id = v.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				// The service is given this playlist before the start intent, so it plays from
				// this list's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast30723");
			}
		} else if(id == R.id.pause) {
			// Pause and stop do nothing while the service is not bound.
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// isPlayingThisPlaylist is false while the service is unbound, so the service is never
			// used here without a reference.
			boolean sameList = isPlayingThisPlaylist();
			if(sameList) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				// Moving the index without the service only changes which row is current; nothing
				// starts playing.
				playlist.previous();
				RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			boolean sameList = isPlayingThisPlaylist();
			if(sameList) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.next(AdvanceMode.MANUAL);
				RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
			ShuffleMode shuffleMode = getShuffleMode();
			String toastText;
			if(shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}
			// Without a playlist the new mode is dropped and no toast appears.
			if(playlist != null) {
				playlist.shuffleMode = shuffleMode;
				Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
			}
		} else if(id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist counts as OFF,
			// and setRepeatMode still stores ONE_TRACK in preferences and tells the service.
			switch(playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Dispatches a context item by its group, with the item id carrying the playlist index set by
	 * populateContextMenu. Known groups return true even when a missing playlist, item or
	 * permission flag makes them do nothing; an id of -1 or an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem entry;
		final int index = item.getItemId();
		// Items without a row index come from elsewhere and are left to the superclass.
		if(index == -1) {
			return super.onContextItemSelected(item);
		}

		boolean sameList;
		Intent intent = null;

		final int groupId = item.getGroupId();
		switch(groupId) {

		case Podcast30723.DELETE_GROUP:
			if(playlist == null) {
				break;
			}

			entry = playlist.getItem(index);
			if(entry == null) {
				break;
			}

			if(audioCacheService == null) {
				// Without a bound cache service the delete is sent to it as an intent instead.
				intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", entry.uri);
				startService(intent);
				return true;
			}

			// The delete result is reported back through the cache receiver's DELETED broadcast
			// handling.
			audioCacheService.deleteFile(entry.uri);
			break;

		case Podcast30723.RINGTONE_GROUP:
			// While ringtoneAllowed is false this is a no-op that still reports the item as
			// handled.
			if(ringtoneAllowed) {
				if(canWriteSettings()) {
					// When writing system settings is already allowed, go straight to the
					// storage-permission step; otherwise explain and open the write-settings
					// screen first.
					setAsRingtoneWithPermission(CONTEXT_MENU_TRACK_SET_AS_RINGTONE_REQUEST, index);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_TRACK_SET_AS_RINGTONE_REQUEST, index);
				}
			}
			break;

		case Podcast30723.NOTIFICATION_GROUP:
			if(notificationAllowed) {
				if(canWriteSettings()) {
					setAsRingtoneWithPermission(CONTEXT_MENU_TRACK_SET_AS_NOTIFICATION_SOUND_REQUEST, index);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_TRACK_SET_AS_NOTIFICATION_SOUND_REQUEST, index);
				}
			}
			break;

		case Podcast30723.ALARM_GROUP:
			if(alarmAllowed) {
				if(canWriteSettings()) {
					setAsRingtoneWithPermission(CONTEXT_MENU_TRACK_SET_AS_ALARM_SOUND_REQUEST, index);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_TRACK_SET_AS_ALARM_SOUND_REQUEST, index);
				}
			}
			break;

		case Podcast30723.SHARE_GROUP:
			if(shareAllowed) {
				if(playlist != null) {
					entry = playlist.getItem(index);
					if(entry != null) {
						String listeningTo;
						// describeItem returns the listening_to string with the item text filled
						// in, so the app-name fallback applies only when that formatted result is
						// empty.
						listeningTo = describeItem(entry);

						if(listeningTo.length() == 0) {
							// Get the default theme name.
							String themeName = AppUtils.getAppName(this, themeId);
							listeningTo = getString(R.string.listening_to, themeName);
						}

						// Shared as plain text through the system chooser for ACTION_SEND.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						intent = sendIntent;
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if(intent != null) {
					startActivity(intent);
				}
			}
			break;

		case Podcast30723.DETAILS_GROUP:
			if(playlist != null) {
				entry = playlist.getItem(index);
				if(entry != null) {
					// pendingItem carries the entry into onPrepareDialog, which starts the
					// metadata lookup when the progress dialog is prepared.
					pendingItem = entry;
					showDialog(DIALOG_TRACK_INFO_GETTING);
				}
			}
			break;

		case Podcast30723.DOWNLOAD_AND_PLAY_GROUP:
			if(playlist == null) {
				break;
			}

			entry = playlist.getItem(index);
			// Live streams and non-remote entries are not downloadable, so those rows are skipped.
			if(entry == null || !entry.isRemote() || entry.type.isLiveStream()) {
				break;
			}

			// If the user clicks Download and Play, the file will be downloaded and then played.
			int requestCode = RequestCodes.next();
			// The pending intent is built from this playlist and row, so the play request names
			// this track even if the list changes before the download ends.
			PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, entry.title, requestCode);
			if(pendingIntent != null) {
				if(audioCacheService != null) {
					audioCacheService.startDownload(entry.uri, false, true, pendingIntent);
				} else {
					// Without a bound cache service the same download is requested by intent, with
					// the autoplay flag and the pending play intent as extras.
					intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", entry.uri);
					intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
					intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast30723");
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			break;

		case Podcast30723.DOWNLOAD_GROUP:
			if(playlist == null) {
				break;
			}

			entry = playlist.getItem(index);
			if(entry == null || !entry.isRemote() || entry.type.isLiveStream()) {
				break;
			}

			// If the user clicks Download, the file will be downloaded.
			if(audioCacheService == null) {
				// Plain download requests autoplay false, so nothing starts once the file arrives.
				intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", entry.uri);
				intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
				startService(intent);
			} else {
				audioCacheService.downloadFile(entry.uri, false);
			}
			break;

		case Podcast30723.CANCEL_DOWNLOAD_GROUP:
			// If the user clicks Cancel Download, the pending download will be cancelled.
			if(playlist == null || audioCacheService == null) {
				break;
			}

			entry = playlist.getItem(index);
			if(entry == null) {
				break;
			}

			audioCacheService.cancelDownload(entry.uri);
			break;

		case Podcast30723.STREAM_GROUP:
		case Podcast30723.PLAY_GROUP:
			// Stream and Play share one path; playTrack seeks to the stored progress when there is
			// one.
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Play", "Podcast30723");
			break;

		case Podcast30723.PAUSE_GROUP:
			// Pause and stop only act when the row is the service's current track in this same
			// playlist; otherwise the item is handled without effect.
			sameList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			if(sameList && playlist.isCurrentIndex(index)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case Podcast30723.STOP_GROUP:
			sameList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			if(sameList && playlist.isCurrentIndex(index)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case Podcast30723.REWIND_GROUP:
			// Rewind needs both the service and a playlist, even for rows that only reset stored
			// progress.
			if(audioService == null || playlist == null) {
				break;
			}
			boolean restart = false;
			sameList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			// For the current track the player seeks to 0 and the stored progress is reset; for
			// other rows only the stored progress is reset, which playTrack later uses as the seek
			// position.
			if(sameList && playlist.isCurrentIndex(index)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				audioService.seekTo(0);
				if(audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
				}
				restart = true;
			} else if(audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getUri(index), 0);
				restart = true;
			}

			if(restart) {
				// The data has changed, so refresh the view.
				RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list, restores the metadata dialog state and status text, reads any auto-play
	 * request, then builds the playlist directly from resources or asks the playlist manager to
	 * load it. Example: a fresh start with an expandable playlist and no metadata dialog loads
	 * with a maximum age of 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms; when the dialog was
	 * showing or fetching, the age passed is 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers every receiver with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30723_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's own size, so the RecyclerView can skip relayouts of itself
		// when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId starts at -1, so the theme colour is read once per instance.
		if(themeId == -1) {
			themeId = AppUtils.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {
			// Restores the lookup and dialog values that onSaveInstanceState wrote under the same
			// keys.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text is shown again at once, before any broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check whether we were asked to play a specific track.
		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null) {
			// The auto-play extra is read only on a fresh start, so recreating after rotation does
			// not replay the track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;
		// While the manager is already loading, no second load is started; only the refresh state
		// is restored and the activity waits for the manager's broadcast.
		if(!Podcast30723_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30723_track_types, R.array.Podcast30723_track_files);
			if(playlistExpandable) {
				// Load the playlist in the background, then mark the options menu as needing a refresh.
				needRefreshAction = true;
				// Zero maximum age when the metadata dialog was showing or being fetched, 24 hours
				// otherwise.
				boolean gettingTrackInfo2 = (!showingTrackInfo && !gettingTrackInfo);
				long maxAgeMillis = (gettingTrackInfo2 ? 24 * 60 * 60 * 1000 : 0);
				loadPlaylist(maxAgeMillis);
			} else {
				// Create the playlist from the array resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast30723/podcast_playlist_8";
				Playlist.PlaylistExpander expander2 = expander.withResources(this, R.array.Podcast30723_track_files,
						R.array.Podcast30723_track_titles,
						R.array.Podcast30723_track_descriptions,
						R.array.Podcast30723_track_types);
				expander2.expandMode = Playlist.ExpandMode.MANUAL;
				expander2.shuffleMode = getShuffleMode();
				expander2.repeatMode = RepeatMode.OFF;
				expander2.itemClassName = "com.solneria.paraninewsongs.Podcast30723_Episode";
				// The non-expandable list is built synchronously from four parallel array
				// resources and shown at once.
				playlist = expander2.build();

				// Update the UI.
				refreshEpisodeList();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30723_track_types, R.array.Podcast30723_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is expanding, request the refresh animation; it is deferred through
			// startProgressWhenReady until the menu item exists.
			if(Podcast30723_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The Media Player volume should always be controlled by the volume keys.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded into the layout's ad container on each creation.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Creates the two metadata dialogs: an indeterminate progress dialog while metadata is
	 * fetched, and the info dialog whose view onPrepareDialog fills. The framework keeps each by
	 * id until removeDialog is called.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		default:
			return super.onCreateDialog(id);

		case DIALOG_TRACK_INFO_GETTING:
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the lookup, drops pendingItem so a
					// recreated screen does not restart it, and removes the dialog so the next
					// showDialog builds a fresh one.
					if(currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						Podcast30723.this.removeDialog(DIALOG_TRACK_INFO_GETTING);
					}
				}
			});
			return dialog;

		case DIALOG_TRACK_INFO_VIEWING:
			// Create the dialog to show the track info.
			LayoutInflater li = LayoutInflater.from(this);
			// Kept in trackInfoView for onPrepareDialog and for saving the scroll offset.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			Dialog dialog2 = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(@Nullable DialogInterface dialog, int which) {
					// Clearing showingTrackInfo stops onPrepareDialog from refilling the dialog
					// and keeps a recreated screen from treating it as open.
					showingTrackInfo = false;
				}

			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(@Nullable DialogInterface dialog) {
					showingTrackInfo = false;
				}

			})
			.create();
			return dialog2;
		}
	}

	/**
	 * Removes share and refresh when they do not apply; refreshMenuItem is kept only while refresh
	 * stays, and a refresh animation requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			// A null result from findItem leaves refreshMenuItem null, and startRefreshAnimation
			// then defers again.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument call is the base activity's own overload, not the framework method.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata lookup and drops the pending item and audio service
		// references.
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true. Shuffle items with no playlist and unknown ids fall through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		boolean sameList;

		handled = true;
		int itemId = item.getItemId();
		switch(itemId) {
		case R.id.goto_current_track:
			// Opens the episode screen only when the service holds this same playlist with a
			// current track; every other case shows the no-current-track toast.
			if(playlist != null && audioService != null) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if(sameList && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast30723_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);

					// Hand the playlist to the episode activity.
					Podcast30723_PlaylistManager.setLoadedPlaylist(playlist);

					// Started directly here, without the ad step used for row taps.
					startActivity(intent);
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.refresh:
			// The list position is saved first so refreshEpisodeList can restore it after the
			// expanded list replaces the rows.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Refresh", "Podcast30723");
			break;

		case R.id.share:
			String listeningTo = "";
			// With an active service the text is the listening_to string around the now-playing
			// title, then a space and the current item's URI; the no_track placeholder text is
			// skipped.
			if(audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if(item2 != null) {
					if(listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item2.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				// Without an active service the list's current item is described instead, in the
				// same form as the context menu's Share.
				listeningTo = describeItem(playlist.getCurrentItem());
			}

			if(listeningTo.length() == 0) {
				// Get the default theme name.
				String themeName = AppUtils.getAppName(this, themeId);
				listeningTo = getString(R.string.listening_to, themeName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(sendIntent);
			break;

		case R.id.stop:
			if(audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				// Menu choices pass a null message, so no toast appears; the mode is still applied
				// and saved.
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_off:
			// Shuffle changes only the playlist field and are not persisted, unlike repeat modes.
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			if(playlist != null) {
				playlist.shuffleMode = shuffleMode;
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;
			if(playlist != null) {
				playlist.shuffleMode = shuffleMode;
			} else {
				handled = false;
			}
			break;

		default:
			handled = false;
			break;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the list position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs before each showing. For the info dialog it fills each section from the trackInfo
	 * fields, hiding a section's heading, divider and text when the value is null or empty. For
	 * the progress dialog it starts the lookup for pendingItem: a live stream is fetched by URL
	 * unless it is the URL last marked bad, an asset is opened from the playlist's folder, and any
	 * other item is probed as a stream.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO_VIEWING:
			// Skips filling when the dialog is not meant to be showing or its view was never
			// inflated.
			if(!showingTrackInfo || trackInfoView == null) {
				break;
			}

			// Show the track title.
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(titleText != null) {
				// An empty or null title falls back to the track_has_no_title text.
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				titleText.setText(title);
			}

			// If this track has an artist, show it.
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
			} else {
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

			// If this track has an album, show it.
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
			} else {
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

			// If this track has a year, show it.
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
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
			} else {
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

			// If this track has SHOUTcast info, show it.
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
			} else {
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

			// If this track has a description, show it.
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if(descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if(descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if(descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position, which is otherwise lost when the
					// dialog is recreated, e.g. after a rotation.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null) {
						// Posting waits until the view has been laid out; a scroll applied before
						// layout has no content height to move within.
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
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
			break;

		case DIALOG_TRACK_INFO_GETTING:
			final AudioItem item = pendingItem;
			// With no pending item, for example when the progress dialog is restored without one,
			// the dialog is removed by a posted call instead of starting a lookup.
			if(item == null) {
				if(handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
				break;
			}

			// Get the track info, using the proper listener and implementation.
			if(item.type.isLiveStream()) {
				// A URL equal to lastBadHtml skips the network and shows the dialog with empty
				// stream data.
				if(isNewErrorHtml(item.uri)) {
					pendingItem = item;
					TrackInfoLiveListener listener = new TrackInfoLiveListener(this, item);
					Downloader task = new Downloader(listener);
					// currentTask lets the progress dialog's cancel and onDestroy stop this
					// lookup.
					currentTask = task;
					task.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, DownloadResult.empty());
				}
			} else {
				pendingItem = item;
				TrackInfoStreamListener listener = new TrackInfoStreamListener(this, item);
				if(item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					currentTask = task;
					try {
						String assetUri = item.uri;
						String assetFolder = (playlist != null ? playlist.folder : null);
						// Example: folder audio and uri ep1.mp3 open audio/ep1.mp3; a null or
						// empty folder leaves the uri as is.
						if(assetFolder != null && !"".equals(assetFolder)) {
							assetUri = assetFolder + "/" + assetUri;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetUri);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch(IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if(handler != null) {
							handler.post(new AssetFailureRunnable(this, item));
						}
					}
				} else {
					// Remaining items are probed by URI; the listener fills album, artist and year
					// from what it finds.
					StreamInfoTask task = new StreamInfoTask(listener);
					currentTask = task;
					task.execute(new String[] { item.uri });
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Shows goto-current-track only when the service holds this same playlist and its current
	 * index is not -1, the same test onOptionsItemSelected uses before opening the episode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if(gotoCurrentTrackItem != null) {
			boolean sameList = false;
			boolean validTrack = false;
			if(playlist != null && audioService != null) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if(sameList && currentTrack != -1) {
					validTrack = true;
				}
			}
			gotoCurrentTrackItem.setVisible(validTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resumes the sound action for pendingTrackIndex when the storage permission was granted; the
	 * pending values are reset afterwards whatever the outcome, including for unknown request
	 * codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {

		case CONTEXT_MENU_TRACK_SET_AS_RINGTONE_REQUEST:
			// An empty grantResults array, which comes with an interrupted request, counts as a
			// denial.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case CONTEXT_MENU_TRACK_SET_AS_NOTIFICATION_SOUND_REQUEST:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case CONTEXT_MENU_TRACK_SET_AS_ALARM_SOUND_REQUEST:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to a stopped screen re-syncs an expandable playlist: status EXPANDED starts a new
	 * expansion, SAVED a load accepting a copy up to 24 hours old, and any other status leaves it
	 * alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Podcast30723_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the metadata dialog state and the refresh and status values that onCreate reads back
	 * under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only a pending lookup is saved; onCreate treats its presence as the dialog still
		// fetching and asks the manager for a zero maximum age.
		if(pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position of the track info dialog so it can be restored after
		// the dialog is recreated.
		if(showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services unless a bind is already issued or done, and registers the four
	 * receivers. The cache service is also started with startService, so it is not tied to this
	 * binding alone.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start so a change made in the preferences screen applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT raises the cache service's priority to that of this foreground
			// screen.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(cacheBound && audioCacheService != null) {
			// If the cache service was launched previously, our cache file may not be the current file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Podcast30723_cache.dat");
		}

		// Each receiver is registered only while its field is null, which pairs with onStop's
		// unregister-and-null so repeated starts never double-register.
		if(cacheReceiver == null) {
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

		if(audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart in order: save the playlist, cancel reconciliation, unbind audio, detach the
	 * cache from the adapter, save the cache, unbind it, unregister the receivers and drop view
	 * references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist and stop the cache state task.
		if(playlistExpandable && !Podcast30723_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the services if appropriate.
		if(serviceBound || serviceBinding) {
			// Both flags are cleared with the unbind so onStart binds again next time.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter is detached before the cache service reference is dropped, so rows never
		// read an unbound service.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheSource((CacheSource)null);
		}

		// The cache is saved before unbinding, while audioCacheService still refers to the bound
		// service.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if(cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// Unregister all the receivers.
		if(cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Null out all the widget views.
		titleView = null;
		progressBar = null;

		// Collapses the refresh action and clears any deferred start.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bodyColor, int spineColor) {
		if(bodyColor != -1) {
			toolbarColor = bodyColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Every screen of this kind shares the audio_main layout; the list inside it is filled in
		// onCreate.
		setContentView(R.layout.audio_main);
	}

	//-----------------------------------------------------------------------------------------------
	// Internal methods
	//-----------------------------------------------------------------------------------------------

	@Nullable
	TrackInfoTask currentTask;
	/**
	 * Item whose metadata is being fetched; set by the Details action, saved across recreation,
	 * and cleared when the lookup finishes, fails or is cancelled.
	 */
	@Nullable
	AudioItem pendingItem;
	/**
	 * Values shown in the info dialog, saved with the instance state so the dialog can be refilled
	 * after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog should be showing; set just before showDialog and cleared by the
	 * dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the description, reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;

	/**
	 * Dialog ids for showDialog; the fetching dialog is removed once a lookup ends.
	 */
	private static final int DIALOG_TRACK_INFO_GETTING = 3;
	private static final int DIALOG_TRACK_INFO_VIEWING = 2;

	/**
	 * URL of the last live-stream lookup whose status was -3 or -1; written by
	 * TrackInfoLiveListener and read by isNewErrorHtml, and volatile so a write on one thread is
	 * seen on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Ends a metadata lookup and shows the info dialog on the handler's thread. With stream data
	 * the title gets the song title appended and the stream section lists status, listeners, peak,
	 * maximum and bitrate; with null or the empty result only the item title is used and the
	 * stream section is empty.
	 */
	private void showTrackInfo(@NonNull final AudioItem item, @Nullable final DownloadResult result) {
		// Update the UI on the handler thread.
		currentTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_GETTING);

					// Update the title, if appropriate.
					String shoutcast;
					// The check uses !=, so it matches only the very object that
					// DownloadResult.empty() returns.
					if(result != null && result != DownloadResult.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						String streamTitle = result.getSongTitle();
						// Example: item title Radio and song Tune give Radio, two line separators,
						// then Tune; an empty song title leaves just Radio.
						if(streamTitle.length() > 0) {
							trackInfoTitle += newline + newline + streamTitle;
						}

						String status;
						// Any non-zero status counts as online.
						if(result.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						StringBuilder b = new StringBuilder();
						b.append(status).append(newline);
						String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						b.append(listeners).append(newline);
						String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
						b.append(peak).append(newline);
						String max = getString(R.string.metadata_max_listeners, result.maxListeners);
						b.append(max).append(newline);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						b.append(bitrate);
						shoutcast = b.toString();
					} else {
						shoutcast = "";
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;

					// Streamed items carry no artist, album or year.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Show the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_VIEWING);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Background pass over the playlist that brings each cached track's pinned flag and status in
	 * line with storage and, when the audio service is bound, with the player. It returns whether
	 * anything changed so onPostExecute can redraw the rows once.
	 */
	final class LoadCacheStateTask extends AsyncTask<Void, Void, Boolean> {

		public LoadCacheStateTask() {
		}

		@Override
		protected Boolean doInBackground(Void[] params) {
			// Reads the activity's service field once, so the whole pass uses one reference even
			// if onStop clears the field meanwhile.
			final AudioCacheService audioCacheService = Podcast30723.this.audioCacheService;
			boolean updated;
			// With no playlist or cache service there is nothing to reconcile and the pass reports
			// no change.
			if(playlist == null || audioCacheService == null) {
				if(playlist != null) {
					AudioCacheService service = audioCacheService;
				}
				updated = false;
			} else {
				// Bring the cache state of each track in line with the storage and the player.
				updated = false;
				// Both checks are made once per pass rather than once per track.
				boolean haveExternalStorage = StorageUtils.isExternalStorageAvailable();
				boolean haveBackgroundData = StorageUtils.isDownloadAllowed();
				if(audioService != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used so no row
					// counts as the current item.
					AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// The loop ends early when the task is cancelled; whoever cancelled it starts
					// a replacement pass, except onStop.
					for(int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if(audioCacheService.isItemCached(uri)) {
							CacheItem entry = audioCacheService.getCacheItem(uri);
							// Pinned entries lose their pin when storage is gone or the file is
							// missing; an unpinned DOWNLOADED entry is pinned when its file is
							// there or reset to NONE when it is not. Example: an unpinned
							// DOWNLOADED entry with no external storage becomes NONE.
							if(entry.pinned) {
								// Unpin the item if there's no external storage or if the file's gone.
								boolean canDownload = isCacheReady(audioCacheService, haveExternalStorage, entry);
								if(!canDownload) {
									audioCacheService.setItemPinned(uri, false);
									updated = true;
								}
							} else if(entry.state == CacheState.DOWNLOADED) {
								// Pin the item if its file is present, otherwise reset its status.
								boolean canDownload = isCacheReady(audioCacheService, haveExternalStorage, entry);
								if(canDownload) {
									audioCacheService.setItemPinned(uri, true);
								} else {
									audioCacheService.setItemStatus(uri, CacheState.NONE);
								}
								updated = true;
							}

							CacheState status = entry.state;
							// With background data allowed, a QUEUED remote non-live track has its
							// download restarted; this does not set updated.
							if(haveBackgroundData && status == CacheState.QUEUED) {
								// There's a pending download.
								if(item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.downloadFile(item.uri, false);
								}
							} else if((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!sameList || !isCurrentTrack)) {
								// We're not playing this track, so set it to "stopped".
								audioCacheService.setItemStatus(uri, CacheState.STOPPED);
								updated = true;
							}
						}

						// Mirror the player's state on the current track.
						if(sameList && isCurrentTrack) {
							if(audioService.isPlaying()) {
								if(audioService.isStreaming()) {
									audioCacheService.setItemStatus(uri, CacheState.STREAMING);
								} else {
									audioCacheService.setItemStatus(uri, CacheState.PLAYING);
								}
								updated = true;
							} else if(audioService.isPaused()) {
								audioCacheService.setItemStatus(uri, CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without the audio service only the pin and downloaded checks run; playback
					// statuses are left untouched.
					int trackCount = playlist.size();
					for(int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item == null) {
							continue;
						}

						String uri = item.uri;
						boolean canDownload;
						if(audioCacheService.isItemCached(uri)) {
							CacheItem entry = audioCacheService.getCacheItem(uri);
							if(entry.pinned) {
								// Unpin the item if there's no external storage or if the file's gone.
								canDownload = isCacheReady(audioCacheService, haveExternalStorage, entry);
								if(!canDownload) {
									audioCacheService.setItemPinned(uri, false);
									updated = true;
								}
							} else if(entry.state == CacheState.DOWNLOADED) {
								// Pin the item if its file is present, otherwise reset its status.
								canDownload = isCacheReady(audioCacheService, haveExternalStorage, entry);
								if(canDownload) {
									audioCacheService.setItemPinned(uri, true);
								} else {
									audioCacheService.setItemStatus(uri, CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		/**
		 * True only when storage is mounted, the cache service the task read is set, the entry has
		 * a non-empty file name, and that file exists on disk.
		 */
		private boolean isCacheReady(AudioCacheService audioCacheService, boolean haveExternalStorage, @NonNull CacheItem entry) {
			if(haveExternalStorage && audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
				String cacheFilePath = audioCacheService.getFilePath(entry.fileName);
				File cacheFile = new File(cacheFilePath);
				if(cacheFile.exists()) {
					return true;
				}
			}

			return false;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled pass skips the redraw, and a finished one redraws only when it reported
			// a change.
			if(!isCancelled()) {
				if(result) {
					// The data has changed, so refresh the view.
					if(recyclerView != null) {
						RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the ringtone, notification or alarm action once write-storage permission is held,
	 * otherwise asks for it. The pending fields are set first so onRequestPermissionsResult and
	 * the rationale dialog know which action and track to resume, and they are reset to -1 when
	 * the action runs at once.
	 */
	private void setAsRingtoneWithPermission(int requestType, int index) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = index;

		// With the permission already granted the action runs now and no request is made.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch(requestType) {
			case CONTEXT_MENU_TRACK_SET_AS_RINGTONE_REQUEST:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_MENU_TRACK_SET_AS_NOTIFICATION_SOUND_REQUEST:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_MENU_TRACK_SET_AS_ALARM_SOUND_REQUEST:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
			return;
		}

		// Back or an outside touch on the rationale dialog drops the pending action.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(@Nullable DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		// Here, the user doesn't have the required permission.
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The request code is the pending request type, which
						// onRequestPermissionsResult maps back to a sound type.
						ActivityCompat.requestPermissions(Podcast30723.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			};

			String prompt = getString(R.string.file_save_permission_request);
			showPermissionRationale(prompt, l, cancelListener);
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a cancel by
	 * back or outside touch goes to cancelListener.
	 */
	private void showPermissionRationale(@NonNull String prompt, @NonNull DialogInterface.OnClickListener listener, @NonNull DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(prompt)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Explains the need, then on OK opens the system screen that lets this package write settings;
	 * the result comes back to onActivityResult under PERMISSION_REQUEST_CODE, which resumes the
	 * action if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(int requestType, int index) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = index;

		// Here, the user doesn't have the required permission.
		final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
					startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(@Nullable DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionRationale(prompt, l, cancelListener);
	}

	/**
	 * Checks external storage, the playlist, the index and the track type, then starts
	 * SetRingtoneService with the item, its folder and the sound type; each failed check shows a
	 * toast instead.
	 */
	private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
		// The storage check comes first, so it reports even when the index is invalid.
		if(!isExternalStorageMounted()) {
			// Without external storage there is nowhere to put the sound file.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		// An invalid index leaves item null and gives the could-not-get-item toast.
		if(playlist.isValidIndex(itemIndex)) {
			item = playlist.getItem(itemIndex);
		}
		if(item != null) {
			if(item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			} else {
				// A plain ringtone is refused on a device without a phone radio; notification and
				// alarm sounds are still allowed there.
				if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getAudioTypeName(int ringtoneType) {
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
	}

	/**
	 * Builds the lowercase event name podcast_event.
	 */
	private static String getEventName() {
		StringBuilder eventName = new StringBuilder();
		eventName.append("Podcast");
		eventName.append("_");
		eventName.append("event");
		return eventName.toString().toLowerCase();
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its maximum age; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.action.LOAD", null, this, Podcast30723_PlaylistManager.class);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30723_playlist.json");
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds an expander-based playlist with the current shuffle mode and repeat off, places it in
	 * the manager's static slot, and asks the manager service to expand it from the track array
	 * resources and save the result. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30723_PlaylistManager.class);

		// Create a playlist expander with the desired settings.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// The same path key onCreate uses, so both build paths refer to one playlist.
		String key = "Podcast30723/podcast_playlist_8";
		expander.path = key;
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = RepeatMode.OFF;
		expander.itemClassName = "com.solneria.paraninewsongs.Podcast30723_Episode";
		// This local playlist hides the field; the field is replaced only when the expanded
		// broadcast arrives.
		Playlist playlist = expander.build();
		Podcast30723_PlaylistManager.setLoadedPlaylist(playlist);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30723_track_files);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30723_track_titles);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30723_track_descriptions);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30723_track_types);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30723_playlist.json");
		// Asks the manager to save the result under the same file name that loadPlaylist reads.
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Adopts a loaded or expanded playlist from the manager's static slot, applies the saved
	 * repeat mode and the current shuffle mode, syncs it with the audio service and redraws the
	 * list. A failed load starts an expansion, and an ERROR with status ERROR_EXPANDING only stops
	 * the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isThisPlaylistPlaying = false;

			if("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: a service with no playlist, or with one
				// matching the old field, counts as playing this list.
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isThisPlaylistPlaying = true;
				}
				RepeatMode repeatMode = getSavedRepeatMode();
				// Read while the old playlist is still the field, so the user's shuffle choice
				// carries over to the new list.
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager's static slot holds the list it produced; a null slot leaves
				// everything unchanged.
				Playlist loaded = Podcast30723_PlaylistManager.getLoadedPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Repeat and shuffle are set on the loaded list before it reaches the
					// service.
					selectPlaylist(playlist);

					// Update the list with the loaded playlist.
					refreshEpisodeList();

					// Save the new playlist.
					savePlaylist();

					// The service is given the new list again only when it was playing this one or
					// had none.
					if(isThisPlaylistPlaying) {
						// Update the audio service so it knows about the changes.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist wasn't loaded, so expand it.
				expandPlaylist();
			} else if("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isThisPlaylistPlaying = true;
				}
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast30723_PlaylistManager.getLoadedPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectPlaylist(playlist);

					// Update the list with the expanded playlist.
					refreshEpisodeList();

					if(isThisPlaylistPlaying) {
						// Update the audio service so it knows about the changes.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The animation stops even when the slot was empty.
				stopRefreshAnimation();
			} else if(!"com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solneria.paraninewsongs.Podcast30723.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}

		// Carry the service's current track and playback state over to the new playlist and
		// hand it to the service.
		private void selectPlaylist(Playlist playlist) {
			// Needs both the service and a new list; otherwise the service keeps what it has.
			if(audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null) {
					Playlist.prepare();
					// When the service's list differs from the activity's field but is the same
					// playlist as the new one, the current track is found in the new list: first
					// by the service's index if it still names the service's current item, else by
					// item and then by URI. Example: service index 4 that still matches stays 4;
					// otherwise a URI found at 6 makes the new list's index 6.
					if(!servicePlaylist.matches((Object)Podcast30723.this.playlist)) {
						if(!servicePlaylist.isSamePlaylist(playlist)) {
							return;
						}
						int index = servicePlaylist.getCurrentIndex();
						if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							index = -1;
							if(item != null) {
								index = playlist.indexOf(item);
								if(index == -1) {
									index = playlist.indexOfUri(item.uri);
								}
							}
						}
						if(playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					}
					// Playback state is copied whenever the service has a playlist, including when
					// the index search was skipped.
					playlist.state = audioService.getPlaybackState();
				}

				// Make sure the service is using the playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
		}
	}

	/**
	 * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter on first use or gives the existing one the new playlist, restores the
	 * saved scroll position, then handles a pending auto-play or refresh play.
	 */
	void refreshEpisodeList() {
		// Don't bother if we don't have a list.
		if(recyclerView == null) {
			return;
		}

		// Set a new adapter with the loaded playlist, or update the existing one.
		if(recyclerView.getAdapter() == null) {
			// The activity is passed three times as context, row-click listener and context-menu
			// listener.
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30723));
		} else {
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache service is not passed in, so the adapter keeps its previous source.
				if(audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		// Restore the list position.
		restoreListPosition();

		// If the activity was started to play a track, start playing it now unless the service
		// is already busy with this playlist.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts when the service is stopped, or paused on another playlist.
				// autoPlayTrack is cleared whether or not it played.
				if(audioService.isStopped() || audioService.isPaused() && !isThisPlaylistPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without auto-play and pendingRefresh, returning here skips the flag reset; with
				// it, track 0 starts when the service is preparing, or paused on another list.
				if(!pendingRefresh) {
					return;
				}
				boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isPreparing() || audioService.isPaused() && !isThisPlaylistPlaying) {
					playTrack(0);
				}
			}
			// Cleared only when both the playlist and the service exist; otherwise a later call
			// can still act on the request.
			pendingRefresh = false;
		}
	}

	/**
	 * Scrolls to the index saved by saveListPosition in this activity's private preferences, or to
	 * 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's state name and current track.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);

					// Also save the playback state and current track of the playlist.
					if(playlist != null) {
						editor.putString("playerState", playlist.state.name());
						// listIndex is reused for the current track after the list position has
						// already been put.
						listIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", listIndex);
					}
					// commit writes synchronously on the calling thread.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean result;
		result = false;
		if(audioService != null && playlist != null) {
			// Compares playlists only; it does not check whether the service is playing.
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Before API 23 apps need no runtime grant to write settings, so it returns true there.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Defers the animation through startProgressWhenReady until the menu item exists;
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem == null) {
			startProgressWhenReady = true;
		} else {
			// Expanding the action view shows the item's progress layout in place of the refresh
			// icon.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The mode setRepeatMode stored, or OFF until one is chosen.
	 */
	private RepeatMode getSavedRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return RepeatMode.valueOf(getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Applies the mode to the service and the playlist, saves it under REPEAT_MODE so playlists
	 * loaded later pick it up through getSavedRepeatMode, and shows the message when one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				// The toast is created once with empty text and reused for every later message.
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

	/**
	 * The playlist goes to the manager through its static slot; only the file name travels in the
	 * intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30723.PlaylistManager.action.SAVE", null, this, Podcast30723_PlaylistManager.class);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30723_playlist.json");
		Podcast30723_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wraps the play intent for later use. With flags 0, a request code already in use with an
	 * equal intent returns the existing PendingIntent with its old extras, since extras are not
	 * part of intent equality, so callers pass a fresh id.
	 */
	static PendingIntent buildPlayPendingIntent(@NonNull Context context, @Nullable Playlist item, int index, @Nullable String barksToUserMessage, int id) {
		// Build the intent that plays the track once it has been downloaded.
		Intent intent = buildPlayIntent(context, item, index, barksToUserMessage);
		PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, 0);
		return pendingIntent;
	}

	@NonNull
	private static Intent buildPlayIntent(@NonNull Context context, @Nullable Playlist item, int index, @Nullable String barksToUserMessage) {
		Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
		if(item != null) {
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", item.id);
		}

		// Include the manager prefix so the service can reach the playlist manager.
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast30723_PlaylistManager.getActionPrefix());

		// Include the title, if any.
		if(barksToUserMessage != null && !barksToUserMessage.isEmpty()) {
			intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", barksToUserMessage);
		}

		// Pass an intent that loads the playlist, in case the service needs it.
		Intent managerIntent = Podcast30723_PlaylistManager.createLoadIntent(context, "Podcast30723_playlist.json");
		// A fresh request code for the same reason as in buildPlayPendingIntent.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), managerIntent, 0);
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Sets the current index, then, when the adapter has the item and the service is bound, gives
	 * the service this playlist and sends a play intent that seeks to the item's stored progress.
	 * Example: a stored value of 0 still seeks to 0, while a negative value sends no seek extra.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the list adapter.
		AudioItem item = null;
		// The adapter's item, not the playlist's, decides whether playback starts; without an
		// adapter only the index moves.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		// If we have items and a playlist, start playing.
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
			if(audioCacheService != null) {
				int positionMillis = audioCacheService.getCachedSize(item.uri);
				if(positionMillis >= 0) {
					intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", positionMillis);
				}
			}

			startService(intent);
			// Drops the cached title view so the next setTrackTitle looks it up again.
			titleView = null;

			// After a disconnect the same intent is used to bind again, so onServiceConnected runs
			// once more.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the service holds this same playlist: a state change
	 * redraws the rows, a position update moves the progress bar and time, and an error message
	 * replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the service isn't playing this playlist, don't update the display.
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}

			if("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
				intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if(progressBar != null) {
					// Update the progress bar and the current time.
					int position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update.
			} else if(!"com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					// Going through setTrackTitle also stores the error as statusText, so it
					// survives recreation.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; nothing happens until
	 * the view has been looked up.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if(currentTimeView != null) {
				if(titleBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkState = !titleBlinkState;
			}
		}
	});

	// Updates the progress bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if(audioService != null) {
				if(progressBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is still passed to the bar, but the time text shows 0:00.
					if(position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// It reschedules itself only while playing, so a pause ends the loop until it
					// is posted again.
					if(audioService.isPlaying()) {
						progressBar.postDelayed(Podcast30723.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the view up on first use and does nothing when the layout has none.
	 */
	private void setCurrentTime(String currentTime) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if(titleView == null) {
			// Found through the activity's layout the first time; later calls reuse the reference
			// until it is cleared.
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Redraws on status changes, shows a toast when a deleted file belongs to this playlist,
	 * restarts reconciliation when either this screen's shared or old per-podcast cache file is
	 * loaded, and shows error messages as toasts; CANCELLED is ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
				// Tell the user when a downloaded file from this playlist was deleted.
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(playlist != null) {
						// A URI that is not in this playlist gives -1 and no toast.
						int trackIndex = playlist.indexOfUri(fromUri);
						if(trackIndex != -1) {
							Toast.makeText(Podcast30723.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
				// Both names count because the old per-podcast file is merged into the shared one
				// on connection.
				if(cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast30723_cache.dat"))) {
					// Ensure that the current status of any files is updated properly.
					if(cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new Podcast30723.LoadCacheStateTask();
					if(cacheTask != null) {
						cacheTask.execute();
					}

					// The data has changed, so refresh the view.
					RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if(!"com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

				// Display the message as a toast.
				if(errorMessage != null && errorMessage.length() > 0) {
					String message = errorMessage;
					Toast.makeText(Podcast30723.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Builds the share text: the title, then in parentheses whichever of artist, album and an
	 * abbreviated date are present, then a space and the URI, all wrapped in the listening_to
	 * string. Example: title T, artist A and a date give T (A, date) uri; title T with album B
	 * only gives T (B) uri. With no title only the URI is used, and a null entry gives an empty
	 * item.
	 */
	private String describeItem(AudioItem entry) {
		String item = "";
		if(entry != null && entry.title != null && entry.title.length() > 0) {
			String artist = entry.artist;
			String album = entry.album;
			String date = entry.date;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasDate = (date != null && date.length() > 0);
			String title = entry.title;
			if(hasArtist || hasAlbum || hasDate) {
				title += " (";
				if(hasArtist) {
					title += artist;
					if(hasAlbum) {
						title += ", " + album;
					}
					if(hasDate) {
						Date dateObject = DateParser.parse(date);
						StringBuilder b = new StringBuilder();
						b.append(title);
						String separator = ", ";
						b.append(separator);
						// The date is shown with abbreviated month and weekday names and no time.
						String finalDate = DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						b.append(finalDate);
						title = b.toString();
					}
				} else if(hasAlbum) {
					title += album;
					if(hasDate) {
						Date dateObject = DateParser.parse(date);
						StringBuilder b = new StringBuilder();
						b.append(title);
						String separator = ", ";
						b.append(separator);
						String finalDate = DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						b.append(finalDate);
						title = b.toString();
					}
				} else {
					if(hasDate) {
						Date dateObject = DateParser.parse(date);
						StringBuilder b = new StringBuilder();
						b.append(title);
						// With only a date, it follows the opening parenthesis directly, with no
						// comma before it.
						String separator = DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						b.append(separator);
						title = b.toString();
					}
				}
				title += ")";
			}
			if(title.length() > 0) {
				title += " ";
			}
			title += entry.uri;
			item = title;
		} else if(entry != null) {
			if(entry.uri != null && entry.uri.length() > 0) {
				item = entry.uri;
			}
		}

		// The item text, which may be empty, is placed into the listening_to string resource.
		String text = getString(R.string.listening_to, item);
		return text;
	}

	/**
	 * True for any non-null URL that differs from the last one marked bad, so a failing live URL
	 * is skipped until another URL fails and takes its place.
	 */
	private boolean isNewErrorHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Static and holding the activity explicitly; posted to remove the progress dialog when there
	 * is nothing to look up.
	 */
	static class NoTrackInfoRunnable implements Runnable {
		private final Podcast30723 activity;

		public NoTrackInfoRunnable(Podcast30723 parent) {
			activity = parent;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_TRACK_INFO_GETTING);
		}
	}

	/**
	 * Posted after an asset fails to open, to show the dialog with empty stream data.
	 */
	static class AssetFailureRunnable implements Runnable {
		private final Podcast30723 activity;
		private final AudioItem pendingItem;

		public AssetFailureRunnable(Podcast30723 parent, @NonNull AudioItem item) {
			activity = parent;
			pendingItem = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(pendingItem, DownloadResult.empty());
		}
	}

	/**
	 * Receives the live-stream lookup result and forwards it to showTrackInfo.
	 */
	static class TrackInfoLiveListener implements Downloader.DownloadListener {
		private final Podcast30723 activity;
		private final AudioItem pendingItem;

		public TrackInfoLiveListener(Podcast30723 parent, @NonNull AudioItem item) {
			activity = parent;
			pendingItem = item;
		}

		@Override
		public void onResult(@Nullable DownloadResult result) {
			activity.showTrackInfo(pendingItem, result);
		}

		@Override
		public void onStatus(String url, int code) {
			// Status codes -3 and -1 record the URL in lastBadHtml so later lookups for it are
			// skipped; every status call then shows the dialog with no stream data.
			if(code == -3 || code == -1) activity.lastBadHtml = url;
			onResult(null);
		}
	}

	/**
	 * Turns a file or asset metadata result into the info dialog fields; a load error shows the
	 * item title with empty album, artist and year.
	 */
	static class TrackInfoStreamListener implements StreamInfoTask.Listener {
		private final Podcast30723 activity;
		private final AudioItem pendingItem;

		public TrackInfoStreamListener(Podcast30723 parent, @NonNull AudioItem item) {
			activity = parent;
			pendingItem = item;
		}

		@Override
		public void onFileInfoLoaded(DownloadResult info) {
			onTrackInfo(info.songTitle, info.album, info.artist, info.year);
		}

		@Override
		public void onFileInfoLoadError(IOException e) {
			onTrackInfo(null, "", "", "");
		}

		public void onTrackInfo(@Nullable String title, @Nullable String album, @Nullable String artist, @Nullable String year) {
			activity.currentTask = null;
			activity.pendingItem = null;
			activity.removeDialog(DIALOG_TRACK_INFO_GETTING);

			// A null or empty song title falls back to the item's own title.
			activity.trackInfoTitle = (title != null && title.length() > 0 ? title : pendingItem.title);
			activity.trackInfoAlbum = album;
			activity.trackInfoArtist = artist;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = pendingItem.description;

			// Show the dialog.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO_VIEWING);
		}
	}

	// Context menu groups.
	private static final int RINGTONE_GROUP = 1;
	/**
	 * Group ids shared by populateContextMenu and onContextItemSelected; the item id carries the
	 * track index.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int DETAILS_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int STREAM_GROUP = 14;
	private static final int PLAY_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int REWIND_GROUP = 18;
	private static final int DELETE_GROUP = 19;

	// Permission request codes.
	private static final int CONTEXT_MENU_TRACK_SET_AS_RINGTONE_REQUEST = 1;
	/**
	 * Request codes for the storage permission; onRequestPermissionsResult maps each back to its
	 * RingtoneManager type. They reuse the values 1 to 3 of the first menu groups but belong to a
	 * different callback.
	 */
	private static final int CONTEXT_MENU_TRACK_SET_AS_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int CONTEXT_MENU_TRACK_SET_AS_ALARM_SOUND_REQUEST = 3;

	// Request code for the write settings screen.
	private static final int PERMISSION_REQUEST_CODE = 50;

}
