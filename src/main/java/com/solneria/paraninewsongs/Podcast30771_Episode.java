/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, share or delete it. In onStart the activity binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop undoes all of this. The
 * bound service references and their connected and binding flags are the state nearly every other
 * method checks. showTrack fills the screen for one track index; syncWithService and the receivers
 * then keep the buttons, seek bar, status text and menu items in step with playback and cache
 * events. Playback and download requests go through the bound service objects, or through intents
 * sent with startService when a service is not bound yet.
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
 * Fills in the AndromoActivity hooks (content view, toolbar swatch, analytics and parent
 * navigation). The episode on screen is identified only by trackIndex within playlist.
 */
public class Podcast30771_Episode extends AndromoActivity {
	// Static
	private static boolean downloadsEnabled;
	/**
	 * Shared by every instance of this activity. isParentReachable passes it this activity and the
	 * string "material".
	 */
	private static AndromoActivity.ActivityThemeChecker parentHelper = new AndromoActivity.ActivityThemeChecker();
	
	// Audio service
	private AudioServiceReceiver audioReceiver;
	/**
	 * This is set when bindService is requested and cleared in onStop, even while the connection
	 * is pending. Together with audioServiceConnected, it prevents a second bind in onStart.
	 */
	private boolean audioServiceBinding;
	/**
	 * True only from onServiceConnected, once the service reference proved non-null, until
	 * onServiceDisconnected or onStop. startAndBindAudio uses it to choose between binding and a
	 * plain seek bar refresh.
	 */
	private boolean audioServiceConnected;
	/**
	 * Null whenever the audio service is not bound, so nearly every method checks it before use.
	 * It is reset in onServiceDisconnected and in onStop.
	 */
	private AudioService audioService;
	
	// Audio cache service
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * The three receiver fields double as registration markers. onStart registers a receiver only
	 * while its field is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Plays the same role as audioServiceBinding for the cache service. It is set when onStart
	 * binds and cleared only in onStop, so onStart does not bind twice while a connection is
	 * pending.
	 */
	private boolean cacheServiceBinding;
	/**
	 * Set in onServiceConnected even when the binder yields no service object. For that reason,
	 * code that needs the object also checks cacheService, as the else-if branch in onStart does.
	 */
	private boolean cacheServiceConnected;
	/**
	 * Null until the cache connection delivers it and again after onStop. The menu and status
	 * helpers treat null as "no cache information" and hide or skip accordingly.
	 */
	private AudioCacheService cacheService;
	
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Private
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 before any is shown. It is saved under
	 * "Track" in onSaveInstanceState and compared with the audio service's currentTrackIndex to
	 * decide whether the service is on this screen's track.
	 */
	private int trackIndex = -1;
	/**
	 * Read only in onCreateOptionsMenu; when it is false, the share item is removed from the menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button and by the Play context item. onStart replaces this default
	 * with PodcastPreferences.getDefaultPlayMode; the Stream item always passes STREAM instead.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	// Cached instances
	private final Handler handler = new Handler();
	/**
	 * Source of the items this screen shows. onServiceConnected may replace it with the service's
	 * own instance when both describe the same playlist, so the activity and the service then
	 * refer to one object.
	 */
	private Playlist playlist;
	/**
	 * Views are found lazily with findViewById. seekBar and statusText are dropped in onStop and
	 * looked up again on next use; the others are kept.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;

	// Toolbar
	private int toolbarColor;
	/**
	 * Color applied to the play and pause icons and to the time, status, track and date texts.
	 * applyToolbarColor overwrites it from the swatch or from the toolbar theme.
	 */
	private int textColor = 0xdfffffff;
	
	// Menu items
	private MenuItem gotoTrackItem;
	/**
	 * Filled by onCreateOptionsMenu and null until the menu exists, so every helper that toggles
	 * these items checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// Private
	private boolean blinkVisible;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	
	// Event handlers
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * One instance of each listener is kept, so updatePlayPauseButtons can swap the click handler
	 * of buttonsView between them without allocating.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Play button click listener
	final class PlayClickListener implements View.OnClickListener {
		@Override public void onClick(View view)
	    {
			// Uses the preferred playMode. Only the Stream context item forces STREAM regardless
			// of the preference.
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast30771");
	    }		
	}

	// Pause button click listener
	final class PauseClickListener implements View.OnClickListener {
		@Override public void onClick(View view)
	    {
	        pausePlayback();
	    }		
	}
	
	// Audio service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to our service, cast the IBinder and get the service object
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference. If get() yields null, the
            // method returns before the connected flag is set, so audioServiceConnected stays
            // false.
            audioService = (AudioService) binder.serviceReference.get();
            
            // Validate
            if (audioService == null) return;
            
            // Set flag
            audioServiceConnected = true;
            
            // Update seek bar
            updateSeekBar();

            // Get current playlist from service
            if (playlist != null)
            {
            	// Local playlist exists, compare it against the playlist of the service.
            	Playlist servicePlaylist = audioService.getPlaylist();                    			

            	// An empty or missing service playlist is replaced by this screen's playlist
            	// together with player type 2. That is the value checked through getPlayerType
            	// below and through the PLAYER_TYPE extra of STATE_CHANGED broadcasts.
            	if (servicePlaylist == null || servicePlaylist.size() == 0)
            	{
            		// Service playlist doesn't exist, set local playlist on service.
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            	}
            	else if (playlist.isSamePlaylist(servicePlaylist))
            	{
            		// Same playlist is playing, use service playlist instead
            		playlist = servicePlaylist;
            	}
            	else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
            			 servicePlaylist.state != AudioService.PlaybackState.Playing &&
            			 servicePlaylist.state != AudioService.PlaybackState.Paused)
            	{
            		// Service playlist isn't playing or preparing
            		audioService.setPlaylist(playlist);
            		// A different playlist replaces the service's one only when the service is not
            		// preparing, playing or paused. An active other playlist is left running, and
            		// this screen then shows as idle.
            		audioService.playerType = 2;
            	}

                // Update UX
                supportInvalidateOptionsMenu();
                // The blink starts only when the playlist's current index is the shown track, the
                // service is paused, and the playlist's current item is the same as the service's
                // current item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                	audioService.state == AudioService.PlaybackState.Paused)
                {
                	AudioItem item = playlist.getCurrentItem();
                	if (item != null && item.isSameAs(audioService.getCurrentItem())) startBlink();
                }
            }
            else
            {
            	// No local playlist exists, initialize local playlist from the service playlist.
            	Playlist servicePlaylist = audioService.getPlaylist();                    			

            	// Without a local playlist, the service's playlist is adopted only if it is
            	// non-empty and uses player type 2. It must also belong to this activity, matched
            	// either by its full class name or by the class name containing activityName.
            	if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
            	{
            		String playlistName = getClass().getName();
            		
            		if (playlistName.equals(servicePlaylist.activityClassName) || playlistName.contains(servicePlaylist.activityName))
            		{
            			// Initialize current playlist instance
            			playlist = servicePlaylist;
            			
            			// Update user interface
                		showTrack(playlist.getCurrentIndex());
            		}
            	}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The binding flag is left as it is here, so onStart does not bind again until onStop
            // has unbound and cleared it.
            audioServiceConnected = false;
            audioService = null;
        }
    }; 

	// Audio cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to our service, cast the IBinder and get the service object
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // Unlike the audio connection, the connected flag is set before the null check on the
            // service object.
            cacheServiceConnected = true;
            
            if (cacheService != null)
            {
            	// Load cache files
            	cacheService.setCurrentFile("audio_cache.dat");
            	// The same two calls are repeated in onStart when the cache service is already
            	// connected. Each visit therefore sets audio_cache.dat as the current file and
            	// passes the per-podcast file to mergeAndDeleteCache.
            	cacheService.mergeAndDeleteCache("Podcast30771_cache.dat");
            	
                // Get current playlist from service
                if (playlist != null)
                {
                	// Update cache status
                	AudioItem item = playlist.getItem(trackIndex);
                	if (item != null)
                	{
                		// Update status
                		updateCacheStatus(item.uri);

                		// Sync position from the cache, unless this track is
                		// the one that is active in the audio service.
                        boolean activeFilePlaying = audioService != null ? 
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) : false;
                        
                        // When the audio service is not bound yet, activeFilePlaying is false, so
                        // in that case the cached position is always applied.
                        if (!activeFilePlaying) restoreCachedProgress(item.uri);
                	}

                	// Menu visibility depends on cache entries, which could not be read before
                	// this connection existed.
                	updateMenuItems();
                }            	
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };     
    
	// Blink timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    { 
    	public void run() { blinkCallback(); }
    });
    
    // Progress updater
    private Runnable progressUpdater = new Runnable()
    {
    	public void run()
    	{
    		// Runs from the seek bar's message queue every 1000 ms while the service plays. Once
    		// the service is paused or stopped, no new post is made, so the loop ends by itself;
    		// updateSeekBar starts it again later.
    		if (seekBar != null && audioService != null &&
    			(audioService.isPlaying() || audioService.isPaused()))
    		{
    			// Update seek bar
    			boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    			// The bar moves only for the track the service is actually on. For another track,
    			// the runnable still reschedules itself for as long as the service plays.
    			boolean activeFilePlaying = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
    			
    			if (activeFilePlaying) 
    			{
    				int position = audioService.getPosition();
    				// A position of 0 or below is shown as 0:00 with the bar at its start.
    				if (position > 0)
    				{
    					seekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.formatTime(position));
    				}
    				else
    				{
    					seekBar.setProgress(0);
    					setCurrentTimeText("0:00");
    				}
    			}
    			
    			// If still playing, schedule next update
        		if (audioService.isPlaying())
        		{
    				seekBar.postDelayed(progressUpdater, 1000);
        		}
    		}
    	}
    };

    /**
     * finish() is called before delegating, so the activity ends whatever the inherited handler
     * does.
     */
    @Override
	public void onBackPressed()
	{
    	// Close activity when returning to the main activity
    	finish();
    	
    	// Navigate to parent
    	super.onBackPressed();
	}

