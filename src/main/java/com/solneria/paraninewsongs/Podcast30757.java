/*
 * Shows one podcast's episodes in a RecyclerView and lets the user play, stream, download, delete,
 * share, inspect or set them as ringtones. Most actions are intents sent to a bound AudioService,
 * a bound AudioCacheService or the Podcast30757_PlaylistManager service, and the answers come back
 * as local broadcasts to four inner receivers. The playlist is loaded from the saved JSON file or
 * expanded from resource arrays by the playlist manager, or built straight from resources when it
 * is not expandable. The playlist, both service references and the autoplay fields are shared:
 * populateList and the audio service connection can each start a pending autoplay once both the
 * playlist and the service exist. onStart binds the services and registers the receivers, and
 * onStop undoes all of it, so their callbacks arrive only while the screen is started.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the adapter's click and context-menu listener, so PodcastListAdapter calls back into
 * onEpisodeClick and populateContextMenu with a row's list position.
 */
public class Podcast30757 extends AndromoActivity implements
        View.OnClickListener, PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ContextMenuListener {

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeColor only while it is
	 * still -1, and share text passes it to AppUtils.getAppName.
	 */
	int themeColor = -1;

	/**
	 * Ids for the managed dialogs: GETTING_TRACK_INFO_DIALOG is the progress dialog shown while
	 * the fetch runs, and it is removed before TRACK_INFO_DIALOG shows the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age when asking the playlist
	 * manager to load the saved playlist file.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
	/**
	 * Sent with every play request from this screen and written to audioService.playerType
	 * whenever the service is handed this playlist.
	 */
	private static final int PLAYER_TYPE = 2;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityThemeChecker
			themeChecker = new AndromoActivity.ActivityThemeChecker();

	/**
	 * Context-menu group ids: each menu item carries the list position as its item id and the
	 * action as its group id. The first three also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which ringtone type was asked for.
	 */
	private static final int RINGTONE_PERMISSION_GROUP = 1;
	private static final int NOTIFICATION_PERMISSION_GROUP = 2;
	private static final int ALARM_PERMISSION_GROUP = 3;
	private static final int SHARE_ITEM_GROUP = 4;
	private static final int TRACK_INFO_ITEM_GROUP = 6;
	private static final int AUTOPLAY_ITEM_GROUP = 11;
	private static final int DOWNLOAD_ITEM_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_ITEM_GROUP = 13;
	private static final int STREAM_ITEM_GROUP = 14;
	private static final int PLAY_ITEM_GROUP = 15;
	private static final int PAUSE_ITEM_GROUP = 16;
	private static final int STOP_ITEM_GROUP = 17;
	private static final int REWIND_ITEM_GROUP = 18;
	private static final int DELETE_ITEM_GROUP = 19;

	/**
	 * Last text given to setTrackTitle; saved under "StatusText" and shown again when the activity
	 * is recreated.
	 */
	private String statusText;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of the last live stream whose info request answered with a status instead of a result.
	 * isNewBadHtml compares against it so the same stream is not fetched again; it survives
	 * recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose track info is being fetched; set before the progress dialog opens and cleared
	 * when the result dialog is shown or the fetch is cancelled. Saved as a parcelable, and its
	 * presence after recreation counts as the info dialog being up.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists and
	 * carried through saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * When true and no explicit track is requested, the first track (index 0) is played once both
	 * the playlist and the service are present.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheSource cacheSource;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Track index to start when the list and service are ready, from the "AutoPlayTrack" intent
	 * extra or saved state; -1 means none, and it is reset to -1 after one try.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Result of Playlist.isExpandable on the track resource arrays; decides whether the list comes
	 * through the playlist manager and whether onStop saves and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that the refresh spinner should run while the refresh menu item does not exist
	 * yet; onCreateOptionsMenu replays it and saved state keeps it.
	 */
	private boolean refreshSpinnerActive;
	/**
	 * At most one sync task runs; startCacheSyncTask cancels the previous one before starting
	 * another.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	private int toolbarColor;

	/**
	 * True while TRACK_INFO_DIALOG is up; cleared by its OK button or cancel and used by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	/**
	 * Null until the options menu is created, and also when the refresh item was removed from it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Static and false unless set elsewhere; gates the download entries in the context menu.
	 */
	private static boolean downloadMenuEnabled;
	private boolean notificationMenuEnabled = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * Each service has a bound flag set by its connection callback and a requested flag set before
	 * bindService, so onStart never binds twice and onStop unbinds even when the callback has not
	 * arrived yet.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private boolean audioServiceConnected = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Flipped by timeBlinker on each run to alternate the time label between visible and
	 * invisible.
	 */
	private boolean timeBlinkState = false;
	private PlayerType playerMode = PlayerType.STREAM;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Remember which ringtone type and which list item a request was for while the permission
	 * dialog or settings screen is open; -1 means nothing pending.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * One toast reused by setRepeatMode, so repeated taps replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;
	private int rawFlagsA = -536870913;
	private int rawFlagsB = -536870913;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; background task
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run toggles the time label, so two runs make one blink; it does nothing until
	 * timeCurrentView has been looked up.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time label, then posts itself again after
	 * 1000 ms, but only while the service reports it is playing, so the loop ends on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps createPlayIntent in a service PendingIntent. The caller supplies requestCode, usually
	 * from RequestCodes.next(), so two play requests that differ only in extras get separate
	 * PendingIntents instead of one matching the other.
	 */
	static PendingIntent createPlayPendingIntent(
			Context context,
			Playlist playlist,
			int index,
			String autoPlayTitle,
			int requestCode) {

		Intent intent = createPlayIntent(
				context,
				playlist,
				index,
				autoPlayTitle);

		int flags = 0;
    	PendingIntent pi = PendingIntent.getService(
			context,
			requestCode,
			intent,
			flags);

    	return pi;
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type, playlist id when a
	 * playlist exists, the manager's action prefix and a title when one is given. It also embeds a
	 * PendingIntent for the playlist manager's load of Podcast30757_playlist.json, each with its
	 * own request code.
	 */
	private static Intent createPlayIntent(
			Context context,
			Playlist playlist,
			int index,
			String autoPlayTitle) {

		Intent playIntent = new Intent(
				"com.solneria.paraninewsongs.audio.action.PLAY",
				null,
				context,
				AudioService.class);

		playIntent.putExtra(
				"com.solneria.paraninewsongs.extra.TRACK_INDEX",
				index);

		playIntent.putExtra(
				"com.solneria.paraninewsongs.extra.PLAYER_TYPE",
				PLAYER_TYPE);

		if (playlist != null) {
			playIntent.putExtra(
					"com.solneria.paraninewsongs.extra.PLAYLIST_ID",
					playlist.id);
		}

		String actionPrefix =
				Podcast30757_PlaylistManager.getActionPrefix();

		playIntent.putExtra(
				"com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
				actionPrefix);

		// A null or empty title adds no TITLE extra.
		if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
			playIntent.putExtra(
					"com.solneria.paraninewsongs.extra.TITLE",
					autoPlayTitle);
		}

		Intent loadIntent = Podcast30757_PlaylistManager.createLoadIntent(
				context,
				"Podcast30757_playlist.json");

		int flags = 0;
		int requestCode = RequestCodes.next();

		PendingIntent pendingLoadIntent = PendingIntent.getService(
				context,
				requestCode,
				loadIntent,
				flags);

		playIntent.putExtra(
				"com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT",
				pendingLoadIntent);

		return playIntent;
	}

	/**
	 * Builds the share text for one item. Example: title "Ep 1", artist "Ann", no album or date
	 * gives "Ep 1 (Ann) " plus the uri; album "Live" with the same artist gives "Ep 1 (Live, Ann)
	 * " plus the uri. An item without title uses the uri alone, and the result is always passed
	 * through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		boolean shareHasAlbum;
		boolean shareHasArtist;
		boolean shareHasYear;

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String nowPlayingAlbum = audioItem.album;
				String nowPlayingArtist = audioItem.artist;
				String nowPlayingYear = audioItem.date;

				shareHasAlbum =
					nowPlayingAlbum != null && nowPlayingAlbum.length() > 0;
				shareHasArtist =
					nowPlayingArtist != null && nowPlayingArtist.length() > 0;
				shareHasYear =
					nowPlayingYear != null && nowPlayingYear.length() > 0;

				// Album, artist and date go in parentheses, comma separated, in that order,
				// leaving out the empty ones.
				if (shareHasAlbum || shareHasArtist || shareHasYear) {
					title += " (";

					if (shareHasAlbum) {
						title += nowPlayingAlbum;
						if (shareHasArtist) {
							title += ", " + nowPlayingArtist;
						}
						if (shareHasYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date formatted for the device locale.
							Date d = DateParser.parse(nowPlayingYear);
							title += ", " +
								DateUtils.formatDateTime(
									this,
									d.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (shareHasArtist) {
						title += nowPlayingArtist;
						if (shareHasYear) {
							Date d = DateParser.parse(nowPlayingYear);
							title += ", " +
								DateUtils.formatDateTime(
									this,
									d.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (shareHasYear) {
						Date d = DateParser.parse(nowPlayingYear);
						title += DateUtils.formatDateTime(
								this,
								d.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);

					}

					title += ")";
				}

				if (title.length() > 0) {
					title += " ";
				}

				// The uri is appended after the title and its details, separated by the space
				// added just above.
				nowPlayingText = title + audioItem.uri;
			} else if (audioItem.uri != null &&
				audioItem.uri.length() > 0) {
				nowPlayingText = audioItem.uri;
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Lower-cases the fixed type name and appends "_event", giving "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		String eventName = "Podcast";
		return eventName.toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save it to Podcast30757_playlist.json. A fresh MANUAL expander playlist with the current
	 * play order and repeat OFF is stored as the manager's loaded playlist before the request is
	 * sent. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30757.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast30757_PlaylistManager.class);

		Playlist.PlaylistExpander expander =	new Playlist.PlaylistExpander(this);
		expander.path = "Podcast30757/podcast_playlist_40";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.solneria.paraninewsongs.Podcast30757_Episode";

		Podcast30757_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast30757_track_files);

		intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast30757_track_titles);

		intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast30757_track_descriptions);

		intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast30757_track_types);

		intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
				"Podcast30757_playlist.json");

		intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * First step of setting a ringtone once write-settings access is settled: the request is
	 * stored in the pending fields so the asynchronous permission answer can finish it. With
	 * storage permission already granted, the item is set at once and the pending fields are
	 * cleared; otherwise a rationale dialog or the system request is shown, using the group as
	 * request code.
	 */
	private void setRingtoneWithPermission(
			int permissionRequestType,
			int index) {
		pendingPermissionGroup = permissionRequestType;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When the platform says a rationale is due, the user first sees the explanation and
			// only OK goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String msg = getString(R.string.
						file_save_permission_request);

				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
						// Cancel, any other button and dismissing the dialog all drop the pending
						// request.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Podcast30757.this,
									new String[]{Manifest.permission.
											WRITE_EXTERNAL_STORAGE},
									pendingPermissionGroup);
							break;
						default:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel (DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				};

				showConfirmDialog(
						msg,
						listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestType);
			}
		} else {
			// The group picks the RingtoneManager type; a group other than the three ringtone
			// groups does nothing.
			switch (permissionRequestType) {
			case RINGTONE_PERMISSION_GROUP:
				setAsRingtone(
						index,
						RingtoneManager.TYPE_RINGTONE);

				break;
			case NOTIFICATION_PERMISSION_GROUP:
				setAsRingtone(
						index,
						RingtoneManager.TYPE_NOTIFICATION);

				break;
			case ALARM_PERMISSION_GROUP:
				setAsRingtone(
						index,
						RingtoneManager.TYPE_ALARM);

				break;
			default:
				break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge as the allowed age
	 * in milliseconds. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * the receiver expand the playlist instead.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30757.PlaylistManager.action.LOAD",
				null,
				this,
        		Podcast30757_PlaylistManager.class);

        intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
				"Podcast30757_playlist.json");

        intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Request codes 1 to 3 are the ringtone groups from setRingtoneWithPermission; on a grant the
	 * stored pendingPermissionItem is set as that type. The pending fields are cleared afterwards
	 * in every case, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case RINGTONE_PERMISSION_GROUP:
			if (grantResults.length	> 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(
						pendingPermissionItem,
						RingtoneManager.TYPE_RINGTONE);

			}
			break;
		case NOTIFICATION_PERMISSION_GROUP:
			if (grantResults.length	> 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(
						pendingPermissionItem,
						RingtoneManager.TYPE_NOTIFICATION);

			}
			break;
		case ALARM_PERMISSION_GROUP:
			if (grantResults.length	> 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(
						pendingPermissionItem,
						RingtoneManager.TYPE_ALARM);

			}
			break;
		default:
			super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
			break;

		}

		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog swap to the main thread so
	 * callers from task callbacks can use it. The progress dialog is removed before the filled
	 * info dialog is shown with its scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem,
							   final DownloadResult result) {
		trackInfoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields from an item and an optional live-stream result. With a result,
	 * the title gets the song title two lines below the item title, and the stats text lists
	 * online or offline status, current and unique listeners, peak, maximum and bitrate, one per
	 * line. Artist, album and year are always blanked, so those sections of the dialog hide.
	 */
	private void fillTrackInfo(AudioItem audioItem, DownloadResult result) {
		String shoutcastText;
		// A result that is the instance returned by DownloadResult.empty() is treated like null.
		if (result != null && result != DownloadResult.empty()) {
			String lineSep = System.getProperty("line.separator");

			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSep + lineSep +
						result.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			int msg1 = R.string.metadata_status_offline;
			// Any non-zero status counts as online.
			if (result.status != 0) {
				msg1 = R.string.metadata_status_online;
			}

			shoutcastText =
				getString(msg1) + lineSep +
				getString(R.string.metadata_current_listeners,
						result.currentListeners, result.uniqueListeners) +
				lineSep +
				getString(R.string.metadata_peak_listeners,
						result.peakListeners) +
				lineSep +
				getString(R.string.metadata_max_listeners,
						result.maxListeners) +
				lineSep +
				getString(R.string.metadata_bitrate,
						result.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * "REPEAT_MODE" in the shared preferences file that getSavedRepeatMode reads when a playlist
	 * arrives. A null or empty message shows no toast.
	 */
	private void setRepeatMode(
			final Playlist.RepeatMode repeatMode,
			final String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.solneria.paraninewsongs.SoundBoardActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel, told apart by the button code; cancelListener covers
	 * the back key and outside taps.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);

		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True for a non-null url that differs from the last stream recorded as failing; a null url
	 * gives false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean newBadHtml = (url != null && !url.equals(lastBadHtml));
		return newBadHtml;
	}

	/**
	 * Stores the text for saved state and caches the view lookup; playTrackAt and onStop reset the
	 * cached view to null so the next call looks it up again.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Plays one list position through the service: marks it current in the playlist, takes the
	 * item from the adapter and needs both that item and a service. The service gets this playlist
	 * and a play intent with the index; when the cache service knows a cached size of 0 or more,
	 * that value goes along as SEEK_TO.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PodcastListAdapter listAdapter =
			(PodcastListAdapter) recyclerView.getAdapter();
		if (listAdapter != null) {
			audioItem = (AudioItem) listAdapter.getItem(position);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setActive(true);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			intent.putExtra(
					"com.solneria.paraninewsongs.extra.TRACK_INDEX",
					position);

			if (audioCacheService != null) {
				int size = audioCacheService.getCachedSize(
						audioItem.uri);

				// A size of -1 sends no SEEK_TO extra; 0 still sends one.
				if (size >= 0) {
					intent.putExtra(
							"com.solneria.paraninewsongs.extra.SEEK_TO",
							size);
				}
			}

			startService(intent);
			trackTitleView = null;
			// Binds with the same play intent when no connection exists yet, marking the bind as
			// requested so onStop unbinds it.
			if (!audioServiceConnected) {
				audioServiceBindRequested = true;
				int flags = Context.BIND_AUTO_CREATE;
				bindService(
						intent,
						audioServiceConnection,
						flags);
			}
		}
	}

	/**
	 * Resolves the cache file name through the cache service and checks that the file exists; a
	 * missing service or an empty or null name gives false without touching the disk.
	 */
	private boolean isCacheFileExisting(AudioCacheService audioCacheService, String filePath) {
		boolean isExisting = (audioCacheService != null &&
				filePath != null && filePath.length() > 0 &&
				(new File(
						audioCacheService.
						getFilePath(filePath))
				).exists());
		return isExisting;
	}

	/**
	 * True when the device has a phone radio; with no TelephonyManager it is assumed present,
	 * otherwise PHONE_TYPE_NONE means no radio. setAsRingtone uses it to refuse phone ringtones on
	 * devices without one.
	 */
	private boolean hasTelephonyRadio() {
		boolean hasTelephony = false;

		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		if (tm == null) {
			hasTelephony = true;
		} else {
			final int phoneType = tm.getPhoneType();
			hasTelephony =
				(phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int msg;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			msg = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			msg = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			msg = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(type));
		}

		String name = getString(msg);
		return name;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and that a phone ringtone has a phone radio;
	 * each failure shows a long toast. Only then are the item, the playlist folder and the type
	 * handed to SetRingtoneService, whose answers arrive at SetRingtoneReceiver.
	 */
	private void setAsRingtone(
			int itemNumber,
			int type) {

		if (!isExternalStorageMounted()) {
			CharSequence text =
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(type));
			Toast.makeText(
					this,
					text,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;

		if (playlist != null) {
			if (playlist.isValidIndex(itemNumber)) {
				audioItem = playlist.getItem(itemNumber);
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					CharSequence text =
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
					Toast.makeText(
							this,
							text,
							Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephonyRadio() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						CharSequence text = getText(
							R.string.unable_to_set_ringtone_on_wifi);

						Toast.makeText(
								this,
								text,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(
								this,
								SetRingtoneService.class);

						intent.putExtra(
								"com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM",
								audioItem);

						intent.putExtra(
								"com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

						intent.putExtra(
								"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(intent);
					}
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending request and explains why the app needs to change system settings. OK
	 * opens the system write-settings screen for this package, and onActivityResult resumes the
	 * request when access was given; any other choice drops it.
	 */
	private void requestWriteSettingsPermission(
			int permissionRequestType,
			int index) {
		pendingPermissionGroup = permissionRequestType;
		pendingPermissionItem = index;

		String msg = getString(R.string.
				write_settings_permission_request);

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
						new Intent(
								Settings.
								ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.
							parse("package:com.solneria.paraninewsongs"));

					startActivityForResult(
							intent,
							WRITE_SETTINGS_REQUEST);
					break;
				default:
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel (DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(
				msg,
				listener,
				cancelListener);
	}

	/**
	 * Reconciles a newly loaded playlist with the service. When the service holds a list other
	 * than this screen's and it is not the same playlist as the new one, the method returns and
	 * leaves the service alone. For the same playlist, the index of the item the service is
	 * playing is carried into the new list; the playback state is copied and the new list becomes
	 * the service's playlist.
	 */
	private void setPlaylistFromService(Playlist newPlaylist) {
		AudioService audioService = this.audioService;

		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();

			if (!serviceList.matches((Object) this.playlist)) {
				if (!serviceList.isSamePlaylist(newPlaylist)) {
					return;
				}

				int serviceIndex = serviceList.getCurrentIndex();
				// The service index is kept only if it still points at the item the service is
				// playing; otherwise the item is looked up in the new list, first as an item and
				// then by uri. Example: the service plays uri X at index 3, but the new list has X
				// at index 5, so 5 becomes current.
				if (serviceIndex == -1 ||
					!AudioItem.areSame(
						serviceList.getItem(serviceIndex),
						audioService.getCurrentItem())) {
					AudioItem serviceItem =
						audioService.getCurrentItem();

					if (serviceItem != null) {
						serviceIndex = newPlaylist.indexOf(serviceItem);
						if (serviceIndex == -1) {
							serviceIndex = newPlaylist.indexOfUri(
									serviceItem.uri);
						}
					} else {
						serviceIndex = -1;
					}
				}

				// An index that is not valid in the new list leaves its current index unchanged.
				if (newPlaylist.isValidIndex(serviceIndex)) {
					newPlaylist.setCurrentIndex(serviceIndex);
				}
			}

			newPlaylist.state = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = PLAYER_TYPE;
	}

	/**
	 * Caches the time label lookup like setTrackTitle; a layout without the label leaves the text
	 * unset.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView =
				(TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Restarts the cache sync, cancelling any run in progress so only the newest one reports.
	 */
	private void startCacheSyncTask() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PlaylistCacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Follows the audio service, but only while the service holds this playlist: state changes
	 * redraw the rows, position changes move the seek bar and time label, and errors replace the
	 * track title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.STATE");

        		intent.getIntExtra(
        				"com.solneria.paraninewsongs.extra.PLAYER_TYPE",
        				0);

				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (
				"com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(
					action)) {

				// Position updates are skipped while no seek bar is attached.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.solneria.paraninewsongs.extra.SEEK_POSITION",
							0);

		            seekBar.setProgress(seekPosition);
			        setTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Follows the cache service: status changes redraw the rows, a deletion shows a toast only for
	 * a uri in this playlist, and an error with a non-empty message shows it as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String uri = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.FROM_URI");

				if (uri != null && uri.length() > 0 &&
					playlist != null) {

					playlist.indexOfUri(uri);
    		    }
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
				String fromURI = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.FROM_URI");

				if (fromURI != null && fromURI.length() > 0) {
					if (playlist != null) {
						int index =	playlist.indexOfUri(fromURI);
						if (index != -1) {
							Toast.makeText(
									Podcast30757.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
    		    	}
    		    }
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.FILENAME");

				// Only the shared cache file or this podcast's own cache file triggers a resync
				// and redraw; these are the two names the cache connection passes to
				// setCurrentFile and mergeAndDeleteCache.
				if (filename != null
					&& (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast30757_cache.dat"))) {

					startCacheSyncTask();

					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0) {
					Toast.makeText(
							Podcast30757.this,
							message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes playlist results from the manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the
	 * manager's loaded playlist, apply the saved repeat mode and the current play order, reconcile
	 * it with the service and refill the list; a loaded list is also saved back.
	 * PLAYLIST_NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
				// Worked out before the playlist field is replaced, so it compares against the
				// previous list: true when a service exists and holds no playlist or the same one.
				// Example: no service gives false; a service holding another playlist gives false.
				boolean needAutoplay = !(
					audioService == null ||
					(audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSamePlaylist(
							playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Read before the field is replaced, so the order comes from the previous
				// playlist, else from the service, else SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				loadedPlaylist = Podcast30757_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromService(playlist);
					populateList();
					savePlaylist();

					if (needAutoplay) {
						// audioService is not null here, since needAutoplay is only true with a
						// service.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			} else if (
				"com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {

				expandPlaylist();
			} else if (
				"com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {

				Playlist loadedPlaylist;
				boolean needAutoplay = !(
						audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(
								playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				loadedPlaylist = Podcast30757_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromService(playlist);
					populateList();
					if (needAutoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}

				// The spinner is stopped even when the manager had no playlist to hand over.
				hideRefreshProgress();
			} else if ("com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
			} else if ("com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				String statusText = intent.getStringExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw
					// IllegalArgumentException; only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusText);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call; later calls swap in the playlist and cache source.
	 * The saved scroll position is then restored. An autoplay request (autoPlayTrack or
	 * pendingAutoPlay) is handled only when both a playlist and the service are present, and
	 * playback starts only if the service is stopped or is paused on another playlist.
	 */
	private void populateList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter listAdapter =
			recyclerView.getAdapter();
		// The adapter receives this activity three times, as context, click listener and
		// context-menu listener.
		if (listAdapter == null) {
			recyclerView.setAdapter(
					new PodcastListAdapter(
							this,
							this,
							this,
							this.playlist,
							audioCacheService,
							R.layout.podcast_list_row_podcast30757));
		} else {
			PodcastListAdapter adapter =
					(PodcastListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				// A null cache service leaves the adapter's previous cache source in place.
				if (audioCacheService != null) {
					adapter.setCacheSource(
							audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service paused on this same playlist is left alone; a stopped
				// service, or one paused on another playlist, starts the requested track.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {

					playTrackAt(autoPlayTrack);
				}
				// Cleared whether or not the track started, so an autoplay request is tried only
				// once.
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}

				boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {

					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Scrolls to the row saved under "listIndex" in the activity's private preferences, or to the
	 * top when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the playlist's
	 * playback state and current index. Runs from onPause and before a refresh so the list can
	 * return to the same place.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.state.name());

						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying =
			(audioService != null &&
				playlist != null && playlist.isSamePlaylist(
					audioService.getPlaylist()));

		return isPlaying;
	}

	/**
	 * Mounted means readable and writable external storage; a read-only mount gives false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean isMounted = (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()));
		return isMounted;
	}

	/**
	 * Before API 23 (M) the check is skipped and true returned; from M on the system's
	 * write-settings grant for this app decides.
	 */
	private boolean canWriteSettings() {
		boolean canDo = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canDo =	Settings.System.canWrite(this);
		}

		return canDo;
	}

	private void showRefreshProgress() {
		// Without the menu item yet, start the progress once it exists.
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(
				refreshMenuItem);
			pending = false;
		}
		refreshSpinnerActive = pending;
	}

	/**
	 * Clearing refreshSpinnerActive keeps a later onCreateOptionsMenu from starting the spinner
	 * again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(
				refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	/**
	 * Hands the current playlist to the manager as its loaded playlist, then asks it to write
	 * Podcast30757_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30757.PlaylistManager.action.SAVE",
				null,
				this,
        		Podcast30757_PlaylistManager.class);

        intent.putExtra(
				"com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
				"Podcast30757_playlist.json");

        Podcast30757_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Applies the shuffle mode to the playlist, which the service shares while it plays it. A null
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The repeat mode setRepeatMode stored last under "REPEAT_MODE", or OFF when none is stored.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		String name = getSharedPreferences(
				"com.solneria.paraninewsongs.SoundBoardActivity", 0).getString(
						"REPEAT_MODE", null);
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Priority: this screen's playlist, then the service's shuffle mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
					shuffleMode =
					playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode =
					audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Background pass that brings the cache records for this playlist in line with the files on
	 * disk and with what the service is playing. It returns Boolean true when a record changed,
	 * and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {

		public PlaylistCacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] arrayArgs) {

			if (playlist != null &&
				audioCacheService != null) {

				boolean changed = false;
				// Without external storage no cached file counts as present; downloads are started
				// for queued items only when StorageUtils allows them.
				boolean cacheKeep = StorageUtils.isExternalStorageAvailable();
				boolean auto = StorageUtils.isDownloadAllowed();
				// The activity fields are copied once, so a field changing during the pass does
				// not swap objects halfway through the loop.
				AudioService audioService = Podcast30757.this.audioService;
				Playlist playlist = Podcast30757.this.playlist;
				AudioCacheService audioCacheService =
					Podcast30757.this.audioCacheService;

				if (audioService != null) {
					AudioItem currentItem = null;
					final boolean currentPlaylist =
						playlist.isSamePlaylist(
							audioService.getPlaylist());

					// For a playlist the service is not holding, items are compared against an
					// empty item instead of the service's current one.
					if (currentPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					final int n = playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem aItem;
						String uri;
						boolean isCurrentItem = false;

						aItem = playlist.getItem(i);
						if (aItem == null) {
							continue;
						} else {
							uri = aItem.uri;
							isCurrentItem = aItem.isSameAs(currentItem);
						}

						if (audioCacheService.isItemCached(uri)) {
							CacheItem cacheItem =
								audioCacheService.getCacheItem(uri);

							// A pinned record whose file is missing is unpinned. A downloaded,
							// unpinned record is pinned when its file exists and reset to NONE
							// when it does not; example: DOWNLOADED with the file deleted becomes
							// NONE.
							if (cacheItem.pinned) {
								boolean existing = false;

								if (cacheKeep && isCacheFileExisting(audioCacheService, cacheItem.fileName)) {
									existing = true;
								}

								if (!existing) {
									audioCacheService.setItemPinned(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean existing = false;

									if (cacheKeep && isCacheFileExisting(audioCacheService, cacheItem.fileName)) {
										existing = true;
									}

									if (existing) {
										audioCacheService.setItemPinned(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							final CacheItem.CacheState currentState = cacheItem.state;
							boolean resetState = true;

							// A queued remote item that is not a live stream starts downloading; a
							// queued record is never reset to STOPPED below.
							if (auto && currentState == CacheItem.CacheState.QUEUED) {
								if (aItem.isRemote()) {
									if (!aItem.type.isLiveStream()) {
										audioCacheService.downloadFile(
											aItem.uri,
											false);
									}
								}
								resetState = false;
							}

							if (resetState &&
								(currentState == CacheItem.CacheState.PLAYING ||
								currentState == CacheItem.CacheState.STREAMING)) {

								// A PLAYING or STREAMING record left over from another item, or
								// from a playlist the service is not holding, becomes STOPPED.
								if (!currentPlaylist || !isCurrentItem) {
									audioCacheService.setItemStatus(
										uri,
										CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}
						}

						// The current item's record mirrors the service: playing gives STREAMING
						// or PLAYING, paused gives PAUSED; any other service state leaves the
						// record as it is.
						if (currentPlaylist && isCurrentItem) {
							CacheItem.CacheState state;

							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							audioCacheService.setItemStatus(
								uri,
								state);

							changed = true;
						}
					}
				} else {
					// With no audio service only the file checks run, and changed is set only when
					// a record was actually modified.
					AudioItem audioItem;
					String uri;
					final int n = playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						} else {
							uri = audioItem.uri;
						}

						if (!audioCacheService.isItemCached(uri)) {
							continue;
						}

						CacheItem cacheItem =
							audioCacheService.getCacheItem(uri);

						if (cacheItem.pinned) {
							boolean existing = false;

							if (cacheKeep && isCacheFileExisting(audioCacheService, cacheItem.fileName)) {
								existing = true;
							}

							if (!existing) {
								audioCacheService.setItemPinned(uri, false);
							} else {
								continue;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean existing = false;

							if (cacheKeep && isCacheFileExisting(audioCacheService, cacheItem.fileName)) {
								existing = true;
							}

							if (existing) {
								audioCacheService.setItemPinned(uri, true);
							} else {
								audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						} else {
							continue;
						}

						changed = true;
					}
				}

				return changed;
			} else if (playlist != null) {
				AudioCacheService audioCacheService =
					Podcast30757.this.audioCacheService;

			}

			return false;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * The result is the Boolean from doInBackground; a cancelled run does not redraw.
		 */
		@Override
		protected final void onPostExecute(Object resultObj) {
			Boolean result = (Boolean) resultObj;

			if (!isCancelled() && result) {
				if (recyclerView != null) {
					RecyclerView.Adapter listAdapter =
						recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}

    }

    /**
     * After the base class handles the delayed load, a banner is loaded into the content ad
     * layout.
     */
    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout =
			(LinearLayout) findViewById(
				R.id.contentAdLayout);

		AdManager.loadBanner(
			this,
			adLayout);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast30757_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Podcast";
		return type;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reachability of the parent screen is decided by the shared themeChecker for the "material"
	 * theme.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean reachable;

		reachable = themeChecker.isReachable(
				this,
				"material");

		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames =
				getResources().getStringArray(
						R.array.activity_000_classes);

		return classNames;
	}

	/**
	 * Only expandable playlists are refreshed here, driven by the manager's stored status:
	 * EXPANDED expands again, SAVED loads the saved file if it is at most a day old, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			android.content.ContextWrapper context = this;
			AdManager.resume();
			PlaylistStatus status = Podcast30757_PlaylistManager.readStatus(context);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(
					ONE_DAY_MILLISECS);
			}
		}
	}

	/**
	 * A swatch of -1 means none was found, and the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int defaultSwatch) {

		if (swatch != -1) {
			toolbarColor = swatch;
		}
	}

	/**
	 * Back from the write-settings screen the result code is not used; access is checked again.
	 * With access and a complete pending request it goes on to the storage permission step,
	 * otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(
			int requestCode,
			int resultCode,
			Intent intent) {

		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST:
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 &&
						pendingPermissionItem != -1) {

					setRingtoneWithPermission(
						pendingPermissionGroup,
						pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(
				requestCode,
				resultCode,
				intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons and indicators by id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

				intent.putExtra(
						"com.solneria.paraninewsongs.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);

				intent.putExtra(
						"com.solneria.paraninewsongs.extra.PLAYER_TYPE",
						PLAYER_TYPE);

				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast30757");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go through it; otherwise
			// only this list's current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two orders; any mode other than SEQUENTIAL counts as on and is
			// switched to SEQUENTIAL.
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
			// starts from OFF.
			Playlist.RepeatMode repeatMode =
					playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id is the list position and the group id picks the action; ids of -1 and unknown
	 * groups go to the base class. Every handled group returns true, even when its guard let
	 * nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(
			MenuItem item) {

		int menuItem = item.getItemId();

		if (menuItem == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
		case TRACK_INFO_ITEM_GROUP:
			// The fetch itself starts in onPrepareDialog, which reads pendingInfoItem when the
			// progress dialog is shown.
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(menuItem);
				if (infoItem != null) {
					pendingInfoItem = infoItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		case RINGTONE_PERMISSION_GROUP:
			// Each ringtone type needs write-settings access first and then storage permission; a
			// disabled menu type does nothing.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(
						RINGTONE_PERMISSION_GROUP,
						menuItem);
				} else {
					requestWriteSettingsPermission(
						RINGTONE_PERMISSION_GROUP,
						menuItem);
				}
			}
			break;
		case NOTIFICATION_PERMISSION_GROUP:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(
						NOTIFICATION_PERMISSION_GROUP,
						menuItem);
				} else {
					requestWriteSettingsPermission(
						NOTIFICATION_PERMISSION_GROUP,
						menuItem);
				}
			}
			break;
		case ALARM_PERMISSION_GROUP:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(
						ALARM_PERMISSION_GROUP,
						menuItem);
				} else {
					requestWriteSettingsPermission(
						ALARM_PERMISSION_GROUP,
						menuItem);
				}
			}
			break;
		case SHARE_ITEM_GROUP:
			if (shareMenuEnabled) {
				Intent intent = null;
				AudioItem audioItem = null;

				if (playlist != null) {
					audioItem = playlist.getItem(menuItem);

					if (audioItem != null) {
						String nowPlayingText =
							buildNowPlayingText(audioItem);

						// An empty text falls back to listening_to with the app name.
						if (nowPlayingText.length() == 0) {
							nowPlayingText =
								getString(
									R.string.listening_to,
									AppUtils.getAppName(
										this,
										themeColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");

						intent.putExtra(
								Intent.EXTRA_TEXT,
								nowPlayingText);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case AUTOPLAY_ITEM_GROUP:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItem);
				if (audioItem != null && audioItem.isRemote() &&
					!audioItem.type.isLiveStream()) {

					// A remote, non-live item is downloaded with a play PendingIntent for its own
					// position and title, passed through the bound cache service or, when unbound,
					// as the AUTOPLAY_INTENT extra of a DOWNLOAD request.
					int requestCode = RequestCodes.next();

					PendingIntent pi = createPlayPendingIntent(
							this,
							playlist,
							menuItem,
							audioItem.title,
							requestCode);

					if (pi != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(
									audioItem.uri,
									false,
									true,
									pi);
						} else {
							Intent intent = new Intent(
									"com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.solneria.paraninewsongs.extra.FROM_URI",
									audioItem.uri);

							intent.putExtra(
									"com.solneria.paraninewsongs.extra.AUTOPLAY",
									true);

							intent.putExtra(
									"com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",
									pi);

							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast30757");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case DOWNLOAD_ITEM_GROUP:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItem);
				if (audioItem != null && audioItem.isRemote() &&
					!audioItem.type.isLiveStream()) {

					// Without a bound cache service the download is sent as an intent to
					// AudioCacheService, with autoplay off.
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.solneria.paraninewsongs.extra.FROM_URI",
								audioItem.uri);

						intent.putExtra(
								"com.solneria.paraninewsongs.extra.AUTOPLAY",
								false);

						startService(intent);
					} else {
						audioCacheService.downloadFile(audioItem.uri, false);
					}
				}
			}
			break;
		case CANCEL_DOWNLOAD_ITEM_GROUP:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(menuItem);
				if (audioItem != null) {
					audioCacheService.cancelDownload(
							audioItem.uri);
				}
			}
			break;
		case STREAM_ITEM_GROUP:
		// Stream and play both go through playTrackAt, which uses any cached size as the seek
		// point.
		case PLAY_ITEM_GROUP:
			playTrackAt(menuItem);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Play", "Podcast30757");
			break;
		case PAUSE_ITEM_GROUP:
			// Pause and stop act only when the item is the service's current item in this same
			// playlist.
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				boolean currentItem =
					samePlaylist && playlist.isCurrentIndex(menuItem);

				if (currentItem) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			}
			break;
		case STOP_ITEM_GROUP:
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				boolean currentItem =
					samePlaylist && playlist.isCurrentIndex(menuItem);

				if (currentItem) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			}
			break;
		case REWIND_ITEM_GROUP:
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				boolean currentItem =
					samePlaylist && playlist.isCurrentIndex(menuItem);

				boolean changed = false;
				// The current item is rewound in the player and its saved progress reset; another
				// item only has its saved progress reset, which needs the cache service.
				if (currentItem) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(menuItem),
								0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(
							playlist.getUri(menuItem),
							0);

					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter listAdapter =
						recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case DELETE_ITEM_GROUP:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItem);
				if (audioItem != null) {
					// Without a bound cache service the deletion is sent as a DELETE intent to
					// AudioCacheService.
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.solneria.paraninewsongs.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.solneria.paraninewsongs.extra.FROM_URI",
								audioItem.uri);

						startService(intent);
					} else {
						audioCacheService.deleteFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Creates each managed dialog once. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position; both of
	 * its exits clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling with no task running leaves the progress dialog to close on
						// its own and keeps pendingInfoItem.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs each time a dialog is shown. For the info dialog it fills the title, falling back to
	 * track_has_no_title, and hides each section whose text is null or empty. For the progress
	 * dialog it starts the fetch for pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Only a shown description restores the saved scroll position.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Live streams are fetched with Downloader unless the same stream failed last time, in
			// which case the basic info is shown at once. Assets are read with AssetInfoTask and
			// anything else with StreamInfoTask on the uri. Without a pending item the progress
			// dialog is simply removed.
			final AudioItem infoItem = pendingInfoItem;

			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					if (isNewBadHtml(infoItem.uri)) {
						pendingInfoItem = infoItem;

						Downloader.DownloadListener listener =
								new Downloader.DownloadListener() {
							@Override
							public void onResult(DownloadResult result) {
								showTrackInfo(infoItem, result);
							}

							@Override
							public void onStatus(String requestedUrl, int code) {
								// The uri is recorded as failing so the next request for the same
								// stream skips the download and shows the basic info.
								lastBadHtml = infoItem.uri;
								showTrackInfo(infoItem, DownloadResult.empty());
							}
						};

						Downloader task = new Downloader(listener);
						trackInfoTask = task;
						task.execute(new String[]{infoItem.uri});
						return;
					}

					showTrackInfo(infoItem, DownloadResult.empty());
					return;
				}

				pendingInfoItem = infoItem;

				StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
					@Override
					public void onFileInfoLoaded(DownloadResult info) {
						onTrackInfoLoaded(info.getSongTitle(), info.album, info.artist, info.year);
					}

					@Override
					public void onFileInfoLoadError(IOException e) {
						// A file that cannot be read shows what the item itself holds.
						onTrackInfoLoaded(null, null, null, null);
					}

					public void onTrackInfoLoaded(
							final String title,
							final String album,
							final String artist,
							final String year) {
						trackInfoTask = null;
						pendingInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);

									// An empty or null title from the file falls back to the
									// item's own title; no listener statistics are shown for
									// files.
									trackInfoTitle = title != null && title.length() > 0
											? title : infoItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = infoItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};

				if (infoItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					try {
						String uri = infoItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null
						// or empty folder opens the uri as it stands.
						String path = folder != null && !"".equals(folder)
								? folder + "/" + uri : uri;

						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									fillTrackInfo(infoItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{infoItem.uri});
				return;
			}

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * The share item appears as an action only when shareMenuVisible is set and is removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

		if (gotoItem != null) {
			boolean visible = false;

			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (samePlaylist && index != -1) {
					visible = true;
				}
			}

			gotoItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {

        // With no service, or an inactive one, the text comes from the playlist's current item.
        // Otherwise the service's now-playing text is wrapped in listening_to unless it is empty
        // or equals no_track, and the current item's uri is appended after a space.
        case R.id.share:
			String nowPlayingText = "";
			if (audioService == null ||
				!audioService.isActive()) {

				if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
			} else {
				nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					!nowPlayingText.equals(
							getString(R.string.no_track))) {
					nowPlayingText = getString(
						R.string.listening_to,
						nowPlayingText);
				} else {
					nowPlayingText = "";
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeColor));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

			startActivity(sharingIntent);
			result = true;
			break;

        case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

				startService(intent);
			}
			result = true;
			break;

		case R.id.goto_current_track:
			{
				boolean currentItem = false;
				int index = -1;

				// The episode screen opens at the current index only when the service holds this
				// playlist; the playlist is handed over as the manager's loaded playlist.
				if (this.playlist != null && audioService != null) {
					currentItem = this.playlist.isSamePlaylist(
							audioService.getPlaylist());
					index = this.playlist.getCurrentIndex();
				}

				if (currentItem && index != -1) {
					Intent intent = new Intent(
							this,
							Podcast30757_Episode.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra(
							"TRACK_INDEX",
							index);

					Podcast30757_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(
							this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			}
			result = true;
			break;

		case R.id.preferences:
			Intent intent = new Intent(
					this,
					PodcastPreferences.class);

			startActivity(intent);
			result = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so the list can return to it after the expansion
			// replaces its contents.
			saveListState();
			expandPlaylist();
			result = true;

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Refresh", "Podcast30757");
			break;

		case R.id.shuffle_mode_on:
			// The shuffle and repeat menu entries need a playlist; without one result stays false
			// and the base class gets the item.
			if (playlist != null) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(shuffleMode, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			if (playlist != null) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;

		default:
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets up the list, restores dialog and autoplay state, then gets a playlist. When the manager
	 * is idle, an expandable playlist is requested from it and any other is built straight from
	 * the resource arrays and shown. When the manager is busy, the flags are recomputed on a fresh
	 * start only and the spinner shows during an expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean wasShowingTrackInfo;
		Context context = this;

		localBroadcastManager =
			LocalBroadcastManager.getInstance(context);

		setToolbarTitle(R.string.Podcast30757_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(context);
		}

		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A fetch that was running when the activity was destroyed counts as the info dialog
			// being up.
			if (pendingInfoItem != null) {
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY",
					0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinnerActive = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");

			needRefreshAction =
				savedInstanceState.getBoolean(
						"NeedRefreshAction");

			playlistExpandable =
				savedInstanceState.getBoolean(
						"PlaylistIsExpandable");

			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		} else {
			wasShowingTrackInfo = false;
		}

		// A recreated screen keeps its own autoplay request instead of the intent's.
		Intent intent = this.getIntent();
		// Only a fresh start reads the autoplay index from the intent; a recreated screen keeps
		// the saved one.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack",
					-1);

			intent.getBooleanExtra(
					"fromNotification",
					false);
		}

		pendingAutoPlay = false;

		if (!Podcast30757_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(
						this,
						R.array.Podcast30757_track_types,
						R.array.Podcast30757_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = ONE_DAY_MILLISECS;
				// Example: with the info dialog up or being fetched the age limit is 0 instead of
				// one day.
				if (showingTrackInfo || wasShowingTrackInfo) {
					maxAge = 0;
				}

				requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast30757/podcast_playlist_40";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Podcast30757_track_files,
						R.array.Podcast30757_track_titles,
						R.array.Podcast30757_track_descriptions,
						R.array.Podcast30757_track_types);

				resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
				resourceExpander.shuffleMode = getPlayOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.solneria.paraninewsongs.Podcast30757_Episode";
        		playlist = resourceExpander.build();
				populateList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Podcast30757_track_types,
							R.array.Podcast30757_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Podcast30757_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();

    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
	}

	/**
	 * Reads the default play mode, binds the audio service with a START intent unless a bind
	 * exists or is pending, and starts and binds the cache service. A cache service still bound
	 * only gets its cache file switched and this podcast's cache merged again. Each receiver is
	 * registered only when it is not registered yet.
	 */
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter;

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceConnected && !audioServiceBindRequested) {
	    	Intent intent;

	    	audioServiceBindRequested = true;
	    	intent = new Intent(
					"com.solneria.paraninewsongs.audio.action.START",
					null,
					this,
					AudioService.class);

	    	intent.putExtra(
	    			"com.solneria.paraninewsongs.extra.PLAYER_TYPE",
	    			PLAYER_TYPE);

			bindService(
					intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested) {
	    	Intent intent;

	    	audioCacheBindRequested = true;
	    	intent = new Intent(
					"com.solneria.paraninewsongs.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);

			// The cache service is started as well as bound, so it keeps running after this screen
			// unbinds.
			startService(intent);
			bindService(
					intent,
					audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile(
						"audio_cache.dat");

				audioCacheService.mergeAndDeleteCache(
						"Podcast30757_cache.dat");
		}

		if (audioCacheReceiver == null) {
			filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioCacheReceiver,
					filter);
			}
		}

		if (audioReceiver == null) {
			filter = new IntentFilter(
					"com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter =
				new IntentFilter(
					"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver,
						filter);
			}
		}

		if (playlistReceiver == null) {
			filter =
				new IntentFilter(
					"com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30757.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistReceiver,
						filter);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The list position is saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync and unbinds the audio service. The adapter drops its cache source and the cache is
	 * saved if changed before the cache service is unbound; then every receiver is unregistered
	 * and the cached views are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast30757_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceConnected || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBindRequested = false;
		}

		PodcastListAdapter adapter = (PodcastListAdapter)
			recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource) null);
		}

		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister the cache broadcast receiver.
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(
				audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Unregister the audio service broadcast receiver.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(
				audioReceiver);
			audioReceiver = null;
		}

		// Unregister the ringtone broadcast receiver.
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(
				ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist manager broadcast receiver.
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(
				playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the dialog and status fields restored in onCreate. The info dialog's scroll position
	 * is read from its scroll view only while the dialog is shown, and an autoPlayTrack of -1 is
	 * saved as well.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable(
					"GettingTrackInfo",
					pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance =
			true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running info fetch so its callbacks do not open dialogs on a finished activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * On connect the service is taken from the binder. A service with no playlist, or an empty
	 * one, gets this screen's; one holding the same playlist keeps its own instance, which this
	 * screen and the adapter then share. The cache sync and any autoplay follow, and the menu is
	 * rebuilt so the go-to item reflects the service.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {

		@Override
		public void onServiceConnected(
				ComponentName className,
	                IBinder rawBinder) {

			ServiceBinder binder = (ServiceBinder) rawBinder;
			AudioService newService = (AudioService)
				binder.serviceReference.get();

			Podcast30757.this.audioService = newService;
			audioServiceConnected = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null ||
					servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);

					PodcastListAdapter listAdapter =
						(PodcastListAdapter) recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}

				startCacheSyncTask();

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);

					pendingAutoPlay = false;
				}
			}

			Podcast30757.this.supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(
				ComponentName className) {

			// Only the flag is cleared; the service reference stays until onDestroy.
			audioServiceConnected = false;
		}
	};

	/**
	 * On connect the cache service switches to the shared cache file and merges this podcast's own
	 * cache into it. A service holding this playlist is marked active again, and the adapter gets
	 * the cache as its source before a sync runs.
	 */
	private ServiceConnection audioCacheServiceConnection =
			new ServiceConnection() {

		@Override
		public void onServiceConnected(
				ComponentName className,
	                IBinder rawBinder) {

			ServiceBinder binder = (ServiceBinder) rawBinder;
			AudioCacheService newService = (AudioCacheService)
					binder.serviceReference.get();

			audioCacheService = newService;
			audioCacheBound = true;

			audioCacheService.setCurrentFile(
					"audio_cache.dat");

			audioCacheService.mergeAndDeleteCache(
					"Podcast30757_cache.dat");

			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(
					audioService.getPlaylist())) {

				audioService.setActive(true);
			}

			PodcastListAdapter listAdapter =
				(PodcastListAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setCacheSource(audioCacheService);
			}

			startCacheSyncTask();
		}

		@Override
		public void onServiceDisconnected(
				ComponentName className) {

			audioCacheBound = false;
			cacheSource = null;

			PodcastListAdapter listAdapter = (PodcastListAdapter)
				recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setCacheSource(
						(CacheSource) null);
			}
		}
	};

	/**
	 * Opens the episode screen for a row, clearing screens above it, and hands the playlist over
	 * as the manager's loaded playlist. The intent is passed to AdManager.showInterstitial inside
	 * an AdLoadAction; negative positions are ignored.
	 */
	@Override
	public final void onEpisodeClick(int index) {
		if (index < 0) {
			return;
		}

		Context context = this;
		Class<?> cls = Podcast30757_Episode.class;
		Intent intent = new Intent(
				context,
				cls);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra(
				"TRACK_INDEX",
				index);

		Podcast30757_PlaylistManager.setLoadedPlaylist(playlist);

		AdManager.showInterstitial(
				this,
				new AdLoadAction(this, intent));
	}

	/**
	 * Loads a ContextMenu with menu items.
	 *
	 * @param menu The ContextMenu to load.
	 * @param itemNumber The item's position in the list.
	 */
	@Override
	public final void populateContextMenu(
			ContextMenu menu,
			int itemNumber) {

		if (playlist == null || !playlist.isValidIndex(itemNumber)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(itemNumber);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service only the share entry can be added.
		if (audioCacheService != null) {
			String currentUri;
			boolean isCurrentItem;

			// Remote items with no local file and no cache entry get download, stream and playback
			// entries from their cache state. Other items get entries from the playlist's playback
			// state plus delete when a cache entry exists.
			if (audioItem != null && audioItem.isRemote() &&
					!audioItem.isLocalFile() && !audioCacheService.hasCacheEntry(audioItem.uri)) {

				if (downloadMenuEnabled) {
					boolean canDownload = false;
			    	currentUri = audioItem.uri;
			    	if (audioCacheService != null) {
			    		CacheItem.CacheState state = audioCacheService.getItemStatus(currentUri);
			    		// Example: a QUEUED, DOWNLOADING, DOWNLOADED or PLAYING item gets no
			    		// download entries; any other state gets download, and download-and-play
			    		// too unless it is STREAMING.
			    		if (state != CacheItem.CacheState.QUEUED &&
			    				state != CacheItem.CacheState.DOWNLOADING &&
			    				state != CacheItem.CacheState.DOWNLOADED &&
			    				state != CacheItem.CacheState.PLAYING) {
							canDownload = true;
			    		}
			    	}

			    	if (canDownload) {
						if (audioCacheService.getItemStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
	            			menu.add(AUTOPLAY_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(DOWNLOAD_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_download);
					}
				}

				currentUri = audioItem.uri;
				boolean cancelDownload = false;
				if (audioCacheService != null) {
					if (audioCacheService.getItemStatus(currentUri) == CacheItem.CacheState.DOWNLOADING) {
						cancelDownload = true;
					}
				}

				if (cancelDownload) {
					menu.add(CANCEL_DOWNLOAD_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_cancel_download);
				}

				boolean allowStream = false;
		    	currentUri = audioItem.uri;
		    	if (audioCacheService != null) {
		    		CacheItem.CacheState state = audioCacheService.getItemStatus(currentUri);
					if (state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING) {
						allowStream = true;
					}
		    	}

		    	if (allowStream) {
					menu.add(STREAM_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_stream);
				}

		    	// An item is current only when the service holds this playlist and it is the
		    	// playlist's current index.
		    	isCurrentItem = audioService != null &&
		    			playlist.isSamePlaylist(audioService.getPlaylist()) &&
		    			playlist.isCurrentIndex(itemNumber);

		    	if (isCurrentItem && audioService.isPlaying()) {
		    		menu.add(PAUSE_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_pause);
		    	}

		    	if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
		    		menu.add(STOP_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_stop);

		    		if (audioService != null && audioService.getPosition() > 0) {
		    			menu.add(REWIND_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_rewind);
		    		}
		    	} else if (audioCacheService.getCachedSize(audioItem.uri) > 0) {
		    		menu.add(REWIND_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_rewind);
		    	}
			} else {
				isCurrentItem = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemNumber);

				// The state copied from the service in setPlaylistFromService decides here, not a
				// fresh query of the service.
				AudioService.PlaybackState aState = playlist.state;

		    	if (!isCurrentItem || aState != AudioService.PlaybackState.Playing) {
		    		menu.add(PLAY_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_play);
		    	}

		    	if (isCurrentItem) {
		    		if (aState == AudioService.PlaybackState.Playing || aState == AudioService.PlaybackState.Preparing) {
		    			menu.add(PAUSE_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_pause);
		    		}

		    		if (aState != AudioService.PlaybackState.Stopped) {
		    			menu.add(STOP_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_stop);
		    		}

		    		if (audioService != null && audioService.getPosition() > 0) {
		    			menu.add(REWIND_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_rewind);
		    		}
		    	} else if (audioItem != null && audioCacheService.getCachedSize(audioItem.uri) > 0) {
		    		menu.add(REWIND_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_rewind);
		    	}

		    	if (audioItem != null && audioCacheService.hasCacheEntry(audioItem.uri)) {
	    			menu.add(DELETE_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added last whenever it is enabled, including for invalid cache states.
		if (shareMenuEnabled) {
			menu.add(SHARE_ITEM_GROUP, itemNumber, 0, R.string.audio_context_menu_share);
		}
	}
}
