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

public class Podcast30768 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener
{
	private static boolean downloadEnabled;
	private static AndromoActivity.ActivityThemeChecker themeHelper = new AndromoActivity.ActivityThemeChecker();

	/**
	 * Permission type for setting a sound file as the ringtone
	 */
	private static final int EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	/**
	 * Permission type for setting a sound file as the notification sound
	 */
	private static final int EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	/**
	 * Permission type for setting a sound file as the alarm sound
	 */
	private static final int EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for granting WRITE_SETTINGS permission
	 */
	private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 50;
	/**
	 * These are managed dialog IDs for showDialog and removeDialog. onCreateDialog and
	 * onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_METADATA = 3;

	/**
	 * Context menu group IDs
	 */
	private static final int GROUP_MENU_RINGTONE = 1;
	/**
	 * Group IDs pick the action in onContextItemSelected, while the menu item ID carries the track
	 * position. Each group value must therefore stay distinct.
	 */
	private static final int GROUP_MENU_NOTIFICATION = 2;
	private static final int GROUP_MENU_ALARM = 3;
	private static final int GROUP_MENU_SHARE = 4;
	private static final int GROUP_MENU_SHOW_TRACK_INFO = 6;
	private static final int GROUP_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_MENU_DOWNLOAD_ONLY = 12;
	private static final int GROUP_MENU_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_MENU_STREAM_TRACK = 14;
	private static final int GROUP_MENU_PLAY_TRACK = 15;
	private static final int GROUP_MENU_PAUSE_FILE = 16;
	private static final int GROUP_MENU_STOP_FILE = 17;
	private static final int GROUP_MENU_REWIND_FILE = 18;
	private static final int GROUP_MENU_DELETE_FILE = 19;

	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private boolean cacheStartRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Podcast30768.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Our current Y scroll position. Used to restore the scroll position
	 * if the dialog is re-created.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The audio item we're getting track info for. If null, we're not
	 * getting track metadata.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background task for getting track metadata
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL that new stream metadata requests are compared against
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean playFirstTrack;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Whether a refresh operation should show a progress indicator,
	 * _once_ we have an item for it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether we need a refresh action available
	 */
	private boolean needRefresh;
	/**
	 * Whether we're currently showing the track metadata info window
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSource cacheListSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * The toolbar swatch color
	 */
	private int toolbarColor;
	int accentColor = -1;
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int lastRequestedFlags = -536870913;
	private int lastOtherFlags = -536870913;
	private boolean audioServiceConnected = false;
	private boolean audioServiceBindRequested = false;
	private boolean ringtonePermissionAllowed = false;
	private boolean notificationPermissionAllowed = false;
	private boolean alarmPermissionAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The activity switches to the service's Playlist instance when the service already
			// holds the same playlist, so the list and the player read one current index and
			// state. Order matters here: adopt or hand over the playlist first, then sync cache
			// state, then start any pending play.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceConnected = true;
			showsSeekBar();
			// Nothing is handed over until both the playlist and the service exist. If the
			// playlist is still coming from the playlist manager, PlaylistManagerReceiver runs
			// syncWithAudioService when it arrives.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist;

				servicePlaylist = audioService.getPlaylist();
				// A service playlist with size 0 is treated like no playlist, and ours replaces
				// it.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Use the service's copy if it holds the same playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						PodcastListAdapter adapter;