    // Shows a track
	private void showTrack(int trackIndex)
	{
		// Nothing happens when there is no playlist or getItem gives no item for the index. In
		// that case trackIndex keeps its previous value.
		if (playlist != null)
		{
    		AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
			{
				// Set the current track index
				this.trackIndex = trackIndex;
				
				// Get values
				String title = item.title;
				String description = item.description;
				String dateText = "";
				// Dates that DateParser understands are shown relative to now, at minute
				// resolution, with abbreviated months and relative units. Unparseable dates are
				// shown verbatim, and a null or empty date hides the date view.
				if (item.date != null && item.date.length() > 0)
				{
					// Parse date string
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					
					// Set date text
					if (date != null)
					{
						CharSequence dateCharSequence = DateUtils.getRelativeTimeSpanString(date.getTime(),
																					   		now.getTime(),
																					   		DateUtils.MINUTE_IN_MILLIS,
																					   		DateUtils.FORMAT_ABBREV_MONTH |
																					   		DateUtils.FORMAT_ABBREV_RELATIVE);
						
						dateText = dateCharSequence.toString();
					}
					else
					{
						// Failed to parse, display original date string
						dateText = item.date;
					}
				}

				// Set episode title
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) titleTextView.setText(title);

				// Set track index and count
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The count is shown one-based: trackIndex 0 in a playlist of 12 fills the
					// x_of_y string with 1 and 12.
					String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(text);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null) trackTextView.setVisibility(View.GONE);
				}
				
