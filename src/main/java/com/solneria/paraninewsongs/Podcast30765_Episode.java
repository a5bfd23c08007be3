/*
 * Shows one podcast episode from a loaded playlist: its title, date, position in the list,
 * description, a seek bar with times and play/pause controls. It also offers menus to stream,
 * download, cancel, delete, rewind, stop or share the episode. The screen binds to two services.
 * The audio service plays the playlist, and the cache service tracks each episode URL's download
 * status and saved play position. onStart binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them. While bound, the connection
 * callbacks, the receivers and the seek-bar poller keep the controls and status text in step with
 * whatever the audio service is doing. Most helpers tolerate either service being null, because
 * calls can arrive before binding completes or after onStop.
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

import com.solneria.paraninewsongs.CacheItem.CacheState;

import java.util.Date;

public class Podcast30765_Episode extends AndromoActivity {
    /**
     * Item ids for the long-press context menu. addMenuItem adds them and onContextItemSelected
     * dispatches on them, so each of the nine values must stay distinct from the others.
     */
    private static final int CONTEXT_MENU_ITEM_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL = 13;
    private static final int CONTEXT_MENU_ITEM_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_OFFLINE = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_REWIND = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;
    /**
     * Gates the download, cancel and delete options in onPrepareOptionsMenu and the download
     * entries of the context menu. It is static, so every instance of this screen reads the same
     * value.
     */
    private static boolean downloadEnabled;
    /**
     * Consulted only by isParentReachable.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new ActivityThemeChecker();
    // Class properties for Music Service
    private boolean audioServiceBinding;
    /**
     * Service instance taken from the binder. It is null until audioConnection connects, and it is
     * cleared again in onStop and on disconnect, so every use is null-checked.
     */
    private AudioService audioService;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Set once the cache connection reports in. onStart uses it together with cacheBindRequested
     * so the screen neither binds twice nor skips reloading the cache files when it is already
     * bound.
     */
    private boolean cacheServiceConnected;
    /**
     * True from the bind request until onStop, so a second onStart before the connection arrives
     * does not bind again.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Toggled on each blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkState;
    private AudioServiceReceiver audioReceiver;
    /**
     * May be replaced by the service's own Playlist object when both describe the same list, so
     * later identity and index checks compare against what the service is actually playing.
     */
    private Playlist playlist;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it once by the activity name, and showTrack uses
     * it for the analytics label.
     */
    int podcastId = -1;
    /**
     * Index of the episode shown on this screen, or -1 before one is shown. It is saved under
     * "Track" and compared with the service's currentTrackIndex to decide whether live playback
     * belongs to this screen.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Starts as STREAM but is replaced in every onStart by the preference value; the play button
     * and the plain play context entry pass it to startPlayback.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Used only to restore the status text a few seconds after a delete broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Connection callbacks reconcile this screen's playlist with the service's once the audio
     * service is bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder localBinder) {
            // The binder carries a reference to the service; if it no longer resolves, the
            // callback returns early and audioServiceConnected stays false.
            ServiceBinder binder = (ServiceBinder)localBinder;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
                return;

            audioServiceConnected = true;

            // Runs before the playlist reconciliation below, so the seek bar reflects the
            // service's present state as soon as it is known.
            updateSeekBarState();

            if (playlist != null) {
                //
                // Make sure the service is playing the current playlist
                //
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty playlist is treated the same as one with none and takes
                // this screen's playlist in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    //
                    // If the service is playing the same playlist, switch to it.
                    //
                    if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else {
                        //
                        // Check the service state - Don't stop it if it's preparing, playing or paused
                        //
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                                && servicePlaylist.state != AudioService.PlaybackState.Playing
                                && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            //
                            // Point the service at the playlist on this screen
                            //
                            audioService.setPlaylist(playlist);
                            // The value 2 is also sent as the PLAYER_TYPE extra by startPlayback
                            // and checked in the STATE_CHANGED receiver, so the service's
                            // broadcasts can be matched to this kind of screen.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    //
                    // The service has no playlist, so set it up for this playlist.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Handle menu state changes now that we know the service is available
                supportInvalidateOptionsMenu();

                // If the service is paused on the very item this screen shows, the time display
                // stops blinking so the paused position stays readable.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        // Check to see if the current track is the one in the service
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            }
            else {
                //
                // If the service is playing a playlist that belongs to this screen, switch to it.
                //
                Playlist servicePlaylist = audioService.getPlaylist();
                // No playlist of our own yet: adopt the service's playlist only if it was started
                // by this same kind of screen, matched either by the full class name or by the
                // stored activity name being part of it.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className2 = getClass().getName();
                        if (className2.equals(servicePlaylist.activityClassName) || className2.contains(servicePlaylist.activityName)) {
                            playlist = servicePlaylist;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }


        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // After a disconnect, every helper falls back to its no-service branch until a new
            // bind connects.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder localBinder) {
            ServiceBinder binder2 = (ServiceBinder)localBinder;
            // The reference may resolve to null; cacheServiceConnected is still set, so onStart
            // will not try to bind again while this connection stays open.
            cacheService = (AudioCacheService)binder2.serviceReference.get();
            cacheServiceConnected = true;

            if (cacheService != null) {
                // Makes "audio_cache.dat" the active cache file and merges the entries of
                // "Podcast30765_cache.dat" into it; onStart repeats this when the service is
                // already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Podcast30765_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // Restore the saved position only when the audio service is not on this
                        // playlist and track; otherwise the live position from updateSeekBarState
                        // must not be overwritten by the stored one.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
                            restoreSeekProgress(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }


        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };
    /**
     * Each tick flips the current-time view's visibility, which makes the time blink; startBlink
     * and stopBlink control the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Starting from false, the first tick hides the view and the second shows it
                // again.
                blinkState = !blinkState;
            }
        }
    });
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Default tint for the controls until applyToolbarColor resolves one from the theme or from
     * the toolbar swatch.
     */
    private int toolbarTint = ~0x20000000;
    private View buttonsView;
    /**
     * Shared listener instances, so setPlayPauseVisible can switch the buttons container between
     * them without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Polls the service once a second while it plays, moving the seek bar and time text for this
     * track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Only touches the bar when the service is on this playlist and on this
                    // screen's track; for any other track the bar keeps its stored position.
                    final boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (currentTrack) {
                        int currentPosition = audioService.getPosition();
                        // A position of 0 or less shows "0:00" rather than a formatted value.
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Reposts itself only while playing, so pausing ends the loop;
                    // updateSeekBarState starts it again when playback resumes.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    private boolean audioServiceConnected;

    /**
     * Lazy lookup, needed because onStop clears seekBar and the view has to be found again
     * afterwards.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache service's status for the URL unless it is NONE or the service is unbound,
     * in which case the default wins. For example, with status DOWNLOADED and default PLAYING it
     * returns DOWNLOADED; with no service it returns PLAYING.
     */
    private CacheState cacheStateOr(String fileUrl, CacheState defaultValue) {
        CacheState state = cacheService != null ? cacheService.getItemStatus(fileUrl) : CacheState.NONE;
        if (state != CacheState.NONE)
            return state;
        return defaultValue;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored under "Track"; onCreate reads it back so a recreated screen shows the same
        // episode.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is read here; the saved track index is taken from the bundle in onCreate
        // instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30765_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30765_activity_title);

        //
        // Inflate the stub for the music controls, hiding it if nothing was inflated.
        //
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated from episode_controls into the stub; if inflation yields no
        // view, the stub is hidden so it takes no space.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated view keep the id declared in its own layout instead of
            // taking one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // The play and pause buttons and their container all open the same context menu on long
        // press, built by onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Looked up once per instance, by the fixed activity name, and used later for the
        // analytics category.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30765");
        }

        //
        // Load the track index from the saved state if there is one. Otherwise, get it from the intent.
        //
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing; a valid index is shown right away only if
            // a playlist is already present.
            trackIndex = savedInstanceState.getInt("Track");

            // In case we just return to the activity instead of creating a new one
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // This runs only when a playlist exists but no track is selected yet; otherwise onStart
        // loads the playlist from the manager and shows the intent's track there.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // A local that shadows the field; showTrack sets the field only if the index names
                // an existing item, so an index of -1 leaves it unchanged.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                //
                // Retrieve the playlist
                //
                playlist = Podcast30765_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        // Add a content ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume control on activity to affect the right stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the tint from the toolbar theme; onToolbarSwatchReady
        // may apply a swatch color later.
        applyToolbarColor(-1);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // Stored so that a later onStart reads TRACK_INDEX from this newer intent rather than
            // the one that first created the screen.
            setIntent(newIntent);

            Playlist loadedPlaylist = Podcast30765_PlaylistManager.getLoadedPlaylist();
            // Keeps the current playlist if the manager has none loaded.
            if (loadedPlaylist != null)
                playlist = loadedPlaylist;

            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            // -1 means the intent carried no index; the shown episode then stays as it is.
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    // Starts playback of the current track. With PlayerType.STREAM a file that isn't cached
    // is streamed; otherwise its download is started.
    private void startPlayback(PlayerType playMode) {
        // Does nothing unless a playlist is loaded and trackIndex is inside it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            //
            // Point the service at this playlist.
            //
            if (audioService != null) {
                // Playing from here always takes over the service: it gets this playlist, the
                // player type used by this screen, and is marked active.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets go straight to the service. Live streams are left alone.
                // Remote items are played from the cache, streamed, or queued for download,
                // depending on the cache and playMode.
                if (item.isLocalFile() || item.isAsset()) {
                    // No caching needed, so play it in the service
                    Intent i = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                    //
                    // Start from the position shown on the seek bar.
                    //
                    int seekPosition = getSeekPosition();
                    // The service starts from the seek bar's value, so a position the user dragged
                    // to, or one restored from the cache, is kept; with no seek bar this is 0.
                    i.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);

                    // The same position is saved as the item's progress, so it survives if
                    // playback fails to start.
                    if (cacheService != null)
                        cacheService.setItemProgress(item.uri, seekPosition);

                    // Update the display status
                    updateStatusText(CacheState.PLAYING);

                    // Notify the service to start playing
                    startAudioService(i);
                } else if (item.isLiveStream()) {
                    // Nothing to play here
                } else if (item.isRemote()) {
                    if (cacheService != null) {
                        // A cache entry exists, so the service can play the local copy without
                        // choosing between streaming and downloading.
                        if (cacheService.hasCacheEntry(item.uri)) {
                            // We have a local copy
                            Intent i = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                            //
                            // Start from the position shown on the seek bar.
                            //
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);

                            // The status then reads STREAMING only if the service is still
                            // streaming this same file from an earlier start; otherwise it reads
                            // PLAYING.
                            cacheService.setItemProgress(item.uri, seekPosition);

                            // Update the display status
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                    CacheState.STREAMING : CacheState.PLAYING);

                            // Notify the service to start playing
                            startAudioService(i);
                        } else {
                            // STREAM plays the remote URL directly, whatever its cache status. Any
                            // other play mode only queues a download, and playback does not start
                            // here.
                            if (playMode == PlayerType.STREAM) {
                                // Stream the file
                                Intent i = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                i.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                                //
                                // Start from the position shown on the seek bar.
                                //
                                int seekPosition = getSeekPosition();
                                i.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);

                                // The status reads PLAYING only if the service is already playing
                                // this file from local storage; otherwise it reads STREAMING.
                                cacheService.setItemProgress(item.uri, seekPosition);

                                // Update the display status
                                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ?
                                        CacheState.PLAYING : CacheState.STREAMING);

                                // Notify the service to start playing
                                startAudioService(i);
                            } else {
                                //
                                // If a download is possible, start it. Otherwise do nothing - it's
                                // queued up, downloading or already downloaded.
                                //
                                if (isDownloadable(item.uri)) {
                                    // A download starts only when isDownloadable says the item is
                                    // not already queued, downloading, downloaded or playing, and
                                    // the URL is non-empty.
                                    String fileToDownload = item.uri;
                                    if (fileToDownload != null && fileToDownload.length() > 0) {
                                        // Downloads need external storage; without it the user
                                        // gets a toast and nothing is queued.
                                        boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                                        if (isExternalStorageAvailable) {
                                            cacheService.setItemProgress(item.uri, getSeekPosition());

                                            // A false return from downloadFile means the download
                                            // did not start, and only a toast reports it.
                                            if (!cacheService.downloadFile(fileToDownload, true))
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote playback of any kind needs the cache service bound, because the
                        // cached/stream/download choice is made through it.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        // Pauses only when the service is on this playlist and this track, so pressing pause on an
        // episode that is not playing does nothing.
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
            // Remember the paused state of the current track
            if (cacheService != null)
                cacheService.setItemStatus(getCurrentFileUrl(), CacheState.PAUSED);

            startService(new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * true means playback is running, so the pause button shows and the play button hides; false
     * is the reverse. The container click is rewired to match, so tapping anywhere on the controls
     * toggles playback.
     */
    private void setPlayPauseVisible(boolean playPauseVisible) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            if (playPauseVisible)
                buttonsView.setOnClickListener(pauseClickListener);
            else
                buttonsView.setOnClickListener(playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(playPauseVisible ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playPauseVisible ? View.VISIBLE : View.GONE);
    }

    private boolean isPlaylistPlaying() {
        // True when the service plays this playlist, whichever track it is on;
        // isPlayingCurrentTrack also requires it to be on trackIndex.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private int getSeekPosition() {
        // getSeekBar also assigns the field, so seekBar is set when the ternary reads it; with no
        // seek bar view the position is 0.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private String getCurrentFileUrl() {
        // Returns "" when no playlist is loaded or trackIndex has no item, so callers can compare
        // it against broadcast URLs without null checks.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    private boolean isCurrentFile(String fileUrl) {
        // Empty or null URLs never count as the current file, so a broadcast without a URL cannot
        // match while no episode is shown.
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }

    private void applyToolbarColor(int toolbarAccentColor) {
        // -1 means "use the theme": the toolbar theme's text color becomes the tint. If the
        // attribute resolves to 0, the previous tint is kept. Any other value is used as the tint
        // directly.
        if (toolbarAccentColor == -1) {
            // Get the color from the selected theme
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                android.content.res.Resources.Theme themedContext = ThemeUtils.obtainTheme(this, toolbarTheme);
                toolbarAccentColor = ThemeUtils.getTextColor(themedContext);

                this.toolbarTint = toolbarAccentColor;
            }
        } else
            this.toolbarTint = toolbarAccentColor;

        // The same tint is applied to both buttons, via an SRC_IN color filter, and to all five
        // text views, so the icons and texts share one color over the toolbar-colored background.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarTint);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarTint);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(toolbarTint);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarTint);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarTint);
        }
    }

    private void startAudioService(Intent i) {
        // The start command is sent before binding, so the service receives the PLAY intent
        // whether or not it was already bound.
        startService(i);

        // If not yet connected, this binds with the same intent, and audioConnection refreshes the
        // seek bar when it connects; if already connected, the bar is refreshed right away.
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBarState();
    }

    /**
     * Skips ids already in the menu, so each entry appears at most once even if it is added from
     * two branches.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(Menu.NONE, id, Menu.NONE, title);
    }

    private void updateStatusText(CacheState cacheState) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null) {
            // STOPPED and READY clear the status line; every other state shows its label.
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(cacheState.getLabel(this));
        }
    }

    private boolean isDownloadable(String fileUrl) {
       // With no cache service nothing counts as downloadable, which also keeps startPlayback from
       // using the unbound service.
       if (cacheService == null)
           return false;

        CacheState state = cacheService.getItemStatus(fileUrl);
        // Anything not queued, downloading, downloaded or playing may start a download, including
        // NONE, STREAMING, PAUSED, CANCELLED and ERROR.
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
    }

    /**
     * Renders the episode at trackIndex. An index with no item leaves both the screen and the
     * field unchanged; otherwise every section is refreshed, then the seek bar, menus and play
     * state.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0 ) {
                    // If the date parses, it is shown relative to now with abbreviations, for
                    // example "5 days ago"; if it does not parse, the raw string is shown instead.
                    Date dateValue = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    //noinspection ConstantConditions
                    date = (dateValue != null ? DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH) : item.date).toString();
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(title);

                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                // The position is 1-based: index 0 of a 5-item playlist passes 1 and 5 to the
                // x_of_y string.
                if (this.trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null)
                        trackTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    CharSequence text = description != null ? description : getString(R.string.no_description);
                    descriptionTextView.setText(text);
                }

                TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);

                // With artist left empty, the three artist views are hidden.
                String artist = "";

                if (artist.length() > 0) {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.VISIBLE);

                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);

                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.GONE);

                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);

                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);

                }

                //
                // Update the cache status for this file
                //
                refreshCacheStatus(item.uri);

                // The download bar stays visible only while this file is downloading, so switching
                // tracks hides a bar that belonged to another file.
                if (getCacheState(item.uri) != CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // item.duration is multiplied by 1000 for the seek bar range, so a duration of 90
                // gives a maximum of 90000. A duration of 0 or less leaves both the total time and
                // the range unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Only a stored position above 0 moves the bar; any live position from the service
                // is applied afterwards by syncPlaybackState through updateSeekBarState.
                restoreSeekProgress(item.uri);

                // The menu items and the play state are refreshed after trackIndex changes,
                // because their visibility and button states depend on it.
                updateGoToTrackItem();
                updateMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                // The event category includes the activity name looked up by podcastId.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    private void refreshCacheStatus(String fileUrl) {
        if (cacheService != null) {
            // Does nothing while the cache service is unbound, leaving the previous status text.
            CacheState state = cacheService.getItemStatus(fileUrl);
            updateStatusText(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            // Lazy lookup; the view reference is kept for later calls.
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentTrack() {
        // True when the playlist's current item, the one the service plays or last played, is the
        // one shown here.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private void restoreSeekProgress(String fileUrl) {
        // Check to see what position we might have stored
        if (cacheService != null) {
            // The value getCachedSize returns for the URL is treated as the stored seek position.
            // Values of 0 or less are ignored, so the bar keeps whatever it showed.
            int storedPosition = cacheService.getCachedSize(fileUrl);
            if (storedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(storedPosition);
                    setCurrentTime(TimeFormatter.formatTime(storedPosition));
                }
            }
        }
    }

    private void updateGoToTrackItem() {
        // The go-to-track entry shows only when the service is playing this playlist but its
        // current track is a different episode. The menu is invalidated only when visibility
        // actually changes, so repeated calls do not redraw it.
        if (goToTrackItem != null) {
            boolean wasVisible = goToTrackItem.isVisible();
            boolean isVisible = audioService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && !isCurrentTrack();

            if (wasVisible != isVisible) {
                goToTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private CacheState getCacheState(String fileUrl) {
        // NONE stands in for an unbound cache service, matching what cacheStateOr treats as "no
        // status".
        return cacheService != null ? cacheService.getItemStatus(fileUrl) : CacheState.NONE;
    }

    private void updateMenuItems() {
        // Collects changes to all three items, so the menu is invalidated at most once per call.
        boolean triggerInvalidate = false;

        if (cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);

            // Only a remote item without a cache entry can be downloaded or cancelled; a local
            // item or a cached copy rules both out.
            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.hasCacheEntry(fileUrl));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloadable(fileUrl);

                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    triggerInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloading(fileUrl);

                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    triggerInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete shows whenever a cache entry exists for the file, whatever its download
                // status.
                boolean shouldBeVisible = item != null && cacheService.hasCacheEntry(getCurrentFileUrl());

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    triggerInvalidate = true;
                }
            }

        } else {
            // Without a cache service or playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                triggerInvalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                triggerInvalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                triggerInvalidate = true;
            }
        }

        if (triggerInvalidate)
            supportInvalidateOptionsMenu();
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        // Like isDownloading, but also counts QUEUED, so a download that is waiting in line can
        // still be cancelled.
        if (cacheService == null)
            return false;

        CacheState state = cacheService.getItemStatus(fileUrl);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String fileUrl) {
        if (cacheService == null)
            return false;

        CacheState state = cacheService.getItemStatus(fileUrl);
        return state == CacheState.DOWNLOADING;
    }

    private void setCurrentTime(String text) {
        // These three setters share one pattern: look the view up once, keep the reference, and
        // skip the update while the view is missing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    private void setStatusText(String statusText) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Brings the buttons, blink and status text in line with the service after a track is shown.
     * It does nothing when no service is bound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // If the service is on another track or playlist, this episode shows a play button
            // with a blinking time, as if stopped.
            if (!isPlayingCurrentTrack()) {
                setPlayPauseVisible(false);
                startBlink();
                return;
            }

            setPlayPauseVisible(audioService.isPlaying());

            AudioService.PlaybackState currentState = audioService.getPlaybackState();
            if (currentState == AudioService.PlaybackState.Playing) {
                updateSeekBarState();
                startBlink();
                // A cache status such as DOWNLOADED wins over PLAYING; PLAYING shows only when the
                // cache has no status for the file.
                updateStatusText(cacheStateOr(getCurrentFileUrl(), CacheState.PLAYING));
            } else if (currentState == AudioService.PlaybackState.Paused) {
                stopBlink();
                updateStatusText(CacheState.PAUSED);
            } else if (currentState == AudioService.PlaybackState.Stopped) {
                // A stopped service resets the bar to 0, so a new play starts from the beginning.
                resetSeekBar();
                startBlink();
                updateStatusText(cacheStateOr(getCurrentFileUrl(), CacheState.STOPPED));
            } else if (currentState == AudioService.PlaybackState.Preparing) {
                // "Buffering" shows only for a remote episode that has no local copy; otherwise
                // the status text is left alone.
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasCacheEntry(item.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    private void resetSeekBar() {
        // Looks the bar up again, because onStop clears the field.
        if (seekBar == null)
            seekBar =  (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void stopBlink() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    private void startBlink() {
        // Does nothing until currentTimeView has been looked up by setCurrentTime, because the
        // blink toggles that view. The view is made visible right away, so blinking starts from a
        // shown state.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateSeekBarState() {
        // Looked up on every call instead of cached, because onStop clears the field and the view
        // may have changed since.
        seekBar =  (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null)
            return;

        final boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        int currentPosition;

        // Live values apply only when the service has a prepared player on this very track;
        // otherwise the stored position from the cache is used.
        if (audioService.isPrepared() && currentTrack) {
            // Playback
            seekBar.setMax(audioService.getDuration());

            currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatTime(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            // A duration of 0 or less is shown as "0:00".
            setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the once-per-second poller; it stops on its own when playback is no
                // longer running.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // Not playback - check for a stored seek position
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) :null;
            // The stored value for the item's URL becomes the position; without a cache service or
            // item, the bar simply drops to 0.
            if (cacheService != null && item != null) {
                currentPosition = cacheService.getCachedSize(item.uri);

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else
                seekBar.setProgress(0);
        }

        // A new listener is installed on each call, replacing the old one. Only drags by the user
        // act; programmatic setProgress calls from the poller and receivers pass fromUser false
        // and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    // The service seeks only if it is on this track. The dragged value is still
                    // shown and stored as the item's progress either way, so a later play starts
                    // from it.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatTime(progress));

                    if (cacheService != null)
                        cacheService.setItemProgress(getCurrentFileUrl(), progress);
                }
            }
        });

        // Show or hide the play pause buttons for the current track
        boolean playPauseVisible = audioService.isPlaying() && currentTrack;
        // The pause button shows only while the service is playing this very track.
        setPlayPauseVisible(playPauseVisible);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References kept so updateMenuItems and updateGoToTrackItem can change visibility outside
        // menu preparation; they stay null until the menu is created, and those helpers skip null
        // items.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is always shown as an action with a share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                // Visible when the service plays this playlist and its current index is valid but
                // differs from the shown one.
                goToTrackItem.setVisible(playingPlaylist && playingTrack != -1 &&
                        playingTrack != trackIndex);
            } else
                goToTrackItem.setVisible(false);
        }

        // Download-related items need downloadEnabled, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.hasCacheEntry(fileUrl));

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && isDownloadable(fileUrl));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && cacheService.hasCacheEntry(getCurrentFileUrl()));

        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle the menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            case R.id.stop:
                // Stop and rewind act only when the service is on this playlist; otherwise the
                // click is consumed without effect.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // The service seeks to 0 on its current track, and the cache progress is reset
                    // for the playlist's current item. The seek bar resets only if that track is
                    // also the one shown.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem lastItem = playlist.getCurrentItem();
                        if (lastItem != null)
                            cacheService.setItemProgress(lastItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.download: {
                // When the cache service is bound it is called directly. Otherwise the same
                // request is sent as a DOWNLOAD intent with AUTOPLAY false, which also starts the
                // service.
                if (cacheService != null)
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                else {
                    Intent i = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);

                    startService(i);
                }

                return true;
            }
            case R.id.cancel_download: {
                // Cancel is only possible through a bound service; with none, the click does
                // nothing.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileUrl());

                return true;
            }
            case R.id.delete: {
                // Like download, a delete without a bound service is sent as a DELETE intent.
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentFileUrl());
                else {
                    Intent i = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());

                    startService(i);
                }

                return true;
            }
            // Jumps to the playlist's current track, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track: {
                String errorString = null;
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else
                        errorString = getString(R.string.no_current_track);
                } else
                    errorString = getString(R.string.error_no_playlist);

                Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();

                return true;
            }
            // Builds "title (artist, album, date) uri" from whichever parts exist. For example,
            // with artist "A", no album and a parsable date, the text is "Title (A, <date>) uri".
            // The result is wrapped in the listening_to string and sent as plain text.
            case R.id.share: {
                String shareText = "";
                // The screen title is shared only when there is no playlist; with a playlist but
                // no item at trackIndex, the text stays empty.
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        String description = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // The parentheses are added if any part is present. A date that fails to
                        // parse is dropped, which can leave "()" or a bare comma-free group.
                        if (hasArtist || hasAlbum || hasDate) {
                            description += " (";

                            if (hasArtist) {
                                description += artist;
                                if (hasAlbum)
                                    description += ", " + album;

                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null)
                                        description += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                description += album;
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null)
                                        description += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                // With only a date, it follows the opening parenthesis without a
                                // leading comma.
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null)
                                    description += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            description += ")";
                        }

                        // The URL always ends the text, separated by one space.
                        description += " ";
                        description += item.uri;

                        shareText = description;
                    }

                } else
                    shareText = title;

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(shareIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        // Entries are added only when both the cache service and a playlist are present; otherwise
        // the menu holds just the header.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.hasCacheEntry(getCurrentFileUrl()));

            // Remote episodes without a local copy get the download, cancel and stream entries.
            // Local or cached episodes get play instead, which uses the preferred play mode.
            if (isDownloadable) {
                if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUrl()))
                    addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL, R.string.audio_context_menu_cancel_download);

                String fileUrl = getCurrentFileUrl();
                CacheState state;
                // The assignment inside the condition reads the status once. Streaming is offered
                // unless the file is already streaming, downloading, downloaded, playing or
                // paused.
                boolean isStreamable = cacheService != null && (state = cacheService.getItemStatus(fileUrl)) != CacheState.STREAMING &&
                        state != CacheState.DOWNLOADING &&
                        state != CacheState.DOWNLOADED &&
                        state != CacheState.PLAYING &&
                        state != CacheState.PAUSED;

                if (isStreamable)
                    addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_STREAM, R.string.audio_context_menu_stream);

                // Pause needs the service to be playing this track; stop also accepts a paused
                // state.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);

            }

            else {
                // With no service, isPlayingCurrentTrack is false, so the play entry is added and
                // the short-circuit keeps audioService from being dereferenced.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_OFFLINE, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_OFFLINE, R.string.audio_context_menu_play);

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }

            }

            // Rewind appears only when the bar is past 0, and its action still requires the
            // service to be on this playlist.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);

            // Delete is offered whenever a cache entry exists, for remote and local items alike.
            if (cacheService.hasCacheEntry(getCurrentFileUrl()))
                addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from replacing an earlier
                        // one made for another episode.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast30765.createPlayPendingIntent(this,	playlist, trackIndex, audioItem.title, requestCode);
                        // The cache service gets the PendingIntent so it can start playback once
                        // the download finishes; without a bound service, the same request travels
                        // as a DOWNLOAD intent with AUTOPLAY true.
                        if (cacheService != null)
                            cacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        else {
                            Intent i = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                            i.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                            i.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(i);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast30765");
                    }
                }

                return true;
            }
            case CONTEXT_MENU_ITEM_DOWNLOAD: {
                if (cacheService != null)
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                else {
                    Intent i = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);

                    startService(i);
                }

                return true;
            }
            case CONTEXT_MENU_ITEM_CANCEL: {
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileUrl());

                return true;
            }
            case CONTEXT_MENU_ITEM_PLAY_STREAM:
                // The stream entry always streams, whatever the preferred play mode.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast30765");
                return true;
            case CONTEXT_MENU_ITEM_PLAY_OFFLINE:
                // The plain play entry follows the play mode preference read in onStart, the same
                // as the play button.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast30765");
                return true;
            case CONTEXT_MENU_ITEM_PAUSE: {
                if (isPlayingCurrentTrack())
                    pausePlayback();

                return true;
            }
            case CONTEXT_MENU_ITEM_STOP: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            }
            case CONTEXT_MENU_ITEM_REWIND: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem lastItem = playlist.getCurrentItem();
                        if (lastItem != null)
                            cacheService.setItemProgress(lastItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case CONTEXT_MENU_ITEM_DELETE: {
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentFileUrl());
                else {
                    Intent i = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());

                    startService(i);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // The screen is finished explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only through the theme check with "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add a content ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // -1 means the swatch has no background color; the controls and header then keep their
        // current background.
        if (backColor != -1) {
            toolbarColor = backColor;

            // Set the background color for the controls region
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null)
                mediaControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        // The text color always goes on; a -1 there makes applyToolbarColor fall back to the
        // toolbar theme's text color.
        applyToolbarColor(textColor);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Startup order: show the track, read the play mode, bind both services, register the
        // receivers, then draw the seek bar from whatever is already known.
        super.onStart();

        // Loads the playlist here because onCreate does not load it from the manager on a fresh
        // start.
        if (playlist == null)
            playlist = Podcast30765_PlaylistManager.getLoadedPlaylist();

        if (playlist != null) {
            int trackIndex;

            //
            // If we already have a track (from the saved instance state), show it - otherwise, show the
            // stored track from the intent.
            //
            if (this.trackIndex != -1) {
                // A track from the saved state, an earlier onStart or onNewIntent takes priority
                // over the one in the intent.
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag stops a second bind while the first connection is still pending. Unlike
        // the cache service, the audio service is bound here without being started.
        if (!audioServiceConnected && !audioServiceBinding) {
            // Bind to the audio service
            audioServiceBinding = true;

            Intent audioIntent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running across unbinds.
        // BIND_IMPORTANT raises its priority while this screen holds the binding.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent audioIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioIntent);
            bindService(audioIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected) {
            //
            // Reload the cache files
            //
            if (cacheService != null) {
                // Already bound: reload the cache files, as the connection callback does on first
                // connect, so changes made while the screen was stopped are picked up.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Podcast30765_cache.dat");
            }
        }

        // Each receiver is registered only if its field is null; onStop unregisters it and clears
        // the field, so every start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");

            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");

            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Uses whatever is known now; the connection callbacks call it again once the services
        // arrive.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        //
        // Update cache if needed
        //
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // The cache is saved just before this, while cacheService is still set, so changed item
        // progress and status are written before the reference is dropped.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Unbinds even if the connection never arrived, as long as a bind was requested, and
        // resets both flags so the next onStart binds again.
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These view references are dropped so later calls look them up again.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The time blinks while playing too, so the timer runs until the screen is gone.
        stopBlink();
    }

    /**
     * Handles the audio service's local broadcasts: playback state, position, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                int type = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");

                // The state is applied only for this screen's player type, and only when the
                // broadcast's item is the playlist's current item and that item is the one shown
                // here. Any other state broadcast resets this screen to its idle look: seek bar at
                // 0, play button showing, time blinking.
                if (type == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Update the seek or download progress appropriate to the current status
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // The state string must name a PlaybackState constant; Enum.valueOf throws
                    // otherwise.
                    setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBarState();
                        startBlink();
                        updateStatusText(cacheStateOr(getCurrentFileUrl(), CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        updateStatusText(cacheStateOr(getCurrentFileUrl(), CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasCacheEntry(item.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }

                    // Update the go-to-track menu item when playback starts
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                    // The go-to-track item is refreshed only when playback starts.
                    if (currentState == AudioService.PlaybackState.Playing)
                        updateGoToTrackItem();
                }
                else {
                    // Clear the time in case it was set from previous code
                    resetSeekBar();

                    // Hide the pause button and show the play button
                    setPlayPauseVisible(false);

                    // Start the blink
                    startBlink();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFile = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                // Positions for other files are ignored. For the shown file, the bar and time are
                // updated and the position is saved as the item's progress.
                if (isCurrentFile(currentFile)) {
                    int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (cacheService != null)
                        cacheService.setItemProgress(currentFile, seekPosition);
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this action
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when it plays this playlist
                // and the index differs from the one shown.
                if (newTrackIndex != trackIndex && isPlaylistPlaying())
                    showTrack(newTrackIndex);
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null)
                    updateStatusText(CacheState.ERROR);
            }
        }

    }

    /**
     * Reflects download progress, cancellation and errors for the shown file; broadcasts about
     * other URLs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "downloaded of total" and the progress
                    // bar is used; with a total of 0, only the downloaded amount is shown.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context,
                                progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion, so the bar's maximum
                        // and progress share one scale.
                        int progressValue = TimeFormatter.toProgressValue(progress);
                        int total = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progressValue);
                            // The bar hides itself once the progress reaches the total.
                            downloadProgress.setVisibility(progressValue < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menu items are refreshed on every progress event, so cancel shows while the
                    // download runs.
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download stopped
                String fromUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    // A non-empty error message is shown through the error_message format;
                    // otherwise the generic ERROR label appears.
                    String fileName = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    if (fileName != null && fileName.length() > 0)
                        setStatusText(context.getString(R.string.error_message, fileName));
                    else
                        updateStatusText(CacheState.ERROR);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

    }

    /**
     * Reacts to cache service broadcasts. Each handler acts only when the event concerns the file
     * shown here, or, for LOADED, one of this screen's two cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache is in memory - update the UI for the current track if needed
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                // A loaded cache file can change which download items apply, so only the menu is
                // refreshed.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30765_cache.dat")))
                    updateMenuItems();
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Currently downloading
                String fromUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl()))
                    updateMenuItems();
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download completed
                String fromUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

                // Completion is handled only for the shown file: the progress bar hides, the menu
                // updates, and the status reads DOWNLOADED.
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();

                    updateMenuItems();

                    updateStatusText(CacheState.DOWNLOADED);

                    // Save the current offset
                    if (fromUrl != null && cacheService != null && playlist != null) {
                        // -1 stands for "no audio service on this track"; the status is then stored
                        // without an offset.
                        int currentPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        // If the service is on this track, its live position is stored together
                        // with the DOWNLOADED status. Otherwise only the status is written, so the
                        // existing stored position stays.
                        if (currentPosition != -1)
                            cacheService.setItemProgressStatus(fromUrl, currentPosition, CacheState.DOWNLOADED);
                        else
                            cacheService.setItemStatus(fromUrl, CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                // File deleted
                String fromUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                // The "deleted" text stays for 4.5 seconds, then the status is recomputed. The
                // service's playing or paused state comes first; otherwise the cache status for
                // the file is shown.
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        updateStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusText(CacheState.PAUSED);
                                   else if (cacheService != null)
                                        updateStatusText(cacheService.getItemStatus(getCurrentFileUrl()));
                                } else if (cacheService != null)
                                    updateStatusText(cacheService.getItemStatus(getCurrentFileUrl()));

                                // The menu refresh is delayed too, so the delete item disappears
                                // along with the restored status.
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast uses the activity as its context rather than the receiver's
                    // context argument.
                    Toast.makeText(Podcast30765_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fromUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                // Download error
                String fromUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    String fileName = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    if (fileName != null && fileName.length() > 0)
                        setStatusText(context.getString(R.string.error_message, fileName));
                    else
                        updateStatusText(CacheState.ERROR);

                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
                    if (status != null) {
                        // The status extra must name a CacheState constant; Enum.valueOf throws
                        // otherwise.
                        CacheState cacheState = CacheState.valueOf(status);
                        updateStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }

    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the preferred play mode, so a remote episode without a cache entry may be
            // downloaded rather than streamed, depending on the preference.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast30765");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Ignored unless the service is on this episode, as pausePlayback checks.
            pausePlayback();
        }
    }
}
