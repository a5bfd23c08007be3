/*
 * Shows one episode of a podcast playlist and drives its playback and offline download through two
 * bound services: AudioService plays tracks, and AudioCacheService keeps downloaded files,
 * per-item states and saved positions. onStart loads the shared playlist, shows the track given by
 * the saved index or the intent, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them. The service callbacks and
 * receivers all feed the same helpers (showTrack, syncWithService, updatePlaybackState,
 * updateOptionsMenu, updateStatusText), which redraw the seekbar, play/pause buttons, status line
 * and menu items. The playlist and trackIndex fields decide which track every check and action
 * applies to.
 */
package com.solneria.paraninewsongs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Podcast detail activity for a single Podcast30763 episode.
 * Shows the track info, playback controls and the embedded seekbar.
 */
public class Podcast30763_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by every instance. onPrepareOptionsMenu hides Download, Cancel and
	 * Delete while it is false, and onCreateContextMenu adds its two download entries only while
	 * it is true.
	 */
	private static boolean downloadMenuEnabled;
	
	// Id of the owning podcast activity
	int podcastId = -1;
	// Index of the shown track in the playlist
	private int trackIndex = -1;
	
	// Whether the share button should be shown in the toolbar
	private boolean shareEnabled = false;
	
	// Default play mode (stream or download)
	private PlayerType playMode = PlayerType.STREAM; 

	// Toolbar background color for custom theming
	private int toolbarColor;	
	// Color for icons and text, set by theming
	private int tintColor = 0xdfffffff;
	
	// UI elements for status and progress
	private TextView statusText;
	/**
	 * Looked up lazily by updateDownloadProgress and hideDownloadProgress, the only two methods
	 * that change its visibility.
	 */
	private ProgressBar downloadProgress;
	
	// Embedded seekbar and playback time labels
	private SeekBar seekBar;
	/**
	 * Filled lazily by setCurrentTime; the blink timer, stopBlink and onStop act on it only after
	 * that lookup has happened.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	
	// Playback control buttons and container
	private ImageButton playButton;
	/**
	 * setPlayPauseVisibility keeps this and playButton opposite: pause is visible only while the
	 * service plays the shown track.
	 */
	private ImageButton pauseButton;
	/**
	 * Container of both buttons; its click listener is swapped between the play and pause
	 * listeners so a tap anywhere on it matches the button shown.
	 */
	private View buttonsView;

	// Toolbar menu item for "Go to Current Track"
	private MenuItem gotoItem;
	// Menu items for download, cancel download, and delete
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// Broadcast manager for local events
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by every instance; isParentReachable hands it this activity and the "material" key.
	 */
	private static AndromoActivity.ActivityThemeChecker navigationHelper = new AndromoActivity.ActivityThemeChecker();
	
	// Context menu item ids
	private static final int MENU_CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CONTEXTMENU_DOWNLOAD = 12;
	private static final int MENU_CONTEXTMENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CONTEXTMENU_STREAM_PLAY_WITHOUT_DOWNLOADING = 14;
	private static final int MENU_CONTEXTMENU_PLAY = 15;
	private static final int MENU_CONTEXTMENU_PAUSE = 16;
	private static final int MENU_CONTEXTMENU_STOP = 17;
	private static final int MENU_CONTEXTMENU_REWIND = 18;
	private static final int MENU_CONTEXTMENU_DELETE = 19;
	
	// Saved instance key for the current index
	private static final String TRACK = "Track";
	
    /**
     * Delay in milliseconds between progressUpdater runs, so the elapsed time refreshes once a
     * second while playing.
     */
    private static final long SEEKBAR_UPDATE = 1000L;
    /**
     * Shown for a position or duration that is zero or below, and after a reset or rewind.
     */
    private static final String NULL_TIME = "0:00";
	
    @Override
    protected boolean isParentReachable() {
    	return navigationHelper.isReachable(this, "material");
    }
	
    @Override
    public String[] getParentClassNamesArray() {
    	// The parent activity class names come from a string array resource rather than code.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// This activity is the detail view for an item
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		// This layout holds the music_controls stub that onCreate replaces with the episode
		// controls.
		setContentView(R.layout.audio_episode_main);
	}
	
	// Visibility state of the blinking elapsed time label
	private boolean blinkVisible;

	// Playback and download state for selected track
	private Playlist playlist;
	/**
	 * True only after onServiceConnected received a live service; onStop and onServiceDisconnected
	 * clear it.
	 */
	private boolean audioServiceBound;
	private AudioService audioService;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();	
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind twice before
	 * the connection arrives and onStop still unbinds a connection that is on its way.
	 */
	private boolean audioBindPending;
	
	/**
	 * Each receiver is null while unregistered; onStart creates and registers it only when null,
	 * and onStop unregisters and clears it, so none is registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	
	// AudioCache service state
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver cacheReceiver;
	
	// Handler for delayed UI updates
	private final Handler handler = new Handler();
	
	// Completes UI once AudioService binds and restores playback status display
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder hands out the service through serviceReference; when that reference
			// yields null the callback returns and audioServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			// The seekbar is set up against the current playlist before the two playlists are
			// reconciled below.
			setupSeekBar();
			// With a playlist already loaded, decide whose playlist the service ends up using.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist: adopt the service's own instance, so its current index
						// and state are the ones read by later checks.
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
							&& servicePlaylist.state != AudioService.PlaybackState.Playing
							&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
						// Different playlist: hand ours over only while the service is not
						// preparing, playing or paused, so opening this screen does not replace
						// another track in progress. Player type 2 is the value the receivers
						// later require.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// The service holds no tracks, so it takes this playlist with the same player
					// type.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the menu so the goto item reflects the new pairing of playlists.
				supportInvalidateOptionsMenu();
				// Blinking resumes only when the shown track is the playlist's current one, the
				// service is paused and its current item is the same item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
				return;
			}
			// No playlist yet: adopt the service's podcast playlist if it belongs to this activity
			Playlist servicePlaylist = audioService.getPlaylist();
			// Without a playlist, the service's playlist is adopted only if it has tracks, player
			// type 2, and an owner recorded as this class, matched by full class name or by
			// containing activityName; for example a stored activityName of "Podcast30763" is
			// contained in this class name.
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				String className = Podcast30763_Episode.this.getClass().getName();
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			// With audioService null, every helper treats playback as absent:
			// isPlayingCurrentTrack and isPlayingThisPlaylist return false.
			audioService = null;
		}
	};
	
	// Controls when Download and Delete buttons are enabled
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// The flag is set even when the reference is null, so onStart will not bind again; its
			// else branch also checks the reference before using it.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file first, then calls mergeAndDeleteCache with this
				// podcast's cache file; onStart repeats the same pair when the service stays bound
				// across a restart.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteCache("Podcast30763_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Shows the cache status, then restores the saved position only when the
						// service is not on this track, because otherwise setupSeekBar and
						// progressUpdater already own the seekbar.
						updateStatus(item.uri);
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
								|| audioService.currentTrackIndex != trackIndex) {
							restoreProgress(item.uri);
						}
					}
					// Refreshes download items now that cache state can be read.
					updateOptionsMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	// Periodically refreshes the seekbar while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only while the service is playing or paused, and updates the seekbar only when
			// the service is on the shown track of this playlist.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex) {
					int position = audioService.getPosition();
					// A position of 0 or below shows NULL_TIME rather than a formatted zero.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime(NULL_TIME);
					}
				}
				// Reposts itself only while playing, so after a pause the loop stops after one
				// refresh; setupSeekBar schedules it again when playback is seen.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast30763_Episode.this.progressUpdater, SEEKBAR_UPDATE);
				}
			}
		}
	};
	
	/**
	 * Called when the activity is first created.
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // Used in onStart and onStop to register and unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	        
		setToolbarTitle(R.string.Podcast30763_activity_title);
		
		// The stub is replaced by the episode controls layout; an inflated id of -1 keeps the id
		// the inflated layout already has.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.episode_controls);
			musicStub.setInflatedId(-1);
			View musicControls = musicStub.inflate();
			if (musicControls == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		// Buttons may already have been found by setPlayPauseVisibility, hence the null checks;
		// registering them for a context menu makes a long press open onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// 1) Identify the owning podcast
		if (podcastId == -1) {
			// Index of the owning podcast activity, used only to name the analytics category in
			// showTrack.
			podcastId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30763");
		}
		
		// 2) Restore prior selection when available
		if (savedInstanceState != null) {
			// The saved index is kept even when nothing is shown yet; onStart prefers a trackIndex
			// other than -1 over the intent's, so it shows this track once the playlist is loaded.
			trackIndex = savedInstanceState.getInt(TRACK);
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// 3) Resolve track from incoming intent when needed
		if (playlist != null && trackIndex == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
	            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            playlist = Podcast30763_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
	        }
		}
		
		// The banner is loaded again in onDelayedAdLoad.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);

		// When the user hits the hardware volume buttons, control the volume of the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		// Passing -1 takes the tint from the toolbar theme; onToolbarSwatchReady may apply other
		// colors later.
		applyTint(-1);
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	// Save current position to recreate activity after an orientation change
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves -1 when no track has been shown.
		outState.putInt(TRACK, trackIndex);
	}
    
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
    @Override
	public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent lets a later onStart read TRACK_INDEX from this one.
            setIntent(intent);
            Playlist currentPlaylist = Podcast30763_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one, and a missing TRACK_INDEX
            // (-1) leaves the shown track as it is.
            if (currentPlaylist != null) {
            	playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
    			showTrack(trackIndex);
            }
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	// References are kept so updateOptionsMenu and updateGotoButton can toggle visibility
    	// between menu preparations.
    	gotoItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	if (shareEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (shareItem != null) {
    				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
    	} else {
    		// Without sharing enabled, the share item is removed from the inflated menu.
    		menu.removeItem(R.id.share);
    	}
    	// Hands the inflater to the base class overload with true.
    	return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Goto is visible when our playlist is the service's, it has a current index, and that
    	// index is not the shown one; for example the service on index 3 while showing index 1
    	// makes it visible, while showing 3 hides it.
    	if (gotoItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();
    			gotoItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
    		} else {
    			gotoItem.setVisible(false);
    		}
    	}
    	// An item counts as downloadable when remote and absent from the cache; Download also
    	// needs canDownload, Cancel needs a QUEUED or DOWNLOADING status, and Delete only needs a
    	// cache entry. For example a remote item in state QUEUED hides Download and shows Cancel.
    	if (downloadMenuEnabled && audioCacheService != null && playlist != null) {
    		String uri = getCurrentUri();
    		AudioItem item = playlist.getItem(trackIndex);
    		boolean downloadable = item != null && item.isRemote() && !audioCacheService.hasCacheEntry(uri);
    		if (downloadItem != null) {
    			downloadItem.setVisible(downloadable && canDownload(uri));
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(item != null && audioCacheService.hasCacheEntry(getCurrentUri()));
    		}
    	} else {
    		if (downloadItem != null) {
    			downloadItem.setVisible(false);
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(false);
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(false);
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	// Cases that return handle the item themselves; preferences and share break out of the
    	// switch to startActivity at the end.
    	switch (item.getItemId()) {
    		case R.id.cancel_download:
    			if (audioCacheService != null) {
    				// Cancel does nothing while the cache service is not bound.
    				audioCacheService.cancelDownload(getCurrentUri());
    			}
    			return true;
    		case R.id.delete:
    			// Without a bound cache service, delete and download go out as start intents for
    			// the service carrying the uri, so they still run.
    			if (audioCacheService != null) {
    				audioCacheService.deleteFile(getCurrentUri());
    			} else {
    				Intent deleteIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    				deleteIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
    				startService(deleteIntent);
    			}
    			return true;
    		case R.id.download:
    			if (audioCacheService != null) {
    				// The menu download passes false, and the start-intent form sends AUTOPLAY
    				// false, so the file is not played when done.
    				audioCacheService.downloadFile(getCurrentUri(), false);
    			} else {
    				Intent downloadIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				downloadIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
    				downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
    				startService(downloadIntent);
    			}
    			return true;
    		// Jumps to the playlist's current index, or toasts when there is no current track or
    		// no playlist.
    		case R.id.goto_current_track: {
    			int messageId;
    			if (playlist != null) {
    				int currentIndex = playlist.getCurrentIndex();
    				if (currentIndex != -1) {
    					showTrack(currentIndex);
    					return true;
    				}
    				messageId = R.string.no_current_track;
    			} else {
    				messageId = R.string.error_no_playlist;
    			}
    			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    			return true;
    		}
    		case R.id.preferences:
    			intent = new Intent(this, PodcastPreferences.class);
    			break;
    		case R.id.rewind:
    			// Acts only when the service plays our playlist; the saved progress reset is for
    			// the playlist's current item, which may not be the shown one, and the seekbar
    			// resets only when the shown track is the one playing.
    			if (isPlayingThisPlaylist()) {
    				audioService.seekTo(0);
    				if (audioCacheService != null && playlist != null) {
    					AudioItem currentItem = playlist.getCurrentItem();
    					if (currentItem != null) {
    						audioCacheService.setItemProgress(currentItem.uri, 0);
    					}
    				}
    				if (getSeekBar() != null && isPlayingCurrentTrack()) {
    					seekBar.setProgress(0);
    					setCurrentTime(NULL_TIME);
    				}
    			}
    			return true;
    		case R.id.share: {
    			// Worked example: title "Ep" with artist "A", album "B" and a parsable date gives
    			// "Ep (A, B, <date>)"; album only gives "Ep (B)"; none of the three leaves "Ep". A
    			// date that DateParser cannot parse is left out.
    			String shareText = "";
    			String text = getTitle().toString();
    			if (playlist != null) {
    				AudioItem currentItem = playlist.getItem(trackIndex);
    				if (currentItem != null) {
    					String title = currentItem.title;
    					String artist = currentItem.artist;
    					String album = currentItem.album;
    					String pubDate = currentItem.date;
    					boolean hasArtist = artist != null && artist.length() > 0;
    					boolean hasAlbum = album != null && album.length() > 0;
    					boolean hasDate = pubDate != null && pubDate.length() > 0;
    					if (hasArtist || hasAlbum || hasDate) {
    						String details = title + " (";
    						if (hasArtist) {
    							details = details + artist;
    							if (hasAlbum) {
    								details = details + ", " + album;
    							}
    							if (hasDate) {
    								Date date = DateParser.parse(pubDate);
    								if (date != null) {
    									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    								}
    							}
    						} else if (hasAlbum) {
    							details = details + album;
    							if (hasDate) {
    								Date date = DateParser.parse(pubDate);
    								if (date != null) {
    									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    								}
    							}
    						} else if (hasDate) {
    							Date date = DateParser.parse(pubDate);
    							if (date != null) {
    								details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    							}
    						}
    						title = details + ")";
    					}
    					// The item's uri follows the title after a space.
    					shareText = title + " " + currentItem.uri;
    				}
    				// With a playlist but no item at trackIndex, the shared text is the empty
    				// shareText; with no playlist it is the activity title.
    				text = shareText;
    			}
    			intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			// The text is wrapped in the listening_to string resource.
    			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
    			break;
    		}
    		case R.id.stop:
    			if (isPlayingThisPlaylist()) {
    				// Stop is sent only when the service plays our playlist, whichever track that
    				// is.
    				startService(new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class));
    			}
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    	startActivity(intent);
    	return true;
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		// Reloads the banner after the base class has run its delayed load.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
    
	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast30763_activity_title);
	}
    
    // ========================================== Playback and Playlists ====================================================
    
	final class PlayClickListener implements View.OnClickListener {
	
		@Override
		public void onClick(View v) {
			// playMode is read from PodcastPreferences in each onStart.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast30763");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	// Processes progress, state changes, track changes, and errors
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Any mismatch (other player type, no playlist, no track, the shown track not current,
			// or a different item) shows this screen as idle; otherwise the state is applied and,
			// when Playing, the goto item is refreshed.
			if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
				final int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
				final AudioItem track = (AudioItem) intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");
				if (playerType != 2 || playlist == null || track == null || playlist.getCurrentIndex() != trackIndex || !track.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					setPlayPauseVisibility(false);
					stopBlink();
				} else {
					updatePlaybackState(AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoButton();
					}
				}
			} else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
				// Ignored unless the uri is the shown track's; a null or empty uri never matches.
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(uri, position); //keep service synced with position
					}
				}
			} else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now-playing text
			} else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while it plays our playlist, so this
				// screen tracks an automatic advance.
				int trackIndex = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast30763_Episode.this.trackIndex && isPlayingThisPlaylist()) {
					showTrack(trackIndex);
				}
			} else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
				// The error label appears only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
        
	// Updates buttons as audio cache reports changes
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
				// Reacts to either cache file name, since both are used when the cache service
				// connects.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30763_cache.dat"))) {
					updateOptionsMenu();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				// This and the later per-uri branches ignore events that do not name the shown
				// track.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateOptionsMenu();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Hides the progress bar, refreshes the menu, shows DOWNLOADED and stores the
					// state through updateCacheState, which also stores the position when this
					// track is playing.
					hideDownloadProgress();
					updateOptionsMenu();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);
					updateCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms, then gives way to the playback state
					// when playing or paused, else to the cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					// Refresh the status after a delay
			    	if (handler != null) {
			    		handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getItemStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									updateStatusText(audioCacheService.getItemStatus(getCurrentUri()));
								}
								updateOptionsMenu();
							}
			    		}, 4500L);
					}
					Toast.makeText(Podcast30763_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateOptionsMenu();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A non-empty message is shown inside the error_message string; otherwise the
					// generic ERROR label is used.
					String msg = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					updateOptionsMenu();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					// The status extra is the name of a CacheState constant, mapped back with
					// valueOf.
					String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
					if (state != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(state);
						updateStatusText(status);
						updateOptionsMenu();
					}
				}
			}
		}
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
    	// Setup the menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Setup menu items 
		if (audioCacheService != null && playlist != null) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			// Remote item not yet cached: offers download entries, cancel, stream, pause and stop
			// as the state allows, but no plain Play entry.
			if (currentTrack != null && currentTrack.isRemote() && !audioCacheService.hasCacheEntry(getCurrentUri())) {
				if (downloadMenuEnabled && canDownload(getCurrentUri())) {
		    		addMenuItem(menu, MENU_CONTEXTMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		    		addMenuItem(menu, MENU_CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
		    		addMenuItem(menu, MENU_CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				if (audioCacheService != null) {
					final CacheItem.CacheState status = audioCacheService.getItemStatus(getCurrentUri());
					// Streaming is offered unless the status is STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED; for example QUEUED offers both Cancel and
					// Stream.
					canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, MENU_CONTEXTMENU_STREAM_PLAY_WITHOUT_DOWNLOADING, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// With audioService null, isPlayingCurrentTrack is false, so the condition
					// short-circuits and Play is always added.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
			    		addMenuItem(menu, MENU_CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
			    		addMenuItem(menu, MENU_CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered whenever the seekbar shows progress; the handler then checks that
			// our playlist is playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasCacheEntry(getCurrentUri())) {
	    		addMenuItem(menu, MENU_CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
			}

		} //fi audioCacheService != null
    }
    
	// Adds a context menu item unless it is already present
    private static void addMenuItem(ContextMenu menu, int item, int stringRsrcId) {
    	// The findItem check keeps each id at most once in the menu.
    	if (menu.findItem(item) == null) {
    		menu.add(0, item, 0, stringRsrcId);
    	}
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
		// PLAY, STREAM and a started DOWNLOAD_AND_PLAY break to the analytics log at the end;
		// every other case returns directly.
		switch (menuItem.getItemId()) {
        	
        	case MENU_CONTEXTMENU_PLAY:
					startPlayback(playMode);
	            	break;
	            	
        	case MENU_CONTEXTMENU_STREAM_PLAY_WITHOUT_DOWNLOADING:
					startPlayback(PlayerType.STREAM);
	            	break;
	            	
        	case MENU_CONTEXTMENU_PAUSE:
					if (isPlayingCurrentTrack()) { //ensure we're currently playing this track
						pausePlayback();
					}
	            	return true;
	            	
        	case MENU_CONTEXTMENU_STOP:
					if (isPlayingThisPlaylist()) { //when stopping we don't need to check if playing the current item
						intent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(intent);
					}
	            	return true;
	            	
        	case MENU_CONTEXTMENU_REWIND:
        		// Same rewind steps as the options menu: seek to 0, reset the current item's saved
        		// progress, and reset the seekbar only when the shown track is playing.
        		if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							audioCacheService.setItemProgress(item.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime(NULL_TIME);
					}
        		}
            	return true;

        	case MENU_CONTEXTMENU_DOWNLOAD_AND_PLAY:
    			if (playlist != null) {
    				AudioItem currentItem = playlist.getItem(trackIndex);
    				if (currentItem != null) {
    					// Builds the pending play intent with a fresh request code and passes it
    					// to startDownload, or as AUTOPLAY_INTENT in a start intent when the cache
    					// service is not bound; with no item the case returns true without
    					// logging.
    					int requestCode = RequestCodes.next();
    					PendingIntent autoPlayIntent = Podcast30763.createPendingPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
    					if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
						} else {
							intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
		    				intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
		    				intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
		    				startService(intent);
						}
						break;
    				}
    			} // fi playlist != null
	            	return true;
        	
        	case MENU_CONTEXTMENU_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false); // download, don't resume
				} else {
					intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
					startService(intent);
				}
	            	return true;
	            	
        	case MENU_CONTEXTMENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
	            	return true;
	            	
        	case MENU_CONTEXTMENU_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				} else {
					intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
	            	return true;
    		
    		default:
    			return super.onContextItemSelected(menuItem);
		}
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast30763");
		return true;
	}
    
	// Uri of the shown track, or an empty string
	private String getCurrentUri() {
		// Returns an empty string when there is no playlist or getItem gives null for trackIndex,
		// for example while trackIndex is -1.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	// Check if the file is currently downloading
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING;
	}
	
	// Check if the file is queued or downloading
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		// True for QUEUED or DOWNLOADING; without a cache service always false.
		CacheItem.CacheState status = audioCacheService.getItemStatus(uri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}
	
	// Enable Download menu item if not downloading or downloaded
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		// False for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; any other state, for example
		// PAUSED, STREAMING or ERROR, allows a download.
		CacheItem.CacheState status = audioCacheService.getItemStatus(uri);
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}
	
	// Shows the saved position for the uri on the seekbar
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			// The value from getCachedSize goes straight onto the seekbar and time label; 0 or
			// below leaves both untouched.
			int downloadedSize = audioCacheService.getCachedSize(uri);
			if (downloadedSize > 0 && getSeekBar() != null) {
				seekBar.setProgress(downloadedSize);
				setCurrentTime(TimeFormatter.formatTime(downloadedSize));
			}
		}
	}

	private boolean isPlayingCurrentTrack() {
        // Only compares playlist and index, so it is also true while the service is paused or
        // stopped on this track.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }
    
	private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	// Whether the shown track is the playlist's current track
	private boolean isShowingCurrentTrack() {
		// Compares with the playlist's own current index, not with the service's.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	//============================================= Cache Service =======================================
     
	@Override
	public void onStart() {
		super.onStart();
		
    	// The playlist is taken from the manager only when none is held, so it survives a stop and
    	// start.
    	if (playlist == null) {
    		playlist = Podcast30763_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null) {
    		int trackIndex;
    		
    		// A trackIndex kept from saved state or an earlier start wins over the intent's
    		// TRACK_INDEX.
    		if (this.trackIndex != -1) {
    			trackIndex = this.trackIndex;
    			showTrack(trackIndex);
    		} else {
		        Intent intent = getIntent();
		        if (intent != null) {
		        	trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
		        }
    		}
    	}
		
		// Re-read on every start so a changed preference applies on return from the preferences
		// screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!audioServiceBound && !audioBindPending) {
	    	audioBindPending = true;
	    	final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, getApplicationContext(), AudioService.class);
	    	intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, BIND_AUTO_CREATE);	    	
        }
		
        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheBindPending) {
	    	cacheBindPending = true;
	    	final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Podcast30763_cache.dat");
		}
        
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            // Each filter also requires the default category on the broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (downloadReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
            	broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
            	broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        
        // Returns early until audioService is bound; onServiceConnected calls it again then.
        setupSeekBar();
	}
	
	// SeekBar helper returns a cached reference to the audio controls seekbar.
	private SeekBar getSeekBar() {
		// onStop clears seekBar, so the next call looks it up in the current views.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding, while audioCacheService still refers to the
		// service.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbinds when only pending too, releasing a connection that has not arrived yet.
		if (audioServiceBound || audioBindPending) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The blink stops with the screen; onServiceConnected starts it again while paused.
		if (blinkTimer != null) {
			// Stops blinking and leaves the elapsed time visible, in case the timer stopped while
			// it was hidden.
			blinkTimer.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
		
		// Cleared so the lazy lookups fetch them again after the next start.
		statusText = null;
		seekBar = null;
	}
	
	// Resolves a CacheItem state for the uri with a fallback value.
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState) {
		// Example: a cache status of DOWNLOADED is returned as is, while NONE, or no cache
		// service, returns the fallback such as PLAYING.
		final CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItemStatus(uri) : CacheItem.CacheState.NONE;
		return cacheState != CacheItem.CacheState.NONE ? cacheState : fallbackState;
	}

	// Applies the tint color to playback controls and text views; -1 takes it from the toolbar theme.
	private void applyTint(int color) {
		// -1 reads the text color of the toolbar theme; when that attribute resolves to 0 the
		// previous tintColor is kept.
		if (color == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
			}
		} else {
			this.tintColor = color;
		}

		// Tints seven views: the two buttons through a SRC_IN color filter and five text views
		// through their text color; title and description keep theirs.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(this.tintColor);
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setTextColor(this.tintColor);
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(this.tintColor);
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) trackText.setTextColor(this.tintColor);
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) dateText.setTextColor(this.tintColor);
	}
	
	// Reacts to dynamic toolbar updates and applies the colors.
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A bgColor of -1 leaves the backgrounds as they are, while fgColor goes to applyTint,
		// where -1 again means the theme color.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(fgColor);
	}
	
	/**
	 * Sets up the seek bar for the current track from the audio service state
	 * and attaches the seek listener.
	 */
	private void setupSeekBar() {
		// Always looks the seekbar up again; without a bound service it returns before any
		// listener is attached.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		
		// Check if we're playing the same playlist
		boolean wrongPlaylist = playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist());
		
		// Check if we're playing the correct track
		boolean wrongTrack = wrongPlaylist || audioService.currentTrackIndex != trackIndex;
		
		// Prepared and on the shown track: the maximum becomes the service's duration, progress
		// its position, and updates are scheduled while playing.
		if (audioService.isPrepared() && !wrongTrack) {
			// Set seekbar maximum to track duration
			seekBar.setMax(audioService.getDuration());
			
			// Update seekbar position and time display
			int seekPosition = audioService.getPosition();
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime(NULL_TIME);
			}
			
			// Update total time display
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : NULL_TIME);
			
			// Start periodic progress updates if playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater,
						SEEKBAR_UPDATE);
			}
		} else {
			// Not playing this track - show saved progress if available
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			
			// Otherwise the cached value is shown; without a cache service or item only the
			// progress resets and the time label stays.
			if (audioCacheService != null && audioItem != null) {
				int downloadedSize = audioCacheService.getCachedSize(audioItem.uri);
				if (downloadedSize > 0) {
					seekBar.setProgress(downloadedSize);
					setCurrentTime(TimeFormatter.formatTime(downloadedSize));
				} else {
					seekBar.setProgress(0);
					setCurrentTime(NULL_TIME);
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// Each call replaces the previous listener on the seekbar.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Handle user seeking (only when user initiates the change)
				if (fromUser && audioService != null) {
					boolean wrongPlaylist = playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist());
					boolean wrongTrack = wrongPlaylist || audioService.currentTrackIndex != trackIndex;
					
					// Only seek if we're on the correct track
					if (!wrongTrack) {
						audioService.seekTo(progress);
					}
					
					setCurrentTime(TimeFormatter.formatTime(progress));
					
					// Update cache service with new position
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(getCurrentUri(), progress);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		// Show the pause button only while playing this track
		setPlayPauseVisibility(audioService.isPlaying() && !wrongTrack);
	}

	/**
	 * Sets the elapsed time text view.
	 * 
	 * @param timeString Formatted time string to display
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}
	
	/**
	 * Sets the total time text view.
	 * 
	 * @param timeString Formatted time string to display (e.g., total duration)
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}
	
	// Sync seek bar/labels and playback button visibility with the service state.
	private void syncWithService() {
		// Nothing changes until the audio service is bound.
		if (audioService == null) {
			return;
		}
		
		// The service is on another track: this one shows as idle.
		if (!isPlayingCurrentTrack()) {
			setPlayPauseVisibility(false);
			stopBlink();
			return;
		}
		
		// Show pause button when playing, play button when paused or stopped
		setPlayPauseVisibility(audioService.isPlaying());
		
		// These branches match updatePlaybackState's for the same four states.
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		
		if (playbackState == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlink();
			updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlink();
			updateStatusText(CacheItem.CacheState.PAUSED);
			
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlink();
			
			// Show buffering message for downloadable items that aren't cached
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			// Buffering is shown only for remote items without a cache entry; cached items keep
			// their earlier status.
			if (audioItem != null && audioItem.isRemote() && 
					(audioCacheService == null || !audioCacheService.hasCacheEntry(audioItem.uri))) {
				setStatusMessage(getString(R.string.buffering));
			}
		}
	}
	
	/**
	 * Resets the seek bar progress to 0 and the current time display to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time label is reset even when the seekbar cannot be found.
		setCurrentTime(NULL_TIME);
	}
	
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlink() {
		// Does nothing until setCurrentTime has found the label; otherwise it also makes the label
		// visible again.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Timer that toggles the visibility of the elapsed time text view.
	 */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible starts false, so the first run hides the label, the second shows it,
			// and so on while the timer runs.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE
				);
				
				// Toggle state for next iteration
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Processes download progress and completion events for Podcast30763 episodes
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				// Progress for any other uri is ignored.
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					final long progressValue = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0L);
					final long totalValue = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0L);
					
					// With a known total both the message and the progress bar update; an unknown
					// total of 0 only updates the message and leaves the bar as it was.
					if (totalValue > 0L) {
						String template = context.getString(R.string.downloading_x_of_y_bytesize);
						setStatusMessage(TimeFormatter.formatProgress(context, progressValue, totalValue, template));
						updateDownloadProgress(
								TimeFormatter.toProgressValue(progressValue),
								TimeFormatter.toProgressValue(totalValue)
						);
					} else {
						// Unknown total
						String template = context.getString(R.string.downloading_x_bytesize);
						setStatusMessage(TimeFormatter.formatProgress(context, progressValue, template));
					}
					
					// Refreshed on each progress event so Download and Cancel follow the status.
					updateOptionsMenu();
				}			
			} else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					// Both cancellation and error hide the progress bar.
					hideDownloadProgress();
					updateOptionsMenu();
				}
			} else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				final String hasUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (hasUri != null && hasUri.length() > 0 && hasUri.equals(getCurrentUri())) {
					String msg = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
		}
	}
	
	/**
	 * Sets the progress bar maximum and current progress, and shows it
	 * until the download is complete.
	 * 
	 * @param progress Current download progress
	 * @param max Maximum download size
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// Visible while progress is below max: 40 of 100 shows the bar, 100 of 100 or 0 of 0
			// hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	// Hides the download progress bar
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Updates the playback display for a state reported by the audio service.
	 * 
	 * @param state Current playback state from AudioService
	 */
	private void updatePlaybackState(AudioService.PlaybackState state) {
		// Only Playing shows pause; Preparing, Paused and Stopped show play.
		setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
		
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlink();
			updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			updateStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			
			// Show buffering message for downloadable items that aren't cached
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioItem != null && audioItem.isRemote() && 
					(audioCacheService == null || !audioCacheService.hasCacheEntry(audioItem.uri))) {
				setStatusMessage(getString(R.string.buffering));
			}
		}
	}
	
	/**
	 * Shows either the play button or pause button based on playback state.
	 * Also sets the click listener of the buttons container.
	 * 
	 * @param isPlaying true to show pause button, false to show play button
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
        if (buttonsView != null) {
            // The container's click listener follows the button being shown.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Shows an arbitrary message in the status text view.
	 * 
	 * @param message Message to display (e.g., error or confirmation message)
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Updates the status text view based on cache state.
	 * STOPPED and READY clear the text.
	 * 
	 * @param cacheState Current cache state for the item
	 */
	private void updateStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		// Labels come from the state's getLabel.
		if (statusText != null) {
			if (cacheState != CacheItem.CacheState.STOPPED && 
					cacheState != CacheItem.CacheState.READY) {
				statusText.setText(cacheState.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}
	
	// Shows the cache status of the uri
	private void updateStatus(String uri) {
		// Without a cache service the status text is left as it is.
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getItemStatus(uri));
		}
	}
	
	// Shows the "Go to Current Track" item while another track of this playlist is playing
	private void updateGotoButton() {
		if (gotoItem != null) {
			// Changes visibility and rebuilds the menu only when the value differs, so repeated
			// Playing broadcasts do not invalidate the menu each time.
			boolean visible = gotoItem.isVisible();
			boolean show = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isShowingCurrentTrack();
			if (visible != show) {
				gotoItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	// Updates download, cancel and delete menu items from the cache state
	private void updateOptionsMenu() {
		// Edits the held items directly; Cancel here depends on DOWNLOADING alone, and the
		// invalidate runs onPrepareOptionsMenu, whose rules then set the final visibility.
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.hasCacheEntry(uri);
			if (downloadItem != null) {
				boolean show = downloadable && canDownload(uri);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean show = downloadable && isDownloading(uri);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean show = item != null && audioCacheService.hasCacheEntry(getCurrentUri());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Starts playback of the shown track based on caching status and play mode.
	 */
	private void startPlayback(PlayerType playMode) { 
		// Nothing happens without a playlist or with an index the playlist rejects.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) { // check if we have playlist and current index
			return;
		}
		
		// The playlist is pushed to the service and marked active before a path is chosen, so the
		// TRACK_INDEX sent later refers to this playlist.
		if (audioService != null) { // set playlist for audioService in case it differs
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		
		// ========== Local file: play immediately ==========
		
		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			// Local files and assets play at once from the seekbar position, which is also stored
			// as the item's progress.
			final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
			int pendingPosition = getSeekPosition();
			intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", pendingPosition); // Pass resume position
			
			if (audioCacheService != null) {
				audioCacheService.setItemProgress(audioItem.uri, pendingPosition);
			}
			
			updateStatusText(CacheItem.CacheState.PLAYING);
			
			startPlaybackService(intent);
			return;
		}
		
		// Only streamable, downloadable items go further
		if (audioItem.isLiveStream() || !audioItem.isRemote()) {
			return;
		}
		
		if (audioCacheService != null) {
			
			// Each PLAY path sends the track index, player type 2 and the seekbar position as
			// SEEK_TO.
			if (audioCacheService.hasCacheEntry(audioItem.uri)) { // play from cache
				
				final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
				int pendingPosition = getSeekPosition();
				intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", pendingPosition); // Pass resume position
				
				audioCacheService.setItemProgress(audioItem.uri, pendingPosition);
				
				// Label is STREAMING only if the service is already on this file and streaming;
				// otherwise PLAYING.
				CacheItem.CacheState statusState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
				updateStatusText(statusState);
				
				startPlaybackService(intent);
				return;
				
			} else if (playMode == PlayerType.STREAM) { // if file isn't downloaded and we're in stream mode
				
				final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
				int pendingPosition = getSeekPosition();
				intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", pendingPosition); // Pass resume position
				
				audioCacheService.setItemProgress(audioItem.uri, pendingPosition);
				
				// The reverse test: PLAYING only if the service already plays this file locally;
				// otherwise STREAMING.
				CacheItem.CacheState statusState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
				updateStatusText(statusState);
				
				startPlaybackService(intent);
				return;
				
			} else { // recheck if we can download file (not downloading or downloaded)
				// Download mode: nothing happens when canDownload is false, for example when
				// already queued; otherwise the position is stored and downloadFile is called with
				// true, where a false return shows a toast.
				if (canDownload(audioItem.uri)) {
					String fileUri = audioItem.uri;
					
					if (fileUri != null && fileUri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setItemProgress(audioItem.uri, getSeekPosition());
							
							if (!audioCacheService.downloadFile(fileUri, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			
		} else {
			// Remote playback needs the cache service, so without it only a toast appears.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}
	
	// Starts the audio service for playback
	private void startPlaybackService(Intent intent) {
		// Started before binding so the service keeps playing after unbinding; binds when not
		// bound yet, else refreshes the seekbar at once.
		startService(intent);
		
		if (!audioServiceBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * Gets the seek position to resume playback from.
	 * 
	 * @return Current seek bar position, or 0 if not available
	 */
	private int getSeekPosition() {
		// The seekbar progress is the resume point: progress 30000 is sent as SEEK_TO 30000.
		int timeToSeek = 0;
		
		if (getSeekBar() != null) {
			timeToSeek = seekBar.getProgress();
		}
		
		return timeToSeek;
	}
	
	// Whether the uri is the shown track's uri
	private boolean isCurrentFile(String uri) {
		// An empty getCurrentUri never matches, since the uri must be non-empty.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	// Cache state of the uri, or NONE without a cache service
	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getItemStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	// Updates the cache service state for the given URI, with the playback position when known.
	private void updateCacheState(String uri, CacheItem.CacheState state) {
		if (uri != null && audioCacheService != null && playlist != null) {
			// -1 marks "no service" or another track. In that case only the state is stored, and the
			// saved position is left as it was.
			int pendingPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
			// Stores the position along with the state only when the service is on this track.
			if (pendingPosition != -1) {
				audioCacheService.setItemProgressStatus(uri, pendingPosition, state);
			} else {
				audioCacheService.setItemStatus(uri, state);
			}
		}
	}
	
	/**
	 * Shows a specific track from the playlist.
	 * 
	 * @param index Index of the track to show in the playlist
	 */
	private void showTrack(int index) {
		// No playlist or no item at index leaves the screen and trackIndex unchanged.
		if (playlist == null) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) {
			return;
		}
		
		// trackIndex changes only once the item is known to exist.
		trackIndex = index;
		
		String title = audioItem.title;
		String description = audioItem.description;
		
		// Convert the date string to relative time 
		String date = "";
		// The date shows relative to now; an unparsable date is shown raw, and an empty date hides
		// the view.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date d = DateParser.parse(audioItem.date);
			Date now = new Date();
			
			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(
						d.getTime(),
						now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE |
						DateUtils.FORMAT_ABBREV_MONTH
				).toString();
			} else {
				// Fall back to raw date if parsing fails
				date = audioItem.date;
			}
		}
		
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		
		TextView trackView = (TextView) findViewById(R.id.track_text);
		
		// Example: index 2 in a 10-track playlist passes 3 and 10 to the x_of_y string.
		if (trackIndex != -1 && playlist != null) {
			// Format as "X of Y" to show position in playlist
			String labelText = getString(R.string.x_of_y, 
					trackIndex+1,
					playlist.size()
			);
			
			if (trackView != null) {
				trackView.setText(labelText);
				trackView.setVisibility(View.VISIBLE);
			}
			
		} else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}
		
		TextView dateView = (TextView) findViewById(R.id.date_text);
		
		if (date != null && date.length() > 0) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
			
		} else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		
		// Show description or fallback message if not available
		if (descriptionView != null) {
			// A null description shows no_description; an empty one is shown as it is.
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);
		}
		
		// Artist line is shown only if an artist is provided
		TextView artistHead = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHead != null) artistHead.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}
		
		updateStatus(audioItem.uri);
		// The progress bar stays only while the item is downloading.
		if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		// Duration is in seconds and the seekbar maximum in milliseconds, so 1800 becomes 1800000;
		// setupSeekBar may later set the service's duration instead, and a duration of 0 leaves
		// the previous maximum and total time.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
			
			if (getSeekBar() != null) {
				// Set seekbar maximum to duration in milliseconds
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		
		// Saved progress is shown first, then the menu items, and syncWithService runs last so the
		// live playback state overrides what was restored.
		restoreProgress(audioItem.uri);
		
		updateGotoButton();
		updateOptionsMenu();
		syncWithService();
		
		getActivityTitleForAnalytics();
		// Category is "Podcast" plus the owning activity name in parentheses, with the track title
		// as label.
		Analytics.logEvent("Podcast" +  " (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	// Pauses playback when the service is playing the shown track
	private void pausePlayback() {
		// Same test as isPlayingCurrentTrack; while another track plays nothing is sent.
		boolean playingThisTrack = audioService != null && 
										   playlist != null && 
										   playlist.isSamePlaylist(audioService.getPlaylist()) && 
										   audioService.currentTrackIndex == trackIndex;
		
		if (playingThisTrack) {
			if (audioCacheService != null) {
				// PAUSED is stored in the cache before the PAUSE intent goes to the service.
				audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}

			// Send PAUSE intent to audio service
			startService(new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null, 
					getApplicationContext(), AudioService.class));
		}
	}
}
