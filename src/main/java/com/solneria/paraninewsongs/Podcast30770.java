/*
 * Shows a podcast's episode list and drives its playback, downloads and set-as actions through an
 * audio service, an audio cache service and a playlist manager service. onStart binds the two
 * services and registers four local broadcast receivers, and onStop undoes them, so the fields
 * holding services, receivers and some views are only meaningful between those calls. The playlist
 * is built straight from resource arrays, or, when it is expandable, comes from the manager, whose
 * LOADED and EXPANDED broadcasts replace the playlist field and push it to the list adapter and
 * the audio service. CacheSyncTask reconciles cache entries with files on storage and with the
 * playing track each time a service connects or a cache file finishes loading. Context menu items
 * carry the action as their group id and the track index as their item id, and are routed to
 * playTrack, cache service calls or service intents.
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
import android.content.res.Resources;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast30770 extends AndromoActivity
		implements View.OnClickListener,
				   PodcastListAdapter.EpisodeClickListener,
				   PodcastListAdapter.ContextMenuListener {

	/**
	 * Receives the cache service's local broadcasts between onStart and onStop and turns them into
	 * list redraws, toasts or a fresh CacheSyncTask; CANCELLED arrives here but changes nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A status change only redraws the rows; neither the playlist nor the cache entries
			// are touched here.
			if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			         "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String src = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.FROM_URI");

				if ((src != null) && (src.length() > 0) &&
				    (playlist != null)) {
					playlist.indexOfUri(src);
				}
			}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
				String src = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.FROM_URI");

				// A deletion is reported only when the deleted uri belongs to this playlist, where
				// indexOfUri gives -1 for a uri the playlist does not hold; an empty or missing
				// uri is ignored.
				if ((src != null) && (src.length() > 0) &&
				    (playlist != null)) {
					int index = playlist.indexOfUri(src);

					if (index != -1) {
						Context context2 = Podcast30770.this;
						Toast.makeText(context2,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG)
										  .show();
					}
				}
			}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
					"com.solneria.paraninewsongs.extra.FILENAME");

				// Loading either of the two cache files this activity uses restarts the sync, so
				// reconciliation runs against the freshly loaded entries; any other filename is
				// ignored.
				if (filename != null) {
					if (filename.equals(AUDIO_CACHE_FILE) ||
					    filename.equals(DEFAULT_8_CACHE_FILE)) {
						// The older task is cancelled first so it stops at its next isCancelled
						// check instead of writing entry states alongside the new one.
						if (Podcast30770.this.cacheSyncTask != null) {
							Podcast30770.this.cacheSyncTask.cancel(true);
						}

						Podcast30770.this.cacheSyncTask =
								new CacheSyncTask();

						if (Podcast30770.this.cacheSyncTask != null) {
							Podcast30770.this.cacheSyncTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {

			}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
				// Only a non-empty message is toasted; an error broadcast without text is dropped.
				String message = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast30770.this, message,
							Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's playback broadcasts into the list rows, the seek bar and the
	 * title line, but only while the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts for another playlist are dropped before the action is even looked at, so
			// the seek bar never shows a foreign track's progress.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.STATE");

				intent.getIntExtra(
						"com.solneria.paraninewsongs.extra.PLAYER_TYPE",
						0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only once progressBar is set, and onStop clears it. The
				// time label is looked up on first use and then kept for later updates.
				if (progressBar != null) {
					int position = intent.getIntExtra(
							"com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);

					if (timeCurrentView == null) {
						timeCurrentView = (TextView)
								findViewById(R.id.time_current);
					}

					if (timeCurrentView != null) {
						String text = TimeFormatter.formatTime(position);
						timeCurrentView.setText(text);
					}
				}
			}
			else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {

			}
			else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
				// The error text replaces the track title and is kept in statusText, so
				// onSaveInstanceState carries it across recreation and onCreate shows it again.
				String error = intent.getStringExtra(
					"com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

				if (error != null) {
					showTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Brings the cache entries of the playlist's tracks in line with the
	 * files on storage and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {

		}

		/**
		 * Returns Boolean true when at least one cache entry's pin or status was changed, which
		 * onPostExecute uses to decide whether to redraw the list. It runs off the main thread yet
		 * reads the activity's playlist and audio service fields directly.
		 */
		@Override
		protected final Object doInBackground(Object[] _params) {
			boolean result = false;
			// The cache service is read once, so onStop clearing the field during the pass does
			// not switch or lose the service midway through the loop.
			final AudioCacheService cacheService = Podcast30770.this.audioCacheService;

			// The body runs once; the loop only exists so a missing playlist or cache service can
			// leave early with break and still reach the single return.
			while (true) {
				if ((Podcast30770.this.playlist == null) ||
				    (cacheService == null)) {
					break;
				}

				// Storage availability and the download preference are read once per pass and
				// applied to every item.
				boolean isExternalStorage = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				// With the audio service known, both file reconciliation and playback-state sync
				// run; the else branch below only reconciles files.
				if (Podcast30770.this.audioService != null) {
					// usePlaylist is true only when the service holds this same playlist.
					// Otherwise currentTrack is AudioItem.empty(), and because usePlaylist is
					// false every PLAYING or STREAMING entry is downgraded below.
					final boolean usePlaylist =
							Podcast30770.this.playlist.isSamePlaylist(
									Podcast30770.this.
											audioService.getPlaylist());

					final AudioItem currentTrack;

					if (usePlaylist) {
						currentTrack =
								Podcast30770.this.audioService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}

					// isCancelled is checked before every item so a newer sync or onStop ends the
					// pass between entries rather than after the whole list.
					for (int i = 0, count =
							Podcast30770.this.playlist.size();
					     (i < count) &&
					     (!isCancelled()); i++) {
						AudioItem item = Podcast30770.this.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String src = item.uri;
						boolean playing = item.isSameAs(currentTrack);
						boolean found = cacheService.isItemCached(src);

						if (found) {
							CacheItem cacheItem =
									cacheService.getCacheItem(src);

							// A pinned entry is unpinned when storage is unavailable or its file
							// is gone. Example: a pinned episode whose file was removed from
							// storage is unpinned and the pass reports a change.
							if (cacheItem.pinned) {
								if ((!isExternalStorage) ||
								    (! Podcast30770.this.isFileCached(cacheService, cacheItem.fileName))) {
									cacheService.setItemPinned(src, false);
									result = true;
								}
							} else if (cacheItem.state ==
							           CacheItem.CacheState.DOWNLOADED) {
								// An unpinned DOWNLOADED entry is pinned when its file is present,
								// otherwise reset to NONE; either outcome marks the row for
								// redrawing.
								if ((isExternalStorage) &&
								    (Podcast30770.this.isFileCached(cacheService, cacheItem.fileName))) {
									cacheService.setItemPinned(src, true);
								} else {
									cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
								}

								result = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// Unless auto-download is on and the entry is QUEUED, a PLAYING or
							// STREAMING entry that is not the service's current track of this
							// playlist is set to STOPPED. With auto-download on, a QUEUED remote
							// item that is not a live stream is handed to downloadFile instead.
							if ((!autoDownload) ||
							    (status !=
							     CacheItem.CacheState.QUEUED)) {
								if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									if ((!usePlaylist) ||
									    (! playing)) {
										cacheService.setItemStatus(src, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							else {
								if ((item.isRemote() && (!item.type.isLiveStream()))) {
									cacheService.downloadFile(item.uri, false);
								}
							}
						}

						// For the service's current track, the entry status follows the live
						// player even when the item had no cache entry: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged in any other state.
						if (usePlaylist) {
							if (playing) {
								CacheItem.CacheState status2 = null;

								if (Podcast30770.this.audioService.isPlaying()) {
									if (Podcast30770.this.audioService.isStreaming()) {
										status2 =
												CacheItem.CacheState
														.STREAMING;
									}
									else {
										status2 =
												CacheItem.CacheState
														.PLAYING;
									}
								}
								else if (Podcast30770.this.audioService.isPaused()) {
									status2 =
											CacheItem.CacheState
													.PAUSED;
								}

								if (status2 != null) {
									cacheService.setItemStatus(src, status2);
									result = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the pin and DOWNLOADED reconciliation runs;
					// playback states stay as stored.
					for (int i = 0, count =
							Podcast30770.this.playlist.size();
					     (i < count) &&
					     (!isCancelled()); i++) {
						AudioItem item = Podcast30770.this.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String src = item.uri;
						boolean found = cacheService.isItemCached(src);

						if (found) {
							CacheItem cacheItem =
								cacheService.getCacheItem(src);

							if (cacheItem.pinned) {
								if ((!isExternalStorage) ||
								    (! Podcast30770.this.isFileCached(cacheService, cacheItem.fileName))) {
									cacheService.setItemPinned(src, false);
								} else {
									// A pinned entry whose file is still present needs no change,
									// so continue skips marking the pass as changed.
									continue;
								}
							} else if (cacheItem.state ==
							           CacheItem.CacheState.DOWNLOADED) {
								if ((isExternalStorage) &&
								    (Podcast30770.this.isFileCached(cacheService, cacheItem.fileName))) {
									cacheService.setItemPinned(src, true);
								} else {
									cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
								}
							} else {
								// Entries that are neither pinned nor DOWNLOADED are left
								// untouched and do not count as a change.
								continue;
							}

							result = true;
						}
					}
				}

				break;
			}

			return result;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Redraws the list only for a pass that was not cancelled and changed at least one entry;
		 * the cast relies on doInBackground returning a Boolean.
		 */
		@Override
		protected final void onPostExecute(Object _result) {
			boolean result = (Boolean) _result;

			if (!isCancelled()) {
				if (result) {
					if (Podcast30770.this.recyclerView != null) {
						RecyclerView.Adapter adapter =
								Podcast30770.this.recyclerView
										.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// usePlaylist is computed before the playlist field is replaced, so it compares
				// the service's playlist with the old one; a service holding no playlist counts as
				// a match too.
				boolean usePlaylist = ((Podcast30770.this.audioService != null) &&
				                       ((Podcast30770.this.audioService.getPlaylist() == null) ||
				                        Podcast30770.this.audioService.getPlaylist()
						                        .isSamePlaylist(Podcast30770.this.playlist)));

				// Every playlist that arrives from the manager starts with the saved repeat mode
				// and the shuffle mode from getShuffleMode.
				Playlist.RepeatMode repeatMode = Podcast30770.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						Podcast30770.this.getShuffleMode();

				// The manager hands the playlist over through its static current-playlist slot,
				// not the intent; a null slot leaves the activity's playlist and the service as
				// they were.
				Playlist loaded = Podcast30770_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					Podcast30770.this.playlist = loaded;

					Podcast30770.this.playlist.repeatMode =
							repeatMode;
					Podcast30770.this.playlist
							.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before refreshList so any current index copied from
					// the service is already set when the rows are bound.
					Podcast30770.this.syncServicePlaylist(Podcast30770.this.playlist);
					Podcast30770.this.refreshList();
					// Only the LOADED path saves at once; the expand request already asks the
					// manager to save after expanding through SAVE_AFTER_EXPANDING.
					Podcast30770.this.savePlaylist();

					if (usePlaylist) {
						Podcast30770.this.audioService.setPlaylist(
								Podcast30770.this.playlist);
						Podcast30770.this.audioService.playerType =
								PLAYER_TYPE_PODCAST;
					}

					// Rebuilds the options menu so goto_current_track visibility is recomputed for
					// the new playlist.
					Podcast30770.this.supportInvalidateOptionsMenu();
				}
			}
			else if ("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// When no stored playlist can be used, the feed is expanded from the resource
				// arrays instead, which also starts the refresh animation.
				Podcast30770.this.expandPlaylist();
			}
			else if ("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				boolean usePlaylist = ((Podcast30770.this.audioService != null) &&
				                       ((Podcast30770.this.audioService.getPlaylist() == null) ||
				                        Podcast30770.this.audioService.getPlaylist()
						                        .isSamePlaylist(Podcast30770.this.playlist)));

				Playlist.RepeatMode repeatMode = Podcast30770.this.getSavedRepeatMode();

				Playlist.ShuffleMode shuffleMode =
						Podcast30770.this.getShuffleMode();

				Playlist loaded = Podcast30770_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					Podcast30770.this.playlist = loaded;

					Podcast30770.this.playlist.repeatMode =
							repeatMode;
					Podcast30770.this.playlist
							.shuffleMode = shuffleMode;

					Podcast30770.this.syncServicePlaylist(Podcast30770.this.playlist);
					Podcast30770.this.refreshList();

					if (usePlaylist) {
						Podcast30770.this.audioService
								.setPlaylist(Podcast30770.this.playlist);
						Podcast30770.this.audioService
								.playerType = PLAYER_TYPE_PODCAST;
					}

					Podcast30770.this.supportInvalidateOptionsMenu();
				}

				// The refresh animation stops whether or not a playlist was actually delivered.
				Podcast30770.this.hideRefreshAction();
			}
			else if ("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {

			}
			else if ("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				String result = intent.getStringExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");

				if (result != null) {
					// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
					// IllegalArgumentException for any other string; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status =
							PlaylistStatus.valueOf(result);

					switch (status) {
						case ERROR_EXPANDING:
							Podcast30770.this.hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
	 * between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Ids of the two managed dialogs, built in onCreateDialog and filled in onPrepareDialog on
	 * every show.
	 */
	private static final int DIALOG_PODCAST_TRACK_INFO = 2;
	private static final int DIALOG_PODCAST_GETTING_TRACK_INFO = 3;
	/**
	 * Permission request codes that also name the ringtone type in requestSetAsPermission and
	 * onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_1 = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_2 = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_3 = 3;
	/**
	 * Request code for the system write-settings screen, recognised in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Player type written into the audio service and its intents each time this activity hands it
	 * a playlist or a play request.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed to loadPlaylist on a
	 * normal start and on restart.
	 */
	private static final long PLAYLIST_AGE_LIMIT_MILLISECS = 86400000L;
	/**
	 * Context menu group ids pick the action, while each menu item's id carries the track index;
	 * both are read back in onContextItemSelected.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;
	/**
	 * The cache file made current on the cache service; the next constant is this activity's own
	 * file, passed to mergeAndDeleteCache, and a LOADED broadcast for either one triggers a sync.
	 */
	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	/**
	 * Preference key for the first fully visible row, written by savePlaybackState and read by
	 * restoreScrollPosition.
	 */
	private static final String BUNDLE_LISTINDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String DEFAULT_8_CACHE_FILE = "Podcast30770_cache.dat";
	/**
	 * Intent extra with a track index to play once the audio service connects or the list
	 * refreshes; read only on a fresh start, and -1 means none.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Bundle keys for instance state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYER_STATE = "playerState";
	private static final String PLAYLIST_IS_EXPANDABLE =
			"PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY =
			"StartProgressWhenActionReady";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_DESCRIPTION =
			"TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	/**
	 * Gates the two download entries in populateContextMenu.
	 */
	private static boolean downloadEnabled;
	private static AndromoActivity.ActivityThemeChecker themeHelper =
			new AndromoActivity.ActivityThemeChecker();
	private String statusText;
	/**
	 * Set when the binding connects and cleared in onDestroy; every use checks it for null because
	 * it is absent until the connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each bound/connecting pair keeps onStart from binding twice and lets onStop unbind a binding
	 * that has not connected yet.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheConnecting;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept; each place that starts one cancels the previous task before
	 * executing a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents, filled by showTrackInfoDialog, saved in onSaveInstanceState and
	 * applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog should run a task, and
	 * saved so a recreated activity starts the fetch again.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info task, cancelled when its progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared by isNewBadHtml and carried across recreation through the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe an expandable feed; decides between loading through the
	 * manager and building the playlist from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once the service connects or the list refreshes; onCreate starts
	 * it at false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item while the menu has one; null before the menu exists or when
	 * needRefresh is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation should start once the menu item exists, because
	 * showRefreshAction can run before onCreateOptionsMenu; it is also saved in the instance
	 * state.
	 */
	private boolean progressRunning;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved in the
	 * instance state.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog should be shown; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list; it may be replaced by the service's own instance on connect
	 * or by the manager's on load.
	 */
	private Playlist playlist;
	private CacheSource cacheSource;
	/**
	 * Seek bar fed by POSITION_CHANGED broadcasts and progressUpdater; onStop clears it and every
	 * update checks for null.
	 */
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int themeColor;
	/**
	 * -1 means the theme color has not been resolved; onCreate fills it once.
	 */
	int defaultColor = -1;
	/**
	 * Request code and track position of a set-as request kept across the permission dialogs; -1
	 * in both means no request is pending.
	 */
	private int permissionIndex = -1;
	private int permissionType = -1;
	/**
	 * Default play mode, read from the podcast preferences in onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * One Toast reused for mode changes, so a new message replaces the shown text instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	private int stateFlagX = -536870913;
	private int stateFlagY = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceConnecting = false;
	/**
	 * Each flag must be true for its set-as context item to start a permission request in
	 * onContextItemSelected.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean alarmPermissionPending = false;
	private boolean notificationPermissionPending = false;
	/**
	 * Gates both offering and handling the share entry of the context menu.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until a display is found.
	 */
	private int rotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * On connect, reconciles the service's playlist with this one, restarts the cache sync and
	 * performs any pending auto-play, then rebuilds the options menu.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(
						ComponentName _name, IBinder _service) {
					// The service is taken from the binder's serviceReference; later code still
					// checks audioService for null before use.
					Podcast30770.this.audioService =
							(AudioService) ((ServiceBinder) _service)
									.serviceReference.get();
					Podcast30770.this.audioServiceBound =
							true;

					if ((Podcast30770.this.playlist != null) &&
					    (Podcast30770.this.audioService != null)) {
						Playlist servicePlaylist =
								Podcast30770.this.audioService
										.getPlaylist();

						// An empty service takes over this playlist. A service already holding the
						// same playlist keeps its instance and this activity adopts it, so both
						// share one current index and state. A service on a different playlist is
						// left alone.
						if ((servicePlaylist == null) ||
						    (servicePlaylist.size() == 0)) {
							Podcast30770.this.audioService.setPlaylist(
									Podcast30770.this.playlist);
							Podcast30770.this.audioService
									.playerType = PLAYER_TYPE_PODCAST;
							Podcast30770.this.audioService
									.setActive(true);
						}
						else {
							if (Podcast30770.this.playlist
									.isSamePlaylist(servicePlaylist)) {
								Podcast30770.this.playlist =
										servicePlaylist;
								Podcast30770.this.audioService
										.playerType =
										PLAYER_TYPE_PODCAST;
								Podcast30770.this.audioService
										.setActive(true);

								PodcastListAdapter adapter = (PodcastListAdapter)
										Podcast30770.this.recyclerView
												.getAdapter();

								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}

						// A new sync runs now that the current track can be compared with the
						// service.
						if (Podcast30770.this.cacheSyncTask != null) {
							Podcast30770.this.cacheSyncTask.cancel(true);
						}

						Podcast30770.this.cacheSyncTask = new CacheSyncTask();

						if (Podcast30770.this.cacheSyncTask != null) {
							Podcast30770.this.cacheSyncTask
									.execute();
						}

						// An explicit AutoPlayTrack index wins over the pending flag; both are
						// cleared after one use so a later reconnect does not play again.
						if (Podcast30770.this.autoPlayTrack >= 0) {
							Podcast30770.this.playTrack(
									Podcast30770.this.autoPlayTrack);
							Podcast30770.this.autoPlayTrack = -1;
							Podcast30770.this.autoPlayPending =
									false;
						}
						else if (Podcast30770.this.autoPlayPending) {
							Podcast30770.this.playTrack(0);
							Podcast30770.this.autoPlayPending =
									false;
						}
					}

					Podcast30770.this.supportInvalidateOptionsMenu();
				}

				@Override
				public final void onServiceDisconnected(
						ComponentName _name) {
					Podcast30770.this.audioServiceBound =
							false;
				}
			};
	/**
	 * Connects the cache service, selects the cache file, attaches the service to the list adapter
	 * and starts a sync.
	 */
	private ServiceConnection audioCacheConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(
						ComponentName _name, IBinder _service) {
					Podcast30770.this.audioCacheService =
							(AudioCacheService) ((ServiceBinder) _service)
									.serviceReference.get();
					Podcast30770.this.audioCacheBound = true;
					Podcast30770.this.audioCacheService
							.setCurrentFile(AUDIO_CACHE_FILE);
					Podcast30770.this.audioCacheService
							.mergeAndDeleteCache(
									DEFAULT_8_CACHE_FILE);

					// Marks the audio service active again when it holds this same playlist.
					if (Podcast30770.this.audioService != null) {
						if (Podcast30770.this.playlist != null) {
							Playlist servicePlaylist =
									Podcast30770.this.audioService
											.getPlaylist();

							if (Podcast30770.this.playlist
									.isSamePlaylist(servicePlaylist)) {
								Podcast30770.this.audioService
										.setActive(true);
							}
						}
					}

					PodcastListAdapter adapter = (PodcastListAdapter)
							Podcast30770.this.recyclerView
									.getAdapter();

					if (adapter != null) {
						adapter.setCacheSource(
								Podcast30770.this.audioCacheService);
					}

					if (Podcast30770.this.cacheSyncTask != null) {
						Podcast30770.this.cacheSyncTask.cancel(true);
					}

					Podcast30770.this.cacheSyncTask = new CacheSyncTask();

					if (Podcast30770.this.cacheSyncTask != null) {
						Podcast30770.this.cacheSyncTask.execute();
					}
				}

				@Override
				public final void onServiceDisconnected(
						ComponentName _name) {
					// Detaches the adapter so rows stop reading from a disconnected service; the
					// audioCacheService field keeps its old value until onStop clears it.
					Podcast30770.this.audioCacheBound = false;
					Podcast30770.this.cacheSource = null;

					PodcastListAdapter adapter = (PodcastListAdapter)
							Podcast30770.this.recyclerView
									.getAdapter();

					if (adapter != null) {
						adapter.setCacheSource((CacheSource) null);
					}
				}
			};
	/**
	 * Each run flips timeCurrentView between visible and invisible, so successive runs make the
	 * time label blink; nothing happens before the label is found.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView
							.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView
							.setVisibility(View.INVISIBLE);
				}

				titleVisible = (!titleVisible);
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and the time label, and reschedules itself
	 * every 1000 ms while the service is playing; once playback stops the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast30770.this.audioService != null) {
				if (Podcast30770.this.progressBar != null) {
					int position = Podcast30770.this.audioService.getPosition();

					// A position of -1 is still written to the bar, but the label shows 0:00
					// instead of formatting it.
					if (position != -1) {
						Podcast30770.this.progressBar
								.setProgress(position);

						if (Podcast30770.this.timeCurrentView == null) {
							Podcast30770.this.timeCurrentView =
									(TextView) findViewById(
											R.id
													.time_current);
						}

						if (Podcast30770.this.timeCurrentView != null) {
							String text = TimeFormatter.formatTime(position);
							Podcast30770.this.timeCurrentView
									.setText(text);
						}
					}
					else {
						Podcast30770.this.progressBar
								.setProgress(position);

						if (Podcast30770.this.timeCurrentView == null) {
							Podcast30770.this.timeCurrentView =
									(TextView) findViewById(
											R.id
													.time_current);
						}

						if (Podcast30770.this.timeCurrentView != null) {
							Podcast30770.this.timeCurrentView
									.setText("0:00");
						}
					}

					// The next tick is posted through the seek bar, so it runs on the main thread
					// like the first one.
					if (Podcast30770.this.audioService.isPlaying()) {
						Podcast30770.this.progressBar
								.postDelayed(
										Podcast30770.this.progressUpdater,
										1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent; callers pass a fresh RequestCodes value so
	 * the system does not hand back an existing PendingIntent for an equal intent.
	 */
	static PendingIntent getPlayPendingIntent(Context context,
	                                          Playlist playlist, int track, String title,
	                                          int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, track, title);

		PendingIntent result = PendingIntent.getService(context,
				requestCode, intent, 0);

		return result;
	}

	/**
	 * Builds a PLAY intent for AudioService naming the track, this player type, the playlist id
	 * and the manager's action prefix, plus, under PLAYLIST_LOAD_INTENT, a PendingIntent for the
	 * manager's load of the saved playlist JSON.
	 */
	private static Intent buildPlayIntent(Context context,
	                                      Playlist playlist, int track, String title) {
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.audio.action.PLAY",
				null, context, AudioService.class);

		intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", track);
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE",
				PLAYER_TYPE_PODCAST);

		// A null playlist only omits PLAYLIST_ID; the other extras are always present.
		if (playlist != null) {
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID",
					playlist.id);
		}

		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast30770_PlaylistManager.getActionPrefix());

		// An empty or null title is left out rather than sent as an empty extra.
		if ((title != null) && (!title.isEmpty())) {
			intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
		}

		Intent loader = Podcast30770_PlaylistManager
				.createLoadIntent(context,
				"Podcast30770_playlist.json");

		// The loader gets its own request code so it stays distinct from the play PendingIntent
		// built from the same context.
		int requestCode2 = RequestCodes.next();

		PendingIntent loaderPendingIntent =
				PendingIntent.getService(context,
						requestCode2, loader, 0);

		intent.putExtra(
				"com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT",
				loaderPendingIntent);

		return intent;
	}

	/**
	 * Builds the share sentence: title, a bracketed detail list, then the uri, all passed into the
	 * listening_to string. Example: title "Ep 1" with artist "Ann" and no album or year gives "Ep
	 * 1 (Ann) <uri>"; adding album "Live" gives "Ep 1 (Live, Ann) <uri>". An item without a title
	 * shares only its uri, and a null item an empty argument.
	 */
	private String buildShareText(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = ((album != null) &&
				                    (album.length() > 0));
				boolean hasArtist = ((artist != null) &&
				                     (artist.length() > 0));
				boolean hasYear = ((year != null) &&
				                   (year.length() > 0));

				// The date comes last, after a comma only when an album or artist precedes it, and
				// is formatted as an abbreviated date from DateParser's result.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";

					if (hasAlbum) {
						details += album;

						if (hasArtist) {
							details += (", " + artist);
						}

						if (hasYear) {
							Date date = DateParser.parse(year);

							details += (", " +
							            DateUtils.formatDateTime(this,
									            date.getTime(),
									            DateUtils.FORMAT_SHOW_DATE |
									            DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if (hasArtist) {
						details += artist;

						if (hasYear) {
							Date date = DateParser.parse(year);

							details += (", " +
							            DateUtils.formatDateTime(this,
									            date.getTime(),
									            DateUtils.FORMAT_SHOW_DATE |
									            DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if (hasYear) {
						Date date = DateParser.parse(year);

						details += DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
					}

					title = details + ")";
				}

				// The title is non-empty here, so exactly one space separates it from the uri.
				result = ((title.length() > 0) ? (title + " ") : title) +
				         item.uri;
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				result = item.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Starts a set-as action for the track at position once WRITE_EXTERNAL_STORAGE is granted;
	 * which is one of the three request codes and picks the ringtone type. When already granted it
	 * acts at once and clears the pending pair; otherwise it explains through a confirm dialog
	 * when the platform asks for a rationale, or requests directly, with the answer arriving in
	 * onRequestPermissionsResult.
	 */
	private void requestSetAsPermission(int which, int position) {
		this.permissionIndex = which;
		this.permissionType = position;

		if ((android.support.v4.content.ContextCompat
				.checkSelfPermission(
				this, Manifest.permission
						.WRITE_EXTERNAL_STORAGE)) ==
		    PackageManager.PERMISSION_GRANTED) {
			switch (which) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_1:
					setAsRingtone(position, RingtoneManager
							.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_2:
					setAsRingtone(position, RingtoneManager
							.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_3:
					setAsRingtone(position, RingtoneManager
							.TYPE_ALARM);
					break;
			}

			this.permissionIndex = -1;
			this.permissionType = -1;
		}
		else {
			if (ActivityCompat
					    .shouldShowRequestPermissionRationale(this,
							    Manifest
									    .permission
									    .WRITE_EXTERNAL_STORAGE)) {
				String message = getString(
						R.string
								.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface _dialog,
									int _which) {
								// Cancel clears the pending pair; OK keeps it so
								// onRequestPermissionsResult still knows the track.
								switch (_which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Podcast30770.this.permissionIndex =
												-1;
										Podcast30770.this.permissionType =
												-1;
										return;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(Podcast30770.this,
														new String[]{
																Manifest
																		.permission
																		.WRITE_EXTERNAL_STORAGE},
														Podcast30770.this.permissionIndex);
										return;
								}

								// Any other button value also drops the pending request.
								Podcast30770.this.permissionIndex =
										-1;
								Podcast30770.this.permissionType =
										-1;
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface _dialog) {
								Podcast30770.this.permissionIndex =
										-1;
								Podcast30770.this.permissionType =
										-1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission
								.WRITE_EXTERNAL_STORAGE}, which);
			}
		}
	}

	/**
	 * Asks the manager service to load the playlist JSON, passing maxAge as MAX_AGE_MILLISECS; the
	 * manager's answers are handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30770.PlaylistManager.action.LOAD",
				null, this, Podcast30770_PlaylistManager.class);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
				"Podcast30770_playlist.json");

		intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Takes the result of an info fetch: clears the fetch state, then on the main thread removes
	 * the progress dialog, fills the track-info fields and shows the info dialog. A null or empty
	 * DownloadResult means no stream metadata.
	 */
	void showTrackInfoDialog(final AudioItem item, final
	DownloadResult result) {
		this.currentTask = null;
		this.pendingAudioItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PODCAST_GETTING_TRACK_INFO);

					if ((result != null) &&
					    (result !=
					     DownloadResult.empty())) {
						// With a song title, the title field reads the item title, a blank line,
						// then the song title. The stream text has five lines, status, current and
						// unique listeners, peak, max and bitrate, joined by the platform line
						// separator.
						String breaker = System.getProperty(
								"line.separator");

						if (result.getSongTitle().length() > 0) {
							Podcast30770.this.trackInfoTitle =
									item.title + breaker + breaker +
									result.getSongTitle();
						}
						else {
							Podcast30770.this.trackInfoTitle =
									item.title;
						}

						// Any non-zero status selects the online label; zero selects offline.
						int idString =
								result.status !=
								0 ?
								R.string
										.metadata_status_online :
								R.string
										.metadata_status_offline;
						String statusString =
								getString(idString);
						String currentString =
								getString(
								R.string
										.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners);
						String maxString = getString(
						R.string
								.metadata_max_listeners,
						result.maxListeners);

						String bitrateString =
								getString(
								R.string
										.metadata_bitrate,
								result.bitrate);

						Podcast30770.this.trackInfoShoutcast =
								statusString + breaker +
								currentString + breaker +
								getString(
										R.string
												.metadata_peak_listeners,
										result.peakListeners) +
								breaker + maxString +
								breaker + bitrateString;
					}
					else {
						Podcast30770.this.trackInfoTitle =
								item.title;
						Podcast30770.this.trackInfoShoutcast =
								"";
					}

					// Artist, album and year are emptied so onPrepareDialog hides those sections;
					// the description comes from the item.
					Podcast30770.this.trackInfoArtist = "";
					Podcast30770.this.trackInfoAlbum = "";
					Podcast30770.this.trackInfoYear = "";

					Podcast30770.this.trackInfoDescription =
							item.description;

					Podcast30770.this.trackInfoScrollY = 0;
					Podcast30770.this.showingTrackInfo = true;

					showDialog(DIALOG_PODCAST_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener callback,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True only when the service exists, path is non-empty and a file exists at the service's path
	 * for it; a missing piece yields false rather than an exception.
	 */
	private boolean isFileCached(AudioCacheService cacheService, String path) {
		boolean result = ((cacheService != null) &&
		                  (path != null) && (path.length() > 0) &&
		                  new File(cacheService.getFilePath(path)).exists());

		return result;
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = (html != null &&
		                  ! html.equals(this.lastBadHtml));

		return result;
	}

	/**
	 * Asks, through a confirm dialog, to open the system write-settings screen, remembering the
	 * request code and track; onActivityResult resumes with requestSetAsPermission once
	 * canWriteSettings holds.
	 */
	private void requestWriteSettingsPermission(int index, int position) {
		this.permissionIndex = index;
		this.permissionType = position;

		String message = getString(
				R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface _dialog,
							int _which) {
						switch (_which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Podcast30770.this.permissionIndex =
										-1;
								Podcast30770.this.permissionType =
										-1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(
												"android" +
												"" +
												".settings" +
												".action.MANAGE_WRITE_SETTINGS");

								// The data uri names this app's package so the settings screen
								// opens on its entry.
								Uri uri =
										Uri.parse(
										"package" +
										":" +
										"" +
										"com" +
										"" +
										"." +
										"solneria" +
										"" +
										"." +
										"paraninewsongs");
								intent.setData(uri);

								startActivityForResult(
										intent,
										REQUEST_WRITE_SETTINGS_PERMISSION);

								return;
						}

						Podcast30770.this.permissionIndex = -1;
						Podcast30770.this.permissionType =
								-1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface _dialog) {
						Podcast30770.this.permissionIndex = -1;
						Podcast30770.this.permissionType = -1;
					}
				});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the playlist is the one it already plays.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// If the service already plays the current playlist, the index is left as is. If
				// it plays neither the current nor the new playlist, the method returns without
				// handing anything over.
				if (! servicePlaylist.isSamePlaylist(this.playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept only while it still points at the service's
					// current item; otherwise the current item is looked up in the new playlist by
					// indexOf, then by indexOfUri. Example: an episode at index 4 of the old copy
					// found at index 2 of the reloaded one selects 2.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) ||
					    (! AudioItem.areSame(servicePlaylist.getItem(index),
							    this.audioService.getCurrentItem()))) {
						AudioItem current = this.audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied so rows and context menus see the service's state.
				newPlaylist.state = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	// The mode setRepeatMode stored under REPEAT_MODE, or OFF until one is chosen.
	private Playlist.RepeatMode getSavedRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences(
			"com.solneria.paraninewsongs.SoundBoardActivity",
			Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE for
	 * getSavedRepeatMode, and toasts the description when non-empty; menu items pass null to skip
	 * the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode _repeat,
	                           final String _description) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(_repeat);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = _repeat;
		}

		SharedPreferences prefs = getSharedPreferences(
			"com.solneria.paraninewsongs.SoundBoardActivity",
			Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEdit = null;

		if (prefs != null) {
			prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE",
						_repeat.name());
				// commit writes synchronously, so the next getSavedRepeatMode call already sees
				// the new mode.
				prefsEdit.commit();
			}
		}

		if ((_description != null) && (_description.length() > 0)) {
			if ((_description != null) && (_description.length() > 0)) {
				if (this.toast == null) {
					int duration = Toast.LENGTH_SHORT;
					this.toast = Toast.makeText(this, "", duration);
				}

				if (this.toast != null) {
					this.toast.setText(_description);
					this.toast.show();
				}
			}
		}
	}

	/**
	 * Changes only the playlist's shuffle mode; it is neither stored nor sent to the service, and
	 * getShuffleMode reads it back from the playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode _shuffle, String _description) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = _shuffle;
		}

		if ((_description != null) && (_description.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			this.toast.setText(_description);
			this.toast.show();
		}
	}

	/**
	 * Shows status text in the track title line and keeps it in statusText for
	 * onSaveInstanceState; the view is looked up only when no reference is held.
	 */
	private void showTrackTitle(final String status) {
		this.statusText = status;

		if (this.trackTitleView == null) {
			this.trackTitleView =
					(TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(status);
		}
	}

	/**
	 * Selects and plays the track at position: the service receives this playlist and a play
	 * intent, and is bound with that same intent when no binding exists. Nothing happens when the
	 * adapter has no item there or the service is not connected.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PodcastListAdapter adapter = (PodcastListAdapter)
				this.recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType =
						PLAYER_TYPE_PODCAST;
				this.audioService.setActive(true);

				Intent intent = new Intent(this.audioService.getPlayAction(),
						null, this,
						this.audioService.getClass());

				intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX",
						position);

				// When the cache service reports a non-negative getCachedSize for the uri, that
				// value is sent as SEEK_TO.
				if (this.audioCacheService != null) {
					int progress =
							this.audioCacheService.getCachedSize(
									item.uri);

					if (progress >= 0) {
						intent.putExtra(
								"com.solneria.paraninewsongs.extra.SEEK_TO",
								progress);
					}
				}

				startService(intent);

				// The title view reference is dropped so the next showTrackTitle looks it up
				// again.
				this.trackTitleView = null;

				if (!this.audioServiceBound) {
					this.audioServiceConnecting = true;

					bindService(intent, this.audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream and, for ringtones, that the device has a phone radio;
	 * only then does SetRingtoneService get the item, playlist folder and type. Each failed check
	 * shows its own toast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;

				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneTypeName =
								getRingtoneTypeName(ringtoneType);

						Object[] formatArgs = {ringtoneTypeName};

						String message = getString(
								R.string
										.unable_to_set_live_stream,
								formatArgs);

						Toast.makeText(this, message, Toast
								.LENGTH_LONG)
								.show();
					}
					else if ((!isGsmPhone()) &&
					         (ringtoneType == RingtoneManager
							         .TYPE_RINGTONE)) {
						Toast.makeText(this, R.string
								.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);

						intent.putExtra(
								"com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM",
								item);

						intent.putExtra(
								"com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);

						intent.putExtra(
								"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string
							.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String type = getRingtoneTypeName(ringtoneType);
			Object[] formatArgs = {type};

			String message = getString(
					R.string.unable_to_set_no_external_storage,
					formatArgs);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getRingtoneTypeName(int _type) {
		int resId;

		switch (_type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException(
						"Invalid type: " + _type);
		}

		String result = getString(resId);

		return result;
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String getEventName() {
		final String appName = "Podcast";
		String result = appName.toLowerCase() + "_event";

		return result;
	}

	/**
	 * Publishes a playlist built without the resource arrays (path, item class, manual expand,
	 * current shuffle mode, repeat off) as the manager's current playlist, then asks the manager
	 * to expand it from the four track arrays and save the result; the refresh animation starts at
	 * once.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30770.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast30770_PlaylistManager.class);

		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.path =
				"Podcast30770/podcast_playlist_53";

		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.solneria.paraninewsongs.Podcast30770_Episode";

		Playlist newPlaylist = builder.build();

		Podcast30770_PlaylistManager
				.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast30770_track_files);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast30770_track_titles);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast30770_track_descriptions);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast30770_track_types);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
				"Podcast30770_playlist.json");

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Binds the playlist to the list, creating the adapter on first use and updating it
	 * afterwards, restores the scroll position, then performs pending auto-play; nothing happens
	 * before the list view exists.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PodcastListAdapter(this,
					this, this,
					this.playlist, this.audioCacheService,
					R.layout
							.podcast_list_row_podcast30770));
		}
		else {
			PodcastListAdapter adapter = (PodcastListAdapter)
					this.recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(this.playlist);

				if (this.audioCacheService != null) {
					adapter.setCacheSource(this.audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (this.playlist != null) {
			if (this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					boolean isPlaylist = this.playlist
							.isSamePlaylist(this.audioService.getPlaylist());

					// && binds tighter than ||, so the track plays when the service is stopped, or
					// when it is paused on another playlist. Example: paused on this same playlist
					// does not restart playback.
					if (this.audioService.isStopped() || this.audioService.isPaused() && (!isPlaylist)) {
						playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				}
				else {
					// With neither an index nor the pending flag there is nothing to play, and
					// autoPlayPending stays false.
					if (! this.autoPlayPending) {
						return;
					}

					boolean isPlaylist = this.playlist
							.isSamePlaylist(this.audioService.getPlaylist());

					if (this.audioService.isStopped() || this.audioService.isPaused() && (!isPlaylist)) {
						playTrack(0);
					}
				}

				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Priority: the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Scrolls to the saved first row, or row 0 when nothing was saved; getPreferences is private
	 * to this activity.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context
				.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt(
					BUNDLE_LISTINDEX, 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's state
	 * name and current index; nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int listIndex =
					this.layoutManager
							.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs =
					this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = null;

			if (prefs != null) {
				editor = prefs.edit();

				if (editor != null) {
					editor.putInt(BUNDLE_LISTINDEX, listIndex);

					if (this.playlist != null) {
						String stateString =
								this.playlist.state.name();
						editor.putString(PLAYER_STATE,
								stateString);

						int currentTrack = this.playlist
								.getCurrentIndex();
						editor.putInt(CURRENT_TRACK,
								currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = ((this.audioService != null) &&
		                  (this.playlist != null) &&
		                  (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));

		return result;
	}

	/**
	 * Before API 23 writing settings needs no runtime grant, so the check passes; from 23 on it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * True unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as a phone,
	 * while a device reporting PHONE_TYPE_NONE gives false.
	 */
	private boolean isGsmPhone() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		boolean result = ((manager == null) ||
		                  (manager.getPhoneType() !=
		                   TelephonyManager.PHONE_TYPE_NONE));

		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean result = Environment.MEDIA_MOUNTED.equals(state);

		return result;
	}

	/**
	 * Expands the refresh action when its item exists; otherwise progressRunning makes
	 * onCreateOptionsMenu expand it later.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressRunning = false;
		}
		else {
			this.progressRunning = true;
		}
	}

	/**
	 * Collapses the refresh action if present and clears progressRunning, so a later menu rebuild
	 * does not restart it.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressRunning = false;
	}

	/**
	 * The manager's static current-playlist slot must hold this playlist before SAVE starts,
	 * because the intent carries only the filename.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30770.PlaylistManager.action.SAVE",
				null, this, Podcast30770_PlaylistManager.class);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
				"Podcast30770_playlist.json");

		Podcast30770_PlaylistManager
				.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row after an interstitial, ignoring negative
	 * positions; the intent carries only the index, while the playlist goes through the manager's
	 * static slot.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0)
			return;

		Intent intent = new Intent(this, Podcast30770_Episode.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_TRACK_INDEX, position);

		Podcast30770_PlaylistManager
				.setCurrentPlaylist(this.playlist);

		AdManager.showInterstitial(this, new AdLoadAction(this, intent));
	}

	/**
	 * Fills a row's context menu. Remote items with no cache entry get download, cancel, stream
	 * and transport entries driven by the cache status; other items get play, transport, rewind
	 * and delete entries driven by the playlist state. Without a cache service only the share
	 * entry can appear.
	 */
	@Override
	public final void populateContextMenu(ContextMenu _menu, int _track) {
		if (this.playlist == null || (! this.playlist.isValidIndex(_track))) {
			return;
		}

		AudioItem item = this.playlist.getItem(_track);

		if (item != null) {
			_menu.setHeaderTitle(item.title);
		}
		else {
			_menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.audioCacheService != null) {
			boolean isCurrent;

			if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) &&
			    (! this.audioCacheService.hasCacheEntry(item.uri))) {
				if (downloadEnabled) {
					CacheItem.CacheState state = this.audioCacheService.getItemStatus(item.uri);
					// Download is offered only while the item is not queued, downloading,
					// downloaded or playing; download-and-play also requires that it is not
					// streaming.
					boolean canDownload = ((state != CacheItem.CacheState.QUEUED) &&
					                       (state != CacheItem.CacheState.DOWNLOADING) &&
					                       (state != CacheItem.CacheState.DOWNLOADED) &&
					                       (state != CacheItem.CacheState.PLAYING));

					if (canDownload) {
						boolean streaming = (this.audioCacheService.getItemStatus(item.uri) ==
						                     CacheItem.CacheState.STREAMING);

						if (! streaming) {
							_menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
									_track, 0, R.string
											.audio_context_menu_download_and_play);
						}

						_menu.add(MENU_GROUP_DOWNLOAD, _track, 0,
								R.string
										.audio_context_menu_download);
					}
				}

				boolean downloading = (this.audioCacheService.getItemStatus(item.uri) ==
				                       CacheItem.CacheState.DOWNLOADING);

				if (downloading) {
					_menu.add(MENU_GROUP_CANCEL_DOWNLOAD, _track, 0,
							R.string
									.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState streamState = this.audioCacheService.getItemStatus(item.uri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				boolean canStream = ((streamState != CacheItem.CacheState.STREAMING) &&
				                     (streamState != CacheItem.CacheState.DOWNLOADING) &&
				                     (streamState != CacheItem.CacheState.DOWNLOADED) &&
				                     (streamState != CacheItem.CacheState.PLAYING));

				if (canStream) {
					_menu.add(MENU_GROUP_STREAM, _track, 0,
							R.string
									.audio_context_menu_stream);
				}

				// isCurrent needs the service on this playlist with this track as its current
				// index.
				isCurrent = ((this.audioService != null) &&
				             (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
				             this.playlist.isCurrentIndex(_track));

				if (isCurrent && this.audioService.isPlaying()) {
					_menu.add(MENU_GROUP_PAUSE,
							_track, 0, R.string
									.audio_context_menu_pause);
				}

				if (isCurrent && ((this.audioService.isPlaying()) ||
				                  (this.audioService.isPaused()))) {
					_menu.add(MENU_GROUP_STOP,
							_track, 0, R.string
									.audio_context_menu_stop);

					if ((this.audioService != null) &&
					    (this.audioService.getPosition() > 0)) {
						_menu.add(MENU_GROUP_REWIND,
								_track, 0,
								R.string
										.audio_context_menu_rewind);
					}
				}
				else if (this.audioCacheService.getCachedSize(item.uri) > 0) {
					// A track that is not current but has stored progress still gets Rewind, which
					// resets that progress.
					_menu.add(MENU_GROUP_REWIND, _track, 0,
							R.string
									.audio_context_menu_rewind);
				}
			}
			else {
				isCurrent = ((this.audioService != null) &&
				             (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
				             this.playlist.isCurrentIndex(_track));

				AudioService.PlaybackState state =
						this.playlist.state;

				// Play is offered unless this is the current track and already Playing.
				if ((! isCurrent) ||
				    (state != AudioService.PlaybackState.Playing)) {
					_menu.add(MENU_GROUP_PLAY, _track, 0,
							R.string
									.audio_context_menu_play);
				}

				if (isCurrent) {
					if ((state == AudioService
							.PlaybackState.Playing) ||
					    (state == AudioService
							.PlaybackState.Preparing)) {
						_menu.add(MENU_GROUP_PAUSE,
								_track, 0, R.string
										.audio_context_menu_pause);
					}

					// Stop appears for the current track in any state but Stopped.
					if (state !=
					    AudioService.PlaybackState.Stopped) {
						_menu.add(MENU_GROUP_STOP,
								_track, 0, R.string
										.audio_context_menu_stop);
					}

					if ((this.audioService != null) &&
					    (this.audioService.getPosition() > 0)) {
						_menu.add(MENU_GROUP_REWIND,
								_track, 0,
								R.string
										.audio_context_menu_rewind);
					}
				}
				else if ((item != null) && (this.audioCacheService.getCachedSize(item.uri) > 0)) {
					_menu.add(MENU_GROUP_REWIND, _track, 0,
							R.string
									.audio_context_menu_rewind);
				}

				if ((item != null) &&
				    (this.audioCacheService.hasCacheEntry(item.uri))) {
					_menu.add(MENU_GROUP_CACHE_DELETE,
							_track, 0, R.string
									.audio_context_menu_delete);
				}
			}
		}

		if (this.shareEnabled) {
			_menu.add(MENU_GROUP_SHARE, _track, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String result =
				getString(R.string.Podcast30770_activity_title);

		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String result = "Podcast";

		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean result = false;
		return result;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();

		String[] result = resources.getStringArray(R.array
				.activity_000_classes);

		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		boolean result = false;
		return result;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = themeHelper.isReachable(this, "material");

		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		boolean result = true;
		return result;
	}

	/**
	 * Back from the write-settings screen: when access is now granted and a set-as request is
	 * pending, the storage-permission step runs next; without access the pending request is
	 * dropped. super still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                             Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if ((this.permissionIndex != -1) &&
					    (this.permissionType != -1)) {
						requestSetAsPermission(this.permissionIndex,
								this.permissionType);
					}
				}
				else {
					this.permissionIndex = -1;
					this.permissionType = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play, pause and stop go to the service as intents;
	 * previous and next go to the service only while it plays this playlist, otherwise they move
	 * this playlist's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;

			int id = view.getId();

			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);

					this.audioService.playerType =
							PLAYER_TYPE_PODCAST;

					intent = new Intent(this.audioService.getPlayAction(),
							null, this,
							this.audioService.getClass());

					// Play resumes at the playlist's current index, or 0 without a playlist.
					int index = 0;
					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX",
							index);

					intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE",
							PLAYER_TYPE_PODCAST);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.logEvent("Podcast", "Play",
							"Podcast30770");
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(
							this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					startService(intent);
					return;
				}

				if (this.playlist != null) {
					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(
							this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					startService(intent);
					return;
				}

				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode
				// when there is no playlist.
				Playlist.ShuffleMode current = (this.playlist != null) ?
						this.playlist.shuffleMode : getShuffleMode();

				if (current == Playlist.ShuffleMode
						.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

					setShuffleMode(mode, getString(R.string
							.audio_shuffle_is_on));
				}
				else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

					setShuffleMode(mode, getString(R.string
							.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF.
				Playlist.RepeatMode repeat = (this.playlist != null) ?
						this.playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode
								.ONE_TRACK, getString(R.string
								.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode
								.ALL_TRACKS, getString(R.string
								.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode
								.OFF, getString(R.string
								.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Item id -1 marks entries not built by populateContextMenu and goes to super; otherwise the
	 * group id picks the action for the track index in the item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int track = item.getItemId();

		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		int id = item.getGroupId();

		int requestCode;
		AudioItem audioItem;
		String title;
		PendingIntent pendingIntent;
		Intent intent;

		switch (id) {
			case MENU_GROUP_PLAY:
			case MENU_GROUP_STREAM:
				playTrack(track);

				getEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Podcast", "Play",
						"Podcast30770");

				break;

			case MENU_GROUP_DOWNLOAD:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(track);

					if ((audioItem != null) && (audioItem.isRemote()) &&
					    (! audioItem.type.isLiveStream())) {
						String from = audioItem.uri;

						// Without a bound cache service the request is sent as a DOWNLOAD intent
						// with AUTOPLAY false; with one, downloadFile is called directly.
						if (this.audioCacheService == null) {
							intent = new Intent(
									"com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.solneria.paraninewsongs.extra.FROM_URI",
									from);

							boolean autoPlay = false;

							intent.putExtra(
									"com.solneria.paraninewsongs.extra.AUTOPLAY",
									autoPlay);

							startService(intent);
						}
						else {
							this.audioCacheService.downloadFile(
									from, false);
						}
					}
				}

				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				if ((this.playlist != null) &&
				    (this.audioCacheService != null)) {
					audioItem = this.playlist.getItem(track);

					if (audioItem != null) {
						String from = audioItem.uri;
						this.audioCacheService.cancelDownload(from);
					}
				}

				break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(track);

					if ((audioItem != null) && (audioItem.isRemote()) &&
					    (! audioItem.type.isLiveStream())) {
						title = audioItem.title;
						// The play PendingIntent travels with the download request, as
						// AUTOPLAY_INTENT or as the startDownload argument, with AUTOPLAY set to
						// true.
						requestCode =
								RequestCodes.next();
						pendingIntent =
								getPlayPendingIntent(this,
										this
												.playlist,
										track, title,
										requestCode);

						if (pendingIntent != null) {
							if (this.audioCacheService == null) {
								intent = new Intent(
										"com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService
												.class);

								intent.putExtra(
										"com.solneria.paraninewsongs.extra.FROM_URI",
										audioItem.uri);

								boolean autoPlay = true;

								intent.putExtra(
										"com.solneria.paraninewsongs.extra.AUTOPLAY",
										autoPlay);

								intent.putExtra(
										"com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",
										pendingIntent);

								startService(intent);
							}
							else {
								this.audioCacheService
										.startDownload(
												audioItem.uri,
												false,
												true,
												pendingIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();

							Analytics.logEvent("Podcast",
									"Play",
									"Podcast30770");
						}
						else {
							Toast.makeText(this, R.string
											.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}

				break;

			// Deletes the cached copy, through a DELETE intent when the cache service is not
			// bound; the DELETED broadcast then raises the toast.
			case MENU_GROUP_CACHE_DELETE:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(track);

					if (audioItem != null) {
						if (this.audioCacheService == null) {
							intent = new Intent(
									"com.solneria.paraninewsongs.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.solneria.paraninewsongs.extra.FROM_URI",
									audioItem.uri);

							startService(intent);
						}
						else {
							this.audioCacheService.deleteFile(
									audioItem.uri);
						}
					}
				}

				break;

			// Each set-as group runs only when its flag is set; it then goes straight to the
			// storage permission when settings are writable, and to the write-settings request
			// first otherwise.
			case MENU_GROUP_RINGTONE:
				if (this.ringtonePermissionPending) {
					if (canWriteSettings()) {
						requestSetAsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_1,
								track);
					}
					else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_1,
								track);
					}
				}

				break;

			case MENU_GROUP_NOTIFICATION:
				if (this.alarmPermissionPending) {
					if (canWriteSettings()) {
						requestSetAsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_2,
								track);
					}
					else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_2,
								track);
					}
				}

				break;

			case MENU_GROUP_ALARM:
				if (this.notificationPermissionPending) {
					if (canWriteSettings()) {
						requestSetAsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_3,
								track);
					}
					else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_3,
								track);
					}
				}

				break;

			// Pause and stop act only on this playlist's current track in the service.
			case MENU_GROUP_PAUSE:
				if (this.audioService != null) {
					boolean isPlaylist = ((this.playlist != null) &&
					                      (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));

					if (isPlaylist && this.playlist.isCurrentIndex(track)) {
						this.audioService.playerType =
								PLAYER_TYPE_PODCAST;
						this.audioService.setActive(true);
						intent = new Intent(
								this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
						startService(intent);
					}
				}

				break;

			case MENU_GROUP_STOP:
				if (this.audioService != null) {
					boolean isPlaylist = ((this.playlist != null) &&
					                      (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));

					if (isPlaylist && this.playlist.isCurrentIndex(track)) {
						this.audioService.playerType =
								PLAYER_TYPE_PODCAST;
						this.audioService.setActive(true);
						intent = new Intent(
								this.audioService.getStopAction(), null, this,
								this.audioService.getClass());
						startService(intent);
					}
				}

				break;

			// The fetch itself starts in onPrepareDialog, which reads pendingAudioItem.
			case MENU_GROUP_TRACK_INFO:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(track);

					if (audioItem != null) {
						this.pendingAudioItem = audioItem;

						showDialog(DIALOG_PODCAST_GETTING_TRACK_INFO);
					}
				}

				break;

			// On the current track the service seeks to 0 and the stored progress is zeroed; on
			// any other track only the stored progress is zeroed, which needs the cache service.
			case MENU_GROUP_REWIND:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					boolean refresh = false;

					if (isPlaylist && this.playlist.isCurrentIndex(track)) {
						this.audioService.playerType =
								PLAYER_TYPE_PODCAST;
						this.audioService.setActive(true);
						this.audioService.seekTo(0);

						if (this.audioCacheService != null) {
							String uri = this.playlist.getUri(track);
							this.audioCacheService.setItemProgress(
									uri, 0);
						}

						refresh = true;
					}
					else if (this.audioCacheService != null) {
						String uri = this.playlist.getUri(track);
						this.audioCacheService.setItemProgress(uri,
								0);

						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Shares buildShareText for the chosen item as plain text, or toasts when the playlist
			// or item is missing.
			case MENU_GROUP_SHARE:
				if (this.shareEnabled) {
					Intent result = null;
					int titleId;

					if (this.playlist != null) {
						AudioItem sourceItem =
								this.playlist.getItem(track);

						if (sourceItem != null) {
							String subject = buildShareText(sourceItem);

							if (subject.length() == 0) {
								subject = getString(
										R.string.listening_to, AppUtils
												.getAppName(this, this.defaultColor));
							}

							result = new Intent(
									Intent.ACTION_SEND);
							final String textMimeType = "text/plain";
							result.setType(textMimeType);
							final String extra = Intent.EXTRA_TEXT;
							result.putExtra(extra, subject);
						}
						else {
							titleId = R.string
									.error_could_not_get_selected_item;
							Toast.makeText(this, titleId, Toast
											.LENGTH_LONG)
									.show();
						}
					}
					else {
						titleId = R.string
								.error_no_playlist;
						Toast.makeText(this, titleId, Toast
										.LENGTH_LONG)
								.show();
					}

					if (result != null) {
						startActivity(result);
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list, restores dialog and status state, reads the auto-play extra on a fresh
	 * start only, then obtains the playlist: expandable feeds load through the manager unless it
	 * is already busy, and fixed ones are built from resource arrays at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30770_activity_title);

		this.recyclerView =
				(RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.defaultColor == -1) {
			this.defaultColor = AppUtils.getThemeColor(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(
					SHOWING_TRACK_INFO);
			this.showingTrackInfo = restoringTrackInfo;

			this.lastBadHtml = savedInstanceState.getString(
					LAST_BAD_HTML);

			this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(
					GETTING_TRACK_INFO);

			// A saved pending item means an info fetch was interrupted, which counts as restoring
			// track info.
			if (this.pendingAudioItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE);

			this.trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM);

			this.trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST);

			this.trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR);

			this.trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);

			this.trackInfoDescription = savedInstanceState.getString(
					TRACK_INFO_DESCRIPTION);

			this.trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y, 0);

			this.statusText = savedInstanceState.getString(
					STATUS_TEXT);

			if (this.statusText != null) {
				showTrackTitle(this.statusText);
			}

			this.progressRunning = savedInstanceState.getBoolean(
					START_PROGRESS_WHEN_ACTION_READY);

			this.needRefresh =
					savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			this.playlistExpandable =
					savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// Extras are read only on a fresh start so recreation does not auto-play again.
		if ((intent != null) && (savedInstanceState == null)) {
			this.autoPlayTrack = intent.getIntExtra(
					EXTRA_AUTO_PLAY_TRACK, -1);

			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION,
					false);
		}

		this.autoPlayPending = false;

		if (!Podcast30770_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast30770_track_types,
					R.array.Podcast30770_track_files);

			if (this.playlistExpandable) {
				this.needRefresh = true;

				// While track info is showing or being restored, 0 is passed instead of the
				// one-day limit.
				long maxAge = ((!this.showingTrackInfo) && (!restoringTrackInfo)) ?
				              PLAYLIST_AGE_LIMIT_MILLISECS : 0L;

				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				builder.path =
						"Podcast30770/podcast_playlist_53";

				builder = builder.withResources(this,
						R.array.Podcast30770_track_files,
						R.array.Podcast30770_track_titles,
						R.array.Podcast30770_track_descriptions,
						R.array.Podcast30770_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;

				builder.itemClassName = "com.solneria.paraninewsongs.Podcast30770_Episode";

				this.playlist = builder.build();

				refreshList();
			}
		}
		else {
			// While the manager is busy, a fresh start only recomputes the expandable and refresh
			// flags, and a running expansion shows the refresh animation.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array
								.Podcast30770_track_types,
						R.array
								.Podcast30770_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			if (Podcast30770_PlaylistManager
					.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		if (display != null) {
			this.rotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs; their contents are set in onPrepareDialog on every show.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_PODCAST_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);

				this.trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);

				builder.setView(this.trackInfoView);

				// OK and cancel both clear showingTrackInfo so the dialog is not brought back
				// after recreation.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface _dialog, int _button) {
						Podcast30770.this.showingTrackInfo =
								false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface _dialog) {
						Podcast30770.this.showingTrackInfo =
								false;
					}
				});

				dialog = builder.create();

				break;

			case DIALOG_PODCAST_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				String message = getString(
						R.string.getting_track_info);
				progress.setMessage(message);

				progress.setIndeterminate(true);

				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface _dialog) {
								// Cancelling the progress dialog aborts the fetch and forgets the
								// item; with no task running the flags stay as they are.
								if (Podcast30770.this.currentTask != null) {
									Podcast30770.this.currentTask
											.cancel(true);
									Podcast30770.this.currentTask =
											null;

									Podcast30770.this.pendingAudioItem =
											null;

									removeDialog(DIALOG_PODCAST_GETTING_TRACK_INFO);
								}
							}
						});

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, shows or removes the share and refresh items, and starts a
	 * refresh animation requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		int menuResId = R.menu.podcast_list_options_menu;
		inflater.inflate(menuResId, menu);

		if (this.shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);

			int show = MenuItem.SHOW_AS_ACTION_ALWAYS;

			if (item != null) {
				item.setShowAsAction(show);

				if (item != null) {
					item.setShowAsAction(show);

					int iconResID = R.drawable.ic_share_black_24dp;
					item.setIcon(iconResID);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for refreshable feeds, and the pending animation starts
		// once it exists.
		if (this.needRefresh) {
			this.refreshMenuItem =
					menu.findItem(R.id.refresh);

			if (this.progressRunning) {
				showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = (super.onCreateOptionsMenu(inflater,
				menu, true));

		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Cancels any info fetch and drops the service reference; the binding itself was already
	 * released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}

		this.pendingAudioItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * An intent set by a case is started after the switch, and items no case handles go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;

		switch (item.getItemId()) {
			// The episode screen opens only when the service holds this playlist and it has a
			// current index; otherwise a toast says there is no current track.
			case R.id.goto_current_track:
				if ((this.playlist != null) &&
				    (this.audioService != null)) {
					boolean isPlaylist = (this.playlist
							.isSamePlaylist(this.audioService.getPlaylist()));

					int index = this.playlist.getCurrentIndex();

					if (isPlaylist &&
					    (index != -1)) {
						intent = new Intent(this,
								Podcast30770_Episode.class);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra(EXTRA_TRACK_INDEX,
								index);

						Podcast30770_PlaylistManager.setCurrentPlaylist(this.playlist);
					}
				}

				if (intent == null) {
					Toast.makeText(this, R.string.no_current_track, Toast
							.LENGTH_LONG)
							.show();
				}

				handled = true;
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;

				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Podcast", "Refresh", "Podcast30770");

				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(mode, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(mode, null);
					handled = true;
				}

				break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

				if (this.playlist != null) {
					setShuffleMode(mode, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

				if (this.playlist != null) {
					setShuffleMode(mode, null);
					handled = true;
				}

				break;
			}

			// Share text prefers the service's now-playing text plus the current item's uri while
			// it is active, then the playlist's current item, then the app name in the
			// listening_to string.
			case R.id.share:
				String result2 = "";

				if ((this.audioService != null) &&
				    (this.audioService.isActive())) {
					String trackName = this.audioService.getNowPlayingText();

					// The no_track placeholder is not treated as a title.
					if ((trackName != null) &&
					    (trackName.length() > 0) &&
					    (!trackName.equals(getString(R.string
							             .no_track)))) {
						result2 = getString(R.string
								            .listening_to,
								trackName);
					}

					AudioItem fileRecord = this.audioService
							.getCurrentItem();

					if (fileRecord != null) {
						if (result2.length() > 0) {
							result2 += " ";
						}

						result2 += fileRecord.uri;
					}
				}
				else if ((this.playlist != null) &&
				         (this.playlist.getCurrentIndex() != -1)) {
					result2 = buildShareText(this.playlist.getCurrentItem());
				}

				if (result2.length() == 0) {
					result2 = getString(R.string.listening_to,
							AppUtils
									.getAppName(this, this.defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				final String textMimeType = "text/plain";
				shareIntent.setType(textMimeType);
				final String extra = Intent.EXTRA_TEXT;
				shareIntent.putExtra(extra, result2);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			default:
				break;
		}

		if (intent != null) {
			startActivity(intent);
		}

		if ((! handled) && super.onOptionsItemSelected(item)) {
			handled = true;
		}

		return handled;
	}

	/**
	 * Saves the scroll row and playback state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingConfig = false;
	}

	/**
	 * Fills the track-info dialog from the saved fields, hiding any section whose text is empty,
	 * or starts the info fetch for pendingAudioItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_PODCAST_TRACK_INFO:
				boolean ready = (this.showingTrackInfo &&
				                 (this.trackInfoView != null));

				if (ready) {
					TextView valueText = (TextView)
							this.trackInfoView
									.findViewById(R.id.title_text);
					if (valueText != null) {
						String title = this.trackInfoTitle;

						if ((title == null) ||
						    (title.length() == 0)) {
							title = getString(
									R.string
											.track_has_no_title);
						}

						valueText.setText(title);
					}

					// Each section's heading, divider and text are shown together when the value
					// is non-empty and set to GONE otherwise.
					View header = this.trackInfoView.findViewById(R.id.artist_heading);

					View line = this.trackInfoView.findViewById(R.id.artist_line);

					valueText = (TextView)
							this.trackInfoView
									.findViewById(R.id.artist_text);

					boolean found = (this.trackInfoArtist != null) &&
					                (this.trackInfoArtist.length() > 0);

					if (found) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(this.trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView
							.findViewById(R.id.album_heading);

					line = this.trackInfoView.findViewById(R.id.album_line);

					valueText = (TextView)
							this.trackInfoView.findViewById(R.id.album_text);

					found = (this.trackInfoAlbum != null) &&
					        (this.trackInfoAlbum.length() > 0);

					if (found) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(this.trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView
							.findViewById(R.id.year_heading);

					line = this.trackInfoView.findViewById(R.id.year_line);

					valueText = (TextView)
							this.trackInfoView.findViewById(R.id.year_text);

					found = (this.trackInfoYear != null) &&
					        (this.trackInfoYear.length() > 0);

					if (found) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(this.trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView
							.findViewById(R.id.shoutcast_heading);

					line = this.trackInfoView
							.findViewById(R.id.shoutcast_line);

					valueText = (TextView)
							this.trackInfoView.findViewById(R.id.shoutcast_text);

					found = ((this.trackInfoShoutcast != null) &&
					         (this.trackInfoShoutcast.length() > 0));

					if (found) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(this.trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View
									.GONE);
						}
					}

					header = this.trackInfoView
							.findViewById(R.id.description_heading);
					line = this.trackInfoView
							.findViewById(R.id.description_line);

					valueText = (TextView)
							this.trackInfoView.findViewById(R.id.description_text);

					found = ((this.trackInfoDescription != null) &&
					         (this.trackInfoDescription.length() > 0));

					if (found) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(this.trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out,
							// letting trackInfoScrollY apply to the restored content.
							final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

							if (scroller != null) {
								scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0,
									Podcast30770.this.trackInfoScrollY);
								}
								});
							}
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View
									.GONE);
						}
					}
				}

				break;

			case DIALOG_PODCAST_GETTING_TRACK_INFO:
				if (this.pendingAudioItem != null) {
					AudioItem item = this.pendingAudioItem;

					// A live stream is fetched with Downloader only when isNewBadHtml is true for
					// its uri; otherwise the dialog opens at once with the empty result.
					if (item.type.isLiveStream()) {
						boolean badHtml =
								isNewBadHtml(item.uri);

						if (badHtml) {
							this.pendingAudioItem = item;

							Podcast30770InfoDownloadListener callback = new Podcast30770InfoDownloadListener(this, item);
							Downloader task = new Downloader(callback);
							this.currentTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							DownloadResult result = DownloadResult.empty();

							showTrackInfoDialog(item, result);
						}
					}
					else {
						this.pendingAudioItem = item;

						Podcast30770InfoListener callback = new Podcast30770InfoListener(this, item);

						// Assets open under the playlist folder when one is set. Example: folder
						// "eps" and uri "a.mp3" open "eps/a.mp3". An IOException drops the fetch
						// and posts Podcast30770NoInfoRunnable.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);

							this.currentTask = task;

							try {
								String filename = item.uri;

								if ((this.playlist != null) && (this.playlist.folder != null) &&
								    (! "".equals(this.playlist.folder))) {
									filename = this.playlist.folder + "/" + filename;
								}

								AssetFileDescriptor fd = getAssets().openFd(filename);

								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();

								this.currentTask = null;

								this.pendingAudioItem = null;

								if (this.handler != null) {
									this.handler.post(new Podcast30770NoInfoRunnable(this, item));
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(callback);
							this.currentTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else if (this.handler != null) {
					// Without a pending item the dialog has nothing to fetch, so
					// Podcast30770ErrorRunnable is posted.
					this.handler.post(new Podcast30770ErrorRunnable(this));
				}

				break;
		}
	}

	/**
	 * Shows goto_current_track only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goTo =
				menu.findItem(R.id.goto_current_track);

		if (goTo != null) {
			boolean visible = false;

			if ((this.playlist != null) &&
			    (this.audioService != null)) {
				boolean inPlaylist =
						this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				int track = this.playlist.getCurrentIndex();
				visible = (inPlaylist && track != -1);
			}

			goTo.setVisible(visible);
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Acts on a grant for the three set-as codes, with permissionType as the track position; the
	 * pending pair is cleared afterwards in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_1:
				if ((grantResults.length > 0) && (grantResults[
						0] ==
				                                  PackageManager
						                                  .PERMISSION_GRANTED)) {
					setAsRingtone(this.permissionType,
							RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_2:
				if ((grantResults.length > 0) && (grantResults[
						0] ==
				                                  PackageManager
						                                  .PERMISSION_GRANTED)) {
					setAsRingtone(this.permissionType,
							RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_3:
				if ((grantResults.length > 0) && (grantResults[
						0] ==
				                                  PackageManager
						                                  .PERMISSION_GRANTED)) {
					setAsRingtone(this.permissionType,
							RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		this.permissionIndex = -1;
		this.permissionType = -1;
	}

	/**
	 * For expandable feeds, resumes ads and re-requests the playlist by the manager's status:
	 * EXPANDED expands again, SAVED reloads with the one-day limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status =
					Podcast30770_PlaylistManager.getStatus(
							this);

			if (status ==
			    PlaylistStatus
					    .EXPANDED) {
				expandPlaylist();
			}
			else if (status ==
			         PlaylistStatus
					         .SAVED) {
				loadPlaylist(PLAYLIST_AGE_LIMIT_MILLISECS);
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
	 * Flags that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		Object result = super.onRetainCustomNonConfigurationInstance();

		return result;
	}

	/**
	 * Saves the track-info dialog state, the live scroll offset of its text, the refresh flags and
	 * the status text for onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingAudioItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO,
					this.pendingAudioItem);
		}

		outState.putString(LAST_BAD_HTML, this.lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO,
				this.showingTrackInfo);

		// The scroll offset is read from the dialog's view so the saved value matches what is on
		// screen.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View tmpView = this.trackInfoView
						.findViewById(R.id.scrollview);

				if (tmpView != null) {
					this.trackInfoScrollY = tmpView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y,
							this.trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST,
				this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION,
				this.trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
				this.progressRunning);
		outState.putBoolean(NEED_REFRESH_ACTION,
				this.needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE,
				this.playlistExpandable);

		outState.putString(STATUS_TEXT, this.statusText);
	}

	/**
	 * Binds the audio service and the cache service unless bound or connecting, then registers the
	 * four receivers on the local broadcast manager.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		boolean connect = ((! this.audioServiceBound) && (! this.audioServiceConnecting));

		if (connect) {
			this.audioServiceConnecting = true;

			Intent intent = new Intent(
					"com.solneria.paraninewsongs.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra(
					"com.solneria.paraninewsongs.extra.PLAYER_TYPE",
					PLAYER_TYPE_PODCAST);

			bindService(intent, this.audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		connect = ((!this.audioCacheBound) && (! this.audioCacheConnecting));

		if (connect) {
			this.audioCacheConnecting = true;
			// Starting the cache service before binding it keeps it running after onStop unbinds.
			Intent intent = new Intent(
				"com.solneria.paraninewsongs.AudioCache.action.START",
				null, getApplicationContext(),
					AudioCacheService.class);
			startService(intent);

			bindService(intent, this.audioCacheConnection,
					(Context.BIND_AUTO_CREATE |
					 Context.BIND_IMPORTANT));

		}
		else if (this.audioCacheBound) {
			// When already bound, the cache file selection is redone directly, as on first
			// connection.
			if (this.audioCacheService != null) {
				this.audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
				this.audioCacheService.mergeAndDeleteCache(DEFAULT_8_CACHE_FILE);
			}
		}

		// Each receiver is registered at most once per start; onStop sets the fields back to null
		// after unregistering.
		if (this.audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheReceiver = new AudioCacheServiceReceiver();

			if (this.audioCacheReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
			}
		}

		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();

			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30770.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart: saves the playlist, stops the sync, unbinds both services, saves the cache
	 * and unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			// The playlist is saved only when the manager is not already saving.
			if (! Podcast30770_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.audioServiceBound || this.audioServiceConnecting) {
			unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceConnecting = false;
		}

		PodcastListAdapter adapter = (PodcastListAdapter)
				this.recyclerView.getAdapter();

		if (adapter != null) {
			adapter.setCacheSource((CacheSource) null);
		}

		// The cache is saved before audioCacheService is cleared below.
		AudioCacheService.saveCacheIfChanged(this,
				this.audioCacheService);

		if (this.audioCacheBound || this.audioCacheConnecting) {
			unbindService(this.audioCacheConnection);
			this.audioCacheBound = false;
			this.audioCacheConnecting = false;
			this.audioCacheService = null;
		}

		if (this.audioCacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached view references and the refresh animation are dropped; they are found or
		// restarted after the next start.
		this.trackTitleView = null;
		this.progressBar = null;
		hideRefreshAction();
	}

	/**
	 * -1 means no primary color was found, which keeps the previous themeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int _primaryColor, int _secondaryColor) {
		if (_primaryColor != -1) {
			this.themeColor = _primaryColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Uses the shared audio_main layout, which holds the recycler, the transport buttons and the
	 * ad container.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