						playlist = servicePlaylist;
						audioService.playerType = 2;
						// tracksCacheStatus() always returns true, so change notifications are
						// switched on.
						audioService.setActive(tracksCacheStatus());
						tracksCacheStatus();
						adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist yet. Give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(tracksCacheStatus());
				}
				tracksCacheStatus();
				startCacheSync();
				// A track from the launching intent wins over playFirstTrack. Both are consumed
				// here, so a later refreshList does not start the track a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else
				{
					if (playFirstTrack)
					{
						playTrack(0);
						playFirstTrack = false;
					}
				}
			} // end if we have a playlist and an audio service
			// The goto_current_track item depends on the bound service, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			audioServiceConnected = false;
		}
	};

	/**
	 * Connection to the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			PodcastListAdapter adapter;

			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first, then this activity's own cache file is
			// merged into it and removed. onStart repeats the same pair when the service is
			// already bound.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Podcast30768_cache.dat");
			tracksCacheStatus();
			// Change notifications are only switched on while the service plays our playlist.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSource(cacheService);
			// Cache states can only be synced once this service is bound, so a sync also starts
			// here, not only on audio service connection.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			PodcastListAdapter adapter;

			// The adapter is detached from the lost service so rows stop reading cache state from
			// it.
			cacheBound = false;
			cacheListSource = null;
			tracksCacheStatus();
			adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSource((CacheSource)null);
		}
	};

	/**
	 * Blinks the current time view
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag flips after it is used, so consecutive ticks alternate between visible
				// and invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while playing
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position;

					position = audioService.getPosition();
					// -1 means the service has no position. The bar is still set to it, and the
					// time shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The updater reposts itself every 1000 ms only while playing. Once playback
					// stops, the loop ends until something posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				showsSeekBar();
			}
		}
	};

	/**
	 * Create a PendingIntent for an intent that will play a
	 * track in the playlist.
	 *
	 * @param context The application's context.
	 * @param playlist The playlist.
	 * @param position The position in the playlist. Relative to zero.
	 * @param title The title to display. If null or empty, no title is passed.
	 * @param requestCode The unique request code for the PendingIntent.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode)
	{
		// requestCode must differ per track. With flags 0, a PendingIntent whose request code and
		// intent match an existing one reuses that token and its old extras.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, position, title), 0);
	}

	/**
	 * Create an intent that will play a track in the playlist.
	 *
	 * @param context The application's context.
	 * @param playlist The playlist.
	 * @param position The position in the playlist. Relative to zero.
	 * @param title The title to display. If null or empty, no title is passed.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title)
	{
		Intent result;
		Intent loadIntent;
		PendingIntent pendingIntent;

		// Create the intent for playing the file
		result = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);
		result.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", position);
		result.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			result.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
		result.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast30768_PlaylistManager.getPrefix());
		// A null or empty title adds no TITLE extra.
		if ((title != null) && !title.isEmpty())
			result.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);

		// Pending intent that has the playlist manager load the saved playlist
		loadIntent = Podcast30768_PlaylistManager.createLoadIntent(context, "Podcast30768_playlist.json");
		// A fresh request code on each call keeps this load PendingIntent from matching one built
		// earlier.
		pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		result.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return result;
	}

	/**
	 * Create a human-readable description of a track
	 *
	 * @param item The track's audio item in the playlist.
	 *
	 * @return The description.
	 */
	private String describeItem(AudioItem item)
	{
		String result;

		// For example, title "Ep", album "Al", artist "Ar", air date D and uri "u" give "Ep (Al,
		// Ar, d) u", where d is D as an abbreviated date. Title "Ep" with only artist "Ar" gives
		// "Ep (Ar) u". The result is then placed into R.string.listening_to.
		result = "";
		if (item != null)
		{
			// Get the track's display name
			result = item.title;
			if ((result != null) && (result.length() > 0))
			{
				String album;
				String artist;
				String airDate;
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveAirDate;

				album = item.album;
				artist = item.artist;
				airDate = item.date;
				haveAlbum = ((album != null) && (album.length() > 0));
				haveArtist = ((artist != null) && (artist.length() > 0));
				haveAirDate = ((airDate != null) && (airDate.length() > 0));
				if (haveAlbum || haveArtist || haveAirDate)
				{
					result += " (";
					if (haveAlbum)
					{
						result += album;
						if (haveArtist)
							result += ", " + artist;
						if (haveAirDate)
						{
							Date airDateObject;

							airDateObject = DateParser.parse(airDate);
							result += ", " + DateUtils.formatDateTime(this, airDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						} // end if we have an air date
					} // end if we have an album
					else
					{
						// No album. Do we have an artist?
						if (haveArtist)
						{
							result += artist;
							if (haveAirDate)
							{
								Date airDateObject;

								airDateObject = DateParser.parse(airDate);
								result += ", " + DateUtils.formatDateTime(this, airDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							} // end if we have an air date
						} // end if we have an artist
						else
						{
							// No artist. Do we have an air date?
							if (haveAirDate)
							{
								Date airDateObject;

								airDateObject = DateParser.parse(airDate);
								// With only an air date, the date opens the parentheses, so no
								// comma is added before it.
								result += DateUtils.formatDateTime(this, airDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							} // end if we have an air date
						} // end else we don't have an artist
					} // end else we don't have an album

					result += ")";
				} // end if we have an album, an artist, and/or an air date

				// If we have a non-empty result, space over for the URL
				if (result.length() > 0)
					result += " ";

				// Finally add the URL to the description
				result += item.uri;
			} // end if we got a display name
			else
			{
				// No display name -- use just the URL
				String url;

				url = item.uri;
				// With no title, the URI alone is used. When the URI is empty too, an empty string
				// goes into listening_to.
				result = "";
				if ((url != null) && (url.length() > 0))
					result = item.uri;
			} // end else no display name
		} // end if the item is non-null

		result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * Ensure we have external storage permission and call the
	 * set ringtone/notification/alarm method. If we don't have
	 * the needed permission, request it.
	 *
	 * @param permType The permission type to request
	 * @param itemIndex The position of the track to get.
	 */
	private void ensureStoragePermissionAndSet(int permType, int itemIndex)
	{
		int granted;

		// Save the permission and item used
		pendingPermissionType = permType;
		pendingItemIndex = itemIndex;

		// If we don't have permission to the external storage device,
		// get that first.
		granted = PackageManager.PERMISSION_GRANTED;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != granted)
		{
			// We need permission. Show a rationale for it if needed.
			boolean userDenied;

			// This is true when the user has refused before without choosing not to be asked
			// again. In that case a rationale dialog comes first.
			userDenied = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (userDenied)
			{
				// Provide a rationale before asking again
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Try asking again
								ActivityCompat.requestPermissions(Podcast30768.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear the previous permission and position
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Clear the previous permission and position
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				};

				// We're all set up. Show the dialog.
				showPermissionDialog(message, handler, cancelHandler);
			} // end if a rationale should be shown
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, permType);
		} // end if we don't have permission for external storage
		else
		{
			// Good -- call the proper set request method
			switch (permType)
			{
				// Only the three EXTERNAL_STORAGE_FOR_* types act. Any other type sets nothing,
				// but the pending pair is still cleared.
				case EXTERNAL_STORAGE_FOR_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case EXTERNAL_STORAGE_FOR_ALARM:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			} // end switch on permission type

			// Done with the pending permission and item. Clear them.
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		} // end else we have external storage permission
	}

	/**
	 * Tell Podcast30768_PlaylistManager to load the current playlist
	 *
	 * @param maxAge The maximum age in milliseconds for the saved playlist file.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent;

		intent = new Intent("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.action.LOAD", null, this, Podcast30768_PlaylistManager.class);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30768_playlist.json");
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Show the track info dialog for stream metadata
	 *
	 * @param item The audio item for which we're displaying metadata.
	 * @param info The stream metadata
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult info)
	{
		Runnable handerCode;

		// Clear our metadata fetch so another one can start
		trackInfoTask = null;
		trackInfoItem = null;

		// handler was created with the activity on the UI thread. The dialog changes run there,
		// whatever thread calls this.
		handerCode = new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(DIALOG_GETTING_METADATA);
				fillTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				differsFromLastBad(item.uri);
			} // end run() callback on the UI thread
		}; // end Runnable run() callback

		if (handler != null)
			handler.post(handerCode);
	}

	/**
	 * Set the track info display strings from an item and its stream metadata
	 *
	 * @param item The audio item.
	 * @param info The stream metadata. May be null.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult info)
	{
		String newShoutcast;

		// A null or empty result leaves only the item's title and description.
		if ((info != null) && (info != DownloadResult.empty()))
		{
			String lineEnd;
			int headerId;

			lineEnd = System.getProperty("line.separator");

			// The title is the track name, followed by the stream's song title if any
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Any non-zero streamStatus counts as online.
			headerId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			// The status, listener counts, peak, maximum and bitrate go one per line, joined by
			// the platform line separator.
			newShoutcast = getString(headerId) + lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
		} // end if we have a valid result
		else
		{
			// We got no results
			trackInfoTitle = item.title;
			newShoutcast = "";
		} // end if we have no results

		trackInfoShoutcast = newShoutcast;
		// Artist, album and year are blanked so that onPrepareDialog hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Show a permission dialog
	 *
	 * @param message The message to show
	 * @param handler The click handler for both buttons.
	 * @param cancelHandler The callback when the user cancels.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Seek bar state is not tracked here.
	 *
	 * @return Always false.
	 */
	private static boolean showsSeekBar()
	{
		return false;
	}

	/**
	 * Check whether a cached file exists on disk
	 *
	 * @param cacheService The cache service the sync task holds.
	 * @param fileName The cached file's name.
	 *
	 * @return true if the cache service is up and the file exists.
	 */
	private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName)
	{
		// This is false when the cache service is unbound or the name is null or empty. Otherwise
		// the file at the service's path must exist on disk.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Check if show metadata request doesn't match the previous URL used to
	 * get metadata.
	 *
	 * @param url The URL of the new request
	 *
	 * @return true if it's not equal, false if it is or if url is null.
	 */
	private boolean differsFromLastBad(String url)
	{
		boolean result;

		result = false;
		// A null URL counts as matching, so no metadata fetch starts for it.
		if (url != null)
			result = !url.equals(lastBadHtml);

		return result;
	}

	/**
	 * Ask the user for permission to change system settings.
	 *
	 * @param permType The permission type to request
	 * @param itemIndex The position of the track to get.
	 */
	private void requestWriteSettingsPermission(int permType, int itemIndex)
	{
		DialogInterface.OnClickListener okHandler;
		DialogInterface.OnCancelListener cancelHandler;
		String message;

		// Set the position and permission so when the user grants it,
		// we can handle it properly.
		pendingPermissionType = permType;
		pendingItemIndex = itemIndex;

		message = getString(R.string.write_settings_permission_request);
		okHandler = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Ask to allow write settings. onActivityResult()
						// continues with the pending permission.
						Intent permIntent;

						// The package URI opens this app's page of the write-settings screen. The
						// result returns to onActivityResult with code 50, which then runs the
						// storage step.
						permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permIntent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
						startActivityForResult(permIntent, REQUEST_WRITE_PERMISSION_FOR_RINGTONE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clear the pending permission type and position
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		cancelHandler = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		};

		// We're all set up. Show the dialog.
		showPermissionDialog(message, okHandler, cancelHandler);
	}

	/**
	 * Bring the audio service's playlist in line with a newly loaded one
	 *
	 * @param newPlaylist The newly loaded playlist.
	 */
	private void syncWithAudioService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioList;

			audioList = audioService.getPlaylist();
			if (audioList != null)
			{
				Playlist.prepare();
				// The current index only needs carrying over when the service's playlist differs
				// in content from ours.
				if (!audioList.isSamePlaylist(playlist))
				{
					int audioIndex;

					// The service plays some other playlist, so it is left untouched and never
					// receives the new one.
					if (!audioList.isSamePlaylist(newPlaylist))
						return;

					// Find the service's current item in the new playlist
					audioIndex = audioList.getCurrentIndex();
					// The service's own index is trusted only if it still points at the item being
					// played. Otherwise that item is looked up in the new list, by object first
					// and then by URI.
					if ((audioIndex == -1) || !AudioItem.areSame(audioList.getItem(audioIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem;

						audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							// Find the item's index by object first, then URI
							audioIndex = newPlaylist.indexOf(audioItem);
							if (audioIndex == -1)
								audioIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							audioIndex = -1;
					}
					// An index of -1, or one that is out of range, leaves the new list's current
					// index as loaded.
					if (newPlaylist.isValidIndex(audioIndex))
						newPlaylist.setCurrentIndex(audioIndex);
				}
				// The new list takes the service's player state, so the rows show the state of the
				// running player.
				newPlaylist.state = audioService.getPlaybackState();
			} // end if the audio service has a playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Set the track title we're displaying
	 *
	 * @param title The new title to display
	 */
	private void setTrackTitle(String title)
	{
		// statusText is kept so that the title survives recreation through onSaveInstanceState.
		statusText = title;
		// The view is looked up lazily. playTrack and onStop null it to force a fresh lookup.
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Now-playing text is not shown here.
	 *
	 * @return Always false.
	 */
	private static boolean showsNowPlayingText()
	{
		return false;
	}

	/**
	 * Start playing a track.
	 *
	 * @param itemIndex The relative-to-zero index of the track to play.
	 */
	private void playTrack(int itemIndex)
	{
		AudioItem item;
		PodcastListAdapter adapter;

		// The playlist's current index moves even when no track or service is available.
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);
		adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(itemIndex);
		else
			item = null;
		if ((item != null) && (audioService != null))
		{
			Intent intent;

			// The service gets our playlist before the play intent, so TRACK_INDEX refers to this
			// list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// Ask the audio service to play the track
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", itemIndex);
			if (cacheService != null)
			{
				int cachedSize;

				// Resume from the cached position, if any
				cachedSize = cacheService.getCachedSize(item.uri);
				// Any non-negative saved value, 0 included, is sent as SEEK_TO. A negative value
				// sends no seek.
				if (cachedSize >= 0)
					intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", cachedSize);
			} // end if we have an audio cache service

			startService(intent);

			// Look the title view up again next time
			titleView = null;

			// Make sure the audio service is bound
			if (!audioServiceConnected)
			{
				// The bind uses the same play intent. The flag keeps onStart from binding a second
				// time.
				audioServiceBindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} // end if we need to bind to the audio service
		} // end if we have an item and an audio service
	}

	/**
	 * Set an audio file as a ringtone, notification, or alarm
	 *
	 * @param itemIndex The 0-based position of the desired file in
	 *  the playlist.
	 * @param ringType The ringtone type: RingtoneManager.TYPE_RINGTONE,
	 *  RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
	 */
	private void setAsSound(int itemIndex, int ringType)
	{
		// Make sure external storage is mounted.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				String folderName;

				// Get the selected item
				item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					// Don't allow live streams to be set as sounds.
					if (item.type.isLiveStream())
					{
						String message;

						message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean proceed;

						// A ringtone can only be set on a device with a phone radio
						proceed = true;
						// Only ringtones need a phone radio. Notification and alarm sounds are
						// allowed on any device.
						if (!hasPhoneRadio() && (ringType == RingtoneManager.TYPE_RINGTONE))
						{
							proceed = false;
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} // end if no phone radio and we're setting ringtone

						if (proceed)
						{
							Intent intent;

							// Have the service set the sound
							intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item and the playlist's audio folder. The
							// outcome arrives as a SetRingtoneService broadcast.
							intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
							folderName = playlist.folder;
							intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", folderName);
							intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringType);
							startService(intent);
						} // end if we're ready to set the sound
					} // end else it isn't a live stream
				} // end if we got the selected item
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} // end if we have a playlist
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} // end if external storage is mounted
		else
		{
			// External storage isn't mounted, so we can't put the sound on it
			String typeName;
			String message;

			typeName = getSoundTypeName(ringType);
			message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cache status is always tracked.
	 *
	 * @return Always true.
	 */
	private static boolean tracksCacheStatus()
	{
		return true;
	}

	/**
	 * Get the repeat mode for a newly loaded playlist
	 *
	 * @return The repeat mode setRepeatMode stored, or OFF until one is chosen.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Get the name of a sound type
	 *
	 * @param soundType The type identifier.
	 *
	 * @return The type's display name. Throws an IllegalArgumentException
	 *  if soundType is unknown.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		// Callers pass only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any
		// other value throws.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		} // end switch on sound type

		return getString(resId);
	}

	/**
	 * Playlist titles are not shown here.
	 *
	 * @return Always false.
	 */
	private static boolean showsPlaylistTitle()
	{
		return false;
	}

	/**
	 * Get the prefix for named analytics events.
	 *
	 * @return A string to use as a prefix for all event names.
	 */
	private static String getEventPrefix()
	{
		// The result is "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Start expanding an expandable playlist. Call the expand playlists service.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		Playlist.PlaylistExpander expander;

		// Create the playlist expander
		intent = new Intent("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30768_PlaylistManager.class);
		expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast30768/podcast_playlist_51";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.solneria.paraninewsongs.Podcast30768_Episode";

		// Set the playlist manager's playlist
		Podcast30768_PlaylistManager.setLoadedPlaylist(expander.build());

		// Start the playlist expander service
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30768_track_files);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30768_track_titles);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30768_track_descriptions);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30768_track_types);

		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30768_playlist.json");
		// The expanded list is saved to the same file that loadPlaylist reads.
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the refresh indicator
		showRefreshAction();
	}

	/**
	 * Show the playlist in the list and start any requested track
	 */
	private void refreshList()
	{
		PodcastListAdapter adapter;

		// Nothing to show without the list view
		if (recyclerView == null)
			return;
		// Make sure we have an adapter on our list
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30768));
		else
		{
			adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheSource(cacheService);
			} // end if we have an adapter
		} // end else list is already set up

		// Restore the scroll position
		restoreScrollPosition();

		// Play the chosen track if we have a playlist
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameAsAudioService;

				// Play the chosen track if the service is stopped, or
				// paused on another playlist.
				sameAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				// A requested track starts only if the service is stopped, or paused on another
				// playlist. It never interrupts running playback, or a pause on this playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioService))
					playTrack(autoPlayTrack);
				// This is cleared whether or not the track played, so the request applies once.
				autoPlayTrack = -1;
			}
			else
			{
				boolean sameAsAudioService;

				if (!playFirstTrack)
					return;

				// Play the first track if the service is stopped, or
				// paused on another playlist.
				sameAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioService))
					playTrack(0);
			}
			// playFirstTrack is likewise cleared after one attempt.
			playFirstTrack = false;
		}
	}

	/**
	 * Get the shuffle mode for the playlist.
	 *
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;

		// The playlist's mode, else the service's, else SEQUENTIAL.
		shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			} // end else if we don't have a playlist to ask
		}

		return shuffleMode;
	}

	/**
	 * Restore the scroll position to the last one the user had.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences state;
		int index;

		state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			// This reads the index that saveScrollPosition wrote. It is 0, the top, when none was
			// saved.
			index = state.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		} // end if we have our state
	}

	/**
	 * Show the current time
	 *
	 * @param time The formatted time.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Save the current scroll position
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int index;

			// -1 means no row is completely visible, so the top is stored instead.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null)
			{
				SharedPreferences.Editor edit;

				// Set the scroll index
				edit = state.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", index);

					// Also set the playlist state
					if (playlist != null)
					{
						// The player state and current index go into the same activity-private
						// preferences as the scroll index.
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					} // end if we have a playlist

					// Save
					edit.commit();
				} // end if we have an editor
			} // end if we have our state
		} // end if we have a layout manager
	}

	/**
	 * Determine if the audio service is playing from our playlist.
	 *
	 * @return true if the audio service has the same playlist as we do.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean result;

		// This is false while either the service or the playlist is null.
		result = (audioService != null) && (playlist != null);
		if (result)
			result = playlist.isSamePlaylist(audioService.getPlaylist());

		return result;
	}

	/**
	 * Determine if we have the WRITE_SETTINGS permission. The user
	 * must specifically allow it under SDK 23+
	 *
	 * @return true if we have the permission, or if this is SDK
	 *  22 or below.
	 */
	private boolean canWriteSettings()
	{
		boolean result;

		// Before API 23, WRITE_SETTINGS is granted at install, so there is no prompt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return result;
	}

	/**
	 * Start the background task that syncs cache states with the playlist
	 */
	private void startCacheSync()
	{
		// Each call cancels the task held in cacheSyncTask and starts a new one, which is the one
		// onStop cancels.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new Podcast30768.CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Check if this device has a phone radio. If it doesn't, it
	 * cannot have a customizable ringtone.
	 *
	 * @return true if there is a phone radio or no telephony service, false otherwise.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager tm;
		boolean result;

		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so ringtone setting isn't blocked
		// in that case.
		if (tm != null)
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			result = true;

		return result;
	}

	/**
	 * Check if external storage is mounted
	 * @return If Environment.getExternalStorageState() returns
	 * MEDIA_MOUNTED, return true. If it doesn't, return false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Show a refresh progress indicator
	 */
	private void showRefreshAction()
	{
		// Show a progress indicator, or do so once the menu item exists
		startProgressWhenReady = true;
		// The menu item may not exist yet. In that case startProgressWhenReady makes
		// onCreateOptionsMenu start the indicator once it does.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Hide a previously-set refresh progress indicator
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Tell Podcast30768_PlaylistManager to save the current playlist
	 * so it doesn't need to be expanded again.
	 */
	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.action.SAVE", null, this, Podcast30768_PlaylistManager.class);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30768_playlist.json");
		// The manager's playlist is set before the SAVE intent is sent.
		Podcast30768_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Open the page for a podcast episode
	 *
	 * @param position The zero-based position of the selected episode in the podcast
	 *  playlist.
	 */
	@Override
	public final void onEpisodeClick(int position)
	{
		Intent intent;
		// Negative positions such as -1 are ignored.
		if (position < 0)
			return;
		intent = new Intent(Podcast30768.this, Podcast30768_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The intent carries only TRACK_INDEX. The playlist itself is placed with the playlist
		// manager.
		Podcast30768_PlaylistManager.setLoadedPlaylist(playlist);
		// The intent goes to AdManager with an interstitial instead of being started here.
		AdManager.showInterstitial(this, new AdLoadAction(this, intent));
	}

	/**
	 * Build the context menu for a track in the list
	 *
	 * @param menu The menu to fill.
	 * @param position The track's position in the playlist.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item;

			item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null)
			{
				boolean isCurrentTrack;

				// A remote item with no local file and no cache entry gets download and stream
				// actions. Everything else can play from disk or cache, and gets play, pause,
				// stop, rewind and delete.
				if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.hasCacheEntry(item.uri))
				{
					CacheItem.CacheState status;
					boolean canStream;

					// Remote item with no cache entry: offer downloading and streaming
					if (downloadEnabled)
					{
						boolean canDownloadNow;

						canDownloadNow = false;
						if (cacheService != null)
						{
							status = cacheService.getItemStatus(item.uri);
							// Download is offered only when the item is not already queued,
							// downloading, downloaded or playing.
							canDownloadNow = (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
						}
						if (canDownloadNow)
						{
							// Download-and-play is left out while the item is streaming.
							if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(GROUP_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(GROUP_MENU_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
						} // end if we can download the file
					} // end if downloads are enabled

					// Cancel the download if it's in progress
					if ((cacheService != null) && (cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING))
						menu.add(GROUP_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

					// See if we can stream the file
					canStream = false;
					if (cacheService != null)
					{
						status = cacheService.getItemStatus(item.uri);
						// Streaming is offered only when the item is not streaming, downloading,
						// downloaded or playing.
						canStream = (status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
					}
					if (canStream)
						menu.add(GROUP_MENU_STREAM_TRACK, position, 0, R.string.audio_context_menu_stream);

					// Pause, stop and rewind apply to the current track only
					isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying())
						menu.add(GROUP_MENU_PAUSE_FILE, position, 0, R.string.audio_context_menu_pause);
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(GROUP_MENU_STOP_FILE, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(GROUP_MENU_REWIND_FILE, position, 0, R.string.audio_context_menu_rewind);
					} // end if we can stop the file
					else
					{
						// Not the current track. Allow resetting saved progress.
						if (cacheService.getCachedSize(item.uri) > 0)
							menu.add(GROUP_MENU_REWIND_FILE, position, 0, R.string.audio_context_menu_rewind);
					}
				} // end if the item is remote and not cached
				else
				{
					AudioService.PlaybackState audioState;

					isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// This branch reads the state held in the playlist, not the service's own
					// state.
					audioState = playlist.state;
					if (!isCurrentTrack || (audioState != AudioService.PlaybackState.Playing))
						menu.add(GROUP_MENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
					if (isCurrentTrack)
					{
						if ((audioState == AudioService.PlaybackState.Playing) || (audioState == AudioService.PlaybackState.Preparing))
							menu.add(GROUP_MENU_PAUSE_FILE, position, 0, R.string.audio_context_menu_pause);
						if (audioState != AudioService.PlaybackState.Stopped)
							menu.add(GROUP_MENU_STOP_FILE, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(GROUP_MENU_REWIND_FILE, position, 0, R.string.audio_context_menu_rewind);
					} // end if it's the current track
					else
					{
						// Not the current track. Allow resetting saved progress.
						if ((item != null) && (cacheService.getCachedSize(item.uri) > 0))
							menu.add(GROUP_MENU_REWIND_FILE, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items that have a cache entry.
					if ((item != null) && cacheService.hasCacheEntry(item.uri))
						menu.add(GROUP_MENU_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
				} // end else the item is local or cached
			} // end if we have a cache service
			if (shareEnabled)
				menu.add(GROUP_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30768_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Continue setting a sound once the user returns from the write settings screen
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_PERMISSION_FOR_RINGTONE)
		{
			// The user may return without granting. The pending pair is then dropped and nothing
			// is set.
			if (canWriteSettings())
			{
				// With WRITE_SETTINGS in hand, the flow continues to the storage permission for
				// the saved type and row.
				if ((pendingPermissionType != -1) && (pendingItemIndex != -1))
					ensureStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId;
			viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					Intent intent;

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback resumes at the playlist's current index, or at 0 without a
					// playlist.
					intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast30768");
				}
			}
			else
			{
				if (viewId == R.id.pause)
				{
					if (audioService != null)
					{
						Intent intent;
						// Pause the current track
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (viewId == R.id.stop)
					{
						if (audioService != null)
						{
							Intent intent;
							// Stop playing the current track
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else
					{
						if (viewId == R.id.prev)
						{
							// When the service plays this playlist, prev and next go through the
							// service. Otherwise only the list's current index moves.
							if (isPlayingPlaylist())
							{
								Intent intent;
								intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(intent);
							}
							else
							{
								if (playlist != null)
								{
									RecyclerView.Adapter adapter;
									playlist.previous();
									adapter = recyclerView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (viewId == R.id.next)
							{
								if (isPlayingPlaylist())
								{
									Intent intent;
									intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(intent);
								}
								else
								{
									if (playlist != null)
									{
										RecyclerView.Adapter adapter;
										playlist.next(Playlist.AdvanceMode.MANUAL);
										adapter = recyclerView.getAdapter();
										if (adapter != null)
											adapter.notifyDataSetChanged();
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								if (viewId == R.id.indicator_shuffle)
								{
									String message;
									Playlist.ShuffleMode shuffleMode;
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
									{
										shuffleMode = Playlist.ShuffleMode.SHUFFLE;
										message = getString(R.string.audio_shuffle_is_on);
									}
									else
									{
										shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
										message = getString(R.string.audio_shuffle_is_off);
									}
									setShuffleMode(shuffleMode, message);
								}
								else
								{
									if (viewId == R.id.indicator_repeat)
									{
										Playlist.RepeatMode newMode;
										String message;
										// Update the repeat mode and repeat indicator
										message = null;
										newMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
										switch (newMode)
										{
											case OFF:
												newMode = Playlist.RepeatMode.ONE_TRACK;
												message = getString(R.string.repeating_current_song);
												break;

											case ONE_TRACK:
												newMode = Playlist.RepeatMode.ALL_TRACKS;
												message = getString(R.string.repeating_all_songs);
												break;

											case ALL_TRACKS:
												newMode = Playlist.RepeatMode.OFF;
												message = getString(R.string.repeat_is_off);
												break;
										}
										setRepeatMode(newMode, message);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		SharedPreferences pref;
		SharedPreferences.Editor prefEdit;
		// Update the repeat mode
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		// The mode is stored under REPEAT_MODE in the preferences file named
		// ...SoundBoardActivity.
		pref = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE);
		if (pref != null)
		{
			prefEdit = pref.edit();
			if (prefEdit != null)
			{
				prefEdit.putString("REPEAT_MODE", repeatMode.name());
				prefEdit.commit();
			}
		}

		// Show the toast
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (message != null)
				{
					if (message.length() > 0)
					{
						// One Toast is reused, so quick repeated changes replace its text instead
						// of queueing several toasts.
						if (toast == null)
							toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
						if (toast != null)
						{
							toast.setText(message);
							toast.show();
						}
					}
				}
			}
		} // end if we have a message to show
	}

	/**
	 * Respond to taps on context menu items
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position;
		boolean result;

		// Get the selected item position
		position = item.getItemId();
		if (position != -1)
		{
			int groupId;
			groupId = item.getGroupId();

			// Take action according to the group ID
			if (groupId == GROUP_MENU_SHOW_TRACK_INFO)
			{
				if (playlist != null)
				{
					AudioItem audioItem;
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// The fetch itself starts in onPrepareDialog, which reads trackInfoItem.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_METADATA);
					}
				}
			}
			else
			{
				if (groupId == GROUP_MENU_RINGTONE)
				{
					// Setting a sound needs WRITE_SETTINGS first and external storage second. The
					// pending pair carries the type and row across both prompts.
					if (ringtonePermissionAllowed)
					{
						// We may need WRITE_SETTINGS to set a ringtone.
						if (canWriteSettings())
							ensureStoragePermissionAndSet(EXTERNAL_STORAGE_FOR_RINGTONE, position);
						else
							requestWriteSettingsPermission(EXTERNAL_STORAGE_FOR_RINGTONE, position);
					} // end if ringtone permission is allowed
				}
				else
				{
					if (groupId == GROUP_MENU_NOTIFICATION)
					{
						if (notificationPermissionAllowed)
						{
							// We may need WRITE_SETTINGS to set a notification sound.
							if (canWriteSettings())
								ensureStoragePermissionAndSet(EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
							else
								requestWriteSettingsPermission(EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
						} // end if notification permission is allowed
					}
					else
					{
						if (groupId == GROUP_MENU_ALARM)
						{
							if (alarmPermissionAllowed)
							{
								// We may need WRITE_SETTINGS to set an alarm sound.
								if (canWriteSettings())
									ensureStoragePermissionAndSet(EXTERNAL_STORAGE_FOR_ALARM, position);
								else
									requestWriteSettingsPermission(EXTERNAL_STORAGE_FOR_ALARM, position);
							} // end if alarm permission is allowed
						}
						else
						{
							if (groupId == GROUP_MENU_SHARE)
							{
								// Bring up the sharing window
								if (shareEnabled)
								{
									Intent shareIntent;
									int errorId;

									shareIntent = null;
									if (playlist != null)
									{
										AudioItem audioItem;
										String shareText;
										audioItem = playlist.getItem(position);
										if (audioItem != null)
										{
											shareText = describeItem(audioItem);
											if (shareText.length() == 0)
												shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
											shareIntent = new Intent(Intent.ACTION_SEND);
											shareIntent.setType("text/plain");
											shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
										} else
										{
											errorId = R.string.error_could_not_get_selected_item;
											Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
										}
									} // end if we have a playlist
									else
									{
										errorId = R.string.error_no_playlist;
										Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
									}
									if (shareIntent != null)
										startActivity(shareIntent);
								} // end if context menu shows sharing
							}
							else
							{
								if (groupId == GROUP_MENU_DOWNLOAD_ONLY)
								{
									if (playlist != null)
									{
										AudioItem audioItem;
										audioItem = playlist.getItem(position);
										if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
										{
											// Without a bound cache service, the request goes by
											// intent to AudioCacheService, which startService
											// launches if needed.
											if (cacheService == null)
											{
												Intent intent;
												intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
												intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
												intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
												startService(intent);
											}
											else
												cacheService.downloadFile(audioItem.uri, false);
										}
									}
								}
								else
								{
									if (groupId == GROUP_MENU_DOWNLOAD_AND_PLAY)
									{
										if (playlist != null)
										{
											AudioItem audioItem;
											audioItem = playlist.getItem(position);
											if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
											{
												int requestCode;
												PendingIntent autoPlayIntent;
												// A fresh request code keeps this autoplay
												// PendingIntent distinct from those built for other
												// rows.
												requestCode = RequestCodes.next();
												autoPlayIntent = Podcast30768.buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
												if (autoPlayIntent != null)
												{
													if (cacheService != null)
														cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
													else
													{
														Intent intent;
														intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
														intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
														intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
														intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
														startService(intent);
													}
													getEventPrefix();
													getActivityTitleForAnalytics();
													Analytics.logEvent("Podcast", "Play", "Podcast30768");
												}
												else
												{
													int errorId;
													errorId = R.string.error_unable_to_start_audio_service;
													Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
												}
											}
										}
									}
									else
									{
										if (groupId == GROUP_MENU_CANCEL_DOWNLOAD)
										{
											if ((playlist != null) && (cacheService != null))
											{
												AudioItem audioItem;
												audioItem = playlist.getItem(position);
												if (audioItem != null)
													cacheService.cancelDownload(audioItem.uri);
											}
										}
										else
										{
											if (groupId == GROUP_MENU_PLAY_TRACK)
											{
												playTrack(position);
												getEventPrefix();
												getActivityTitleForAnalytics();
												Analytics.logEvent("Podcast", "Play", "Podcast30768");
											}
											else
											{
												if (groupId == GROUP_MENU_STREAM_TRACK)
												{
													playTrack(position);
													getEventPrefix();
													getActivityTitleForAnalytics();
													Analytics.logEvent("Podcast", "Play", "Podcast30768");
												}
												else
												{
													if (groupId == GROUP_MENU_DELETE_FILE)
													{
														if (playlist != null)
														{
															AudioItem audioItem;
															audioItem = playlist.getItem(position);
															if (audioItem != null)
															{
																if (cacheService != null)
																	cacheService.deleteFile(audioItem.uri);
																else
																{
																	Intent intent;
																	intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
																	intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
																	startService(intent);
																}
															}
														}
													}
													else
													{
														if (groupId == GROUP_MENU_PAUSE_FILE)
														{
															if (audioService != null)
															{
																// Pause only acts on the service's current track in
																// this playlist. A stale menu for another row does
																// nothing.
																if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
																{
																	audioService.playerType = 2;
																	audioService.setActive(true);
																	Intent intent;
																	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
																	startService(intent);
																}
															}
														}
														else
														{
															if (groupId == GROUP_MENU_STOP_FILE)
															{
																if (audioService != null)
																{
																	if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
																	{
																		audioService.playerType = 2;
																		audioService.setActive(true);
																		Intent intent;
																		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
																		startService(intent);
																	}
																}
															}
															else
															{
																if (groupId == GROUP_MENU_REWIND_FILE)
																{
																	// Reset progress -- both to cache, and if this is the currently-playing
																	// file, to the player.
																	if ((audioService != null) && (playlist != null))
																	{
																		boolean updateNames;
																		updateNames = false;
																		// For the playing track, the player seeks to 0 and
																		// the cached progress is zeroed. For other rows,
																		// only the cached progress is reset, and only with a
																		// bound cache service.
																		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
																		{
																			// Seek the current track to its beginning
																			audioService.playerType = 2;
																			audioService.setActive(true);
																			audioService.seekTo(0);

																			// Make sure the cache reports the new position as zero
																			if (cacheService != null)
																				cacheService.setItemProgress(playlist.getUri(position), 0);
																			updateNames = true;
																		} // end if we're rewinding the currently playing track
																		else
																		{
																			// Rewinding another track. Do it only if we have a cache service.
																			if (cacheService != null)
																			{
																				cacheService.setItemProgress(playlist.getUri(position), 0);
																				updateNames = true;
																			} // end if the cache service is running
																		} // end else we're not rewinding the currently playing track

																		// Force names to update as necessary
																		if (updateNames)
																		{
																			RecyclerView.Adapter adapter;
																			adapter = recyclerView.getAdapter();
																			if (adapter != null)
																				adapter.notifyDataSetChanged();
																		}
																	} // end if we have an audio service and a playlist
																}
																else
																{
																	// Unknown groups go to the superclass, and its
																	// result is returned directly.
																	result = super.onContextItemSelected(item);
																	return result;
																} // end else not resetting position
															} // end if stopping audio
														} // end if pausing audio
													} // end if deleting audio
												} // end if streaming file
											} // end if playing file
										} // end if cancelling download
									} // end if downloading then playing
								} // end if downloading file only
							} // end if sharing item
						} // end if setting an alarm
					} // end if setting a notification
				} // end if setting a ringtone
			} // end if showing track info
			result = true;
		} // end if we're selecting a valid item
		else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * Create the activity's UI
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean sameProcess;
		super.onCreate(savedInstanceState);

		// Set up the display
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30768_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 is the unset value, so the theme's accent color is read only once.
		if (accentColor == -1)
			accentColor = AppUtils.getThemeColor(this);

		// Restore last state
		sameProcess = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// sameProcess is true when the saved state had the track info dialog open or a
			// metadata fetch pending.
			sameProcess = showingTrackInfo;
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			sameProcess |= (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if there's a track to start playing
		Intent intent;
		intent = getIntent();
		if ((intent != null) && (savedInstanceState == null))
		{
			// The AutoPlayTrack extra plays once the service and playlist are both ready. -1 means
			// no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;

		// When the manager isn't active, the playlist is either loaded from its saved file
		// (expandable) or built from resources right away.
		if (!Podcast30768_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30768_track_types, R.array.Podcast30768_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The max age is in milliseconds: 0 when restoring dialog state, otherwise
				// 86400000 = 24 h x 3600 s x 1000 ms, which is one day.
				loadPlaylist(showingTrackInfo || sameProcess ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander expander;
				// Build this playlist from the resources
				expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast30768/podcast_playlist_51";
				expander = expander.withResources(this, R.array.Podcast30768_track_files, R.array.Podcast30768_track_titles, R.array.Podcast30768_track_descriptions, R.array.Podcast30768_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.solneria.paraninewsongs.Podcast30768_Episode";
				playlist = expander.build();

				// Display the list of tracks
				refreshList();
			} // end else the playlist isn't expandable
		}
		else
		{
			if (savedInstanceState == null)
			{
				// This isn't a restored instance. See if this is an
				// expandable playlist.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30768_track_types, R.array.Podcast30768_track_files);
			}

			// Show the progress indicator if the manager is expanding the playlist
			if (Podcast30768_PlaylistManager.isExpanding(this))
				showRefreshAction();
		} // end else we have a playlist manager to update

		// Allow volume controls via keys so this controls music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display;
		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Instantiate our dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept for onPrepareDialog to fill and for
				// onSaveInstanceState to read the scroll offset from.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						// Closing the dialog either way clears showingTrackInfo, so it is not
						// reopened after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GETTING_METADATA:
				ProgressDialog progressDlg;
				progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel any in-progress task
						if (trackInfoTask != null)
						{
							// Cancel the task and clear all status bits
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_METADATA);
						} // end if we have a valid track info task
					} // end onCancel() callback
				}); // end set cancel listener on track info dialog
				result = progressDlg;
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		} // end switch on dialog ID

		return result;
	}

	/**
	 * Add our menus
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			} // end if we have a menu item
		} // end if the share item is visible
		else
			menu.removeItem(R.id.share);
		// The refresh item exists only while needRefresh is set, and a pending progress request
		// starts now that the item exists.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} // end if we need a refresh menu item
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} // end else we don't need one
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Reload the banner ad
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Define what to do when we're destroying ourselves
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			// cancel(true) may interrupt the task's thread. trackInfoItem is cleared so nothing
			// refers to the old fetch.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handle option selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int selectedItem;
		boolean success;
		Playlist.RepeatMode newMode;
		Playlist.ShuffleMode shuffleMode;
		Intent intent;

		// Respond to the selected item. If we don't handle it, call the
		// default handler.
		selectedItem = item.getItemId();
		success = true;
		switch (selectedItem)
		{
			case R.id.shuffle_mode_off:
				if (playlist != null)
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, null);
				}
				else
					success = false;
				break;

			case R.id.shuffle_mode_on:
				if (playlist != null)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, null);
				}
				else
					success = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, null);
				}
				else
					success = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
				}
				else
					success = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
				}
				else
					success = false;
				break;

			case R.id.goto_current_track:
				intent = null;
				if ((playlist != null) && (audioService != null))
				{
					boolean isInCurrentPlaylist;
					int currentTrackIndex;

					isInCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrackIndex = playlist.getCurrentIndex();
					// The current track opens only when the service plays this playlist and the
					// playlist has a current index. Otherwise a toast is shown.
					if (isInCurrentPlaylist && (currentTrackIndex != -1))
					{
						// Go to the current track if it's in our playlist
						intent = new Intent(Podcast30768.this, Podcast30768_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast30768_PlaylistManager.setLoadedPlaylist(playlist);
					}
				}
				if (intent != null)
					startActivity(intent);
				else
				{
					// Error -- no current track
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.refresh:
				// Save the scroll position and expand the playlist again
				saveScrollPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast30768");
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop the current track
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
				String extraText;
				// Bring up the sharing window
				extraText = "";
				// While the service is active, its now-playing title and URL are shared. A title
				// equal to R.string.no_track is skipped.
				if ((audioService != null) && audioService.isActive())
				{
					String title;
					AudioItem currentItem;

					// Use the service's track title and URL
					title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						extraText = getString(R.string.listening_to, title);
					currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (extraText.length() > 0)
							extraText += " ";
						extraText += currentItem.uri;
					} // end if we have a current item
				} // end if the service is active
				else
				{
					// Use the description of the selected track
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						extraText = describeItem(playlist.getCurrentItem());
				}

				// Fall back to a default text
				if (extraText.length() == 0)
					extraText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				Intent shareIntent;
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
				startActivity(shareIntent);
				break;

			case R.id.preferences:
				intent = new Intent(Podcast30768.this, PodcastPreferences.class);
				startActivity(intent);
				break;

			default:
				success = false;
				break;
		}

		// Handled items return true without calling the superclass.
		return success || super.onOptionsItemSelected(item);
	}

	/**
	 * Save the scroll position when paused
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// The position is saved on every pause, so restoreScrollPosition always has the latest
		// row.
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * Set our dialog content
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		TextView text;
		View container;
		View line;

		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each row (artist, album, year, shoutcast, description) shows only when its
				// string is non-empty. The heading, divider and text are toggled together.
				if (showingTrackInfo && (trackInfoView != null))
				{
					// Set the track title
					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						String noTitleText;
						noTitleText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						text.setText(noTitleText);
					} // end if we have a title control

					// Show or hide the ARTIST heading-value pair
					container = (View)trackInfoView.findViewById(R.id.artist_heading);
					line = (View)trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (container != null)
							container.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} // end if we have artist data
					else
					{
						if (container != null)
							container.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} // end else we have no artist data

					// Show or hide the ALBUM heading-value pair
					container = (View)trackInfoView.findViewById(R.id.album_heading);
					line = (View)trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (container != null)
							container.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} // end if we have album data
					else
					{
						if (container != null)
							container.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} // end else we have no album data

					// Show or hide the YEAR heading-value pair
					container = (View)trackInfoView.findViewById(R.id.year_heading);
					line = (View)trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (container != null)
							container.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} // end if we have year data
					else
					{
						if (container != null)
							container.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} // end else we have no year data

					// Show or hide the SHOUTCAST heading-value pair
					container = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (container != null)
							container.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} // end if we have shoutcast data
					else
					{
						if (container != null)
							container.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} // end else we have no shoutcast data

					// Show or hide the DESCRIPTION heading-value pair
					container = (View)trackInfoView.findViewById(R.id.description_heading);
					line = (View)trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (container != null)
							container.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							ScrollView scrollView;

							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore the scroll position
							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								final ScrollView scrollViewThread;

								scrollViewThread = scrollView;
								// The scroll is posted so it runs after the dialog is laid out,
								// restoring the offset saved in onSaveInstanceState.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// Set the scroll position once the dialog is laid out
										scrollViewThread.scrollTo(0, trackInfoScrollY);
									} // end run() callback
								});
							} // end if we have a scrollView
							return;
						}
					} // end if we have description data
					else
					{
						if (container != null)
							container.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} // end else we have no description data
					return;
				} // end if we have a track info view

				break;

			case DIALOG_GETTING_METADATA:
				final AudioItem item;
				item = trackInfoItem;
				if (item != null)
				{
					// Live streams get their status from Downloader. Other items get a tag from
					// AssetInfoTask or StreamInfoTask. The fetch starts here, not at showDialog,
					// so it runs each time this dialog is prepared.
					if (item.type.isLiveStream())
					{
						// Live stream. Ask for its status unless it's the last URL without any.
						if (differsFromLastBad(item.uri))
						{
							Downloader.DownloadListener trackInfoListener;
							Downloader engine;

							trackInfoItem = item;
							trackInfoListener = new Downloader.DownloadListener()
							{
								@Override
								public final void onResult(DownloadResult info)
								{
									showTrackInfo(item, info);
								}

								@Override
								public final void onStatus(String url, int code)
								{
									if (code == -3 || code == -1) lastBadHtml = url;
									showTrackInfo(item, null);
								}
							}; // end trackInfoListener

							// Start the download to get the metadata
							engine = new Downloader(trackInfoListener);
							trackInfoTask = engine;
							// trackInfoTask holds the running fetch so that cancelling the
							// progress dialog, or onDestroy, can stop it.
							engine.execute(new String[] { item.uri });
							return;
						} // end if the URL is new
						// The URL equals lastBadHtml, so no request is made and the dialog shows
						// the empty result.
						showTrackInfo(item, DownloadResult.empty());
						return;
					} // end if live stream

					StreamInfoTask.Listener listener;
					trackInfoItem = item;
					listener = new StreamInfoTask.Listener()
					{
						@Override
						public final void onFileInfoLoaded(DownloadResult info)
						{
							complete(item.uri, info.getSongTitle().length() > 0 ? info.getSongTitle() : null);
						}

						@Override
						public final void onFileInfoLoadError(IOException e)
						{
							complete(item.uri, null);
						}

						public final void complete(String url, final String tag)
						{
							// The listener may be called off the UI thread, so the dialog work is
							// posted to handler.
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									String track;
									removeDialog(DIALOG_GETTING_METADATA);

									track = item.title;
									if (tag != null)
									{
										// For example, title "Ep" and tag "x" show as "Ep", a
										// blank line, then "x".
										track += "\n\n";
										track += tag;
									} // end if we have a tag
									Podcast30768.this.trackInfoTitle = track;
									Podcast30768.this.trackInfoArtist = "";
									Podcast30768.this.trackInfoAlbum = "";
									Podcast30768.this.trackInfoYear = "";
									Podcast30768.this.trackInfoShoutcast = "";
									Podcast30768.this.trackInfoDescription = item.description;
									Podcast30768.this.trackInfoScrollY = 0;
									Podcast30768.this.showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								} // end run callback on UI thread
							}); // end Runnable run() callback
						} // end complete() callback
					}; // end OnCompleteListener

					if (item.isAsset())
					{
						AssetInfoTask task;
						task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String folderName;
							String fileName;
							AssetFileDescriptor afd;

							// Asset. Get the file from the playlist's folder.
							folderName = (playlist != null) ? playlist.folder : null;
							// Assets sit under the playlist's folder when it has one. Folder
							// "audio" and uri "a.mp3" open "audio/a.mp3". With a null or empty
							// folder, the uri is used as it is.
							fileName = ((folderName == null) || "".equals(folderName)) ? item.uri : folderName + "/" + item.uri;
							afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[] { afd });
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// When the asset can't be opened, the fetch is dropped and the track
							// info dialog shows whatever strings are already set.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(Podcast30768.DIALOG_GETTING_METADATA);
										showDialog(Podcast30768.DIALOG_TRACK_INFO);
									} // end run() callback
								}); // end Runnable run() callback
							} // end if we have a handler
							return;
						} // end catch
					} // end if it's an asset file

					StreamInfoTask task;
					task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
					return;
				} // end if item to review is non-null
				// With no item to fetch, only the progress dialog is removed.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(Podcast30768.DIALOG_GETTING_METADATA);
						} // end run() callback
					}); // end Runnable run() callback
				}
				break;

			default:
				break;
		} // end switch on dialog ID
	}

	/**
	 * Change the options menu before it's made visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		boolean visible;

		// Show the current track item only if our playlist has a current track
		// in the audio service.
		menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null)
		{
			visible = false;
			// The item is visible under the same rule as goto_current_track in
			// onOptionsItemSelected.
			if ((playlist != null) && (audioService != null))
			{
				boolean isInCurrentPlaylist;
				int currentTrackIndex;

				isInCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
				if (isInCurrentPlaylist && (currentTrackIndex != -1))
					visible = true;
			}
			menuItem.setVisible(visible);
		} // end if we have a current track menu item

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Define what to do when the user responds to a permissions request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Branch on the requested permission
		switch (requestCode)
		{
			case EXTERNAL_STORAGE_FOR_RINGTONE:
				// Set the sound as a ringtone
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case EXTERNAL_STORAGE_FOR_NOTIFICATION:
				// Set the sound as a notification sound
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case EXTERNAL_STORAGE_FOR_ALARM:
				// Set the sound as an alarm sound
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // end switch on requested permission

		// Clear the permission and position saved
		pendingPermissionType = -1;
		// Both pending fields are cleared for every request code, granted or not.
		pendingItemIndex = -1;
	}

	/**
	 * Refresh an expandable playlist when the activity restarts
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			PlaylistStatus status;

			AdManager.resume();

			// Get the status of the playlist manager
			status = Podcast30768_PlaylistManager.getStatus(this);
			// After EXPANDED the playlist is expanded afresh. After SAVED it is loaded from file
			// with a one-day max age.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Load the playlist from the saved file
				loadPlaylist(86400000L);
			}
		} // end if this is an expandable list
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Save that we're just changing configuration
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save our state to a bundle in case this object gets
	 * destroyed (such as on screen rotation).
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		View scroller;

		super.onSaveInstanceState(outState);

		// Item whose track info we're getting
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		// Bundle keys written here must match the reads in onCreate, "LastBad7Html" included.
		outState.putString("LastBad7Html", lastBadHtml);

		// Whether we're showing track info, and its scroll position
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog shows. Otherwise the key is absent and
		// onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			scroller = (View)trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			} // end if we got a scrollView
		} // end if track info is showing
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh progress indicator and action item availability
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the audio and cache services and listen for broadcasts.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!audioServiceConnected && !audioServiceBindRequested)
		{
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		} // end if we need to bind to the audio service
		// Start the audio cache service if necessary.
		if (!cacheBound && !cacheStartRequested)
		{
			Intent intent;

			cacheStartRequested = true;
			intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, (Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT));
		} // end if we need to start the cache service
		else
		{
			// Already bound with no onStop in between, so the per-activity cache is merged again.
			if (cacheBound)
			{
				if (cacheService != null)
				{
					// Merge the folder-specific cache
					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.mergeAndDeleteCache("Podcast30768_cache.dat");
				}
			}
		} // end if the cache service is already running


		// Listen for cache service broadcasts
		if (cacheReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is created and registered only while its field is null. onStop
			// unregisters it and nulls the field, so each start registers it exactly once.
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Listen for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Listen for sound setting broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Listen for playlist manager broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Save the playlist, unbind from the services and stop listening
	 * for broadcasts.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the current playlist if it's expandable
		if (playlistExpandable && !Podcast30768_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// No point in a sync task running when the activity goes away
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		} // end if we have a sync task

		// Unbind from the audio service. We bind again when we start.
		if (audioServiceConnected || audioServiceBindRequested)
		{
			// The flags are reset together with the unbind so that onStart binds again.
			unbindService(playlistConnection);
			audioServiceConnected = false;
			audioServiceBindRequested = false;
		}

		// Let go of the cache service
		PodcastListAdapter adapter;
		// The adapter drops its cache source before the service is unbound and nulled.
		adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSource((CacheSource)null);
		// Cache state is saved while cacheService is still set.
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		if (cacheBound || cacheStartRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// cacheStartRequested is reset so that onStart starts and binds the cache service
			// again.
			cacheStartRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Stop listening for audio service broadcasts
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for set sound broadcasts
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for playlist manager broadcasts
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Remove other transient resources
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Save the toolbar swatch color
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int alpha)
	{
		// -1 means no swatch color, and the previous toolbar color is kept.
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Show audio_main.xml
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives broadcasts from the ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;

			action = intent.getAction();
			if (!"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Receives broadcasts from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handle a broadcast from the playlist manager
		 *
		 * @param context The application context
		 * @param intent The broadcast indicating what the playlist manager did.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;

			action = intent.getAction();
			if ("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.ShuffleMode currentShuffleMode;
				boolean needAudioUpdate;
				Playlist savedPlaylist;
				Playlist.RepeatMode currentRepeatMode;

				// The saved playlist was loaded
				needAudioUpdate = (audioService != null) && !((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist));
				// A newly loaded list gets the saved repeat mode and the current shuffle mode.
				currentRepeatMode = getDefaultRepeatMode();
				currentShuffleMode = getShuffleMode();
				savedPlaylist = Podcast30768_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithAudioService(playlist);
					refreshList();
					// The loaded list is saved straight back through the playlist manager.
					savePlaylist();

					// Give the audio service the new playlist if necessary
					if (needAudioUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					showsPlaylistTitle();
					showsSeekBar();
					tracksCacheStatus();
					supportInvalidateOptionsMenu();
				} // end if we got a playlist
			} // end if the playlist was loaded
			else
			{
				if ("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// Playlist isn't saved, so go get it
					expandPlaylist();
				} // end if we need to expand the playlist
				else
				{
					if ("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						Playlist.ShuffleMode currentShuffleMode;
						boolean needAudioUpdate;
						Playlist savedPlaylist;
						Playlist.RepeatMode currentRepeatMode;

						needAudioUpdate = (audioService != null) && !((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist));
						currentRepeatMode = getDefaultRepeatMode();
						currentShuffleMode = getShuffleMode();
						savedPlaylist = Podcast30768_PlaylistManager.getLoadedPlaylist();
						if (savedPlaylist != null)
						{
							playlist = savedPlaylist;
							playlist.repeatMode = currentRepeatMode;
							playlist.shuffleMode = currentShuffleMode;
							syncWithAudioService(playlist);
							refreshList();

							// Give the audio service the new playlist if necessary
							if (needAudioUpdate)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
							tracksCacheStatus();
							supportInvalidateOptionsMenu();
						} // end if we got a playlist

						// The refresh indicator stops whether or not a playlist arrived.
						hideRefreshAction();
					} // end if the playlist manager expanded the playlist
					else
					{
						if ("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{

						} // end if the playlist manager saved the playlist
						else
						{
							// Expanding or saving the playlist gave an error
							if ("com.solneria.paraninewsongs.Podcast30768.PlaylistManager.broadcast.ERROR".equals(action))
							{
								String statusName;
								statusName = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
								if (statusName != null)
								{
									PlaylistStatus status;
									// valueOf throws IllegalArgumentException for a name that
									// isn't a PlaylistStatus constant.
									status = PlaylistStatus.valueOf(statusName);

									// Take action according to the error
									switch (status)
									{
										case ERROR_EXPANDING:
											hideRefreshAction();
											break;

										default:
											break;
									}
								}
							} // end if we got an error
						}
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Use the incoming broadcast intent to update the UI
		 *
		 * @param context The caller's context.
		 * @param intent The broadcast indicating state change.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;

			// Ignore if not playing from our playlist
			action = intent.getAction();
			// Every audio broadcast is ignored unless the bound service plays this playlist.
			if (!isPlayingPlaylist())
			{
				return;
			} // end if something else is playing
			if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action))
			{
				RecyclerView.Adapter adapter;

				intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
				intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			} // end if status changed
			if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek bar and time
				if (seekBar != null)
				{
					int position;
					position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
					return;
				}
				showsSeekBar();
				return;
			} // end position change
			if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlayingText();
				return;
			} // end if the now-playing text changed
			// Of the remaining actions, only ERROR changes the UI, and its message replaces the
			// track title.
			if (!"com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action) && "com.solneria.paraninewsongs.broadcast.ERROR".equals(action))
			{
				// Error. Display it on the status line.
				String statusText;
				statusText = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
				if (statusText != null)
					setTrackTitle(statusText);
			} // end if an error occurred
		}
	} // end AudioServiceReceiver class

	/**
	 * Receives broadcasts from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handle a broadcast from the cache service
		 *
		 * @param context The application context
		 * @param intent The broadcast indicating what the cache service did.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;

			tracksCacheStatus();
			action = intent.getAction();
			if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// One or more files changed status. Refresh the list.
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} // end if a status changed
			else
			{
				if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
				{
					String fromUri;

					fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
					if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
						playlist.indexOfUri(fromUri);
				} // end if an item has been downloaded
				else
				{
					if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action))
					{
						String name;

						// Tell the user if one of our items was deleted
						name = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
						if ((name != null) && (name.length() > 0) && (playlist != null))
						{
							int index;
							index = playlist.indexOfUri(name);
							// Deletions of URIs outside this playlist are ignored.
							if (index != -1)
							{
								Toast.makeText(Podcast30768.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
							}
						}
					} // end if a cached file was deleted
					else
					{
						if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action))
						{
							String fileName;
							// A cache file was loaded. Refresh if it's one of ours.
							fileName = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
							// Only the shared cache file and this activity's own cache file
							// concern this list.
							if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30768_cache.dat")))
							{
								startCacheSync();

								// Refresh the list item views
								RecyclerView.Adapter adapter;
								adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							} // end if we loaded one of our cache files
						} // end if cached downloads were just loaded
						else
						{
							if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action))
							{
							} // end if a download was cancelled
							else
							{
								if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action))
								{
									String message;
									// An error occurred. Tell the user.
									message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
									if ((message != null) && (message.length() > 0))
										Toast.makeText(Podcast30768.this, message, Toast.LENGTH_LONG).show();
								} // end if an error occurred
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Background task that brings the cache states of the playlist's items
	 * in line with the cached files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] p1)
		{
			// This runs off the UI thread and reads the playlist and audioService fields
			// directly. onStop cancels the task, and each loop checks isCancelled before
			// every item.
			boolean changeFound;
			boolean externalStorageAvailable;
			boolean dlAllowed;
			AudioCacheService cacheService;

			// A local copy of the service is used, since onStop may clear the field while this runs.
			cacheService = Podcast30768.this.cacheService;
			changeFound = false;
			if ((playlist != null) && (cacheService != null))
			{
				externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
				dlAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean isPlayingCurrentTrack;
					AudioItem currentItem;
					isPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and isPlayingCurrentTrack is false.
					if (isPlayingCurrentTrack)
						currentItem = audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int numItems;
					numItems = playlist.size();
					for (int i = 0; (i < numItems) && !isCancelled(); ++i)
					{
						AudioItem item;
						String itemUri;

						// Get the item and URI
						item = playlist.getItem(i);
						if (item == null)
							continue;
						itemUri = item.uri;
						boolean sameAsCurrentItem;
						sameAsCurrentItem = item.isSameAs(currentItem);

						if (cacheService.hasCacheEntry(itemUri))
						{
							CacheItem cacheItem;
							cacheItem = cacheService.getCacheItem(itemUri);
							if (cacheItem.pinned)
							{
								// Unpin it if its file is gone
								if (!(externalStorageAvailable && isCachedFilePresent(cacheService, cacheItem.fileName)))
								{
									cacheService.setItemPinned(itemUri, false);
									changeFound = true;
								}
							} // end if it's pinned
							else
							{
								// A downloaded entry that isn't pinned is pinned if its file
								// exists, and reset to NONE otherwise. Both cases count as a
								// change.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (externalStorageAvailable && isCachedFilePresent(cacheService, cacheItem.fileName))
										cacheService.setItemPinned(itemUri, true);
									else
										cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									changeFound = true;
								} // end if it's downloaded
							}
							CacheItem.CacheState itemState;
							itemState = cacheItem.state;
							// Queued items resume downloading only when downloads are allowed, and
							// only for remote items that aren't live streams.
							if (dlAllowed && (itemState == CacheItem.CacheState.QUEUED))
							{
								if (item.isRemote() && !item.type.isLiveStream())
									cacheService.downloadFile(item.uri, false);
							} // end if it's queued
							else
							{
								if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on anything but the service's
									// current item becomes STOPPED.
									if (!isPlayingCurrentTrack || !sameAsCurrentItem)
									{
										cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										changeFound = true;
									}
								}
							}
						} // end if the item is cached

						// If it's the service's current item, mark it as playing, streaming or paused
						if (isPlayingCurrentTrack && sameAsCurrentItem)
						{
							// The service's current item is marked STREAMING, PLAYING or PAUSED on
							// every run. A stopped current item keeps its status.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
								else
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
								changeFound = true;
							} // end if it's currently playing
							else
							{
								if (audioService.isPaused())
								{
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									changeFound = true;
								} // end if it's currently paused
							}
						} // end if it's the current item
					} // end for all items in the playlist
				} // end if we have an audio service
				else
				{
					// No audio service. Only check pinned and downloaded items.
					int numItems;
					// Without an audio service, only the pin and downloaded checks run, and no
					// playback states change.
					numItems = playlist.size();
					for (int i = 0; (i < numItems) && !isCancelled(); ++i)
					{
						AudioItem item;
						String itemUri;

						// Get the item and URI
						item = playlist.getItem(i);
						if (item == null)
							continue;
						itemUri = item.uri;

						if (cacheService.hasCacheEntry(itemUri))
						{
							CacheItem cacheItem;
							cacheItem = cacheService.getCacheItem(itemUri);
							if (cacheItem.pinned)
							{
								if (!(externalStorageAvailable && isCachedFilePresent(cacheService, cacheItem.fileName)))
								{
									cacheService.setItemPinned(itemUri, false);
									changeFound = true;
								}
							} // end if it's pinned
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (externalStorageAvailable && isCachedFilePresent(cacheService, cacheItem.fileName))
										cacheService.setItemPinned(itemUri, true);
									else
										cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									changeFound = true;
								} // end if it's downloaded
							}
						} // end if the item is cached
					} // end for all items in the playlist
				} // end else we have no audio service
			} // if we have a playlist and a cache service
			else
			{
				if (playlist != null)
				{
					AudioCacheService service;
					service = cacheService;
				}
			}

			return changeFound;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changeFound;
			changeFound = (Boolean)result;
			// The list redraws only when a change was found and the task wasn't cancelled.
			if (!isCancelled() && changeFound)
			{
				// There was a change to the cache state. Update the list.
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