				// Set date
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null) dateTextView.setVisibility(View.GONE);
				}
				
				// Set description
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null)
				{
					// A null description falls back to the no_description string; an empty
					// description is shown as it is.
					descriptionTextView.setText(description == null ? 
											    getString(R.string.no_description) :
											    description);
				}
                
                // Set artist text / heading visibility
                TextView artistTextHeading = (TextView) findViewById(R.id.artist_heading);
                View artistTextLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0)
                {
                	if (artistTextHeading != null)
                	{
                		artistTextHeading.setVisibility(View.VISIBLE);
                	}
                	
                	if (artistTextLine != null)
                	{
                		artistTextLine.setVisibility(View.VISIBLE);
                	}
                	
                	if (artistTextView != null)
                	{
						artistTextView.setText("");
                    	artistTextView.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	// Hide artist
                	if (artistTextHeading != null)
                	{
                		artistTextHeading.setVisibility(View.GONE);
                	}
                	
                	if (artistTextLine != null)
                	{
                		artistTextLine.setVisibility(View.GONE);
                	}
                	
                	if (artistTextView != null)
                	{
                        artistTextView.setVisibility(View.GONE);
                	}
                }
				
				// Update cache status. If the cache status is downloading,
				// then we have a download progress bar (which we
				// don't want to hide).
				updateCacheStatus(item.uri);
				
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				
				// Update time
                if (item.duration > 0)
                {
                    // The item duration is multiplied by 1000 for the bar maximum, so 90 becomes
                    // 90000. updateSeekBar later replaces the maximum with
                    // audioService.getDuration() once the service is prepared on this track. A
                    // duration of 0 or less leaves the earlier total text and maximum in place.
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) this.seekBar.setMax(item.duration * 1000);
                }

				// Restore cached progress
				restoreCachedProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                
                // Analytics
    			getActivityTitleForAnalytics();
    			// The event category includes the activity name resolved from podcastId, which
    			// onCreate looked up.
    			Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    		}
		}
	}
	
	// Callback from blink timer 
	private void blinkCallback()
	{
		// Toggle visibility of progress timer
		if (currentTimeText != null)
		{
			// Each tick flips the time text between shown and invisible. blinkVisible starts
			// false, so the first tick hides the text; stopBlink makes the text visible but does
			// not reset the flag.
			currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}
	
	@Override protected String getActivityTypeForAnalytics() { return("Podcast Episode"); }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast30771_activity_title); }
    @Override protected boolean isDetailActivity() { return(true); }
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }
    @Override protected boolean getHandleCustomWindowColor() { return(false); }
	@Override protected boolean isToolbarEnabled() { return(true); }
	
	@Override protected void setContentView()
	{
        setContentView(R.layout.audio_episode_main);
	}
		
	@Override protected void onToolbarSwatchReady(int bkColor, int textColor)
	{
		// A bkColor of -1 means no background color was supplied. The bottom panel and the episode
		// header then keep their layout colors, and only the text color step runs.
		if (bkColor != -1)
		{
			this.toolbarColor = bkColor;

			// Color bottom panel
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null) bottomLayout.setBackgroundColor(toolbarColor);
            
            // Color episode header
			LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) episodeHeaderLayout.setBackgroundColor(toolbarColor);
		}
	
		applyToolbarColor(textColor);
	}

	// Apply toolbar color to text
	private void applyToolbarColor(int color)
	{
		// A color of -1 asks for the text color of the toolbar theme. If that attribute resolves
		// to 0, the current textColor is kept. onCreate calls this with -1 so the controls are
		// tinted before any swatch arrives.
		if (color == -1)
		{
			int toolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarStyle));
		}
		else
		{
			textColor = color;
		}
		
		// Styling text color
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		// SRC_IN paints textColor over only the icon's opaque pixels, so the icon keeps its shape.
		if (playImageView != null) playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		// Apply text color
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) currentTimeTextView.setTextColor(textColor);
		
		TextView statusTextTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextTextView != null) statusTextTextView.setTextColor(textColor);
		
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) totalTimeTextView.setTextColor(textColor);
		
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) trackTextView.setTextColor(textColor);
		
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) dateTextView.setTextColor(textColor);
	}
	
	// Sync UX with audio service state 
	private void syncWithService()
	{
		// Without a bound service there is no playback state to mirror, so the screen keeps what
		// showTrack drew.
		if (audioService == null) return;
		
		// The service is on another track: this one shows as idle.
		if (!isPlayingCurrentTrack())
		{
			updatePlayPauseButtons(false);
			stopBlink();
			return;
		}
		
		// Update play/pause buttons
		updatePlayPauseButtons(audioService.isPlaying());
		
		// Update seek bar 
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		// Each playback state sets the buttons, bar, blink and status text together. Preparing
		// changes only the status text, and only for a remote item with no cache entry.
		if (playbackState == AudioService.PlaybackState.Playing)
		{
			// Update seek bar
			updateSeekBar();

			// Stop blinking
			stopBlink();
			
			// Show status text
			CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
			if (cacheService != null)
			{
				state = cacheService.getItemStatus(getCurrentFile());
				// A cache state of NONE carries no label worth showing, so the playback state's
				// own label is used instead.
				if (state == CacheItem.CacheState.NONE) state = CacheItem.CacheState.PLAYING;
			}
			
			showCacheStatus(state);
		}
		else if (playbackState == AudioService.PlaybackState.Paused)
		{
			// Blink time text
			startBlink();

			// Show status text
			CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
			showCacheStatus(state);
		}
		else if (playbackState == AudioService.PlaybackState.Stopped)
		{
			// Reset seek bar
			resetSeekBar();
			
			// Stop blinking
			stopBlink();
			
			// Show status text
			CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
			if (cacheService != null)
			{
				state = cacheService.getItemStatus(getCurrentFile());
				if (state == CacheItem.CacheState.NONE) state = CacheItem.CacheState.STOPPED;
			}
			
			showCacheStatus(state);
		}
		else if (playbackState == AudioService.PlaybackState.Preparing)
		{
			// Stop blinking
			stopBlink();

			// Update status text
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Buffering is shown only for remote items the cache has no entry for.
					if (item.isRemote() && !(cacheService != null && cacheService.hasCacheEntry(item.uri)))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// Update UX with a playback state broadcast by the audio service
	private void showPlaybackState(AudioService.PlaybackState playbackState)
	{
		// Update play/pause buttons
		updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

		// Unlike syncWithService, this method does not check that the service is on this track.
		// The STATE_CHANGED receiver performs that check before calling it.
		if (playbackState == AudioService.PlaybackState.Playing)
		{
			// Update seek bar
			updateSeekBar();

			// Stop blinking
			stopBlink();

			// Show status text
			CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
			if (cacheService != null)
			{
				state = cacheService.getItemStatus(getCurrentFile());
				if (state == CacheItem.CacheState.NONE) state = CacheItem.CacheState.PLAYING;
			}

			showCacheStatus(state);
		}
		else if (playbackState == AudioService.PlaybackState.Paused)
		{
			// Blink time text
			startBlink();

			// Show status text
			showCacheStatus(CacheItem.CacheState.PAUSED);
		}
		else if (playbackState == AudioService.PlaybackState.Stopped)
		{
			// Reset seek bar
			resetSeekBar();

			// Stop blinking
			stopBlink();

			// Show status text
			CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
			if (cacheService != null)
			{
				state = cacheService.getItemStatus(getCurrentFile());
				if (state == CacheItem.CacheState.NONE) state = CacheItem.CacheState.STOPPED;
			}

			showCacheStatus(state);
		}
		else if (playbackState == AudioService.PlaybackState.Preparing)
		{
			// Stop blinking
			stopBlink();

			// Update status text
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasCacheEntry(item.uri)))
				{
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void updateSeekBar()
	{
		// The bar is looked up again on every call because onStop clears the cached reference.
		// When the service is prepared on this track, the bar follows the service's duration and
		// position; otherwise it shows the cached position for the item.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null)
        {
        	// See if currently playing song
			boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean activeFilePlaying = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
			
			if (audioService.isPrepared() && activeFilePlaying)
        	{
				// Set max using service duration
            	this.seekBar.setMax(audioService.getDuration());
				
				// Get current position of active audio file
	            int position = audioService.getPosition();
	            
	            // Update current progression
	            if (position > 0)
	            {
	            	this.seekBar.setProgress(position);
	            	setCurrentTimeText(TimeFormatter.formatTime(position));
	            }
	            else
				{
	            	this.seekBar.setProgress(0);
	            	setCurrentTimeText("0:00");
				}

	            // Update total
	            int duration = audioService.getDuration();
	            setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
	            
	            // The one-second progressUpdater loop is started only while the service is
	            // playing.
	            if (audioService.isPlaying())
	            {
	            	// Schedule progress update if playing
	            	this.seekBar.postDelayed(progressUpdater, 1000);
	            }
        	}
        	else
        	{
        		// Get current audio file
        		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        		
        		// Get cached position
                if (cacheService != null && item != null)
                {
                    // Look in cache
                	int position = cacheService.getCachedSize(item.uri);
                	if (position > 0)
    				{
	                	this.seekBar.setProgress(position);
	                	setCurrentTimeText(TimeFormatter.formatTime(position));
    				}
                	else
    				{
    	            	this.seekBar.setProgress(0);
    	            	setCurrentTimeText("0:00");
    				}
                }
                else
                {
                	// Reset seek bar
                	this.seekBar.setProgress(0);
                }
        	}
	            
            // Add listener to update file position during seeking
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user act. They seek the service when it is on this track,
					// and they store the position in the cache when the cache service is bound, so
					// a later play starts from the dragged point through getSeekProgress.
					if (fromUser && audioService != null)
					{
			            // See if currently playing song
            			boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            			boolean activeFilePlaying = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

			            // Update file position
        				if (activeFilePlaying) audioService.seekTo(progress);
 
				        // Update UI
	    	    		setCurrentTimeText(TimeFormatter.formatTime(progress));
	    	    		
	    	    		// Update the cache progress position
	    	    		if (cacheService != null)
	    	    		{
	    	    			cacheService.setItemProgress(getCurrentFile(), progress);
	    	    		}
					}
				}
		
				public void onStartTrackingTouch(SeekBar seekbar) { }
		
				public void onStopTrackingTouch(SeekBar seekbar) { } 
			});
	            
			// Update play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying() &&
								   (playlist != null &&
								    playlist.isSamePlaylist(audioService.getPlaylist()) &&
								    audioService.currentTrackIndex == trackIndex));
        }
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The same manager instance registers the receivers in onStart and unregisters them in
		// onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast30771_activity_title);

        // The controls come from a ViewStub. setInflatedId(-1) leaves the inflated layout's own id
        // unchanged, and a failed inflation hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }

		// Registering these views makes a long press on the play button, the pause button or the
		// buttons area open the menu built in onCreateContextMenu.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);

        // Cache the podcast ID (used for analytics)
        if (podcastId == -1)
        {
        	// Resolved once per instance. podcastId stays -1 until then and is used only in the
        	// Show Track analytics label.
        	podcastId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30771");
        }
		
		if (savedInstanceState != null)
		{
			// A restored trackIndex is shown here only if a playlist is already present. Otherwise
			// onStart loads the playlist and shows the track.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			
			if (intent != null)
			{
				// Show track
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// Takes the playlist from Podcast30771_PlaylistManager and the index from the
				// launching intent, where the index defaults to -1.
				playlist = Podcast30771_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}			
		}
		
		// Load ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Use media volume controls
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set toolbar default color
		applyToolbarColor(-1);
	}
	
	/**
	 * Repeats the banner load from onCreate when the base class calls for a delayed ad load.
	 */
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Load ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override public boolean onCreateOptionsMenu(Menu rootMenu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, rootMenu);
		
		// Cache menu items for later use
        gotoTrackItem = rootMenu.findItem(R.id.goto_current_track);
        // These items are cached so updateMenuItems and updateGotoTrackItem can toggle them
        // without rebuilding the menu.
        downloadItem = rootMenu.findItem(R.id.download);
        cancelDownloadItem = rootMenu.findItem(R.id.cancel_download);
        deleteItem = rootMenu.findItem(R.id.delete);

        // Share item
        if (shareEnabled)
        {
        	// With sharing enabled, the item always sits on the action bar with the share icon;
        	// otherwise the item is removed.
        	MenuItem shareItem = rootMenu.findItem(R.id.share);
        	if (shareItem != null)
        	{
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
        	}
        }
        else
        {
        	rootMenu.removeItem(R.id.share);
        }
       
        return super.onCreateOptionsMenu(inflater, rootMenu, true);
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu rootMenu)
	{
		// Goto current track
		if (gotoTrackItem != null)
        {
        	// The goto item appears only when the service holds this playlist and the playlist's
        	// current index is a real track other than the one on screen.
        	if (playlist != null && audioService != null)
        	{
        		boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        		int currentTrackIndex = playlist.getCurrentIndex();
        		gotoTrackItem.setVisible(isPlaylistPlaying &&
        				                 currentTrackIndex != -1 &&
        				                 currentTrackIndex != trackIndex);
        	}
        	else
        	{
    			gotoTrackItem.setVisible(false);
        	}
        }

		// See if downloads are enabled
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			// All three cache items require downloadsEnabled, a bound cache service and a
			// playlist; otherwise they are hidden.
			String currentFile = getCurrentFile();
			
	    	// See if downloadable
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable means remote and not yet cached; download and cancel depend on
			// it, delete on a cache entry alone.
			boolean downloadable = item != null && item.isRemote() && !cacheService.hasCacheEntry(currentFile);
			
			// Download
	        if (downloadItem != null)
	        {
        		// canDownload rules out files that are already queued, downloading, downloaded or
        		// playing.
        		boolean downloadAllowed = canDownload(currentFile);
        		downloadItem.setVisible(downloadable && downloadAllowed);
	        }
	
	        // Cancel download
	        if (cancelDownloadItem != null)
	        {
        		// Here QUEUED counts as well as DOWNLOADING, while updateMenuItems shows the
        		// cancel item only for DOWNLOADING.
        		boolean queuedOrDownloading = isQueuedOrDownloading(currentFile);
            	cancelDownloadItem.setVisible(downloadable && queuedOrDownloading);
	        }
	
	        // Delete
	        if (deleteItem != null)
	        {
	        	boolean existsInCache = cacheService.hasCacheEntry(getCurrentFile());
	        	// Delete depends only on a cache entry existing, not on the item being remote.
	        	deleteItem.setVisible(item != null && existsInCache);
	        }
		}
		else
		{
	        // Download
	        if (downloadItem != null) downloadItem.setVisible(false);

	        // Cancel download
	        if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);

	        // Delete
	        if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(rootMenu);
	}
	
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

		// With no cache service or playlist, the menu keeps only its title.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
        // See if cache service and playlist are available
        if (cacheService == null || playlist == null) return;
        
		String currentFile = getCurrentFile();
		
    	// See if downloadable
		AudioItem item = playlist.getItem(trackIndex);
		// A downloadable item gets the download, cancel and stream entries; any other item gets
		// Play. Pause and stop are added in both branches when the service is on this track, and
		// rewind and delete are added after both.
		boolean downloadable = item != null && item.isRemote() && !cacheService.hasCacheEntry(currentFile);
		
		if (downloadable)
		{
            // Items 11 and 12 also need downloadsEnabled and a file that is not already queued,
            // downloading, downloaded or playing.
            if (downloadsEnabled && canDownload(currentFile))
            {
	            // Download and play, download
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(currentFile))
            {
	            // Cancel download
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
    		
			// Stream
    		String fileName = getCurrentFile();
    		// Stream is hidden while the cache reports the file as streaming, downloading,
    		// downloaded, playing or paused.
    		boolean canStream = true;
            if (cacheService != null)
            {
        		CacheItem.CacheState state = cacheService.getItemStatus(fileName);
        		canStream = !(state == CacheItem.CacheState.STREAMING ||
        					  state == CacheItem.CacheState.DOWNLOADING ||
        					  state == CacheItem.CacheState.DOWNLOADED ||
        					  state == CacheItem.CacheState.PLAYING ||
        					  state == CacheItem.CacheState.PAUSED);
            }
            
            if (canStream) addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            
			// isPlayingCurrentTrack is false when audioService is null, so the && stops before
			// audioService is dereferenced.
			if (isPlayingCurrentTrack() && audioService.isPlaying())
			{
	            // Pause
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
	            // Stop
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			if (audioService != null)
			{
				// Play
				if (!isPlayingCurrentTrack() ||
                	!audioService.isPlaying())
                {
					addMenuItemIfAbsent(menu, 15,  R.string.audio_context_menu_play);
                }
				
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
		            // Pause
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
		            // Stop
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// audioService is null in this branch, so isPlayingCurrentTrack is false and the
				// || is true without calling isPlaying. Play is always added here.
				if (!isPlayingCurrentTrack() ||
	                !audioService.isPlaying())
				{
		            // Play
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
			}
		}

        // Rewind
        if (this.seekBar != null && this.seekBar.getProgress() > 0)
        {
        	// Rewind is offered whenever the bar is past zero, even if the service is not on this
        	// track; the handler checks that itself.
        	addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        
        // Delete
        if (cacheService.hasCacheEntry(getCurrentFile()))
		{
        	// cacheService is non-null here, because the method returned earlier when it was null.
        	addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
    }

	// This wrapper is necessary to avoid menu items with duplicated IDs.
	// This could happen if the onCreateContextMenu is called twice.
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int resId)
	{
		// Group and order are both 0, so items keep the order in which they were added.
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, resId);
		}
	}

    @Override public boolean onContextItemSelected(MenuItem menuItem)
    {
    	Intent intent;
    	
        // IDs 11 to 19 are the context items added in onCreateContextMenu; any other id goes to
        // the superclass.
        switch (menuItem.getItemId())
        {
        	case 11:
        	{
        		// Download and play
    			if (playlist != null)
    			{
    				AudioItem item = playlist.getItem(trackIndex);
    				if (item != null)
    				{
    					// Create content view intent to start media player
                        int requestCode = RequestCodes.next();
    					// The pending intent comes from Podcast30771.buildPlayPendingIntent with a
    					// request code from RequestCodes.next(). It travels with the download
    					// request: through startDownload when the cache service is bound, or as
    					// the AUTOPLAY_INTENT extra of a DOWNLOAD intent otherwise.
    					PendingIntent playIntent = Podcast30771.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);

                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        }
                        else
                        {
            				// Create intent
            				intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
            									 null,
            									 getApplicationContext(),
            									 AudioCacheService.class);
            		
            				// Add data 
            				intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFile());
            				intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
            				intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", playIntent);
            				
            				// Start service
            				startService(intent);
                        }

                        // Analytics
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast30771");
                    }
    			}
            	return true;
        	}

    		case 12:
            {
            	// Download file
        		AudioCacheService service = cacheService;
        		// When the cache service is not bound, the DOWNLOAD intent starts it and carries
        		// the uri with AUTOPLAY set to false.
        		if (service == null)
        		{
        			intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
        					 			null,
        					 			getApplicationContext(),
        					 			AudioCacheService.class);
	
		            // Set URI to download
		            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFile());
		            intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
		    		
		            // Start service
		            startService(intent);
        		}
        		else
        		{
        			service.downloadFile(getCurrentFile(), false);
        		}
            	return true;
           	}
	
    		case 13:
            {
        		// Cancel download
        		AudioCacheService service = cacheService;
            	// Cancelling needs the bound service. Without it, the tap is consumed and nothing
            	// happens.
            	if (service != null)
	    		{
            		service.cancelDownload(getCurrentFile());
	    		}
	            return true;
            }

            case 17:
            {
                // STOP is sent only when the service holds this playlist, even if it is on another
                // track of it.
                if (isPlaylistPlaying())
                {
                    // Stop playback
                    intent = new Intent("com.solneria.paraninewsongs.audio.action.STOP",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);

                    // Start service
                    startService(intent);
                }
                return true;
            }

            case 15:
            {
            	// Play
            	playWithMode(playMode);
            	
                // Analytics
            	getActivityTitleForAnalytics();
    			Analytics.logEvent("Podcast Episode", "Play", "Podcast30771");
            	return true;
            }

            case 14:
            {
            	// Stream
            	playWithMode(PlayerType.STREAM);
            	
                // Analytics
            	getActivityTitleForAnalytics();
    			Analytics.logEvent("Podcast Episode", "Play", "Podcast30771");
            	return true;
            }

            case 16:
            {
            	// pausePlayback checks the same condition again itself.
            	if (isPlayingCurrentTrack()) pausePlayback();
            	return true;
            }

        	case 19:
            {
        		// Delete file
        		AudioCacheService service = cacheService;
        		// Mirrors download: the bound service deletes directly; otherwise a DELETE intent
        		// starts the service with the uri.
        		if (service == null)
        		{
            		intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE",
        								null,
        								getApplicationContext(),
        								AudioCacheService.class);
	
		            // Set URI to delete
		            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFile());

		            // Start service
		    		startService(intent);
        		}
        		else
        		{
        			service.deleteFile(getCurrentFile());
        		}
            	return true;
            }

        	case 18:
            {
        		// Set seek position
        		if (isPlaylistPlaying())
        		{
        			// isPlaylistPlaying guarantees audioService is non-null. The cached progress
        			// of the service's current item is reset, and the bar is reset only when that
        			// item is the one shown.
        			audioService.seekTo(0);
        			
            		// Update cache
        			if (cacheService != null && playlist != null)
            		{
            			AudioItem item = playlist.getCurrentItem();
            			if (item != null) cacheService.setItemProgress(item.uri, 0);
            		}

        			// Update seek bar
            		if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
            		}
        		}
            	return true;
            }
        }
        
        return super.onContextItemSelected(menuItem);
    }

	@Override public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) 
        {
	        case R.id.preferences:
	        {
		       // Show preferences activity
	       	   Intent intent = new Intent(this, PodcastPreferences.class);
	           startActivity(intent);
	           return true;
	        }
	
	        case R.id.download:
			{
	    		// Download file
	    		AudioCacheService service = cacheService;
	    		if (service != null)
        		{
	    			// Same steps as context item 12.
	    			service.downloadFile(getCurrentFile(), false);
        		}
	    		else
	    		{
	    			Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
	    									   null,
	    									   getApplicationContext(),
	    									   AudioCacheService.class);
		
		            // Set URI to download
		            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFile());
		            intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
		    		
		    		// Start service
		    		startService(intent);
	    		}
	    		return true;
	        }
	        
	        case R.id.cancel_download:
	        {
				// Cancel file download
	        	AudioCacheService service = cacheService;
	    		// Like context item 13, this does nothing without a bound cache service.
	    		if (service != null)
        		{
	    			service.cancelDownload(getCurrentFile());
        		}
	    		return true;
	        }
	        
	        case R.id.delete:
	        {
	        	// Delete cached file
	    		AudioCacheService service = cacheService;
	    		// Same steps as context item 19.
	    		if (service != null)
        		{
	    			service.deleteFile(getCurrentFile());
        		}
	    		else
	    		{
	    			Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE",
	  	        					  	   		   null,
	  	        					  	   		   getApplicationContext(),
	  	        					  	   		   AudioCacheService.class);

	    			// Set URI to delete
	    			intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFile());

	    			// Start service
	    			startService(intent);
	    		}
	    		return true;
	        }
	        
	        case R.id.goto_current_track:
            {
            	if (playlist != null)
            	{
    	        	// Show current track
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // A value of -1 from getCurrentIndex means the playlist has no current track,
                    // which is reported with a toast.
                    if (currentTrackIndex != -1)
                    {
                    	showTrack(currentTrackIndex);
                    }
                    else
                    {
            			// No current track
            			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
           		}
            	else
            	{
        			// No playlist
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	return true;
            }
	        
	        case R.id.rewind:
	        {
        		// Set seek position
        		if (isPlaylistPlaying())
        		{
        			// Same steps as context item 18.
        			audioService.seekTo(0);

        			// Update cache
        			if (cacheService != null && playlist != null)
            		{
            			AudioItem item = playlist.getCurrentItem();
            			if (item != null) cacheService.setItemProgress(item.uri, 0);
            		}

        			// Update seek bar
            		if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
            		}
        		}
            	return true;
	        }

	        case R.id.share:
	        {
	            // Get current title
	            String shareTitle = getTitle().toString();

	            // Without a playlist, the activity title is shared. With one, the text is built
	            // from the item, and an index with no item leaves the text empty.
	            if (playlist != null)
	            {
	            	String shareText = "";
		            AudioItem item = playlist.getItem(trackIndex);
		
		            if (item != null)
		            {
		            	shareText = item.title;
		            	
		    		    // Get metadata
		    			String artist = item.artist;
		    			String album = item.album;
		    			String date = item.date;
		    			
		    			boolean hasArtist = artist != null && artist.length() > 0;
		    			boolean hasAlbum = album != null && album.length() > 0;
		    			boolean hasDate = date != null && date.length() > 0;

		    			// Add text to subject
		    			if (hasArtist || hasAlbum || hasDate)
		    			{
		    				shareText += " (";
		    				
		    				if (hasArtist)
		    				{
		    					// Add artist name (mandatory)
		    					shareText += artist;

		    					// Add album name (optional)
		    					if (hasAlbum) shareText += ", " + album;

		    					// Add release date (optional)
		    					if (hasDate)
		    					{
		    						Date dateValue = DateParser.parse(date);
		    						if (dateValue != null)
		    						{
				    					shareText += ", " + DateUtils.formatDateTime(this,
				    																  dateValue.getTime(),
				    																  DateUtils.FORMAT_SHOW_DATE |
				    																  DateUtils.FORMAT_ABBREV_ALL);
		    						}
		    					}
		    				}
		    				else if (hasAlbum)
		    				{
		    					// Add album name
		    					shareText += album;

		    					// Add release date (optional)
		    					if (hasDate)
		    					{
		    						Date dateValue = DateParser.parse(date);
		    						if (dateValue != null)
		    						{
				    					shareText += ", " + DateUtils.formatDateTime(this,
																					  dateValue.getTime(),
																					  DateUtils.FORMAT_SHOW_DATE |
																					  DateUtils.FORMAT_ABBREV_ALL);
		    						}
		    					}
		    				}
		    				else if (hasDate)
		    				{
		    					// Add release date only
		    					Date dateValue = DateParser.parse(date);
		    					if (dateValue != null)
		    					{
			    					shareText += DateUtils.formatDateTime(this,
			    														   dateValue.getTime(),
			    														   DateUtils.FORMAT_SHOW_DATE |
			    														   DateUtils.FORMAT_ABBREV_ALL);
		    					}
		    				}			    				
		    				
		    				shareText += ")";
		    			}
		    			
		    			shareText += " " + item.uri;
		            }

		            shareTitle = shareText;
	            }
	            
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as a plain-text
				// ACTION_SEND intent.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
		        startActivity(intent);
				return true;
			}
	
	        case R.id.stop:
	        {
	            // Same stop rule as context item 17.
	            if (isPlaylistPlaying())
	            {
		            // Stop playback
					Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.STOP",
				  	  		 			null,
				  	  		 			getApplicationContext(),
				  	  		 			AudioService.class);

		            // Start service
		            startService(intent);
	            }
	            return true;
	        }
        }
        
        return super.onOptionsItemSelected(menuItem);
    }

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		// Only the track index is saved. The playlist comes back from Podcast30771_PlaylistManager
		// or from the audio service.
		super.onSaveInstanceState(outState);

		// Save track index
		outState.putInt("Track", trackIndex);
	}

	private void playWithMode(PlayerType mode)
	{
        // Requires a valid index. When the service is bound, it first gets this playlist, player
        // type 2 and setActive(true). Local and asset items always play. Remote items that are not
        // live streams play if cached or in STREAM mode, and are otherwise queued for download.
        // Live streams and other items start nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
        	if (audioService != null)
        	{
				// Set current playlist
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 2;
	            audioService.setActive(true);
        	}
            
            // Start audio service with intent
            AudioItem item = playlist.getItem(trackIndex);
            
        	if (item != null)
        	{
				if (item.isLocalFile() || item.isAsset())
				{
					// Start audio service with intent
					Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY",
											   null,
											   getApplicationContext(),
											   AudioService.class);
		
				    // Set current track index
					intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
		
					// Set player type
					intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
		
					// Set seek position
					int seekPosition = getSeekProgress();
					// The bar position is both sent as SEEK_TO and written to the cache, so
					// playback starts where the bar shows.
					intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
					
					// Update cache
					if (cacheService != null) cacheService.setItemProgress(item.uri, seekPosition);
		
					// Change cache status
					showCacheStatus(CacheItem.CacheState.PLAYING);

					// Start service
				    startAndBindAudio(intent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					// Remote playback needs the cache service; without it, only a toast is shown.
					if (cacheService != null)
					{
						// Check if the file is cached
						if (cacheService != null && cacheService.hasCacheEntry(item.uri))
						{
							Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY",
													   null,
													   getApplicationContext(),
													   AudioService.class);
		
							// Set current track index
							intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
		
							// Set player type
							intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
		
							// Set seek position
							int seekPosition = getSeekProgress();
							intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
							
							// Update cache
							cacheService.setItemProgress(item.uri, seekPosition);
		
							// Change cache status
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		
				            // Start service
							startAndBindAudio(intent);
						}
						else if (mode == PlayerType.STREAM)
						{
							Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY",
													   null,
													   getApplicationContext(),
													   AudioService.class);
		
							// Set current track index
							intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
		
							// Set player type
							intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

							// Set seek position
							int seekPosition = getSeekProgress();
							intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
							
							// Update cache
							cacheService.setItemProgress(item.uri, seekPosition);

							// Change cache status
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

				            // Start service
				            startAndBindAudio(intent);
						}
						else
						{
		            		// See if not currently downloading
							if (canDownload(item.uri))
							{
								// Download the track
								String fromUri = item.uri;
								
								// The download path needs canDownload, a non-empty uri and
								// external storage. It stores the bar position before queueing,
								// and shows a toast if downloadFile returns false.
								if (fromUri != null &&
									fromUri.length() > 0)
								{
									// See if can download (external storage exists)
									if (StorageUtils.isExternalStorageAvailable())
									{
										// Store the current position in the cache
										cacheService.setItemProgress(item.uri, getSeekProgress());

										// Enqueue request
										if (!cacheService.downloadFile(fromUri, true))
										{
											// Error
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										// Error
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// No cache
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
        	}
        }
	}
	
    private boolean canDownload(String fromUri)
    {
    	// Returns false with no cache service. Otherwise it returns true for every state except
    	// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED or ERROR allow a download.
    	if (cacheService == null) return(false);
    	
		CacheItem.CacheState state = cacheService.getItemStatus(fromUri);
		
		return state != CacheItem.CacheState.QUEUED &&
			   state != CacheItem.CacheState.DOWNLOADING &&
			   state != CacheItem.CacheState.DOWNLOADED &&
			   state != CacheItem.CacheState.PLAYING;
    }

    // Updates the visibility of the goto current track menu item
	private void updateGotoTrackItem()
	{
		// Shows the goto item when the service holds this playlist and the playlist's current
		// index differs from the shown track. The menu is invalidated only when the visibility
		// changes.
		if (gotoTrackItem != null)
        {
        	boolean visible = gotoTrackItem.isVisible();
        	boolean isPlaylistPlaying = audioService != null &&
        								trackIndex != -1 &&
        								isPlaylistPlaying() &&
        								!isCurrentTrack();
        	
       		if (visible != isPlaylistPlaying)
       		{
       			gotoTrackItem.setVisible(isPlaylistPlaying);
       			supportInvalidateOptionsMenu();
       		}
        }
	}

	// Returns true if the audio service has the current playlist
	private boolean isPlaylistPlaying()
	{
		// True for any track of this playlist, whether playing or not; isPlayingCurrentTrack adds
		// the track index check.
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Start and bind audio service
	private void startAndBindAudio(Intent intent)
	{
		// Start audio service or deliver the intent if service is already running
		startService(intent);

		// Bind to the audio service to get access to the meta data and playback controls
		if (!audioServiceConnected)
		{
			// Attach to audio service
			audioServiceBinding = true;
			// The same intent serves both calls. startService keeps the service running beyond the
			// binding. bindService is issued only while not connected, with audioServiceBinding
			// set so onStart skips its own bind and onStop unbinds.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Already connected, update seek bar
			updateSeekBar();
		}
	}
	
	// Sets total time text
	private void setTotalTimeText(String text)
    {
        // The reference is found on first use and, unlike statusText and seekBar, kept across
        // onStop.
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(text);
    }

    // Sets current time text
	private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(text);
    }

    // Start time text blink
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			// Start blink timer
			blinkTimer.start();
		}
	}

    // Stop time text blink and show the time text
	private void stopBlink()
	{
		// Making the text visible after stopping means a blink cannot leave it hidden. Nothing
		// happens if currentTimeText has never been looked up.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
    
	private void resetSeekBar()
	{
		if (seekBar == null) this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) this.seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private SeekBar getSeekBar()
	{
		// Callers use this.seekBar directly once this returns non-null.
		if (this.seekBar == null) this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		return this.seekBar;
	}
	
    private boolean isPlayingCurrentTrack()
    {
    	// True only when the service holds this playlist and its current track index is the one
    	// shown.
    	return audioService != null && 
    		   playlist != null && 
   			   playlist.isSamePlaylist(audioService.getPlaylist()) &&
    		   audioService.currentTrackIndex == this.trackIndex;
    }
    
    private void pausePlayback()
	{
		// Check if file is playing
	    if (audioService != null &&
            playlist != null &&
	    	(playlist.isSamePlaylist(audioService.getPlaylist()) &&
		     audioService.currentTrackIndex == this.trackIndex))
	    {
	        // The cache entry is set to PAUSED here. The buttons change when the STATE_CHANGED
	        // broadcast for the pause arrives.
	        if (cacheService != null)
	        {
	            cacheService.setItemStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
	        }

			// Pause playback
			Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PAUSE",
									   null,
									   getApplicationContext(),
									   AudioService.class);

	        // Start service
	        startService(intent);		
	    }
	}

    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            // Exactly one of the two buttons is visible, and a tap on the surrounding buttons view
            // does the same as the visible button.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private boolean isCurrentFile(String fileName)
	{
		// Null and empty names never match, so a broadcast without a file, or one arriving while
		// no item is shown, is ignored.
		return fileName != null &&
			   fileName.length() > 0 &&
			   fileName.equals(getCurrentFile());
	}

	// Updates cache item status
	private void updateCacheItemStatus(String fileName, CacheItem.CacheState state)
	{
		if (fileName != null && cacheService != null && playlist != null)
		{
			// Get seek position (use -1 if we can't determine the actual seek position)
			int seekPosition = -1;
			if (isPlayingCurrentTrack())
			{
				seekPosition = audioService.getPosition();
			}
			
			// -1 means the audio service is not on this track. A position of 0 reported by the service is
			// still written together with the state.
			if (seekPosition != -1)
			{
				// Update cache position (only if we have a seek position)
				cacheService.setItemProgressStatus(fileName, seekPosition, state);
			}
			else
			{
				// Update cache status
				cacheService.setItemStatus(fileName, state);
			}
		}
	}

	private void updateCacheStatus(String fileName)
	{
        // Leaves the status text unchanged when the cache service is not bound.
        if (cacheService != null) showCacheStatus(cacheService.getItemStatus(fileName));
	}
	
	private CacheItem.CacheState getCacheState(String fileName)
	{
        // Returns NONE when the cache service is not bound.
        return cacheService != null ? cacheService.getItemStatus(fileName) : CacheItem.CacheState.NONE;
	}
	
	private void showCacheStatus(CacheItem.CacheState state)
	{
	    // Get status text content view
	    if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
	    
	    // Set status progress based on current state
	    if (statusText != null)
	    {
		    // STOPPED and READY clear the text; every other state shows its label from getLabel.
		    if (state == CacheItem.CacheState.STOPPED ||
		    	state == CacheItem.CacheState.READY)
		    {
		    	// Hide status text
		    	statusText.setText("");
		    }
		    else
		    {
		    	// Show status text
		    	statusText.setText(state.getLabel(this));
		    }
	    }
	}
	
	private void updateMenuItems()
	{
    	// Applies the same cache rules as onPrepareOptionsMenu, except that cancel requires
    	// DOWNLOADING. The menu is invalidated only when some item actually changed, so frequent
    	// PROGRESS broadcasts do not rebuild it each time.
    	boolean updateMenu = false;
    	
    	// See if cache service is running
    	if (cacheService != null && playlist != null)
    	{
    		String currentFile = getCurrentFile();
    		
    		// See if downloadable
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !cacheService.hasCacheEntry(currentFile);

            // Download
            if (downloadItem != null)
            {
            	boolean visible = downloadItem.isVisible();
        		boolean downloadAllowed = canDownload(currentFile);
            	boolean shouldBeVisible = downloadable && downloadAllowed;
            	if (visible != shouldBeVisible)
            	{
            		downloadItem.setVisible(shouldBeVisible);
            		updateMenu = true;
            	}
            }

            // Cancel download
            if (cancelDownloadItem != null)
            {
            	boolean visible = cancelDownloadItem.isVisible();
        		boolean downloading = isDownloading(currentFile);
            	boolean shouldBeVisible = downloadable && downloading;
            	if (visible != shouldBeVisible)
            	{
            		cancelDownloadItem.setVisible(shouldBeVisible);
            		updateMenu = true;
            	}
            }

            // Delete
            if (deleteItem != null)
            {
            	boolean visible = deleteItem.isVisible();
            	boolean shouldBeVisible = item != null && cacheService.hasCacheEntry(getCurrentFile());
            	if (visible != shouldBeVisible)
            	{
            		deleteItem.setVisible(shouldBeVisible);
            		updateMenu = true;
            	}
            }
    	}
    	else
    	{
    		// Hide all items
            if (downloadItem != null && downloadItem.isVisible())
            {
            	downloadItem.setVisible(false);
           		updateMenu = true;
            }
            
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
            	cancelDownloadItem.setVisible(false);
           		updateMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
            	updateMenu = true;
            }
    	}
        
        // Update menu if changed
        if (updateMenu) supportInvalidateOptionsMenu();
	}
	
    private void restoreCachedProgress(String fileName)
	{
    	// Get progress from cache
    	if (cacheService != null)
    	{
    		// Only positive values are applied, so a cached 0 leaves the bar as it is.
    		int position = cacheService.getCachedSize(fileName);
    		if (position > 0 && getSeekBar() != null)
    		{
            	this.seekBar.setProgress(position);
            	setCurrentTimeText(TimeFormatter.formatTime(position));
    		}
    	}
	}

    private int getSeekProgress()
	{
	    // Returns 0 when the bar cannot be found.
	    return(getSeekBar() != null ? this.seekBar.getProgress() : 0);
	}

    
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	private void updateDownloadProgress(int position, int duration)
	{
    	if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
    	{
			// The maximum is set before the progress so the progress is not clamped to an old
			// maximum. The bar hides once the position reaches the duration, for example 1000 of
			// 1000.
			downloadProgress.setMax(duration);
			downloadProgress.setProgress(position);
			downloadProgress.setVisibility(position < duration ? View.VISIBLE : View.GONE);
    	}
	}
	
	private void setStatusText(String text)
    {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(text);
    }
	    			
	private boolean isDownloading(String fromUri)
	{
		if (cacheService == null) return(false);
		CacheItem.CacheState state = cacheService.getItemStatus(fromUri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares with the playlist's own current index, not the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() { return playlist != null && playlist.getCurrentIndex() == trackIndex; }
	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (cacheService == null) return(false);
		CacheItem.CacheState state = cacheService.getItemStatus(fromUri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	private String getCurrentFile()
	{
		// The uri of the shown item is the key for every cache and broadcast lookup. An empty
		// string is returned when there is no playlist or no item at trackIndex.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		
		return("");
	}

    @Override
    public void onNewIntent (Intent intent)
    {
    	// Runs when a launch is delivered to this existing instance. A newer playlist from
    	// Podcast30771_PlaylistManager replaces the current one if present, and the track is shown
    	// only for an index other than -1.
    	if (intent != null)
    	{
	    	// Set new intent
	    	setIntent(intent);
	    	
	    	// Get playlist
	        Playlist playlist = Podcast30771_PlaylistManager.getCurrentPlaylist();
	        if (playlist != null) this.playlist = playlist;
	        
	        // Get track index
	        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if (trackIndex != -1) showTrack(trackIndex);
    	}
    }

    @Override public void onStart()
	{
		super.onStart();
		
		// The playlist is loaded here if missing, so a restored or new instance can show its
		// track. A known trackIndex wins over the intent's TRACK_INDEX.
		if (playlist == null)
		{
			playlist = Podcast30771_PlaylistManager.getCurrentPlaylist();
		}

		// Update current track
    	if (playlist != null)
    	{
    		if (this.trackIndex != -1)
    		{
    	        int trackIndex = this.trackIndex;
    	        showTrack(trackIndex);
    		}
        	else
        	{
        		Intent intent = getIntent();
    			if (intent != null)
    			{
    				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    				if (trackIndex != -1) showTrack(trackIndex);
    			}			
        	}
    	}
		
		// Set play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service if not binding or connected already
        if (!audioServiceConnected && !audioServiceBinding)
        {
    		// The audio service is only bound, with a START intent and player type 2. The cache
    		// service below is also started, so it keeps running after unbinding.
    		audioServiceBinding = true;
    		
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START",
            		   				   null,
            		   				   getApplicationContext(),
           		   				   	   AudioService.class);

            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
	    	
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to cache service if not binding or connected already
        if (!cacheServiceConnected && !cacheServiceBinding)
        {
			cacheServiceBinding = true;
					
	    	Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START",
	     				   			   null,
	     				   			   getApplicationContext(),
	   		   				   		   AudioCacheService.class);
	
	    	startService(intent);
	    	// BIND_IMPORTANT is added for the cache binding only.
	    	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && cacheService != null)
        {
        	// Load cache files
        	cacheService.setCurrentFile("audio_cache.dat");
        	cacheService.mergeAndDeleteCache("Podcast30771_cache.dat");
        }
        
        // Register audio service receiver
        if (audioReceiver == null)
        {
	        // Construct our filter
	    	IntentFilter filter = new IntentFilter();
	
	        // Add actions to filter
	    	filter.addAction("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
	    	// The receivers are registered with the local broadcast manager, so only broadcasts
	    	// sent through it inside this app arrive.
	    	filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
	    	
	        // Add category to the filter
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	// Start listening for events from the audio service
	    	audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
    	
        // Register file downloader receiver
        if (downloadReceiver == null)
        {
	        // Construct our filter
	    	IntentFilter filter = new IntentFilter();
	
	        // Add actions to filter
	    	filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
	    	
	        // Add category to the filter
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	// Start listening for events from file downloader
	    	downloadReceiver = new FileDownloaderReceiver();
	    	if (downloadReceiver != null) broadcastManager.registerReceiver(downloadReceiver, filter);
        }
    	        
        // Register audio cache service receiver
        if (cacheReceiver == null)
        {
	        // Construct our filter
	    	IntentFilter filter = new IntentFilter();
	
	        // Add actions to filter
	    	filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
	    	filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
	    	filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
	    	filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
	    	filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
	    	filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
	    	filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");

	        // Add category to the filter
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	// Start listening for events from the audio cache service
	    	cacheReceiver = new AudioCacheServiceReceiver();
	    	if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        // This does nothing until the audio service is bound; onServiceConnected calls it again
        // once the connection arrives.
        updateSeekBar();
	}
	        
	@Override public void onResume()
	{
		super.onResume();
	}
	
	@Override public void onPause()
	{
		super.onPause();
	}
	
	@Override public void onStop()
	{
		// After super.onStop, the cache is saved first, while cacheService is still set; it is
		// cleared when the cache service is unbound below.
		super.onStop();
		
		// Save cache
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		
		// Unbind from audio service
		if (audioServiceConnected || audioServiceBinding)
		{
			// Unbinding also covers a bind that is still pending. Clearing both flags lets the
			// next onStart bind again.
			unbindService(audioConnection);
			
			// Clear flags
			audioServiceConnected = false;
			audioServiceBinding = false;
			
			// Uncache object
			audioService = null;
		}
		
		// Unbind from audio cache service
		if (cacheServiceConnected || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			
			// Clear flags
			cacheServiceConnected = false;
			cacheServiceBinding = false;
			
			// Uncache object
			cacheService = null;
		}

		// Unregister audio service receiver
		if (audioReceiver != null)
		{
			// Setting each field back to null lets onStart register a fresh receiver on the next
			// visit.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		// Unregister file downloader receiver
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		// Unregister audio cache service receiver
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The blink stops with the screen; onServiceConnected starts it again while paused.
		if (blinkTimer != null) blinkTimer.stop();
		if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
		
		// Clear cached values
		this.statusText = null;
		// The status text and the seek bar are looked up again on next use.
		this.seekBar = null;
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
	}

	/** Audio service receiver */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the audio service's state, position, track and error broadcasts while the
		 * activity is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
				int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");

				// A state change counts for this screen only with player type 2, when the
				// playlist's current index is the shown track and the broadcast item is that same
				// item. Any other state change resets the bar and buttons to idle.
				if (playerType == 2 && playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Update UX with the new state
					showPlaybackState(AudioService.PlaybackState.valueOf(stateName));
					// Playing also refreshes the goto item, which depends on whether the service
					// holds this playlist.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					// Another track is active
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");

				// Positions for other files are ignored. For this file, the bar, the time text and
				// the cached progress follow the broadcast, with 0 when the extra is missing.
				if (isCurrentFile(fileName))
				{
					int position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);

					// Update seek bar
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					// Update cache
					if (cacheService != null) cacheService.setItemProgress(fileName, position);
				}
			}
			else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows the service to another track of this playlist; an unchanged
				// index is ignored so the track is not redrawn.
				int newTrackIndex = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) showTrack(newTrackIndex);
			}
			else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null) showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}
	
	/** File downloader receiver */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Reports download progress, cancellation and errors for the shown file; broadcasts for
		 * other uris are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action))
	    	{
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
        		{
		        	// Get values
			        long progressBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0);
			        long totalBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0);
		        
			        // With a known total, the text shows "x of y" and the progress bar runs. With
			        // a total of 0, only the downloaded amount is shown and the bar is left as it
			        // was.
			        if (totalBytes > 0)
			        {
				        setStatusText(TimeFormatter.formatProgress(context,
				        							  progressBytes,
				        							  totalBytes,
				        							  context.getString(R.string.downloading_x_of_y_bytesize)));

				        updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
				        		               TimeFormatter.toProgressValue(totalBytes));
			        }
			        else
			        {
				        setStatusText(TimeFormatter.formatProgress(context,
				        			  				  progressBytes,
				        			  				  context.getString(R.string.downloading_x_bytesize)));
			        }
	
	    			// updateMenuItems invalidates the menu only on a visibility change, so calling
	    			// it on every progress broadcast stays cheap.
	    			updateMenuItems();
        		}
	    	}
	    	else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action))
	    	{
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
				{
		        	// Change cache status (user clicked cancel)
		        	showCacheStatus(CacheItem.CacheState.CANCELLED);

		        	// Hide progress bar
			        hideDownloadProgress();

	        		// Update menu items
			        updateMenuItems();
				}
	    	}
	    	else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action))
	    	{
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
				{
		        	// Get message
					String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the error_message string;
					// otherwise the generic ERROR label is shown.
					if (message != null && message.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message,
														message));
					}
					else
					{
				        // Change cache status
				        showCacheStatus(CacheItem.CacheState.ERROR);
					}
					
					// Hide progress bar
			        hideDownloadProgress();

	        		// Update menu items
			        updateMenuItems();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Follows cache service broadcasts, mostly filtered by the shown file's uri, and refreshes
		 * the status text and menu items.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// See if cache has been loaded
			if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action))
			{
				// Get file name
				String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");

				// See which cache was loaded
				if (filename != null)
				{
					// Loading either cache file refreshes the menu, since entries for the shown
					// file may now exist.
					if (filename.equals("audio_cache.dat"))
					{
						// Update menu
						updateMenuItems();
					}
					else if (filename.equals("Podcast30771_cache.dat"))
					{
						// Update menu
						updateMenuItems();
					}
				}
			}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(action))
	    	{
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
        		{
	    			updateMenuItems();
        		}
	    	}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
				{
		        	// Change cache status
					hideDownloadProgress();
		        	updateMenuItems();
		        	// Progress is hidden and the menu refreshed before the DOWNLOADED label is
		        	// shown. The cache entry also records the playback position when the audio
		        	// service is on this track.
		        	showCacheStatus(CacheItem.CacheState.DOWNLOADED);
		        	
		        	// Update cache item status
		        	updateCacheItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
	    	}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action))
	    	{
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
				{
		        	// Change cache status
		        	setStatusText(context.getString(R.string.status_deleted));
			        // After 4500 ms the deleted message is replaced by PLAYING or PAUSED from the
			        // audio service if bound, otherwise by the cache status. The menu is refreshed
			        // at the same time, while the toast appears at once.
			        if (handler != null) handler.postDelayed(new Runnable()
	                {
	                    public void run()
	                    {
	                    	// Restore normal status
		                    if (audioService != null)
		                    {
		                        if (audioService.isPlaying())
		                        {
		                            showCacheStatus(CacheItem.CacheState.PLAYING);
		                        }
		                        else if (audioService.isPaused())
		                        {
		                            showCacheStatus(CacheItem.CacheState.PAUSED);
		                        }
		                        else if (cacheService != null)
		                        {
		                            showCacheStatus(cacheService.getItemStatus(getCurrentFile()));
		                        }
		                    }
		                    else if (cacheService != null)
	                    	{
	                            showCacheStatus(cacheService.getItemStatus(getCurrentFile()));
	                    	}
			                
			                // Update menu
			        		updateMenuItems();
		                }
			        }, 4500L);				        
				    
				    Toast.makeText(Podcast30771_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
	    	}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action))
	    	{
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
				{
		        	// Change cache status (user clicked cancel)
		        	showCacheStatus(CacheItem.CacheState.CANCELLED);
		        	updateMenuItems();
				}
	    	}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action))
	    	{
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
				{
					// Get error message
					String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message,
														message));
					}
					else
					{
			        	// Change cache status
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					
					updateMenuItems();
				}
			}
			else if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{
				// STATUS_CHANGE carries its uri in the FILE extra rather than in FROM_URI.
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
				
		        if (fromUri != null &&
		        	fromUri.length() > 0 &&
		        	fromUri.equals(getCurrentFile()))
				{
					// Get state
					String stateString = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
					// valueOf needs the extra to name a CacheState constant exactly.
					if (stateString != null)
					{
			        	// Change cache status
				    	CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
			        	showCacheStatus(state);
			        	updateMenuItems();
					}
				}
			}
		}
	}	
}
