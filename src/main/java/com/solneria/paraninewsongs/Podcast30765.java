/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and track-info
 * dialogs for it through two bound services: AudioService for playback and AudioCacheService for
 * the download cache. The playlist reaches the screen in one of two ways: onCreate builds it
 * inline from resource arrays, or Podcast30765_PlaylistManager loads, expands or saves it and
 * answers with local broadcasts. In the second case PlaylistManagerReceiver swaps the playlist
 * field, syncs it into the audio service and rebinds the adapter. onStart binds both services and
 * registers four local receivers, and onStop saves the playlist, cancels background work, unbinds
 * and unregisters, so the two must stay paired. PlaylistCacheTask walks the playlist off the UI
 * thread to reconcile cache entries with files on storage and with the current playback state,
 * while row context menus, toolbar options and player buttons all reach the same services through
 * intents that carry player type 2 and a track index.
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
 * The activity is its own click listener for the player buttons (see onClick) and the adapter's
 * listener for row taps and row context menus, so PodcastListAdapter is constructed with this for
 * both roles.
 */
public class Podcast30765 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener,
    PodcastListAdapter.ContextMenuListener
{
	/**
	 * Returned by getActivityTypeForAnalytics.
	 */
	private static final String ACTIVITY_TYPE = "Podcast";

	/**
	 * Keys in the activity's private preferences: saveScrollPosition writes all three, but
	 * restoreScrollPosition reads back only the list index.
	 */
	private static final String 	        BUNDLE_LIST_INDEX = "listIndex",
											BUNDLE_CURRENT_TRACK = "currentTrack",
											BUNDLE_PLAYER_STATE = "playerState";
	/**
	 * Ids for the legacy showDialog mechanism; onCreateDialog builds and onPrepareDialog fills the
	 * dialog for each id.
	 */
	private static final int                INFO_DIALOG = 2,
                                            PROGRESS_DIALOG = 3;
    /**
     * The first name is merged into the shared "audio_cache.dat" whenever the cache service
     * connects or this screen restarts; the second is the playlist file the manager service loads,
     * expands into and saves.
     */
    private static final String             PLAYLIST_CACHE_FILENAME = "Podcast30765_cache.dat",
                                            PLAYLIST_FILE = "Podcast30765_playlist.json";

    /**
     * Gates the "download" and "download and play" entries in populateContextMenu; being static,
     * it is shared by every instance of this screen.
     */
    private static boolean downloadEnabled;

	// Decides whether the parent activity can be reached.
	private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();

	/**
	 * A service PendingIntent with flags 0 is matched by Intent equality, which ignores extras, so
	 * callers pass a fresh requestCode (RequestCodes.next()) to keep intents for different track
	 * indexes from collapsing into one.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int index,
	                                             final String albumTitle, final int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, albumTitle), 0);
	}

	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int index,
	                                      final String albumTitle)
	{
		// An explicit intent to AudioService with the PLAY action; player type 2 is the same value
		// this activity writes into audioService.playerType everywhere it hands over its playlist.
		Intent playIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context,
			AudioService.class);

		playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

		// Without a playlist no id is sent and the service has to work from the index and the load
		// intent alone.
		if (playlist != null)
		{
			playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
		}

		playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast30765_PlaylistManager.getActionPrefix());

		// The title extra is attached only when it is non-empty, so a null or "" album title
		// leaves the service without it.
		if ((albumTitle != null) && (! albumTitle.isEmpty()))
		{
			playIntent.putExtra("com.solneria.paraninewsongs.extra.TITLE", albumTitle);
		}

		// Embeds a second PendingIntent that loads PLAYLIST_FILE through the playlist manager, so
		// the play intent carries its own way to rebuild the playlist; it takes its own request
		// code from RequestCodes.next().
		Intent loadIntent = Podcast30765_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);

		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return playIntent;
	}

    /**
     * Last error text shown in the track title view; saved under "StatusText" and shown again in
     * onCreate after a restart.
     */
    private String              statusText;
    private AudioService        audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheServiceStarted is set in onStart before binding and cacheServiceBound once the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean cacheServiceBound,
                    cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one reconciliation task kept alive at a time; startPlaylistCacheTask replaces it and
     * onStop cancels it.
     */
    private PlaylistCacheTask    playlistCacheTask;
    /**
     * Inflated by onCreateDialog for INFO_DIALOG and filled on each onPrepareDialog;
     * onSaveInstanceState reads its scroll view.
     */
    private View infoDialogView;

    /**
     * Vertical scroll offset of the info dialog's text; saved only while the dialog shows and
     * applied through a posted scrollTo when the dialog is prepared.
     */
    int infoScrollY;
    /**
     * Text shown in the info dialog. setTrackInfo fills the title, the stream metadata and the
     * description, and resets artist, album and year to "", so those three are non-empty only when
     * restored from a saved bundle.
     */
    String trackTitle,
    	   trackAlbum,
		   trackArtist,
		   trackYear,
           trackShoutcast,
		   trackDescription;
    /**
     * The item whose info is being fetched. It is non-null between choosing "Song Info" and
     * showTrackInfo, and it is parcelled into the saved state while set, so that onCreate loads
     * the playlist with max age 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Response body kept from the last failed live-stream info request; isNewBadHtml compares
     * against it, and it survives restarts under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; it decides between loading and building inline in onCreate, saving in onStop and
     * reloading in onRestart.
     */
    private boolean		     playlistExpandable;
    /**
     * autoPlayFirst asks for track 0 to start once both service and playlist exist;
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean             autoPlayFirst,
                                retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records a spinner request made before the refresh menu item existed;
     * needRefresh keeps the refresh item in the options menu. Both survive restarts through the
     * saved state.
     */
    private boolean             refreshSpinning,
                                needRefresh;
    /**
     * True while the info dialog is meant to be visible; both dialog buttons and cancel clear it,
     * and onPrepareDialog fills the views only when it is set.
     */
    boolean                     showingTrackInfo;
    private Playlist            playlist;
    private CacheSource cacheStatusSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
	private int                 toolbarColor;
	int accentColor = -1;
    /**
     * The pending ringtone destination (1 ringtone, 2 notification, 3 alarm) and row index, held
     * across the permission dialog, the system permission prompt and the write-settings screen; -1
     * in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1,
                pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType          playbackMode = PlayerType.STREAM;
    /**
     * One toast is reused so that quick repeat or shuffle toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int pendingFlags = -536870913;
    private int otherFlags = -536870913;

    /**
     * serviceBindRequested is set before bindService returns and serviceBound only in
     * onServiceConnected; checking both stops onStart and playTrack from binding twice while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;
    private boolean titleBlinkVisible = false;
    /**
     * Created during field initialisation on the thread that builds the activity, so runnables
     * posted to it run on that thread's queue.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int		            rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means no auto-play, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback-service connection. On connect the service receives this playlist when it has none.
     * If it already holds the same playlist, the activity adopts the service's instance so both
     * share one current index and state; a different playlist in the service is left untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // The binder carries a reference to the service object itself, so the activity calls
            // AudioService methods directly rather than through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            if ((playlist != null) && (audioService != null))
            {
				// An empty service playlist counts the same as none, so the service takes ours.
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					// isSamePlaylist compares identity of content rather than references; on a
					// match the service's object becomes the field so later index changes are seen
					// by both sides.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

                        // Tell the adapter about the new playlist.
                        PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();

                        // The adapter must be told as well, or its rows would keep drawing the old
                        // playlist object.
                        if (a != null) a.setPlaylist(servicePlaylist);
					}
				}

                // Re-run reconciliation now that playback state is known, so the row of the
                // playing track can be marked.
                startPlaylistCacheTask();

                // An explicit track from the launching intent wins over autoPlayFirst, and both
                // are cleared so a reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
			}

            // Rebuilds the options menu so goto_current_track's visibility is recomputed against
            // the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache-service connection. It points the service at the shared cache file, merges this
     * screen's own cache file into it, hands the service to the adapter as its cache source and
     * starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // setCurrentFile runs before mergeAndDeleteCache, so the merge lands in
            // "audio_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(PLAYLIST_CACHE_FILENAME);

            // If the audio service is already playing this playlist it is marked active again.
            if ((audioService != null) && (playlist != null))
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }

            PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();

            // With a cache source the adapter can draw download and progress state per row.
            if (a != null) a.setCacheSource(audioCacheService);

            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // The adapter is detached from the vanished service so rows stop querying it.
            cacheServiceBound = false;
            cacheStatusSource = null;

            PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();

            if (a != null) a.setCacheSource((CacheSource) null);
        }
    };

    /**
     * Each tick toggles the current-time label; the flag flips after it is applied, so visibility
     * alternates between VISIBLE and INVISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the playback position into the seek bar and the time label. It reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop
     * and has to be posted again to restart.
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
		            int position = audioService.getPosition();

		            // A position of -1 means the service has no position; the label then reads
		            // "0:00" instead of a formatted time.
		            if (position != -1)
		            {
			            seekBar.setProgress(position);
			            setCurrentTimeText(TimeFormatter.formatTime(position));
		            }
		            else
		            {
			            seekBar.setProgress(position);
			            setCurrentTimeText("0:00");
		            }

		            if (audioService.isPlaying())
		            {
			            seekBar.postDelayed(progressUpdater, 1000);
		            }
		        }
        	}
        }
    };

    /**
     * Registered in onStart for seven cache broadcasts; each branch either redraws the list or
     * shows the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Any status change may touch any row, so the whole list is redrawn.
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
				RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) a.notifyDataSetChanged();
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        if (playlist.indexOfUri(fromUri) != -1)
                        {
                            Toast.makeText(Podcast30765.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileTitle = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");

                if ((fileTitle != null) && (fileTitle.equals("audio_cache.dat") ||
                                            fileTitle.equals(PLAYLIST_CACHE_FILENAME)))
                {
                    startPlaylistCacheTask();

	                RecyclerView.Adapter a = recyclerView.getAdapter();

	                if (a != null) a.notifyDataSetChanged();
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

                // Empty or missing messages are dropped silently.
                if ((message != null) && (message.length() > 0))
                {
                    Toast.makeText(Podcast30765.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Playback broadcasts from the shared audio service; registered in onStart and removed in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Events from any other playlist are ignored, so another player's progress never moves
            // this screen's seek bar or status text.
            if (!isPlayingThisPlaylist()) return;

            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) a.notifyDataSetChanged();
            }
            else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action))
            {
				// The seek bar is set to null in onStop, so position updates arriving afterwards
				// are skipped.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
            }
            else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // No action at present.
            }
            else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action at present.
            }
            else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

                // The error replaces the title text through setStatusText and is kept in
                // statusText for instance state.
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist is taken from the
	 * manager's static slot, given the saved repeat mode and current shuffle mode, synced to the
	 * service and bound to the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares against the old playlist:
				// true when the service has no playlist or already plays the old one. Example:
				// service plays list A, field holds A, manager loads A' → playing is true, and
				// after the swap the service gets A'.
				boolean playing = ((audioService != null) &&
				                   ((audioService.getPlaylist() == null) ||
				                    audioService.getPlaylist().isSamePlaylist(playlist)));
				// Every loaded list gets the saved repeat mode and the shuffle mode from
				// getShuffleMode, whatever the stored list carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static slot rather than the
				// intent, so it must be read in this callback before anything else sets it.
				Playlist loadedPlaylist = Podcast30765_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync first so the current index and state carry over, then rebind the
					// adapter, then save so the file on disk holds the restored modes.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist can be loaded the list is rebuilt from resources through
				// the manager's expand action.
				expandPlaylist();
			}
			else if ("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = ((audioService != null) &&
				                   ((audioService.getPlaylist() == null) ||
				                    audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast30765_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// No savePlaylist here: expandPlaylist sends SAVE_AFTER_EXPANDING, so the
					// manager saves the expanded list itself.
					syncServicePlaylist(playlist);
					refreshList();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner started by expandPlaylist stops whether or not a playlist was
				// returned.
				stopRefreshSpinner();
			}
			else if ("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Playlist was saved so no need to respond.
			}
			else if ("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is sent as an enum name; valueOf throws IllegalArgumentException on a
				// name that is not a PlaylistStatus constant.
				String  statusString = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						// Only a failed expansion needs handling here, because that is the only
						// error that leaves the refresh spinner running.
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

    /**
     * Registered in onStart for both ringtone-service actions; neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
			}
            else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action))
            {
		    }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Example: with lastBadHtml
     * null, "x" gives true; with lastBadHtml "x", "x" gives false; null always gives false.
     */
    private boolean isNewBadHtml(final String newHtml)
    {
        boolean newHtmlIsBad = (newHtml != null && !newHtml.equals(lastBadHtml));

        return newHtmlIsBad;
    }

    /**
     * Builds the share text. With a title it is "title (album, artist, date) uri", where each
     * missing part drops out with its comma, so an item with only a date gives "title (date) uri".
     * Without a title it is just the URI, or "" when that is empty. The result is always wrapped
     * in R.string.listening_to.
     */
    private String describeItem(final AudioItem song)
    {
        String          description = "";

        if (song != null)
        {
            String          title = song.title;

            if ((title != null) && (title.length() > 0))
            {
                String              album = song.album,
                                    artist = song.artist,
									date = song.date;
                boolean             hasAlbum = ((album != null) && (album.length() > 0)),
                                    hasArtist= ((artist != null) && (artist.length() > 0)),
                                    hasDate = ((date != null) && (date.length() > 0));

                if (hasAlbum || hasArtist || hasDate)
                {
                    title += " (";

	                if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasDate)
						{
							// The date text goes through DateParser and is then formatted for the
							// device locale as an abbreviated date only, without time.
							Date parsedDate = DateParser.parse(date);

							title += ", " + DateUtils.formatDateTime(this,
								parsedDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;

							if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);

								title += ", " + DateUtils.formatDateTime(this,
									parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else
						{
							if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);

								title += DateUtils.formatDateTime(this,
									parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}

					title += ")";
                }

                // title is known to be non-empty in this branch, so a single space always
                // separates it from the URI.
                if (title.length() > 0) title += " ";
                description = title + song.uri;
            }
            else
            {
                String          url = song.uri;

                if ((url != null) && (url.length() > 0))
                {
                    description = song.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    private boolean hasPhoneService()
    {
        // Assumes phone service when no TelephonyManager is available; false only when the phone
        // type is PHONE_TYPE_NONE.
        boolean hasService = true;

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasService;
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only and every other storage state count as unavailable.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The mode of this playlist, else of the service's playlist, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The mode setRepeatMode stored under "REPEAT_MODE", or OFF until one is chosen.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Reads the same preferences file setRepeatMode writes. valueOf throws if the stored
        // string is not a RepeatMode name, so anything written under this key must come from
        // RepeatMode.name().
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0)
            .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Unlike repeat mode, shuffle is set only on this screen's playlist object: it is neither
     * pushed to the service nor persisted, so a reload takes it from getShuffleMode again. A null
     * or empty message skips the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String userMsg)
    {
        if (playlist != null) playlist.shuffleMode = newMode;

        if ((userMsg != null) && (userMsg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            toast.setText(userMsg);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service, the playlist and preferences, in that order. commit writes
     * synchronously, so a playlist loaded right after sees the new mode through
     * getSavedRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String userMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) playlist.repeatMode = newMode;

        SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((userMsg != null) && (userMsg.length() > 0))
        {
            if ((userMsg != null) && (userMsg.length() > 0))
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(userMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the info-dialog fields from a fetch result. A real result (neither null nor the
     * instance DownloadResult.empty() returns) adds the stream's song title after a blank line
     * plus five metadata lines: status, current and unique listeners, peak, maximum and bitrate.
     * Otherwise only the item title and description are shown.
     */
    private void setTrackInfo(final AudioItem song, final DownloadResult result)
    {
        String metadata;

        if ((result != null) && (result != DownloadResult.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            trackTitle = (result.getSongTitle().length() > 0)
                ? song.title + lineSeparator + lineSeparator + result.getSongTitle() : song.title;
            // A non-zero status selects the "online" text and zero the "offline" text.
            metadata = getString((result.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackTitle = song.title;
            metadata = "";
        }

        trackShoutcast = metadata;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = song.description;
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int destination)
    {
        String          name;

        switch (destination)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + destination);
            }
        }

        return name;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and phone
     * service when the target is the ringtone. Each failure shows its own toast, and only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(final int index, final int destination)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem       item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(destination));

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        if (!hasPhoneService() && (destination == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", destination);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(destination));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the ringtone flow, after write-settings access. Destination codes 1 to 3
     * double as the permission request code, so onRequestPermissionsResult can tell which sound to
     * set. The pending pair is stored first because the dialog and the system prompt both answer
     * asynchronously.
     */
    private void checkRingtonePermission(final int destination, final int index)
    {
        pendingPermissionRequest = destination;
        pendingPermissionItem = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android wants a rationale, our dialog is shown first and the system request
            // happens only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        // The same listener serves both buttons, so "which" tells OK, which
                        // requests the permission, from Cancel, which clears the pending pair.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Podcast30765.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            }
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showPermissionDialog(message, okListener, cancelListener);
            }
            else
            {
                // No rationale needed: ask straight away, using the destination code as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, destination);
            }

            // Returns without clearing the pending pair; onRequestPermissionsResult or the dialog
            // listeners clear it.
            return;
        }

        // Permission already granted: act at once. pendingPermissionItem equals index here because
        // it was set at the top.
        switch (destination)
        {
            case 1:     // Ringtone
            {
                setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:     // Notification sound
            {
                setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:     // Alarm sound
            {
                setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        // Cleared after use so a later onActivityResult cannot repeat the request.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        // okListener is attached to both the positive and negative buttons; cancelListener covers
        // back presses and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener)
            .create().show();
    }

    private boolean cachedFileExists(final AudioCacheService audioCacheService, final String fileName)
    {
        // False for a missing service or an empty name before any file check; otherwise it tests
        // the path the cache service reports for the name.
        return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * Hands a freshly loaded playlist to the audio service while keeping playback continuity. If
     * the service holds a different playlist the hand-over is skipped; if it holds the same list,
     * the new object gets the current index and playback state before replacing it. A service with
     * no playlist simply receives the new one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // matches is checked against the playlist field. For the same content, a stale
                // copy is accepted and its index moved over; a wholly different playlist returns
                // early, so the service keeps playing its own list.
                if (! servicePlaylist.matches((Object) playlist))
                {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only when it still points at the
                    // item the service is playing; otherwise that item is searched in the new list
                    // by identity, then by URI. Example: the playing item moved from index 3 to 5
                    // after a refresh → indexOf returns 5.
                    if ((index == -1) ||
                        (! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so rows and context menus, which read
                // playlist.state, agree with the service.
                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAge is in milliseconds: onCreate passes
     * 0 while track info is shown or being fetched and 86400000 (24 hours) otherwise, and
     * onRestart passes 86400000.
     */
    private void loadPlaylistWithMaxAge(final long maxAge)
    {
    	Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.action.LOAD", null, this,
		    Podcast30765_PlaylistManager.class);

    	intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    	startService(intent);
    }

    private static String getEventName()
    {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A playlist template (path, manual
     * expand mode, current shuffle mode, repeat off, episode item class) is placed in the
     * manager's static slot before the service starts. The resource ids then travel in the intent,
     * and SAVE_AFTER_EXPANDING makes the manager save the result itself.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast30765_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Podcast30765/podcast_playlist_48";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30765_Episode";

        // Set before startService so the service finds the template when it handles EXPAND.
        Podcast30765_PlaylistManager.setLoadedPlaylist(expander.build());

	    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30765_track_files);
	    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30765_track_titles);
	    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	        R.array.Podcast30765_track_descriptions);
	    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	        R.array.Podcast30765_track_types);
	    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
	    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshSpinner();
	}

    /**
     * Publishes the current playlist through the manager's static slot, then starts the SAVE
     * action; the order matters because the service reads that slot.
     */
    private void savePlaylist()
    {
	    Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.action.SAVE", null, this,
		    Podcast30765_PlaylistManager.class);

	    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Podcast30765_PlaylistManager.setLoadedPlaylist(playlist);
	    startService(intent);
    }

    /**
     * Binds the playlist to the list (creating the adapter the first time), restores the scroll
     * position and performs any pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on another playlist, so it never interrupts playback of this list.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity as both its episode-click and context-menu listener,
            // plus the cache service, which is still null if that connection has not arrived.
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this,
                playlist, audioCacheService, R.layout.podcast_list_row_podcast30765));
        }
        else
        {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                // A null cache service is not pushed, so an adapter keeps its existing source
                // until the connection arrives.
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            // autoPlayTrack is consumed even when playback was not started, so it applies at most
            // once.
            if (autoPlayTrack >= 0)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused() && (!playing)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused() && (!playing)))
                {
                    playTrack(0);
                }
            }
            else return;

            autoPlayFirst = false;
        }
    }

    /**
     * Sets the current index on the playlist, hands the playlist to the service and sends the
     * service's play action for that index. Nothing happens when the adapter has no item at the
     * index or the service is not yet bound.
     */
    private void playTrack(final int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem) a.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);

            if (audioCacheService != null)
            {
                // The value getCachedSize returns for the URI is sent as SEEK_TO when it is 0 or
                // more; a negative value leaves the seek extra out.
                int seekPosition = audioCacheService.getCachedSize(item.uri);

                if (seekPosition >= 0)
                {
                    intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);

            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;

            // When not bound yet, the same play intent is also used to bind, and
            // onServiceConnected then attaches the service.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Ends a track-info fetch. The task and item are cleared at once, so no second fetch is tied
     * to them. The dialog swap is posted to the handler: the progress dialog is removed, the
     * fields are filled, and showingTrackInfo is set before showDialog so onPrepareDialog
     * populates the views.
     */
    private void showTrackInfo(final AudioItem song, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(song, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewBadHtml(song.uri);
                }
            });
        }
    }

    private boolean canWriteSettings()
    {
        // Below API 23 no special access is needed; from 23 on, Settings.System.canWrite decides.
        return ((Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true);
    }

    /**
     * First step of the ringtone flow when write-settings access is missing. After the dialog the
     * system's manage-write-settings screen opens with request code 50, and onActivityResult
     * resumes with the stored pending pair.
     */
    private void requestWriteSettings(final int destination, final int index)
    {
        pendingPermissionRequest = destination;
        pendingPermissionItem = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // Targets this app's own package, so the settings screen opens on its
                        // toggle.
                        intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };

        showPermissionDialog(message, okListener, cancelListener);
    }

    private void setStatusText(final String text)
    {
        this.statusText = text;

        // The view is looked up lazily and cached; playTrack and onStop reset the cache to null.
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads the row index saveScrollPosition stored, defaulting to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null)
        {
            int listIndex = settings.getInt(BUNDLE_LIST_INDEX, 0);

            if (layoutManager != null)
            {
				layoutManager.scrollToPosition(listIndex);
			}
        }
    }

    private void saveScrollPosition()
    {
		if (layoutManager != null)
		{
			// Stores the first fully visible row; -1 (no such row) is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) listIndex = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt(BUNDLE_LIST_INDEX, listIndex);

					// The playback state name and current index are stored with the scroll row but
					// are not read back in this class.
					if (playlist != null)
					{
						String playbackState = playlist.state.name();

						editor.putString(BUNDLE_PLAYER_STATE, playbackState);
						editor.putInt(BUNDLE_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and the playlist exist and the service holds the same
        // playlist; the receivers, prev and next all gate on it.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Each call cancels the stored task and replaces it with a new one, so onStop cancels the only
     * one left. execute uses AsyncTask's default serial executor, so overlapping calls run one
     * after another.
     */
    private void startPlaylistCacheTask()
    {
        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
        }

        playlistCacheTask = new PlaylistCacheTask();

        if (playlistCacheTask != null)
        {
            playlistCacheTask.execute(new Void[0]);
        }
    }

    /**
     * Raw AsyncTask whose result is a Boolean telling whether any cache entry was changed. It
     * reads the playlist and services fields from the background thread.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        public PlaylistCacheTask()
        {
        }

        /**
         * Reconciles each playlist item's cache entry with storage and playback. A pinned entry
         * whose file is gone is unpinned. A downloaded entry is pinned if its file exists,
         * otherwise reset to NONE. When the service is present, queued downloads are started and
         * stale playing or streaming marks become STOPPED.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean filesChanged = false;
            // A local copy keeps the walk on one service even if onStop clears the field meanwhile.
            final AudioCacheService audioCacheService = Podcast30765.this.audioCacheService;

			if ((playlist != null) && (audioCacheService != null))
            {
	            // When storage is not available, every pinned or downloaded file counts as
	            // missing, so a single pass can unpin or reset many entries.
	            boolean isStorageMounted = StorageUtils.isExternalStorageAvailable();
	            boolean queuedDownloadsEnabled = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
	                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	                // When another playlist is playing, currentItem is the empty item, so no row
	                // here counts as currently playing.
	                AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
	                int size = playlist.size();

                    // isCancelled is checked before every item, so cancel(true) from
                    // startPlaylistCacheTask or onStop stops the walk at the next item.
                    for (int index = 0; (index < size) && (!isCancelled()); index++)
                    {
						AudioItem item = playlist.getItem(index);

						if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);

							if (audioCacheService.isItemCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

								// A pinned entry is only checked for a missing file; the
								// DOWNLOADED branch does not run for it.
								if (cacheItem.pinned)
                                {
									boolean exists = isStorageMounted && cachedFileExists(audioCacheService, cacheItem.fileName);

									if (! exists)
                                    {
                                        audioCacheService.setItemPinned(uri, false);
                                        filesChanged = true;
                                    }
                                }
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
                                    boolean exists = isStorageMounted && cachedFileExists(audioCacheService, cacheItem.fileName);

                                    if (exists)
                                    {
                                        audioCacheService.setItemPinned(uri, true);
                                    }
                                    else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

                                    filesChanged = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;

                                // Queued entries are started only when downloads are allowed, and
                                // never for local or live-stream items.
                                if ((queuedDownloadsEnabled) && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                {
                                    if ((!playlistPlaying) || (!currentlyPlaying))
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        filesChanged = true;
                                    }
                                }
                            }

							// The playing item's entry takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (playlistPlaying && currentlyPlaying)
                            {
                                CacheItem.CacheState newState = null;

                                if (audioService.isPlaying())
                                {
                                    newState = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

								if (newState != null)
                                {
									audioCacheService.setItemStatus(uri, newState);
                                    filesChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run; no downloads are
                    // started and no playing marks are touched.
                    int size = playlist.size();

                    for (int index = 0; (index < size) && (!isCancelled()); index++)
                    {
						AudioItem item = playlist.getItem(index);

						if (item != null)
                        {
                            String uri = item.uri;

                            if (audioCacheService.isItemCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned)
                                {
                                    boolean exists = isStorageMounted && cachedFileExists(audioCacheService, cacheItem.fileName);

                                    if (!exists)
                                    {
                                        audioCacheService.setItemPinned(uri, false);
                                        filesChanged = true;
                                    }
                                }
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = isStorageMounted && cachedFileExists(audioCacheService, cacheItem.fileName);

									if (exists)
									{
										audioCacheService.setItemPinned(uri, true);
									}
                                    else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									filesChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return filesChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // Redraws the list only when the pass changed something, the task was not cancelled
            // and the list still exists.
            boolean updateView = ((!isCancelled()) && ((Boolean) result) && (recyclerView != null));

            if (updateView)
            {
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the episode screen for a tapped row. The playlist is passed through the manager's
     * static slot rather than the intent, so the episode screen works on this same object.
     * CLEAR_TOP reuses an existing episode screen, and the launch goes through an interstitial ad
     * action.
     */
    @Override
    public final void onEpisodeClick(final int rowNumber)
    {
        if (rowNumber < 0) return;

        final Intent intent = new Intent(this, Podcast30765_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", rowNumber);
        Podcast30765_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
    }

    /**
     * Builds the row menu. The group id selects the action in onContextItemSelected and the item
     * id is the row index. A remote, non-local item with no cache entry gets download, stream and
     * transport entries; any other item gets play, pause, stop, rewind and delete, judged from
     * playlist.state. Share is added last when enabled.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                // Starts true and is cleared unless the service plays this playlist and this row
                // is its current index.
                boolean isCurrentTrack = true;

                if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasCacheEntry(item.uri))
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheState state;
                        // state is assigned inside the condition and only read after the null
                        // check succeeds; download is offered unless the item is queued,
                        // downloading, downloaded or playing.
                        boolean canDownload = (audioCacheService != null)
                            && ((state = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.QUEUED)
                            && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED)
                            && (state != CacheItem.CacheState.PLAYING);

                        if (canDownload)
                        {
                            // While the item streams, only the plain download entry is shown.
                            if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if ((audioCacheService != null)
                        && (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING))
                    {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null)
                        && ((state = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.STREAMING)
                        && (state != CacheItem.CacheState.DOWNLOADING)
                        && (state != CacheItem.CacheState.DOWNLOADED)
                        && (state != CacheItem.CacheState.PLAYING);

                    if (canStream)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(index))
                    {
                        isCurrentTrack = false;
                    }

                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs a playing or paused current track, and rewind further needs a
                    // position above 0. A row that is not current gets rewind only when its cached
                    // size is above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getCachedSize(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(index))
                    {
                        isCurrentTrack = false;
                    }

                    // This branch reads the playlist's copied playback state, which
                    // syncServicePlaylist keeps in line with the service.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered on every row except the current one while it is Playing;
                    // pause also covers Preparing.
                    if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing))
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack)
                    {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if ((item != null) && (audioCacheService.getCachedSize(item.uri) > 0))
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache has an entry for the item.
                    if ((item != null) && audioCacheService.hasCacheEntry(item.uri))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches row menu actions. The item id is the row index set by populateContextMenu and the
     * group id picks the action: groups 1 to 3 run the ringtone flow, 4 shares, 6 fetches track
     * info, 11 to 19 control downloads and playback. Handled groups return true and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            int index = itemId;
            int groupId = item.getGroupId();

            switch (groupId)
            {
                // Groups 1 to 3 share the same steps: check the feature flag, get write-settings
                // access if needed, then check storage permission before setting the sound.
                case 1:     // Set Ringtone
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkRingtonePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }

                    break;
                }
                case 2:     // Set Notification Sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkRingtonePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }

                    break;
                }
                case 3:     // Set Alarm Sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkRingtonePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }

                    break;
                }
                case 4:     // Share
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem song = playlist.getItem(index);

                            if (song != null)
                            {
                                // The share text is the item description; the app-name fallback is
                                // used only when that description comes back empty.
                                String description = describeItem(song);
                                String message = (description.length() == 0)
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor))
                                    : description;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case 6:     // Song Info
				{
					if (playlist != null)
					{
						AudioItem song = playlist.getItem(index);

						if (song != null)
						{
							trackInfoItem = song;

							showDialog(PROGRESS_DIALOG);
						}
					}

					break;
				}
		        // Download and Play. The play PendingIntent rides along with the download, so
		        // playback of this row starts when the file is ready. When the cache service is
		        // not bound, the same request goes to it through a DOWNLOAD intent with AUTOPLAY
		        // extras.
		        case 11:    // Download and Play
		        {
			        if (playlist != null)
			        {
						AudioItem song = playlist.getItem(index);

						if ((song != null) && (song.isRemote()) && (!song.type.isLiveStream()))
						{
							// Each PendingIntent gets a new request code so earlier pending plays
							// for other rows stay distinct.
							int requestCode = RequestCodes.next();
							PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, song.title, requestCode);

							if (playIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(song.uri, false, true, playIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

									cacheIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", song.uri);
									cacheIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", playIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast30765");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
	            // Same route as group 11 but without autoplay; when bound it calls downloadFile
	            // directly.
	            case 12:    // Download
	            {
		            if (playlist != null)
		            {
						AudioItem song = playlist.getItem(index);

						if ((song != null) && (song.isRemote()) && (!song.type.isLiveStream()))
			            {
				            if (audioCacheService == null)
				            {
								Intent cacheIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", song.uri);
								cacheIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);

								startService(cacheIntent);
							}
				            else
				            {
								audioCacheService.downloadFile(song.uri, false);
							}
			            }
					}

		            break;
	            }
	            case 13:    // Cancel download
	            {
		            // Cancelling needs a bound cache service; without one the request is ignored.
		            if ((playlist != null) && (audioCacheService != null))
		            {
			            AudioItem song = playlist.getItem(index);

			            if (song != null)
			            {
				            audioCacheService.cancelDownload(song.uri);
			            }
		            }

		            break;
	            }
                // Stream and Play share one path; playTrack and the service decide whether the
                // item streams or plays from cache.
                case 14:    // Stream
				case 15:    // Play
				{
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast30765");
					break;
                }
                case 16:    // Pause
                {
            		// Pause and stop act only when the row is the current track of the playlist
            		// the service is playing, so a stale menu cannot stop another list.
            		if ((audioService != null) && (playlist != null) &&
            		    (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
		            {
						audioService.playerType = 2;
						audioService.setActive(true);

			            Intent intent = new Intent(audioService.getPauseAction(),
				            null, this, audioService.getClass());

			            startService(intent);
                    }

                    break;
                }
                case 17:    // Stop
                {
            		if ((audioService != null) && (playlist != null) &&
            		    (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
		            {
						audioService.playerType = 2;
						audioService.setActive(true);

			            Intent intent = new Intent(audioService.getStopAction(),
				            null, this, audioService.getClass());

			            startService(intent);
                    }

                    break;
                }
                case 18:    // Rewind
                {
            		// Rewinding the current track seeks the service to 0 and resets the cached
            		// progress; any other row only has its cached progress reset, which needs the
            		// cache service.
            		if ((audioService != null) && (playlist != null))
		            {
		            	boolean changed = false;

		            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
		            	{
							audioService.playerType = 2;
							audioService.setActive(true);
			            	audioService.seekTo(0);

			            	if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}

			            	changed = true;
		            	}
		            	else if (audioCacheService != null)
		            	{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
		            	}

		            	if (changed)
		            	{
			            	RecyclerView.Adapter a = recyclerView.getAdapter();

			            	if (a != null) a.notifyDataSetChanged();
		            	}
                    }

                    break;
                }
				case 19:    // Delete
				{
					if (playlist != null)
					{
						AudioItem song = playlist.getItem(index);

						if (song != null)
						{
							// Without a bound cache service the deletion is sent as a DELETE
							// intent; the DELETED broadcast then produces the toast.
							if (audioCacheService == null)
							{
								Intent cacheIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", song.uri);
								startService(cacheIntent);
							}
							else
							{
								audioCacheService.deleteFile(song.uri);
							}
						}
					}

					break;
				}
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        // Menu items with id -1 are not row actions and go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 50 comes back from the write-settings screen. When access was granted and a
     * request is still pending, the flow continues to the storage-permission check; otherwise the
     * pending pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 50:    // Write settings
            {
                if (canWriteSettings())
                {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1))
                    {
						checkRingtonePermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }

                break;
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
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30765_activity_title);
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * -1 means no color was extracted, so the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(final int newColor, final int newDarkColor)
	{
		if (newColor != -1) toolbarColor = newColor;
	}

    /**
     * Sets up the list, restores dialog and menu state from the saved bundle, reads the auto-play
     * extra on a first start, and starts or awaits the playlist. When the manager is idle, an
     * expandable list is loaded from file and any other list is built inline from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30765_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

		// -1 marks "not yet resolved", so a theme color is looked up only once per instance.
		if (accentColor == -1)
		{
			accentColor = AppUtils.getThemeColor(this);
		}

        boolean showingInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a fetch was under way when the activity was destroyed.
			showingInfo = (trackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) setStatusText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The extra is read only on a fresh creation, so rotating the screen does not start the
        // same track again.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayFirst = false;

		// While the manager is loading or expanding, its broadcast will deliver the playlist, so
		// no second load is started.
		if (! Podcast30765_PlaylistManager.isLoadingOrExpanding(this))
		{
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast30765_track_types, R.array.Podcast30765_track_files);

			if (playlistExpandable)
			{
                needRefresh = true;
                // A max age of 0 is passed while track info is showing or being fetched; otherwise
                // a saved file up to 86400000 ms (24 hours) old is accepted.
                loadPlaylistWithMaxAge(((showingTrackInfo) || (showingInfo)) ? 0L : 86400000L);
			}
			else
			{
                // A list that needs no expansion is built directly from the four resource arrays
                // and bound at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Podcast30765/podcast_playlist_48";

                Playlist.PlaylistExpander rawExpander = expander.withResources(this, R.array.Podcast30765_track_files,
                    R.array.Podcast30765_track_titles, R.array.Podcast30765_track_descriptions,
                    R.array.Podcast30765_track_types);

                rawExpander.expandMode = Playlist.ExpandMode.MANUAL;
                rawExpander.shuffleMode = getShuffleMode();
                rawExpander.repeatMode = Playlist.RepeatMode.OFF;
                rawExpander.itemClassName = "com.solneria.paraninewsongs.Podcast30765_Episode";

                playlist = rawExpander.build();
                refreshList();
            }
		}
		else
		{
		    if (savedInstanceState == null)
		    {
                // The assignment sets playlistExpandable and tests it in one step; after a restart
                // the saved value is kept instead.
                if (playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30765_track_types,
                    R.array.Podcast30765_track_files))
                {
                    needRefresh = true;
                }
            }

			if (Podcast30765_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Makes the volume keys adjust the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) rotation = display.getRotation();
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

    /**
     * PROGRESS_DIALOG is an indeterminate spinner whose cancel stops the running info task.
     * INFO_DIALOG inflates the info layout, keeps it in infoDialogView for onPrepareDialog, and
     * clears showingTrackInfo from both OK and cancel.
     */
    @Override
	protected Dialog onCreateDialog(final int dialogID)
	{
		Dialog dialog = null;

		switch (dialogID)
		{
			case PROGRESS_DIALOG:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				if (progress != null)
				{
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);

					progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialogInterface)
						{
							// Only an existing task is cancelled; otherwise the dialog closes on
							// its own and no state changes.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;

								removeDialog(PROGRESS_DIALOG);
							}
						}
					});
				}

				break;
			}
			case INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);

				infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				AlertDialog infoDialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				dialog = infoDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(dialogID);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs before every show of a managed dialog. For INFO_DIALOG each of five sections appears
	 * only when its text is non-empty. For PROGRESS_DIALOG the fetch for trackInfoItem starts
	 * here, and every outcome ends in showTrackInfo, which replaces this dialog with the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(final int dialogID, final Dialog dialog)
	{
		super.onPrepareDialog(dialogID, dialog);

		switch (dialogID)
		{
			case INFO_DIALOG:
			{
				// Guarded by showingTrackInfo so a dialog restored after the user closed it stays
				// unfilled.
				if ((showingTrackInfo) && (infoDialogView != null))
				{
					TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);

					if (textView != null)
					{
						textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle :
							getString(R.string.track_has_no_title));
					}

					View headingView = infoDialogView.findViewById(R.id.artist_heading);
					View lineView = infoDialogView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);

					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					headingView = infoDialogView.findViewById(R.id.album_heading);
					lineView = infoDialogView.findViewById(R.id.album_line);
					TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					headingView = infoDialogView.findViewById(R.id.year_heading);
					lineView = infoDialogView.findViewById(R.id.year_line);
					TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
					lineView = infoDialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					headingView = infoDialogView.findViewById(R.id.description_heading);
					lineView = infoDialogView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll is applied after the text has been laid
								// out; scrolling earlier would be clamped to the empty content.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}

				break;
			}
			case PROGRESS_DIALOG:
			{
				// Captured in a final local because the callbacks below run later, after the field
				// may have been cleared.
				final AudioItem song = trackInfoItem;

				if (song != null)
				{
					boolean isLiveStream = song.type.isLiveStream();

					if (isLiveStream)
					{
						// A live stream's info is fetched only when isNewBadHtml accepts its URI;
						// otherwise the dialog opens at once with the empty result.
						if (isNewBadHtml(song.uri))
						{
							trackInfoItem = song;

							Downloader.DownloadListener callback = new Downloader.DownloadListener()
							{
								@Override
								public final void onResult(final DownloadResult result)
								{
									showTrackInfo(song, result);
								}

								@Override
								public final void onStatus(String html, int status)
								{
									// Keep the response of a failed request.
									if (status == -3 || status == -1) lastBadHtml = html;
									// Every status report ends the fetch with the empty result, so
									// the dialog shows only the title and description.
									showTrackInfo(song, DownloadResult.empty());
								}
							};
							Downloader streamTask = new Downloader(callback);

							trackInfoTask = streamTask;
							streamTask.execute(new String[]{song.uri});
						}
						else
						{
							showTrackInfo(song, DownloadResult.empty());
						}
					}
					else
					{
						trackInfoItem = song;

						StreamInfoTask.Listener callback = new StreamInfoTask.Listener()
						{
							@Override
							public final void onFileInfoLoaded(final DownloadResult result)
							{
								showTrackInfo(song, result);
							}

							@Override
							public final void onFileInfoLoadError(IOException e)
							{
								// A load error passes null, which setTrackInfo treats like the
								// empty result.
								showTrackInfo(song, null);
							}
						};

						// Packaged assets are read through an AssetFileDescriptor, and every other
						// URI through StreamInfoTask.
						boolean isAsset = song.isAsset();

						if (isAsset)
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);

							trackInfoTask = assetTask;

							try
							{
								String trackPath = song.uri;
								String folder = (playlist != null) ? playlist.folder : null;

								// Assets live under the playlist folder, so a non-empty folder is
								// prefixed: folder "pod" and URI "ep1.mp3" open "pod/ep1.mp3".
								if (folder != null && !"".equals(folder))
								{
									trackPath = folder + "/" + trackPath;
								}

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(PROGRESS_DIALOG);
									}
								});
							}
						}
						else
						{
							StreamInfoTask streamTask = new StreamInfoTask(callback);

							trackInfoTask = streamTask;
							streamTask.execute(new String[]{song.uri});
						}
					}
				}
				else
				{
					// With no item to fetch, removal is posted rather than done inline, so it
					// happens after this prepare call for the same dialog has returned.
					if (handler != null) handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}

				break;
			}
		}
	}

    /**
     * Inflates the list menu. Share is pinned as an action only when shareAvailable and removed
     * otherwise. Refresh is kept only when needRefresh, and a spinner requested before this menu
     * existed is started now that its item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareAvailable)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			// Kept so startRefreshSpinner and stopRefreshSpinner can expand and collapse its
			// action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
        // "Go to current track" is visible only when the service plays this playlist and the
        // playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
			boolean condition = false;

			if ((playlist != null) && (audioService != null))
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				condition = ((playlistPlaying) && (currentTrack != -1));
			}

            item.setVisible(condition);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled starts true, so only cases that clear it, plus unknown ids, fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				boolean canOpenTrack = ((playlist != null) && (audioService != null));

				if (canOpenTrack) canOpenTrack = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;

                // Opens the episode screen for the service's current track, passing the playlist
                // through the manager's static slot as onEpisodeClick does.
                if (canOpenTrack && (currentTrack != -1))
				{
                    Intent episodeIntent = new Intent(this, Podcast30765_Episode.class);

                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    episodeIntent.putExtra("TRACK_INDEX", currentTrack);
	                Podcast30765_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(episodeIntent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.refresh:
			{
				// The scroll row is saved before expanding so refreshList can restore it once the
				// expanded list arrives.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast30765");
				break;
			}
			// The repeat and shuffle items need a playlist; without one they are passed to the
			// superclass as unhandled.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

				if (playlist != null)
				{
					setShuffleMode(mode, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

				if (playlist != null)
				{
					setShuffleMode(mode, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			case R.id.share:
			{
                // While the service is active its now-playing text is used, unless it is the "no
                // track" placeholder, followed by the current item's URI. Otherwise the playlist's
                // current item is described. An empty result falls back to the app name.
                String message = "";

                if ((audioService != null) && audioService.isActive())
                {
                    String track = audioService.getNowPlayingText();

                    if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track))))
                    {
                        message = getString(R.string.listening_to, track);
                    }

                    AudioItem song = audioService.getCurrentItem();

                    if (song != null)
                    {
                        if (message.length() > 0) message += " ";
                        message += song.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		return ((handled || super.onOptionsItemSelected(item)));
	}

    @Override
	public void onResume()
	{
		super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. A last status of EXPANDED repeats the
     * expansion and SAVED reloads the file with a 24-hour max age; other statuses leave the list
     * as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

	        PlaylistStatus status = Podcast30765_PlaylistManager.readStatus(this);

	        if (status == PlaylistStatus.EXPANDED)
	        {
                expandPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED)
	        {
	            loadPlaylistWithMaxAge(86400000L);
	        }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll row on every pause. retainingInstance, set by
     * onRetainCustomNonConfigurationInstance, is cleared here.
     */
    @Override
	public void onPause()
	{
        super.onPause();
		saveScrollPosition();
        retainingInstance = false;
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Mirrors onCreate's restore keys. trackInfoItem is stored only while a fetch is running.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog shows, so "TrackInfoScrollY"
        // is written only in that case.
        if (showingTrackInfo && (infoDialogView != null))
        {
            View scrollView = (infoDialogView.findViewById(R.id.scrollview));

            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * Player buttons. Play, pause and stop need the bound service. Prev and next go to the service
     * when it plays this playlist; otherwise they only move this playlist's cursor and redraw.
     * Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each
     * step.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30765");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

						RecyclerView.Adapter a = recyclerView.getAdapter();

						if (a != null) a.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter a = recyclerView.getAdapter();

						if (a != null) a.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // getShuffleMode falls back to the service's mode, then SEQUENTIAL, when this
                // screen has no playlist.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                Playlist.ShuffleMode newMode = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String msg = (newMode == Playlist.ShuffleMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on) :
                    getString(R.string.audio_shuffle_is_off);

                setShuffleMode(newMode, msg);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode nextMode = null,
                                    currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentMode)
                {
                    case OFF:
                    {
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK:
                    {
                    	nextMode =  Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the destination codes sent by checkRingtonePermission. A grant sets
     * the matching sound for the pending row. The pending pair is cleared afterwards in every
     * case, including denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:     // Ringtone
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:     // Notification sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:     // Alarm sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Refreshes the default play mode, binds the audio service and starts and binds the cache
     * service when not already done, and registers the four local receivers. Each receiver is
     * created only while its field is null, and onStop sets it back to null.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((! serviceBound) && (! serviceBindRequested))
        {
            serviceBindRequested = true;

            // The START action with player type 2 binds without asking for playback;
            // BIND_AUTO_CREATE creates the service if needed.
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null,
                this, AudioService.class);

			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ((! cacheServiceBound) && (! cacheServiceStarted))
        {
            cacheServiceStarted = true;

            Intent i = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && (audioCacheService != null))
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(PLAYLIST_CACHE_FILENAME);
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter filters = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");

            filters.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            filters.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filters.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            filters.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            filters.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            filters.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filters);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filters = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");

            filters.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            filters.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            filters.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filters);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filters = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");

            filters.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filters);
            }
        }

	    if (playlistReceiver == null)
	    {
		    IntentFilter filters = new IntentFilter(
		        "com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.PLAYLIST_LOADED");

		    filters.addAction("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filters.addAction("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filters.addAction("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filters.addAction("com.solneria.paraninewsongs.Podcast30765.PlaylistManager.broadcast.ERROR");
		    filters.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();

		    if (playlistReceiver != null)
		    {
			    localBroadcastManager.registerReceiver(playlistReceiver, filters);
		    }
	    }
    }

    /**
     * Undoes onStart and saves state. The playlist is saved unless the manager is already saving
     * or expanding. The cache task is cancelled and the audio service unbound. The adapter is
     * detached before the cache service is saved and released, then all receivers are unregistered
     * and cached views reset.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy avoids writing this copy over a save or
        // expansion already in progress.
        if (playlistExpandable && (!Podcast30765_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();

        if (a != null) a.setCacheSource((CacheSource) null);

        // The cache is saved before audioCacheService is set to null below; after that no
        // reference to the service remains here.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheServiceBound || cacheServiceStarted)
        {
            unbindService(cacheConnection);

            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

	    if (playlistReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
	    }

        // Cleared so setStatusText and the seek-bar code look the views up again after the next
        // start.
        titleView = null;
        seekBar = null;

		stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished track-info fetch so its callback does not post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void startRefreshSpinner()
    {
	    // The spinner shows as the refresh item's expanded action view. Without the item yet, the
	    // request is kept in refreshSpinning for onCreateOptionsMenu.
	    if (refreshMenuItem != null)
	    {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        refreshSpinning = false;
	    }
		else
		{
			refreshSpinning = true;
		}
	}

    private void stopRefreshSpinner()
    {
	    // The flag is cleared even when no menu item exists, so a stopped refresh is not restarted
	    // when the menu is built.
	    if (refreshMenuItem != null)
	    {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

	    refreshSpinning = false;
	}
}
