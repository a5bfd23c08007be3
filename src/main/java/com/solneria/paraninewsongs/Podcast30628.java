/*
 * Shows a podcast playlist in a RecyclerView and drives an audio playback service and an audio
 * cache service from taps, options-menu and context-menu choices. The playlist is either built at
 * once from resource arrays or, when expandable, obtained from a playlist manager service that
 * loads, expands and saves it and answers by local broadcast. onStart binds both services and
 * registers four receivers; onStop saves, cancels cache syncing, unbinds and unregisters. Flags
 * such as autoPlayTrack, autoPlayPending and progressPending hold work until the service, menu or
 * dialog is ready. A background CacheSyncTask reconciles each item's cache state with playback and
 * disk.
 */
package com.solneria.paraninewsongs;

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

/**
 * The activity is its own click, episode-click and context-menu listener; setupAdapter passes
 * "this" three times to PodcastListAdapter, so row taps come back to onEpisodeClick and long
 * presses to populateContextMenu.
 */
public class Podcast30628 extends AndromoActivity
implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener,
		PodcastListAdapter.ContextMenuListener {
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Analytics
	//
	////////////////////////////////////////////////////////////////////////////
	
	private static String getAnalyticsEvent() {
		// Lower-casing "Podcast" gives the fixed result "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast30628_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Parent activities support
	//
	////////////////////////////////////////////////////////////////////////////
	
	private static AndromoActivity.ActivityThemeChecker parentNavigator =
			new AndromoActivity.ActivityThemeChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	private int toolbarColor;
	/**
	 * -1 means no swatch color yet; onCreate replaces it with the theme color, which is later
	 * handed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int swatchColor = -1;
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		
		// A color of -1 is treated as "no color", so the previous toolbarColor is kept instead of
		// being overwritten.
		if (color != -1)
			toolbarColor = color;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Main UI
	//
	////////////////////////////////////////////////////////////////////////////
	
	// Track info dialogs
	private static final int TRACK_INFO_DIALOG_VIEW_INFO = 2;
	/**
	 * Both ids go through the activity's showDialog, onCreateDialog and onPrepareDialog, so the
	 * dialogs are recreated by the framework and refilled from the trackInfo fields below.
	 */
	private static final int TRACK_INFO_DIALOG_GETTING_INFO = 3;
	
	// Main UI
	private PlayerType playerType = PlayerType.STREAM;
	
	private SeekBar progressBar;
	private TextView titleView;
	private String statusText;
	
	private View trackInfoView;
	/**
	 * The trackInfo strings hold the text of the last track info dialog; onPrepareDialog reads
	 * them to fill the view, and onSaveInstanceState and onCreate carry them across recreation
	 * under matching bundle keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * pendingItem is the item whose info is being fetched while the "getting info" dialog is up,
	 * and pendingTask is the AsyncTask doing it; both are cleared in showTrackInfo, on cancel and
	 * in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Holds the last live stream URL whose download reported a status; isNewBadHtml compares
	 * against it so a repeat info request for that URL shows empty info without downloading again.
	 */
	volatile String lastBadHtml;
	
	private boolean shareEnabled = false;
	private boolean shareAvailable = false;
	
	/**
	 * pendingRequestCode stores the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
	 * pendingTrackIndex the track while permission dialogs are open; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while false,
	 * those groups do nothing.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	
	private Playlist playlist;
	
	// Cache service stuff
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private CacheSource cacheListener;
	/**
	 * cacheServiceBinding is set as soon as bindService is requested, so a second onStart before
	 * the connection callback does not bind again; onStop clears both flags.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * True when the playlist comes from the playlist manager rather than only from resource
	 * arrays; it decides saving in onStop, status checks in onRestart and, through refreshNeeded,
	 * whether the refresh menu item stays.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	
	/**
	 * progressPending records that the refresh spinner should show but the menu item did not yet
	 * exist; refreshNeeded keeps the refresh item in the options menu. Both are saved and restored
	 * across recreation.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	boolean trackInfoShowing;
	
	// Progress updating
	private Runnable progressUpdater = new Runnable() {
		// Reads the service position and updates the bar and time text; a position of -1 shows
		// "0:00". It re-posts itself on the progress bar every 1000 ms only while the service
		// reports playing, so the loop ends by itself after a pause or stop.
		@Override
		public void run() {
			
			if (audioService == null) {
				
				return;  // Still booting up?
			}
			
			if (progressBar == null) {
				
				return;
			}
			
			// Update progress bar and time display
			
			int position = audioService.getPosition();
			
			if (position != -1) {
				
				progressBar.setProgress(position);
				
				setCurrentTime(TimeFormatter.formatTime(position));
				
			} else {
				
				progressBar.setProgress(position);
				
				setCurrentTime("0:00");
			}
			
			// And keep updating, but no sense in doing this if we're not
			// playing
			
			if (audioService.isPlaying())
				progressBar.postDelayed(progressUpdater, 1000L);
		}
	};
	
	// Blinking of the current time display
	
	private TextView currentTimeView;
	private boolean blinkState = false;
	/**
	 * Each run applies the current blinkState and then flips it; starting from false, the first
	 * run hides the time view and the second shows it again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					
					if (currentTimeView == null)
						return;
					
					currentTimeView.setVisibility(blinkState ?
							View.VISIBLE : View.INVISIBLE);
					
					blinkState = !blinkState;
				}
			}
			);
	
	// Actions for compatible devices
	private MenuItem refreshMenuItem;
	
	// Misc. stuff
	private Toast toast = null;
	
	// Audio service stuff
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioServiceBound = false;
	/**
	 * Set when bindService is called and before the connection arrives, so onStart and playTrack
	 * don't bind twice; onStop unbinds when either this or audioServiceBound is set.
	 */
	private boolean audioBindRequested = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	// Local broadcasts
	private LocalBroadcastManager localBroadcastManager;
	
	private int lastSeekPosition = -536870913;
	private int lastProgress = -536870913;
	
	/**
	 * Created with the no-argument constructor during construction, so it posts to the main
	 * thread; task callbacks use it to remove and show dialogs there.
	 */
	private final Handler handler = new Handler();
	
	// Audio service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		// Connection order matters: the playlist and auto-play requests are only acted on once
		// both playlist and audioService exist, which can happen here or in setupAdapter,
		// whichever comes second.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			ServiceBinder binder = (ServiceBinder) service;
			
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			
			if (playlist != null && audioService != null) {
				
				// The service will pass us back the playlist it has if
				// it's current, so we don't have to parse it over again
				
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// When the service already holds a non-empty playlist that is the same as ours,
				// ours is replaced by the service's copy so item count and current index match
				// playback; a different non-empty service playlist is left in place. Only an empty
				// or missing one is overwritten with ours.
				if (servicePlaylist != null &&
						servicePlaylist.size() != 0) {
					
					// Grab the service playlist so we have the most
					// current number of items in the playlist when updating
					// our UI
					
					if (playlist.isSamePlaylist(servicePlaylist)) {
						
						playlist = servicePlaylist;
						
						audioService.playerType = 2;
						audioService.setActive(true);
						
						PodcastListAdapter adapter =
								(PodcastListAdapter) recycler.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					
				} else {
					
					// Update the service with our playlist
					
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				// Cache states depend on what the service is playing, so syncing is restarted now
				// that the service is known.
				startCacheSync();
				
				// A track index from the launching intent wins over autoPlayPending, which plays
				// track 0; both are cleared so each request fires at most once.
				if (autoPlayTrack >= 0) {
					
					// If the user clicked us from the notification, play our
					// track now.
					
					playTrack(autoPlayTrack);
					
					autoPlayTrack = -1;
					autoPlayPending = false;
					
				} else if (autoPlayPending) {
					
					playTrack(0);
					autoPlayPending = false;
				}
			}

            // Re-runs onPrepareOptionsMenu, whose goto_current_track visibility needs
            // audioService.
            supportInvalidateOptionsMenu();
		}

        @Override
		public void onServiceDisconnected(ComponentName name) {
			
			audioServiceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		// Points the cache service at audio_cache.dat and passes this screen's own cache file name
		// to mergeAndDeleteCache, then gives the adapter the cache source so rows can show
		// download state. onStart repeats the same two calls when the service is already bound.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			ServiceBinder binder = (ServiceBinder) service;
			
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Podcast30628_cache.dat");
			
			// Marks the service active only when it is playing this screen's playlist.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {

                audioService.setActive(true);
            }
			
			PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
			
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			
			startCacheSync();
		}

        @Override
		public void onServiceDisconnected(ComponentName name) {
			
			// Drops every reference to the cache so the adapter stops querying a service that has
			// gone away.
			cacheServiceBound = false;
		    cacheListener = null;
			
			PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
    			
			if (adapter != null)
				adapter.setCacheSource((CacheSource) null);
		}
	};
	
	////////////////////////////////////////////////////////////////////////////
	//
	// List callbacks
	//
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public final void onEpisodeClick(int index) {
		
		// Negative indices are ignored. The episode screen is opened with CLEAR_TOP and the track
		// index, and the playlist is handed over through the manager's shared static slot before
		// the intent goes to AdManager.showInterstitial wrapped in an AdLoadAction.
		if (index < 0)
			return;

        Intent intent = new Intent(this, Podcast30628_Episode.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        
        // Share the playlist so the episode screen doesn't have to reload it
        Podcast30628_PlaylistManager.setSharedPlaylist(playlist);
        
        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
	}
	
	/**
	 * Builds the long-press menu for one row. The group id of each entry is the action code that
	 * onContextItemSelected switches on and the item id is the track index. All entries except
	 * share need the cache service; a remote, non-local item with no cache entry gets download and
	 * stream choices, every other item gets play, pause, stop, rewind and delete choices.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		
		if (playlist == null)
			return;
		
		if (!playlist.isValidIndex(index))
			return;
		
		AudioItem item = playlist.getItem(index);

        if (item != null) {

            menu.setHeaderTitle(item.title);

        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }	
		
		if (audioCacheService != null) {
			
			if (item != null &&
					item.isRemote() &&
					item.isLocalFile() == false &&
					audioCacheService.hasCacheEntry(item.uri) == false) {
				
				if (downloadsEnabled) {
					
					boolean isQueueable = false;
					
					if (audioCacheService != null) {
						CacheItem.CacheState state =
								audioCacheService.getItemStatus(item.uri);
						
						// Queueable means not already queued, downloading, downloaded or playing.
						// For example, a STREAMING item is queueable, but the check below then
						// offers only "download" (group 12), not "download and play" (group 11);
						// an item in state NONE gets both.
						isQueueable = state != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;
					}
					
					if (isQueueable) {
						
						if (audioCacheService.getItemStatus(item.uri) !=
						        CacheItem.CacheState.STREAMING) {
							
							menu.add(11, index, 0,
									R.string.audio_context_menu_download_and_play);
						}
						
						menu.add(12, index, 0,
								R.string.audio_context_menu_download);
					}
				}
				
				// Cancel (group 13) appears only while the item is actually downloading.
				boolean canCancel = audioCacheService != null &&
						audioCacheService.getItemStatus(item.uri) ==
								CacheItem.CacheState.DOWNLOADING;
				
				if (canCancel)
					menu.add(13, index, 0,
							R.string.audio_context_menu_cancel_download);
				
				boolean canStream = false;
				
				if (audioCacheService != null) {
					CacheItem.CacheState status =
							audioCacheService.getItemStatus(item.uri);
					
					// Stream (group 14) is offered only when the item is not already streaming,
					// downloading, downloaded or playing.
					canStream = status != CacheItem.CacheState.STREAMING &&
							status != CacheItem.CacheState.DOWNLOADING &&
							status != CacheItem.CacheState.DOWNLOADED &&
							status != CacheItem.CacheState.PLAYING;
				}
				
				if (canStream)
					menu.add(14, index, 0,
							R.string.audio_context_menu_stream);
					
				// Play controls apply only when the service is on this playlist and the pressed
				// row is its current item.
				boolean showPlayPauseStop =
						audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
				
				if (showPlayPauseStop &&
						audioService.isPlaying())
					menu.add(16, index, 0,
							R.string.audio_context_menu_pause);
				
				// Stop and rewind need the item to be playing or paused; rewind also needs a
				// position above 0. Otherwise rewind is still offered when getCachedSize is above
				// 0, the same value playTrack sends as the seek position and that rewind resets to
				// 0.
				if (showPlayPauseStop &&
						(audioService.isPlaying() ||
								audioService.isPaused())) {
					
					menu.add(17, index, 0,
							R.string.audio_context_menu_stop);
					
					if (audioService != null &&
							audioService.getPosition() > 0)
						menu.add(18, index, 0,
								R.string.audio_context_menu_rewind);
					
				} else if (audioCacheService.getCachedSize(item.uri) > 0) {
					
					menu.add(18, index, 0,
							R.string.audio_context_menu_rewind);
				}
				
			} else {
				
				// For local or already cached items the state comes from playlist.state, which
				// syncPlaylist copies from the service.
				boolean showPlayPauseStop =
						audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
				
				AudioService.PlaybackState currentState = playlist.state;
				
				// Play (group 15) is shown unless this is the current item and it is already
				// playing.
				if (!showPlayPauseStop ||
				    currentState != AudioService.PlaybackState.Playing)
					menu.add(15, index, 0,
							R.string.audio_context_menu_play);
				
				// Pause for Playing or Preparing, stop for any state except Stopped, rewind when
				// the service position is above 0.
				if (showPlayPauseStop) {
					
					if (currentState == AudioService.PlaybackState.Playing ||
							currentState == AudioService.PlaybackState.Preparing)
						menu.add(16, index, 0,
								R.string.audio_context_menu_pause);
					
					if (currentState != AudioService.PlaybackState.Stopped)
						menu.add(17, index, 0,
								R.string.audio_context_menu_stop);
					
					if (audioService != null &&
							audioService.getPosition() > 0)
						menu.add(18, index, 0,
								R.string.audio_context_menu_rewind);
					
				} else if (item != null &&
						audioCacheService.getCachedSize(item.uri) > 0) {
					
					menu.add(18, index, 0,
							R.string.audio_context_menu_rewind);
				}
				
				// Delete (group 19) appears only when the cache has an entry for the item.
				if (item != null &&
						audioCacheService.hasCacheEntry(item.uri))
					menu.add(19, index, 0,
							R.string.audio_context_menu_delete);
			}
		}
		
		// Share is added independently of both services.
		if (shareEnabled)
			menu.add(4, index, 0,
					R.string.audio_context_menu_share);
	}
	
	// Support/format methods
	
	static PendingIntent createPendingPlayIntent(Context context,
			Playlist playlist, int trackIndex, String audioTitle,
			int requestCode) {
		
		// With flags 0, an existing PendingIntent with the same request code and an equal intent
		// is reused with its old extras, so callers pass a fresh code from RequestCodes.next() to
		// keep each one separate.
		return PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, trackIndex, audioTitle),
				0);
	}
	
	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, playlist id when there
	 * is a playlist, the playlist manager's action prefix and an optional title. It also nests a
	 * PendingIntent the service can fire to ask the playlist manager to load
	 * Podcast30628_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String audioTitle) {
		
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.audio.action.PLAY", null,
				context, AudioService.class);
		
		intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX",
				trackIndex);
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
		
		if (playlist != null )
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID",
					playlist.id);
		
		intent.putExtra(
				"com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast30628_PlaylistManager.getActionPrefix());
		
		if (audioTitle != null && !audioTitle.isEmpty())
			intent.putExtra("com.solneria.paraninewsongs.extra.TITLE",
					audioTitle);
		
		Intent loadIntent = Podcast30628_PlaylistManager.createLoadIntent(
				context, "Podcast30628_playlist.json");
		
		PendingIntent pi = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		
		intent.putExtra(
				"com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", pi);
		
		return intent;
	}
	
	/**
	 * Builds "title (artist, album, date) uri" inside the listening_to string. For title "Ep 5",
	 * artist "Ann", album "Talks", no date and uri "ep5.mp3" the label is "Ep 5 (Ann, Talks)
	 * ep5.mp3". Without a title only the uri is used and artist, album and date are dropped; a
	 * null item or empty uri gives an empty label, still wrapped by listening_to.
	 */
	private String formatTrackLabel(AudioItem item) {
		
		String trackLabel = "";
		
		if (item != null) {
			
			if (item.title != null &&
					item.title.length() > 0) {
				
				trackLabel = item.title;
				
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// The parentheses are added only when at least one of artist, album or date is
				// present; the date is parsed by DateParser and shown as an abbreviated date by
				// DateUtils.
				if (haveArtist || haveAlbum || haveYear) {
					
					trackLabel += " (";
					
					if (haveArtist) {
						
						trackLabel += artist;
						
						if (haveAlbum)
							trackLabel += ", " + album;
						
						if (haveYear)
							trackLabel += ", " +
									DateUtils.formatDateTime(this,
											DateParser.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						
					} else if (haveAlbum) {
						
						trackLabel += album;
						
						if (haveYear)
							trackLabel += ", " +
									DateUtils.formatDateTime(this,
											DateParser.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						
					} else if (haveYear) {
						
						trackLabel +=
								DateUtils.formatDateTime(this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
					}
					
					trackLabel += ")";
				}
				
				if (trackLabel.length() > 0)
					trackLabel += " ";
				
				trackLabel += item.uri;
			
			} else if (item.uri != null && item.uri.length() > 0) {
				
				trackLabel = item.uri;
			}
		}
		
		return this.getString(R.string.listening_to, trackLabel);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Initialization
	//
	////////////////////////////////////////////////////////////////////////////
	
	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * Set true when the framework asks for a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {

        this.setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the RecyclerView and layout manager must exist before setupAdapter or
     * restoreScrollPosition run, and saved state is read before the playlist choice so a restored
     * dialog can change the load age.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast30628_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

        // Only replaced when still -1, so a color set earlier is kept.
        if (swatchColor == -1)
            swatchColor = AppUtils.getThemeColor(this);
        
        /* Check for configuration changes that require us to reopen the dialog
         */

        boolean isDetailActivity;

        // The local isDetailActivity becomes true when a track info dialog was showing or its info
        // was still being fetched at save time; it later chooses the 0 age for loadPlaylist.
        if (savedInstanceState != null) {

            isDetailActivity = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = isDetailActivity;

            // Bundle keys here must match onSaveInstanceState exactly, including "LastBad7Html"; a
            // mismatch silently restores null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            
            if (pendingItem != null)
                isDetailActivity = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the status line so a saved error or title message stays visible after
            // rotation.
            if (statusText != null)
                this.setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
            
        } else {
            
            isDetailActivity = false;
        }

        // See if we were passed any parameters
        Intent intent = getIntent();

        // Extras are read only on a fresh launch, so recreating the activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {

            // If the track index is provided, we want to auto-start this
            // track AFTER the playlist has been loaded

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the playlist is either requested from it
        // (expandable case) or built here directly from resource arrays.
        if (!(Podcast30628_PlaylistManager.isLoading(this))) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30628_track_types,
                    R.array.Podcast30628_track_files);

            // loadPlaylist passes the age limit to the manager as MAX_AGE_MILLISECS: 86400000 ms
            // (24 hours) normally and 0 when a track info dialog is being restored.
            if (playlistExpandable) {

                // We'll need to ask the manager service to load one

                refreshNeeded = true;

                // Force a reload unless we're returning to a track info
                // dialog

                loadPlaylist(!trackInfoShowing && !isDetailActivity ?
                        86400000L : 0L);

            } else {

                // The playlist only comes from raw resources, so we
                // can set one up quickly right now
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path = "Podcast30628/podcast_playlist_3";

                // The resource arrays give the files, titles, descriptions and types; at this
                // point playlist is null and the service is not bound yet, so getPlaybackOrder
                // returns SEQUENTIAL.
                Playlist.PlaylistExpander withResources = expander.withResources(this,
                        R.array.Podcast30628_track_files,
                        R.array.Podcast30628_track_titles,
                        R.array.Podcast30628_track_descriptions,
                        R.array.Podcast30628_track_types);

                withResources.expandMode = Playlist.ExpandMode.MANUAL;
                withResources.shuffleMode = getPlaybackOrder();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.itemClassName =
                        "com.solneria.paraninewsongs.Podcast30628_Episode";

                playlist = withResources.build();

                setupAdapter();
            }

        } else {

            // Load is in progress
            if (savedInstanceState == null) {

                // On a fresh start during a load the expandable flag is recomputed; after
                // recreation the saved flags are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Podcast30628_track_types,
                        R.array.Podcast30628_track_files);
            }

            // If the manager is expanding, the refresh spinner should show; the menu does not
            // exist yet, so this only sets progressPending for onCreateOptionsMenu.
            if (Podcast30628_PlaylistManager.isExpanding(this))
                this.updateProgressState();
        }

        // Initialize the volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) this.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Shows the refresh item's action view when the menu item exists; otherwise records
	 * progressPending, which onCreateOptionsMenu checks and acts on.
	 */
	private void updateProgressState() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending even when there is no menu item, so a later menu creation doesn't
	 * show the spinner.
	 */
	private void hideProgressState() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Creates the adapter on first call, with the cache service that may still be null until it
	 * connects; later calls only swap in the new playlist and cache source. It then restores the
	 * scroll position and handles pending auto-play when the service is already bound; otherwise
	 * the flags wait for onServiceConnected.
	 */
	private void setupAdapter() {
		// Build the adapter
		if (recycler == null) {
            return;
        }
		
		if (recycler.getAdapter() == null) {

			this.recycler.setAdapter(new PodcastListAdapter(this, this, this,
								   playlist,
								   audioCacheService,
						   R.layout.podcast_list_row_podcast30628));
			
		} else {
			
			// Reusing the adapter keeps the RecyclerView's existing view holders; setCacheSource
			// is skipped while the cache service is unbound.
			PodcastListAdapter adapter = (PodcastListAdapter)
					recycler.getAdapter();
			
			if (adapter != null) {
				
				adapter.setPlaylist(playlist);
				
				if (audioCacheService != null)
					adapter.setCacheSource(audioCacheService);
			}
		}

        restoreScrollPosition();
		
		// Auto-play starts a track only if the service is stopped, or is paused on a different
		// playlist. autoPlayTrack is cleared in either case so it fires at most once.
		if (playlist != null &&
				audioService != null) {
			
			if (autoPlayTrack >= 0) {
				
				boolean hasPlaylist =
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(!hasPlaylist && audioService.isPaused())) {
					
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				
			} else {
				
				if (!autoPlayPending)
					return;
				
				boolean hasPlaylist =
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(!hasPlaylist && audioService.isPaused())) {
					
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * True whenever the service holds this playlist, whether or not it is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * The legacy dialog API creates each dialog once and caches it; removeDialog discards the
	 * cached one so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
			
			case TRACK_INFO_DIALOG_VIEW_INFO:
				
				LayoutInflater inflater = LayoutInflater.from(this);
				
				Dialog trackTitleDialog;
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				
				trackTitleDialog =
						new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface
											dialog, int which) {
										
										// OK and cancel both clear trackInfoShowing, so a saved
										// state after closing does not reopen the dialog.
										trackInfoShowing = false;
									}
								}
								)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface
											dialog) {
										
										trackInfoShowing = false;
									}
								}
								)
						.create();
				
				return trackTitleDialog;
				
			case TRACK_INFO_DIALOG_GETTING_INFO:
				
				ProgressDialog pd = new ProgressDialog(this);
				
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				
				// Cancelling stops the info task and clears pendingItem, so a later recreation
				// does not restart the fetch, and removes the dialog so it is rebuilt next time.
				pd.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									
									removeDialog(TRACK_INFO_DIALOG_GETTING_INFO);
								}
							}
						}
						);
				
				return pd;
				
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Runs each time a dialog is shown, including after recreation, and is where the fetch for the
	 * "getting info" dialog is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			
			case TRACK_INFO_DIALOG_VIEW_INFO: {
				
				// Nothing is filled when the dialog is not meant to be showing or the view was
				// never inflated.
				if (!trackInfoShowing || trackInfoView == null)
					return;
				
				TextView tv;
				
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (tv != null) {
					
					tv.setText(trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(
							R.string.track_has_no_title));
				}
				
				final View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
				final TextView artist = (TextView)
						trackInfoView.findViewById(
								R.id.artist_text);
				
				// Each section (artist, album, year, shoutcast, description) is shown with its
				// heading and divider only when its text is non-empty, and hidden with GONE
				// otherwise. After a fetch, setTrackInfoFields leaves artist, album and year
				// empty, so those sections stay hidden.
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					
					if (artist != null) {
						
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
					
				} else {
					
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					
					if (artist != null)
						artist.setVisibility(View.GONE);
				}
				
				final View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(
						R.id.album_line);
				final TextView album = (TextView)
						trackInfoView.findViewById(
								R.id.album_text);
				
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					
					if (album != null) {
						
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
					
				} else {
					
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					
					if (album != null)
						album.setVisibility(View.GONE);
				}
				
				final View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(
						R.id.year_line);
				final TextView year = (TextView)
						trackInfoView.findViewById(
								R.id.year_text);
				
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					
					if (year != null) {
						
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
					
				} else {
					
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					
					if (year != null)
						year.setVisibility(View.GONE);
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				final TextView shoutcast = (TextView)
						trackInfoView.findViewById(
								R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					
					if (shoutcast != null) {
						
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
					
				} else {
					
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}
				
				final View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				final TextView description = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					
					if (description != null) {
						
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						
						final ScrollView scroll = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						
						if (scroll != null) {
							// Posted so scrollTo runs after the dialog has laid out its text;
							// trackInfoScrollY is 0 after a fresh fetch and the saved offset after
							// recreation.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							}
							);
						}
					}
					
				} else {
					
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					
					if (description != null)
						description.setVisibility(View.GONE);
				}
				
				return;
			}
				
			// Chooses how to fetch info for pendingItem: live streams use Downloader, assets use
			// AssetInfoTask and everything else uses StreamInfoTask. Each task is kept in
			// pendingTask so cancel and onDestroy can stop it, and every result path ends in
			// showTrackInfo or the same steps inline.
			case TRACK_INFO_DIALOG_GETTING_INFO: {
				
				final AudioItem item = pendingItem;
				
				if (item == null) {
					
					if (handler != null) {
						
						// With nothing to fetch the dialog is removed by a posted runnable, which
						// runs after this prepare call returns.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_DIALOG_GETTING_INFO);
							}
						});
					}
					
					return;
				}
				
				if (item.type.isLiveStream()) {
					
					// A live stream URL equal to lastBadHtml skips the download and shows the
					// dialog with empty info.
					if (!isNewBadHtml(item.uri)) {
						
						showTrackInfo(item, DownloadResult.empty());
						
						return;
					}
					
					pendingItem = item;
					
					Downloader.DownloadListener listener =
						new Downloader.DownloadListener() {
					        @Override
					        public void onResult(DownloadResult info) {
						        showTrackInfo(item, info);
					        }
					
				        	@Override
					        public void onStatus(
					        		String requestedUrl,
									int responseCode) {
				        		
				        		// A status report records the URL so the next request for it goes
				        		// straight to empty info.
				        		lastBadHtml = requestedUrl;
						
						        showTrackInfo(item, DownloadResult.empty());
				        	}
				        };
				        
				    Downloader loader = new Downloader(listener);
			        pendingTask = loader;
			        loader.execute(new String[] { item.uri });
			        
			        return;
				}
				
		        pendingItem = item;
		
		        StreamInfoTask.Listener listener =
				        new StreamInfoTask.Listener() {
			        @Override
			        public void onFileInfoLoaded(DownloadResult trackInfo) {

				        showTrackInfo(item, trackInfo);
			        }
			
			        @Override
			        public void onFileInfoLoadError(IOException e) {
				
				        showTrackInfo(item, DownloadResult.empty());
			        }
		        };
			
		        if (item.isAsset()) {

			        AssetInfoTask assetTask = new AssetInfoTask(listener);
			        pendingTask = assetTask;
			
			        try {

                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // The playlist folder, if not empty, prefixes the asset path; folder
                        // "pods" and uri "a.mp3" open "pods/a.mp3".
                        if ((folder != null) &&
                                (!("".equals(folder)))) {

                            assetPath = folder + "/" + assetPath;
                        }

				        assetTask.execute(new AssetFileDescriptor[] {
				        		getAssets().openFd(assetPath) });
				        
				        return;
				
			        } catch (IOException e) {
				
				        // If the asset cannot be opened, the progress dialog is swapped for the
				        // info dialog filled from the item alone, as showTrackInfo would do with
				        // empty info.
				        e.printStackTrace();

			        	pendingTask = null;
				        pendingItem = null;

				        if (handler != null) {

                            handler.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {

                                            removeDialog(TRACK_INFO_DIALOG_GETTING_INFO);

                                            setTrackInfoFields(item,
                                                    DownloadResult.empty());
                                            trackInfoScrollY = 0;

                                            trackInfoShowing = true;
                                            showDialog(TRACK_INFO_DIALOG_VIEW_INFO);
                                        }
                                    }
                            );
                        }
                        
                        return;
			        }
		        }
		        
		        StreamInfoTask fileTask = new StreamInfoTask(listener);
		        pendingTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                
                return;
			}
		}
	}

	/**
	 * Clears the pending fields right away, then posts the UI work to the main thread: remove the
	 * progress dialog, fill the fields, reset the scroll offset and show the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult trackInfo) {

		pendingTask = null;
		pendingItem = null;

        if (handler != null) {

            handler.post(
                    new Runnable() {

                        @Override
                        public void run() {

                            removeDialog(TRACK_INFO_DIALOG_GETTING_INFO);

                            setTrackInfoFields(item, trackInfo);
                            trackInfoScrollY = 0;

                            trackInfoShowing = true;

                            showDialog(TRACK_INFO_DIALOG_VIEW_INFO);
                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
	}
	
	private void setTrackInfoFields(AudioItem item, DownloadResult trackInfo) {
		
		String shoutcastText;
		
		// DownloadResult.empty() is compared by reference and means no stream data; then only
		// title and description come from the item and the shoutcast section is empty.
		if (trackInfo != null && trackInfo != DownloadResult.empty()) {

            String line = System.getProperty("line.separator");

            // A non-empty song title is appended after a blank line; for item "Radio" and song
            // "Tune" the title is "Radio", two line separators, then "Tune".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + line + line + trackInfo.getSongTitle() :
                    item.title;

            // Builds five lines: online when status is not 0 and offline otherwise, then current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each from a
            // formatted string resource.
            shoutcastText =
                    getString(trackInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            line +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(trackInfo.currentListeners),
                                    Integer.valueOf(trackInfo.uniqueListeners)) +
                            line +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(trackInfo.peakListeners)) +
                            line +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(trackInfo.maxListeners)) +
                            line +
                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(trackInfo.bitrate));

        } else {

            trackInfoTitle = item.title;
            shoutcastText = "";
        }
		
		trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, which hides those sections in
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * The same click listener is used for both buttons and tells them apart by its "which"
	 * argument; back or outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds with the START action and player type 2; the flag check stops a second bind while
		// a connection is pending.
		if (!audioServiceBound && !audioBindRequested) {
			
			audioBindRequested = true;
			
			Intent intent = new Intent(
					"com.solneria.paraninewsongs.audio.action.START", null,
					this, AudioService.class);
			
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so unbinding in onStop alone does not end
		// it; BIND_IMPORTANT is added to the bind flags.
		if (!cacheServiceBound && !cacheServiceBinding) {
			
			cacheServiceBinding = true;
			
			Intent intent = new Intent(
					"com.solneria.paraninewsongs.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			
			startService(intent);
			
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			
		} else if (cacheServiceBound && audioCacheService != null) {
			
			// When the cache connection survived, the same file setup as onServiceConnected is
			// repeated on each start.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Podcast30628_cache.dat");
		}
		
		// Each receiver is created and registered only when null; onStop unregisters and nulls it,
		// so every start registers exactly one of each.
		if (audioCacheReceiver == null) {
			
			IntentFilter filter = new IntentFilter(
					"com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
			
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		
		if (audioServiceReceiver == null) {
			
			IntentFilter filter = new IntentFilter(
					"com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
			
			filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			
			IntentFilter filter = new IntentFilter(
					"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			
			IntentFilter filter = new IntentFilter(
					"com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

    @Override
	public void onStop() {

		super.onStop();
		
		// Only manager-backed playlists are saved, and not while the manager is already saving.
		if (playlistExpandable && !(Podcast30628_PlaylistManager.isSaving(
								this))) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		
		// The adapter drops its cache source before the cache is saved and the service unbound, so
		// rows stop querying it.
		PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
			
		if (adapter != null)
			adapter.setCacheSource((CacheSource) null);
		
		AudioCacheService.saveCacheIfChanged(
				this, audioCacheService);
		
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// titleView is cleared so setTrackTitle looks the view up again; hideProgressState also
		// clears progressPending.
		titleView = null;
		
		progressBar = null;
		
		this.hideProgressState();
	}
	
	@Override
	public void onDestroy() {
		
		// Cancels any running info fetch so its callback does not post dialog work after
		// destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {

		super.onRestart();
		
		// Only manager-backed playlists react on restart: an EXPANDED status asks the manager to
		// expand again and stops there, and a SAVED status requests a load limited to one day.
		if (playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status =
					Podcast30628_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
				
				return;
			}
			
			if (status == PlaylistStatus.SAVED) {
				
				// Make sure the playlist will be reloaded if it's been a day
				loadPlaylist(86400000L);
			}
		}
	}
	
    @Override
	protected void onUserLeaveHint() {
	}
    
    @Override
    public void onResume() {
    	
    	super.onResume();
    }
    
    @Override
    public void onBackPressed() {
    	
    	super.onBackPressed();
    }
	
    @Override
	public void onPause() {

		super.onPause();

		savePreferences();

		// Saves scroll position, player state and current track before the activity may be killed.
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		// Keys must match those read in onCreate; the scroll offset is read from the live dialog
		// view only while it is showing.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		
		if (trackInfoShowing && trackInfoView != null) {
			
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Static, so shared by every instance of this class; while false, populateContextMenu adds no
	 * download entries (groups 11 and 12).
	 */
	private static boolean downloadsEnabled;
	
	@Override
	public void onClick(View view) {
		
		if (view == null)
			return;
		
		int id = view.getId();
		
		// Play pushes this playlist to the service and asks it to play the current index, or 0
		// when there is no playlist.
		if (id == R.id.play) {
			
			if (audioService != null) {
				
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				
				intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
				
				startService(intent);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast30628");
			}
			
		} else if (id == R.id.pause) {
			
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			
		} else if (id == R.id.stop) {
			
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			
		} else if (id == R.id.prev) {
			
			// When the service is on this playlist, previous and next go to the service; otherwise
			// only the local cursor moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying()) {
				
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				
			} else if (playlist != null) {
				
				playlist.previous();
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			} else {
				
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			
		} else if (id == R.id.next) {
			
			if (isCurrentPlaylistPlaying()) {
				
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				
			} else if (playlist != null) {
				
				playlist.next(Playlist.AdvanceMode.MANUAL);
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			} else {
				
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			
		} else if (id == R.id.indicator_shuffle) {
			
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL. setShuffleMode changes
			// only the local playlist, with no service call and no saved preference.
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				
				return;
			}
			
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			
		} else if (id == R.id.indicator_repeat) {
			
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts
			// from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch (repeatMode) {
				
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * Returns true for handled items; didAction becomes false for unknown ids or for repeat and
	 * shuffle items while there is no playlist, and those fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean didAction = true;

        Playlist.RepeatMode repeatMode;
        Intent intent;

        switch (item.getItemId()) {
			
			// Opens the episode screen only when the service is on this playlist and it has a
			// current index; otherwise a "no current track" toast appears.
			case R.id.goto_current_track:

                if (playlist != null &&
				        audioService != null) {
                	
                	boolean samePlaylist = playlist.isSamePlaylist(
                			audioService.getPlaylist());
                	int currentIndex = playlist.getCurrentIndex();
                	
                	if (samePlaylist && currentIndex != -1) {
                		
                		intent = new Intent(this, Podcast30628_Episode.class);
					
                		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		intent.putExtra("TRACK_INDEX", currentIndex);
					
                		/* Share the playlist so the episode screen doesn't
                		 * have to reload it
                		 */
					
                		Podcast30628_PlaylistManager.setSharedPlaylist(playlist);
					
                		this.startActivity(intent);
                		
                		break;
                	}
                }
					
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				
				break;
			
			case R.id.preferences:
				
				intent = new Intent(this, PodcastPreferences.class);
				
				startActivity(intent);
				
				break;
				
			// Saves the scroll position first, then asks the manager to rebuild the playlist from
			// resources and shows the spinner.
			case R.id.refresh:
				
				savePreferences();
				expandPlaylist();
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				
				Analytics.logEvent("Podcast", "Refresh", "Podcast30628");
				
				break;
			
			case R.id.repeat_mode_all:
				
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					didAction = false;
				}
				
				break;
				
			case R.id.repeat_mode_off:
				
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					didAction = false;
				}
				
				break;
				
			case R.id.repeat_mode_single:
				
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					didAction = false;
				}
				
				break;
				
			// Prefers the service's now-playing text plus the current item's uri; with now-playing
			// "Ep 5" and uri "ep5.mp3" the text is listening_to("Ep 5") followed by " ep5.mp3".
			case R.id.share:
				
				String text = "";
				
				if (audioService != null &&
						audioService.isActive()) {
					
					String nowPlaying = audioService.getNowPlayingText();
					
					// Text equal to the no_track string is skipped, so only the uri is shared.
					if (nowPlaying != null &&
							nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					
					AudioItem item1 = audioService.getCurrentItem();
					
					if (item1 != null) {
						
						if (text.length() > 0)
							text += " ";
						
						text += item1.uri;
					}
					
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					
					text = formatTrackLabel(playlist.getCurrentItem());
				}
				
				// With nothing to describe, the share text names the app instead.
				if (text.length() == 0)
					text = this.getString(R.string.listening_to,
							AppUtils.getAppName(this, swatchColor));
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				
				startActivity(share);
				
				break;
				
			case R.id.shuffle_mode_off: {
				
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				
				if (playlist != null)
					setShuffleMode(shuffleMode, null);
				else
					didAction = false;
				
				break;
			}
				
			case R.id.shuffle_mode_on: {
				
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				
				if (playlist != null)
					setShuffleMode(shuffleMode, null);
				else
					didAction = false;
				
				break;
			}
				
			case R.id.stop:
				
				if (audioService != null) {
					
					startService(new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
                }
				
				break;
				
			default:
				
				didAction = false;
		}
		
		return didAction || super.onOptionsItemSelected(item);
	}

    /**
     * The share item stays only when shareAvailable is set, and the refresh item only when
     * refreshNeeded; refreshMenuItem is remembered so the spinner methods can reach it, and a
     * deferred spinner is applied here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Create menu
		MenuInflater menuInflater =
				getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareAvailable) {
			
			MenuItem share = menu.findItem(R.id.share);
			
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				
				if (share != null) {
					
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			
		} else {
			
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.progressPending) {

                updateProgressState();
            }

		} else {

			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// Ends with AndromoActivity's three-argument overload instead of the standard one.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	/**
	 * True for a non-null URL that differs from lastBadHtml; null never counts as new.
	 */
	private boolean isNewBadHtml(String badHtmlUrl) {
		
		return badHtmlUrl != null && !badHtmlUrl.equals(lastBadHtml);
	}
	
	private static boolean isUrlEqual;
	
	/**
	 * Keeps the text in statusText so it survives recreation, and looks up the title view lazily.
	 */
	private void setTrackTitle(String title) {
		
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView)
			findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(title);
	}
	
	private void setCurrentTime(String time) {
		
		if (currentTimeView == null)
			currentTimeView = (TextView)
			findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * The goto item is visible only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem item = menu.findItem(R.id.goto_current_track);
		
		if (item != null) {
			
			boolean visible = false;
			
			if (playlist != null &&
					audioService != null) {
				
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				
				int index = playlist.getCurrentIndex();
				
				visible = samePlaylist && index != -1;
			}
			
			item.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		// The item id carries the track index set in populateContextMenu and the group id carries
		// the action; -1 is left to super.
		int index = menuItem.getItemId();
		
		if (index == -1)
			return super.onContextItemSelected(menuItem);

        AudioItem item;
        Intent intent;

		switch (menuItem.getGroupId()) {
			
			// Groups 1 to 3 go straight to the storage permission step when system settings are
			// writable, otherwise they ask for write-settings access first; both record the kind
			// and index.
			case 1:
				
				if (ringtonePermissionPending) {
					if (canWriteSettings())
						this.requestRingtonePermission(1, index);
					else
						this.requestWriteSettingsPermission(1, index);
				}
				
				break;
				
			case 2:
				
				if (notificationPermissionPending) {
					if (canWriteSettings())
						this.requestRingtonePermission(2, index);
					else
						this.requestWriteSettingsPermission(2, index);
				}
				
				break;
				
			case 3:
				
				if (alarmPermissionPending) {
					if (canWriteSettings())
						this.requestRingtonePermission(3, index);
					else
						this.requestWriteSettingsPermission(3, index);
				}
				
				break;
				
			case 4:
				
				// Builds the share text for the pressed row with formatTrackLabel, falling back to
				// the app name for empty text.
				if (!shareEnabled)
					break;
				
				Intent share = null;
				
				if (playlist != null) {
					
					item = playlist.getItem(index);
					
					if (item != null) {

                        String url = formatTrackLabel(item);

                        if (url.length() == 0)
							url = this.getString(R.string.listening_to,
									AppUtils.getAppName(this, swatchColor));
						
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, url);

                    } else {

                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }

                } else {

                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
				
				if (share != null)
					startActivity(share);
				
				break;
				
			case 6:
				
				if (playlist == null)
					break;
				
				item = playlist.getItem(index);
				
				if (item != null) {

                    // Storing the item before showDialog lets onPrepareDialog start the fetch for
                    // it.
                    pendingItem = item;

                    this.showDialog(TRACK_INFO_DIALOG_GETTING_INFO);
                }
				
				break;
			
			case 11:
				
				if (playlist == null)
					break;
					
				item = playlist.getItem(index);
				
				// Local items and live streams cannot be downloaded, so nothing happens for them.
				if (item == null ||
						!item.isRemote() ||
						item.type.isLiveStream())
					break;  // We can't or shouldn't do anything
				
				// A fresh request code keeps this PendingIntent distinct from earlier ones; it is
				// handed to the cache service with autoplay true.
				int requestCode = RequestCodes.next();
				
				PendingIntent pendingIntent =
						Podcast30628.createPendingPlayIntent(this,
								playlist, index, item.title, requestCode);
				
				if (pendingIntent == null) {
					
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();

					break;
				}

                // Without a bound cache service the same request goes as a DOWNLOAD intent,
                // carrying uri, autoplay flag and play intent as extras.
                if (audioCacheService == null) {

                    intent = new Intent(
                            "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",
                            item.uri);

                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY",
                            true);

                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",
                            pendingIntent);

                    this.startService(intent);

                } else {

                    audioCacheService.startDownload(item.uri,
                            false, true, pendingIntent);
                }
                
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast30628");
				
				break;
				
			case 12:
				
				if (playlist == null)
					break;
				
				item = playlist.getItem(index);

                // Download only: the same checks as group 11, but with autoplay false and no play
                // intent.
                if (item != null && item.isRemote() &&
                		!item.type.isLiveStream()) {

                    if (audioCacheService == null) {

                        intent = new Intent(
                                "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",
                                item.uri);

                        intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY",
                                false);

                        this.startService(intent);

                    } else {

                        audioCacheService.downloadFile(item.uri,
                                false);
                    }
                }
				
				break;
				
			case 13:
				
				if (playlist != null &&
						audioCacheService != null) {
					
					item = playlist.getItem(index);
					
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				
				break;

            // Stream (14) and play (15) both go through playTrack.
            case 14:

            case 15:
				
				playTrack(index);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast30628");
				
				break;
				
			// Pause and stop act only on the current item of this playlist while the service holds
			// it.
			case 16:
				
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(
						audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {

                    audioService.playerType = 2;
					audioService.setActive(true);

                    intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
					
					startService(intent);
				}
				
				break;
				
			case 17:
				
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(
						audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					
					audioService.playerType = 2;
					audioService.setActive(true);

                    intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
					
					startService(intent);
				}
				
				break;
				
			case 18:
				
				if (audioService != null &&
						playlist != null) {
					
					boolean didAction = false;
					
					// For the playing item the service seeks to 0 and the stored progress is
					// zeroed; for any other item only the stored progress is zeroed, and only when
					// the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
							audioCacheService.setItemProgress(
									playlist.getUri(index), 0);
						
						didAction = true;
						
					} else if (audioCacheService != null) {
						
						audioCacheService.setItemProgress(
								playlist.getUri(index), 0);
						
						didAction = true;
					}
					
					if (didAction) {

                        RecyclerView.Adapter adapter =
                                recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
				
				break;
				
			case 19:
				
				if (playlist == null)
					break;
				
				item = playlist.getItem(index);

                if (item != null) {

                    // When the cache service is unbound, deletion is requested with a DELETE
                    // intent carrying the uri.
                    if (audioCacheService == null) {

                        intent = new Intent(
                                "com.solneria.paraninewsongs.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",
                                item.uri);

                        this.startService(intent);

                    } else {

                        audioCacheService.deleteFile(item.uri);
                    }
                }
				
				break;

            default:
                return super.onContextItemSelected(menuItem);
        }

		return true;
	}
	
	/**
	 * Kind 1, 2 or 3 becomes RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 * Without storage permission the system request uses the kind as its request code, so
	 * onRequestPermissionsResult can map it back; with permission setAsRingtone runs at once.
	 */
	private void requestRingtonePermission(int permissionId,
		int trackIndex) {
		
		pendingRequestCode = permissionId;
		pendingTrackIndex = trackIndex;
		
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		
		int permissionResult = ContextCompat.checkSelfPermission(this,
										   permission);
		
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			
			// When a rationale is due, an own dialog explains first and its OK button starts the
			// system request; declining or cancelling clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				
				// Asynchronous prompt -> wait for callback
				
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								
								switch (which) {
									
									case DialogInterface.BUTTON_POSITIVE:
										
										ActivityCompat.requestPermissions(
												Podcast30628.this,
												new String[] {
														"android.permission.WRITE_EXTERNAL_STORAGE" },
												pendingRequestCode);
										
										break;
										
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										
										break;
								}
							}
						};
				
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				String message = getString(
						R.string.file_save_permission_request);
				
				showPermissionDialog(message, listener, cancelListener);
				
			} else {
				
				// Prompt immediately
				
				ActivityCompat.requestPermissions(this,
						new String[] { permission },
						permissionId);
			}
			
		} else {
			
			// We have permission -- continue through to a normal procedure
			
			switch (permissionId) {
				
				case 1:
					
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					
					break;
					
				case 2:
					
					setAsRingtone(trackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					
					break;
					
				case 3:
					
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					
					break;
			}
			
			// Cleared after the direct path so a later result callback cannot repeat it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Uses the stored pendingTrackIndex, since the callback carries only the request code; the
	 * pending values are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		
		switch (requestCode) {
			
			case 1:
				
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				
				break;
				
			case 2:
				
				if (grantResults.length > 0 &&
				        grantResults[0] ==
				        		PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				
				break;
				
			case 3:
				
				if (grantResults.length > 0 &&
				        grantResults[0] ==
				        		PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				
				break;
				
			default:
				
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Records the request, then offers to open the system write-settings screen for this package;
	 * the result comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int permissionId,
			int trackIndex) {
		
		pendingRequestCode = permissionId;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
							
							case DialogInterface.BUTTON_POSITIVE:
								
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								
								intent.setData(Uri.parse(
										"package:com.solneria.paraninewsongs"));
								
								startActivityForResult(intent, 50);
								
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								
								break;
						}
					}
				};
				
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		
		String message = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(message, listener, cancelListener);
	}
	
	/**
	 * Before API level 23 there is no runtime check, so writing is assumed allowed.
	 */
	private boolean canWriteSettings() {
		
		boolean canWrite = true;
		
        if (Build.VERSION.SDK_INT >= 23) {
        	
        	canWrite = Settings.System.canWrite(this);
        }
			
		return canWrite;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		switch (requestCode) {
			
		    case 50:
		    	
		    	// Returning with access granted resumes at the storage permission step with the
		    	// saved kind and index; otherwise the request is dropped.
		    	if (canWriteSettings()) {
		    		
		    		// Continue from where we left off
		    		
		    		if (pendingRequestCode != -1 &&
		    				pendingTrackIndex != -1)
		    			requestRingtonePermission(pendingRequestCode,
		    					pendingTrackIndex);
		    		
		    	} else {
		    		
		    		pendingRequestCode = -1;
		    		pendingTrackIndex = -1;
		    	}
		    	
		    	break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Playlist manager methods
	//
	////////////////////////////////////////////////////////////////////////////
	
	private void loadPlaylist(long maxAgeMillis) {
		
		// Asks the manager to load Podcast30628_playlist.json with the given age limit; the result
		// arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30628.PlaylistManager.action.LOAD",
				null, this,
				Podcast30628_PlaylistManager.class);
		
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
				"Podcast30628_playlist.json");

        intent.putExtra(
        		"com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        this.startService(intent);
	}
	
	private void savePlaylist() {
		
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30628.PlaylistManager.action.SAVE",
				null, this,
				Podcast30628_PlaylistManager.class);
		
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
				"Podcast30628_playlist.json");
		
		// Only the file name travels in the intent, so the playlist goes through the shared static
		// slot before the service starts.
		Podcast30628_PlaylistManager.setSharedPlaylist(playlist);
		
		startService(intent);
	}
	
	private void expandPlaylist() {
		
		Intent intent = new Intent(
				"com.solneria.paraninewsongs.Podcast30628.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast30628_PlaylistManager.class);
		
		// The shared playlist carries only path and modes; the track data goes to the manager as
		// resource array ids in the extras.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.path = "Podcast30628/podcast_playlist_3";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		
		expander.itemClassName =
				"com.solneria.paraninewsongs.Podcast30628_Episode";

        Podcast30628_PlaylistManager.setSharedPlaylist(expander.build());
		
		intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
		        R.array.Podcast30628_track_files);

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30628_track_titles);

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30628_track_descriptions);

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30628_track_types);

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                "Podcast30628_playlist.json");

        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra(
        		"com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        		true);
		
		startService(intent);
		
		// Shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		updateProgressState();
	}
	
	/**
	 * Enum.valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
	 * name; setRepeatMode writes it with name().
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		
		// setRepeatMode keeps the chosen mode here; OFF until one is chosen.
		return Playlist.RepeatMode.valueOf(getSharedPreferences(
				"com.solneria.paraninewsongs.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		
		if (playlist == null)
			return;
		
		// Only the local playlist changes; the message, if any, reuses one toast.
		playlist.shuffleMode = shuffleMode;
		
		if (message != null && message.length() > 0) {
			
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist and commits it to the preferences file that
	 * getSavedRepeatMode reads, so a reloaded playlist keeps it. One toast is reused, so quick
	 * taps replace its text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.solneria.paraninewsongs.SoundBoardActivity",
				MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show a toast with the playback setting
		if (message != null && message.length() > 0) {
			
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePreferences() {

        if (layoutManager == null)
            return;

        // NO_POSITION, for example with an empty list, is stored as 0.
        int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == RecyclerView.NO_POSITION) {

            listIndex = 0;
        }

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        
        if (editor == null)
            return;

        editor.putInt("listIndex", listIndex);

        // Player state and current track are stored as well, though only listIndex is read back in
        // restoreScrollPosition.
        if (playlist != null) {

            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
	}
	
	private void restoreScrollPosition() {
		
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		
		if (prefs == null)
			return;
		
		int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {

            layoutManager.scrollToPosition(listIndex);
        }
	}
	
	/**
	 * Receives the playlist manager's results; a loaded or expanded playlist is taken from the
	 * shared static slot and replaces the current one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			if ("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				
				// haveService is true only when the service is bound and holds either no playlist
				// or the same one as ours; if it is playing another list it is left untouched.
				boolean haveService = !(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Saved repeat mode and current shuffle order are read before the playlist is
				// replaced and then applied to it, so a loaded playlist keeps the user's settings.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                Playlist playlist1 = Podcast30628_PlaylistManager.
						getSharedPlaylist();

                if (playlist1 != null) {

                    playlist = playlist1;

                    // Keep these application settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // syncPlaylist copies the service's current track and state into the new
                    // playlist before the adapter shows it.
                    syncPlaylist(playlist);
				
				    setupAdapter();
				    savePlaylist();

                    if (haveService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

				    supportInvalidateOptionsMenu();
			    }
				
			} else if ("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				
				// With nothing to load, the playlist is rebuilt from resources.
				expandPlaylist();
				
			} else if ("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				
				boolean haveService = !(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                Playlist playlist1 =
                        Podcast30628_PlaylistManager.getSharedPlaylist();

                if (playlist1 != null) {

                    playlist = playlist1;

                    // Keep these application settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncPlaylist(playlist);

                    setupAdapter();

                    if (haveService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideProgressState();
				
			} else if ("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				
				// No action needed
				
			} else if ("com.solneria.paraninewsongs.Podcast30628.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				
				String status = intent.getStringExtra(
						"com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
				
				if (status == null)
					return;
				
				// PlaylistStatus.valueOf throws for a string that is not a status name; only
				// ERROR_EXPANDING changes the UI, by hiding the spinner.
				PlaylistStatus error =
						PlaylistStatus.valueOf(status);

				switch (error) {
					
				    case ERROR_EXPANDING:
					
					    hideProgressState();
					
					    break;
					
				    default:
					
					    break;
				}
			}
		}
	}
	
	/**
	 * Takes the playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		
		Playlist.ShuffleMode shuffleMode = null;
		
		if (shuffleMode == null) {
			
			if (playlist != null) {
				
				shuffleMode = playlist.shuffleMode;
				
			} else if (audioService != null) {
				
				shuffleMode = audioService.getShuffleMode();
				
			} else {
				
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Does nothing without a service or new playlist. When the service holds a different list that
	 * is not the same playlist it returns without touching it; otherwise the current track and
	 * playback state are carried over and the new playlist is installed on the service.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		
		if (audioService == null || newPlaylist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			
			Playlist.prepare();
			
			if (!servicePlaylist.matches((Object) playlist)) {
				
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				
				// Carry the service's current track over to the new playlist
				
				int index = servicePlaylist.getCurrentIndex();
				
				// The service's index is trusted only if the item there equals its current item.
				// Otherwise the current item is looked up in the new playlist, first as an item
				// and then by uri; for example uri "ep5.mp3" found at position 2 makes 2 the new
				// current index.
				if (index == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
					
					AudioItem item = audioService.getCurrentItem();
					
					if (item != null) {
						
						index = newPlaylist.indexOf(item);
						
						if (index == -1)
							index = newPlaylist.indexOfUri(item.uri);
						
					} else {
						
						index = -1;
					}
				}
				
				// An index of -1 or out of range leaves the new playlist's current index as it
				// was.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			
			newPlaylist.state = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}
	
	/**
	 * The cache entry counts only if its file name is non-empty and the path from the cache
	 * service exists on disk.
	 */
	private boolean isCachedFileOnDisk(AudioCacheService audioCacheService, String fileName) {
		
		return audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Each call cancels the task held in cacheSyncTask and starts a new one, which onStop cancels.
	 */
	private void startCacheSync() {
		
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		
		cacheSyncTask = new CacheSyncTask();

        if (cacheSyncTask != null)
	        cacheSyncTask.execute(new Void[0]);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Status changes redraw every row so download badges stay current.
			if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED"
					.equals(action) ||
					"com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				
				String fromUri = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.FROM_URI");
				
				if (fromUri != null &&
						fromUri.length() > 0 &&
						playlist != null)
					playlist.indexOfUri(fromUri);
				
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED"
					.equals(action)) {
				
				String fromUri = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.FROM_URI");
				
				// The deletion toast appears only for a uri that belongs to this playlist.
				if (fromUri != null &&
						fromUri.length() > 0 &&
						playlist != null &&
						playlist.indexOfUri(fromUri) != -1) {
					
					Toast.makeText(Podcast30628.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
				
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED"
					.equals(action)) {
				
				String filename = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.FILENAME");
				
				// A cache file reload restarts syncing when it is either the shared file or this
				// screen's own file.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
							filename.equals("Podcast30628_cache.dat"))) {
					
					startCacheSync();
					
					RecyclerView.Adapter adapter = recycler.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				
				// No action needed
				
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR"
					.equals(action)) {
				
				String message = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
				
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast30628.this, message,
							Toast.LENGTH_LONG).show();
			}
		}
	}

    ///////////////////////////////////////////////////////////////////////////
	//
	// Receivers
	//
	////////////////////////////////////////////////////////////////////////////
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Only update indicators if we're playing from this activity
			if (!Podcast30628.this.isCurrentPlaylistPlaying())
				return;
			
			if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED"
					.equals(action)) {
				
				intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
				intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				
				if (adapter != null) {
					
					// Refresh the play UI for the currently playing file
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED"
					.equals(action)) {
				
				// Position updates do nothing while progressBar is unset.
				if (progressBar == null)
					return;
				
				int seekPosition = intent.getIntExtra(
						"com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
				
				progressBar.setProgress(seekPosition);
				
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
				
			} else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				
				// No action needed

			} else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED"
					.equals(action)) {
				
				// No action needed
				
			} else if ("com.solneria.paraninewsongs.broadcast.ERROR"
					.equals(action)) {
				
				// Playback errors replace the track title text, which also saves them in
				// statusText.
				String errorMessage = intent.getStringExtra(
						"com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	/**
	 * Receives both ringtone results and takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				
			} else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR"
					.equals(action)) {
				
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Playback methods
	//
	////////////////////////////////////////////////////////////////////////////
	
	private void playTrack(int index) {
		
		// The current index is moved before any checks, so it changes even when nothing is played.
		if (playlist != null)
		    playlist.setCurrentIndex(index);
		
		PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
		AudioItem item = null;
			
		if (adapter != null) {
			
			item = (AudioItem) adapter.getItem(index);
		}
		
		// No play when the adapter has no item at that index or the service is unbound.
		if (item == null || audioService == null)
			return;
		
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		
		Intent intent = new Intent(audioService.getPlayAction(),
								   null, this,
                                audioService.getClass());
		
		intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
		
		if (audioCacheService != null) {
			
			int progress = audioCacheService.getCachedSize(item.uri);
			
			// A cached value of 0 or more is sent as SEEK_TO, so playback resumes where progress
			// was saved; rewind sets it to 0.
			if (progress >= 0)
				intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO",
						progress);
		}

        startService(intent);
		
		titleView = null;
		
		// If the service was not bound, the same PLAY intent is used to bind it.
		if (!audioServiceBound) {
			
			audioBindRequested = true;
			
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, item found, not a live
	 * stream, the phone check for ringtones; then SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		
		if (!isExternalStorageMounted()) {
			
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type));
			
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			
			return;
		}
		
		AudioItem item = null;
		
		if (playlist != null) {
			
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			
		} else {
			
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();

            return;
		}
		
		if (item == null) {
			
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			
			return;
		}
		
		if (item.type.isLiveStream()) {
			
			String message = getString(
					R.string.unable_to_set_live_stream, ringtoneTypeName(type));
			
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			
			return;
		}
		
		// A ringtone is refused when isNonCellular() is false, that is when a telephony manager
		// exists and reports PHONE_TYPE_NONE; notification and alarm sounds skip this check.
		if (!isNonCellular() &&
		    type == RingtoneManager.TYPE_RINGTONE) {
			
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		
		intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM",
				item);
		
		intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		
		intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE",
				type);
		
		startService(intent);
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		
		int nameId;
		
		switch (ringtoneType) {
			
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " +
						String.valueOf(ringtoneType));
		}
		
		return this.getString(nameId);
	}
	
	private boolean isNonCellular() {
		
		TelephonyManager telephonyManager =
				(TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		
		// True when no telephony manager is returned or the phone type is anything other than
		// NONE, such as GSM or CDMA.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		
		return Environment.MEDIA_MOUNTED.equals(Environment.
				getExternalStorageState());
	}
	
	/**
	 * Runs off the main thread, reconciling each playlist item's cache entry with disk and
	 * playback and returning true when anything changed so onPostExecute redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean result = false;
			// The service reference is copied once, so onStop clearing the field does not affect
			// this run; the loops also stop when cancelled.
			final AudioCacheService audioCacheService = Podcast30628.this.audioCacheService;
			
			if (playlist != null && audioCacheService != null) {
				
				boolean keepCached = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				
				// With the service bound, play states are also updated; without it only pinning
				// and DOWNLOADED entries are checked.
				if (audioService != null) {
					
					boolean hasSamePlaylist =
							playlist.isSamePlaylist(
									audioService.getPlaylist());
					
					// When the service is on another playlist, playingItem is AudioItem.empty(),
					// and hasSamePlaylist stays false for every item.
					AudioItem playingItem =
							hasSamePlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = playlist.size();
					
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						
						AudioItem item = playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.uri;
						
						boolean isPlayingItem = item.isSameAs(playingItem);
						
						if (audioCacheService.isItemCached(uri)) {
							
							CacheItem cacheItem =
									audioCacheService.getCacheItem(uri);
							
							// A pinned entry is unpinned when external storage is unavailable or
							// its file is gone.
							if (cacheItem.pinned) {
								
								if (!(keepCached &&
										isCachedFileOnDisk(audioCacheService, cacheItem.fileName))) {
									
									audioCacheService.setItemPinned(uri, false);
									
									result = true;
								}
								
							} else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
								
								// A DOWNLOADED entry is pinned when its file is on disk and
								// storage is available, and reset to NONE otherwise; for example,
								// a missing file turns DOWNLOADED into NONE.
								if (keepCached &&
										isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
									
									audioCacheService.setItemPinned(uri, true);
									
								} else {
									
									audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								}
								
								result = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							
							// Queued remote, non-live items start downloading when downloads are
							// allowed.
							if (autoDownload &&
									cacheState == CacheItem.CacheState.QUEUED) {
								
								if (item.isRemote() &&
										!item.type.isLiveStream()) {
									
									audioCacheService.downloadFile(
                                            item.uri, false);
								}
								
							} else if ((cacheState ==
									CacheItem.CacheState.PLAYING ||
									   cacheState ==
									           CacheItem.CacheState.STREAMING) &&
									(!hasSamePlaylist || !isPlayingItem)) {
								
								// A PLAYING or STREAMING entry that is not the service's current
								// item is set to STOPPED.
								audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.STOPPED);
								
								result = true;
							}
						}
						
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused; any other state leaves it and does not count as a
						// change.
						if (hasSamePlaylist && isPlayingItem) {
							
							if (audioService.isPlaying()) {
								
								if (audioService.isStreaming())
									audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
								else
									audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								
							} else if (audioService.isPaused()) {
								
								audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								
							} else
								continue;
							
							result = true;
						}
					}
					
				} else {
					
					int itemCount = playlist.size();
					
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						
						AudioItem item = playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.uri;
						
						if (audioCacheService.isItemCached(uri)) {
							
							CacheItem cacheItem =
									audioCacheService.getCacheItem(uri);
							
							if (cacheItem.pinned) {
								
								if (keepCached &&
										isCachedFileOnDisk(audioCacheService, cacheItem.fileName))
									continue;
								
								audioCacheService.setItemPinned(uri, false);
								
							} else {
								
								if (cacheItem.state !=
										CacheItem.CacheState.DOWNLOADED)
									continue;
								
								if (keepCached &&
										isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
									
									audioCacheService.setItemPinned(uri, true);
									
								} else
								    audioCacheService.setItemStatus(uri,
										    CacheItem.CacheState.NONE);
							}
							
							result = true;
						}
					}
				}
				
			}
			
			return result;
		}
			
		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or unchanged result leaves the rows alone.
			if (!isCancelled() && result && recycler != null) {

				RecyclerView.Adapter adapter =
						recycler.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

        @Override
		protected void onCancelled() {
		}
	}
}
