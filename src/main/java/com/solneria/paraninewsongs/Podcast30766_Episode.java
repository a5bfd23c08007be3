/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services. onStart takes the playlist from Podcast30766_PlaylistManager, shows
 * the chosen track, binds AudioService and AudioCacheService and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters them, so each start is paired with a
 * stop. User actions from the play button, the context menu and the options menu either call the
 * bound service objects directly or, when a service is not bound yet, send it a start intent with
 * the same action and extras. State comes back mainly as broadcasts, which update the status text,
 * seek bar, play/pause buttons and menu visibility, but only when a broadcast concerns the track
 * whose index is held in trackIndex.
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

import com.solneria.paraninewsongs.AudioService.PlaybackState;
import com.solneria.paraninewsongs.CacheItem.CacheState;

import java.util.Date;

public class Podcast30766_Episode extends AndromoActivity {
    /**
     * Playlist this screen pages through. It is null until onStart or onNewIntent fetches it from
     * Podcast30766_PlaylistManager. onServiceConnected replaces it with the service's own instance
     * when isSamePlaylist finds both equal, so from then on both share one playlist object.
     */
    private Playlist playlist;

    /**
     * Index of the displayed track in playlist; -1 means none is shown yet. showTrack assigns it
     * only after getItem returns an item, and onSaveInstanceState keeps it under "Track".
     * getCurrentFileUri and every "is this our track" check compare against it.
     */
    private int trackIndex = -1;

    /**
     * Static, so it is shared by all instances. Download entries in the context menu, and the
     * download, cancel and delete entries in onPrepareOptionsMenu, are shown only while it is
     * true.
     */
    private static boolean downloadEnabled;

    /**
     * When false, onCreateOptionsMenu removes the share entry from the options menu.
     */
    private boolean shareEnabled = false;

    /**
     * Position of this screen in the app's activity list. onCreate looks it up once, and showTrack
     * uses it to build the analytics category.
     */
    int activityIndex = -1;

    /**
     * Options menu items kept after inflation so that updateGotoItem, updateMenuItems and
     * onPrepareOptionsMenu can change their visibility later. All of them stay null until
     * onCreateOptionsMenu runs, which is why every use checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * All receivers are registered through this manager, so only broadcasts sent with
     * LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Play mode used by the play button and the context "play" entry. onStart rereads it from
     * PodcastPreferences each time. With STREAM, a remote item that is not cached is sent straight
     * to the service; any other value downloads the item first (see playWithMode).
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Main-thread handler that restores the status text 4.5 seconds after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Color for the control icons and texts. applyTextColor overwrites it, and it keeps its
     * initial value while neither a swatch color nor a toolbar theme color has been found.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * View references are cached lazily by their getters. onStop clears statusTextView and
     * seekBar, so both are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Flipped on each blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkTextVisible;

    /**
     * Static checker shared by all instances; only isParentReachable uses it.
     */
    private static ActivityThemeChecker activityThemeChecker = new ActivityThemeChecker();

    /**
     * Loads the banner into the content ad layout when the base class signals a delayed ad load.
     * onCreate also loads a banner into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView1 = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView1);
    }

    /**
     * Finds the current-time label on first use and caches it. It returns null if the layout has
     * no such view, and setCurrentTime tolerates that.
     */
    TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    void setCurrentTime(String current) {
        TextView tv = getCurrentTimeView();
        if (tv != null)
            tv.setText(current);
    }

    TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    void setTotalTime(String total) {
        TextView tv = getTotalTimeView();
        if (tv != null)
            tv.setText(total);
    }

    /**
     * Lazy lookup like the time views. setupSeekBar, however, reassigns seekBar on every call and
     * onStop clears it, so code must use this getter or check for null before touching seekBar.
     */
    SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Tints both play/pause icons and colors the five text views. A color of -1 means "take the
     * text color of the toolbar theme". If R.attr.toolbar_theme resolves to 0, the previous
     * textColor is kept. For example, onCreate passes -1, and a later onToolbarSwatchReady call
     * with a real swatch color replaces that result.
     */
    private void applyTextColor(int color) {
        if (color == -1) {
            // Use the text color of the toolbar theme
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                textColor = color;
            }
        } else
            textColor = color;

        // SRC_IN keeps the icon's shape and fills its pixels with textColor.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(textColor);

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(textColor);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(textColor);

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(textColor);

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(textColor);
    }

    /**
     * Fixed category string; the Play analytics events in this class log the same text.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Returns false; this class colors its own header and control backgrounds in
     * onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30766_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared activityThemeChecker with the theme name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Calls finish explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Adds an entry only if no entry with that id exists yet. Repeated calls for the same id
     * therefore leave exactly one entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId,
                                    int titleResourceId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, titleResourceId);
        }
    }

    /**
     * Handles the numeric ids that onCreateContextMenu adds. Most cases return at once. Only 14
     * (stream), 15 (play) and 11 (download and play, when the playlist holds the displayed item)
     * break out of the switch and reach the Play analytics event below. Download and delete use
     * the bound AudioCacheService when available; otherwise they send a start intent with the same
     * action and extras, so they also work before the bind completes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        PendingIntent playPendingIntent;

        switch (menuItem.getItemId()) {
            case 14: // stream
                playWithMode(PlayerType.STREAM);
                break;

            case 15: // play
                playWithMode(playerType);
                break;

            case 11: // download and play

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // Each PendingIntent gets a new request code from RequestCodes.next().
                        // Without it, Android may match it with an earlier PendingIntent built
                        // from an equal intent.
                        int requestCode = RequestCodes.next();
                        playPendingIntent = Podcast30766.createPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title,
                                requestCode);

                        // The bound service is asked to download with its third argument true and
                        // to fire playPendingIntent. Without a binding, the same request goes to
                        // AudioCacheService as an intent with AUTOPLAY true and the pending intent
                        // attached.
                        if (audioCache != null) {
                            audioCache.startDownload(getCurrentFileUri(),
                                    false, true, playPendingIntent);
                        } else {
                            Intent audioCacheServiceIntent = new Intent(
                                    "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            audioCacheServiceIntent.putExtra(
                                    "com.solneria.paraninewsongs.extra.FROM_URI",
                                    getCurrentFileUri());
                            audioCacheServiceIntent.putExtra(
                                    "com.solneria.paraninewsongs.extra.AUTOPLAY",
                                    true);
                            audioCacheServiceIntent.putExtra(
                                    "com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(audioCacheServiceIntent);
                        }
                        // Uses break rather than return, so the code falls through to the
                        // analytics call after the switch. If playlist or the item is null, the
                        // return below skips that call.
                        break;
                    }
                }
                return true;
            case 12: // download only
                // Plain download. It passes false as the second argument, as the options menu path
                // does, and the intent fallback sets AUTOPLAY to false.
                if (audioCache != null) {
                    audioCache
                            .downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent audioCacheServiceIntent = new Intent(
                            "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    audioCacheServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.FROM_URI",
                            getCurrentFileUri());
                    audioCacheServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(audioCacheServiceIntent);
                }
                return true;
            case 13: // cancel download
                // Cancel has no intent fallback; until the cache service is bound, this entry does
                // nothing.
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 18: // rewind
                // Rewind seeks the service to 0 whenever the service holds this playlist, even if
                // another track of it is playing. It zeroes the saved progress of the playlist's
                // current item, which need not be the displayed one. The seek bar and time are
                // reset only when the displayed track is the one the service is on.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem item = playlist
                                .getCurrentItem();
                        if (item != null) {
                            audioCache.setItemProgress(
                                    item.uri,
                                    0);
                        }
                    }

                    if (getSeekBar() != null
                            && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 17: // stop
                // STOP is sent as a start intent rather than a direct call. The resulting state
                // arrives as a STATE_CHANGED broadcast.
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(
                            "com.solneria.paraninewsongs.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
                return true;
            case 16: // pause
                // Pause is offered only for the displayed track; pausePlayback repeats the same
                // check.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 19: // delete
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentFileUri());
                } else {
                    Intent audioCacheServiceIntent = new Intent(
                            "com.solneria.paraninewsongs.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    audioCacheServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(audioCacheServiceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // The returned title is not used; the event is logged with fixed strings.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast30766");

        return true;
    }

    /**
     * Sets up views, click handlers and the two ServiceConnection objects, but neither binds a
     * service nor normally loads the playlist. That happens in onStart, which runs after this
     * method. Both connection objects must exist before onStart passes them to bindService.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30766_activity_title);

        // Inflate the music controls:
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Runs when AudioService binds and reconciles the activity's playlist with the service's.
        // A service with an empty playlist takes ours. An equal playlist replaces our instance, so
        // both share state. An idle service with a different playlist takes ours. A service busy
        // with another playlist is left alone. Without a playlist of our own, the service's
        // playlist is adopted only when it has player type 2 and was started from this activity
        // class.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // serviceReference.get() may yield null. In that case the connection is ignored
                // and audioServiceBound stays false.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference
                        .get();
                if (audioService == null)
                    return;

                audioServiceBound = true;

                // The seek bar and the play/pause state are set up as soon as the service is
                // known. setupSeekBar reads live service state only for the track the service is
                // on.
                setupSeekBar();

                if (playlist != null) {

                    Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                    if (serviceCurrentPlaylist == null
                            || serviceCurrentPlaylist.size() == 0) {

                        // Service has no playlist; hand it the current playlist

                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this class puts in every PLAY and START
                        // intent, and the value AudioServiceReceiver requires in STATE_CHANGED
                        // broadcasts.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {

                        // Same playlist as the service; use the service's
                        // instance

                        playlist = serviceCurrentPlaylist;
                    } else if (serviceCurrentPlaylist.state != PlaybackState.Preparing
                            && serviceCurrentPlaylist.state != PlaybackState.Playing
                            && serviceCurrentPlaylist.state != PlaybackState.Paused) {

                        // Service is idle; hand it the current playlist

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The menus depend on audioService, so they are rebuilt once it has been set.
                    supportInvalidateOptionsMenu();

                    // Restores the paused indication. Blinking starts only when the displayed
                    // track is the playlist's current index, the service is paused, and the
                    // service's current item matches that index.
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem currentItem = playlist
                                    .getCurrentItem();
                            if (currentItem != null
                                    && currentItem
                                    .isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                } else {
                    Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                    if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() > 0
                            && audioService.getPlayerType() == 2) {

                        // No playlist yet; adopt the service's playlist if it
                        // belongs to this activity

                        String current = getClass().getName();
                        // The service's playlist is adopted if it records this class's full name,
                        // or if this class's name contains its activityName. showTrack then
                        // displays the service's current index.
                        if (current.equals(serviceCurrentPlaylist.activityClassName) ||
                                current.contains(serviceCurrentPlaylist.activityName)) {
                            playlist = serviceCurrentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                audioServiceBound = false;
                audioService = null;
            }
        };

        // When AudioCacheService binds, the shared cache file is selected and the per-podcast file
        // is merged into it. Then the displayed track's status, saved progress and menu entries
        // are refreshed. onStart repeats the file setup when it finds the cache already bound.
        audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // audioCacheBound is set even when the reference resolves to null. In that case
                // the rest is skipped and audioCache stays null.
                audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference
                        .get();
                audioCacheBound = true;

                if (audioCache != null) {
                    // Set audio cache file and combine old cache files (if any)
                    audioCache
                            .setCurrentFile("audio_cache.dat");
                    audioCache
                            .mergeAndDeleteCache("Podcast30766_cache.dat");

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Update status
                            updateStatusFor(item.uri);

                            // If not currently playing, load progress:
                            boolean isCurrentAudioService = audioService != null
                                    && playlist.isSamePlaylist(audioService
                                    .getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                            // Saved progress is loaded only when the service is not on this
                            // playlist and track. Otherwise the live position from setupSeekBar
                            // and POSITION_CHANGED broadcasts would be replaced by the stored
                            // value.
                            if (!isCurrentAudioService) {
                                restoreProgress(item.uri);
                            }
                        }

                        updateMenuItems(); // show/hide download/delete menu
                        // items as needed
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                audioCacheBound = false;
                audioCache = null;
            }
        };

        // The play button, the pause button and the surrounding buttons view all open the same
        // context menu on long press. showPlayPause later swaps the buttons view's click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // AppUtils.getActivityIndex finds this podcast's position by its class name. showTrack
        // uses the result for the analytics label.
        if (activityIndex == -1) {
            activityIndex = AppUtils
                    .getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30766");
        }


        // A trackIndex from saved state takes priority over the intent's TRACK_INDEX. showTrack
        // returns early while playlist is null, and onStart shows the saved index once it has
        // fetched the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Runs only when a playlist is already set. It then applies the intent's TRACK_INDEX to
        // the manager's current playlist.
        if (playlist != null && trackIndex == -1) {

            Intent intent = getIntent();

            if (intent != null) {
                int specifiedTrack = intent.getIntExtra(
                        "TRACK_INDEX", -1);
                playlist = Podcast30766_PlaylistManager
                        .getCurrentPlaylist();
                showTrack(specifiedTrack);
            }
        }

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 asks applyTextColor for the toolbar theme color until a swatch color arrives.
        applyTextColor(-1);
    }

    /**
     * Builds the long-press menu from the displayed track's cache and playback state. Apart from
     * the header, this method adds nothing until both the cache service is bound and a playlist
     * exists. The entries use numeric ids 11 to 19, handled in onContextItemSelected, and
     * addMenuItem prevents duplicates when the same menu is built again.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache != null && playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);

            // Three cases. A remote item not yet in the cache gets download, cancel, stream, pause
            // and stop. With no bound audio service, a local or cached item gets play only. With a
            // bound service, a local or cached item gets play, pause and stop as its state allows.
            if (item != null && item.isRemote()
                    && !audioCache.hasCacheEntry(getCurrentFileUri())) {

                // Remote item that has not been downloaded:

                if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12,
                            R.string.audio_context_menu_download);
                }

                // If item is queued or downloading, allow canceling the download:

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                // Allow streaming only if the item is not already streaming,
                // downloading, downloaded, playing or paused:

                boolean canStream = false;

                if (audioCache != null) {
                    CacheState itemStatus = audioCache
                            .getItemStatus(getCurrentFileUri());
                    // Stream is offered for any other state, for example NONE, QUEUED, ERROR or
                    // CANCELLED.
                    if (itemStatus != CacheState.STREAMING
                            && itemStatus != CacheState.DOWNLOADING
                            && itemStatus != CacheState.DOWNLOADED
                            && itemStatus != CacheState.PLAYING
                            && itemStatus != CacheState.PAUSED)
                        canStream = true;
                }

                if (canStream) {
                    addMenuItem(menu, 14,
                            R.string.audio_context_menu_stream);
                }

                // isPlayingThisTrack is evaluated first and is false without a service, so
                // audioService is non-null whenever isPlaying is reached.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack()
                        && (audioService.isPlaying() || audioService
                        .isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    // plays local file
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {

                // Service is available; determine menu accordingly:
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    // plays local file
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack()
                        && (audioService.isPlaying() || audioService
                        .isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears once the seek bar has moved past 0, whatever the playback state.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            // Delete appears for any item that has a cache entry.
            if (audioCache.hasCacheEntry(getCurrentFileUri())) {
                addMenuItem(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }


    /**
     * Returns false without a bound cache, and for items already QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other state, such as NONE, ERROR or CANCELLED, allows a new download.
     */
    private boolean canStartDownload(String fromUri) {

        if (audioCache == null)
            return false;

        CacheState itemStatus = audioCache.getItemStatus(fromUri);
        if (itemStatus == CacheState.QUEUED
                || itemStatus == CacheState.DOWNLOADING
                || itemStatus == CacheState.DOWNLOADED
                || itemStatus == CacheState.PLAYING)
            return false;

        return true;
    }

    /**
     * Inflates the options menu and keeps four item references for later visibility changes. Share
     * is removed entirely unless shareEnabled is true; when kept, it is shown as a toolbar action
     * with the share icon. The return value comes from the base class's three-argument
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater
                .inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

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
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Offers the same actions as the context menu, with the same service-or-intent fallback for
     * download and delete. Rewind and stop follow the same checks as their context counterparts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Go to current track jumps to the playlist's current index. A toast explains when
                // that index is -1 or no playlist is loaded.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (audioCache != null) {
                    audioCache
                            .downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent audioCacheServiceIntent = new Intent(
                            "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    audioCacheServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.FROM_URI",
                            getCurrentFileUri());
                    audioCacheServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(audioCacheServiceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentFileUri());
                } else {
                    Intent audioCacheServiceIntent = new Intent(
                            "com.solneria.paraninewsongs.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    audioCacheServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(audioCacheServiceIntent);
                }
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem item = playlist
                                .getCurrentItem();
                        if (item != null) {
                            audioCache.setItemProgress(
                                    item.uri,
                                    0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(
                            "com.solneria.paraninewsongs.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
                return true;
            // Builds "title (artist, album, date) uri" from whichever parts exist and omits the
            // parentheses when none do. For example, title T, artist A, album B and no date give
            // "T (A, B) " followed by the uri. A date that DateParser cannot parse is skipped.
            // With a playlist but no item at trackIndex the message stays empty; with no playlist
            // the window title is used.
            case R.id.share:

                String shareMessage = "";
                String currentTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String title = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String createdDate = item1.date;

                        boolean hasArtist = artist != null
                                && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = createdDate != null
                                && createdDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasDate) {
                                    Date when = DateParser
                                            .parse(createdDate);
                                    if (when != null)
                                        title += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        when.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date when = DateParser
                                            .parse(createdDate);
                                    if (when != null)
                                        title += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        when.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date when = DateParser
                                        .parse(createdDate);
                                if (when != null)
                                    title += DateUtils
                                            .formatDateTime(
                                                    this,
                                                    when.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                            | DateUtils.FORMAT_SHOW_DATE);
                            }
                            title += ")";
                        }
                        title += " ";
                        title += item1.uri; // original url

                        shareMessage = title;
                    }
                } else {
                    shareMessage = currentTitle;
                }

                // The text is wrapped in the listening_to string and offered to any app that
                // handles ACTION_SEND with text/plain.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, shareMessage));
                startActivity(shareIntent);
                return true;
            case R.id.preferences:
                Intent settingsActivity = new Intent(this,
                        PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Recomputes the visibility of the kept items each time the menu is prepared, which follows
     * the supportInvalidateOptionsMenu calls in updateMenuItems, updateGotoItem and
     * onServiceConnected. Go to current track is visible when the service holds this playlist and
     * its current index is a valid track other than the displayed one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isServicePlaylist && currentTrack != -1
                        && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download is visible for a remote item with no cache entry that canStartDownload allows.
        // Cancel is visible for such an item while it is QUEUED or DOWNLOADING. Delete is visible
        // for a remote item that has a cache entry. All three are hidden unless downloadEnabled is
        // true and both a bound cache and a playlist exist.
        if (downloadEnabled && audioCache != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);

            // can be downloaded and has not been downloaded
            boolean canDownload = item != null && item.isRemote()
                    && !audioCache.hasCacheEntry(filename);

            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canStartDownload(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(filename));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote()
                        && audioCache.hasCacheEntry(getCurrentFileUri()));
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

    /**
     * Runs when this activity is brought back with a new intent. The stored intent is replaced so
     * later getIntent calls see it. The manager's playlist replaces the current one when it
     * exists. A TRACK_INDEX other than -1 is shown at once; without one, trackIndex keeps its
     * value.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Check for a new playlist:
            Playlist newPlaylist = Podcast30766_PlaylistManager
                    .getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            int specifiedTrack = intent.getIntExtra(
                    "TRACK_INDEX", -1);
            if (specifiedTrack != -1) {
                showTrack(specifiedTrack);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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
     * Only the track index is saved; onStart fetches the playlist again from
     * Podcast30766_PlaylistManager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters here. The playlist is fetched and the track shown first, so the connection
     * callbacks that fire later can compare it with the service's playlist. Binds are guarded by
     * the bound and requested flags, so a repeated start does not bind twice. Each receiver is
     * registered only while its field is null, and onStop resets those fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast30766_PlaylistManager
                    .getCurrentPlaylist();
        }

        if (playlist != null) {
            int specifiedTrack;

            // A known trackIndex, from saved state or an earlier start, takes priority over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                specifiedTrack = trackIndex;
                showTrack(specifiedTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    specifiedTrack = intent.getIntExtra(
                            "TRACK_INDEX", -1);
                    if (specifiedTrack != -1) {
                        showTrack(specifiedTrack);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies on returning from
        // that screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            // This START intent goes only to bindService, not to startService. Playback requests
            // start the service later through startAudioService.
            Intent audioServiceIntent = new Intent(
                    "com.solneria.paraninewsongs.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra(
                    "com.solneria.paraninewsongs.extra.PLAYER_TYPE",
                    2);
            bindService(audioServiceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Start and bind to AudioCacheService:

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises the priority of this binding.
            Intent audioCacheServiceIntent = new Intent(
                    "com.solneria.paraninewsongs.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {
            // Set audio cache file and combine old cache files (if any)
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache
                    .mergeAndDeleteCache("Podcast30766_cache.dat");
        }

        // Hook up the receivers for audio service
        // (so UI can update based on activity of the service):

        if (audioServiceReceiver == null) {
            // Broadcasts from AudioService. NOW_PLAYING_TEXT_CHANGED is accepted but ignored by
            // the receiver.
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

        // Hook up the receivers for FileDownloader:

        if (fileDownloaderReceiver == null) {
            // Download progress, cancellation and errors from FileDownloader. The receiver keeps
            // only those for the displayed track's uri.
            IntentFilter filter = new IntentFilter(
                    "com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Hook up the receivers for AudioCacheService:

        if (audioCacheServiceReceiver == null) {
            // Cache events. Each handler compares the FROM_URI or FILE extra with the displayed
            // track, except LOADED, which matches the cache file names.
            IntentFilter filter = new IntentFilter(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver, filter);
        }

        // Called again because onStop cleared seekBar. If the service is already bound, this
        // restores the position and restarts the updater.
        setupSeekBar();
    }

    /**
     * Undoes onStart: saves the cache if it changed, unbinds both services, unregisters the three
     * receivers and clears view references. Unbinding also depends on the requested and started
     * flags, so a bind that never completed is still released. The cache service started in
     * onStart is not stopped here.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save audio cache and metadata, if the cache was modified:
        AudioCacheService.saveCacheIfChanged(this, audioCache);

        // The service references are nulled together with the flags, so handlers and pending
        // runnables see no service until the next bind.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The blink stops with the screen; onServiceConnected starts it again while paused.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Cleared so that the next setupSeekBar and getStatusTextView calls look the views up
        // again. seekBarUpdater also ends its chain once seekBar is null.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Last swatch background color, applied to the music controls and the episode header.
     */
    private int toolbarColor;

    /**
     * A background color of -1 leaves the layouts' colors unchanged. The text color is always
     * applied, and -1 there falls back to the toolbar theme color inside applyTextColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
        if (swatchBgColor != -1) {

            toolbarColor = swatchBgColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);

            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyTextColor(swatchTextColor);
    }

    /**
     * Supplies the layout in which onCreate finds the music_controls stub and the other views used
     * here.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Shows FileDownloader progress, cancellation and errors for the displayed track only.
     * Broadcasts with a missing or empty FROM_URI, or for other tracks, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                // Receiving a progress update
                String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // Unknown file; do nothing
                } else if (fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent
                            .getLongExtra(
                                    "com.solneria.paraninewsongs.extra.PROGRESS_BYTES",
                                    0);
                    long totalBytes = intent.getLongExtra(
                            "com.solneria.paraninewsongs.extra.TOTAL_BYTES",
                            0);
                    // With a known total, the status shows both sizes and the bar gets both values
                    // through TimeFormatter.toProgressValue; setDownloadProgress hides the bar
                    // once current reaches total. With a total of 0 or less, only the text is
                    // updated and the bar is left as it was.
                    if (totalBytes > 0) {
                        String msg = TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(msg);

                        Podcast30766_Episode.this
                                .setDownloadProgress(
                                        TimeFormatter.toProgressValue(progressBytes),
                                        TimeFormatter.toProgressValue(totalBytes));

                    } else {
                        String msg = TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(msg);
                    }
                    updateMenuItems(); // show/hide download/delete menu items as needed
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                // Download canceled
                String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // Unknown file; do nothing
                } else if (fromUri.equals(getCurrentFileUri())) {
                    // Cancellation and errors hide the progress bar and refresh the menu, since
                    // the item is no longer downloading.
                    setStatusText(CacheState.CANCELLED);

                    Podcast30766_Episode.this.hideDownloadProgress();

                    updateMenuItems(); // show/hide download/delete menu items as needed
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                // Error downloading file
                String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // Unknown file; do nothing
                } else if (fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent
                            .getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheState.ERROR);

                    Podcast30766_Episode.this.hideDownloadProgress();

                    updateMenuItems(); // show/hide download/delete menu items as needed
                }
            }
        }
    }

    /**
     * Keeps the controls in step with AudioService broadcasts. STATE_CHANGED updates buttons,
     * blink, seek bar and status only for the displayed track; any other state broadcast resets
     * the controls to idle. Position and track changes are followed only for this track and this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // Receiving a state change; check if we're playing the current
                // file

                String stateText = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                AudioItem item = intent
                        .getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");

                // All of these must hold: player type 2, a loaded playlist and item, the
                // playlist's current index equal to the displayed trackIndex, and the broadcast
                // item the same as that current item. When the playlist's current index moves away
                // from trackIndex, the displayed track's controls go idle through the else branch.
                if (playerType == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist
                        .getCurrentItem())) {


                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws otherwise.
                    PlaybackState currentState = PlaybackState
                            .valueOf(stateText);

                    // Playing or paused; update button visibility:
                    Podcast30766_Episode.this
                            .showPlayPause(currentState == PlaybackState.Playing);

                    if (currentState == PlaybackState.Playing) {
                        Podcast30766_Episode.this.setupSeekBar();
                        Podcast30766_Episode.this.stopBlink();

                        // resolveCacheState keeps any state the cache reports for the file, such
                        // as DOWNLOADED or STREAMING, and falls back to PLAYING only when that
                        // state is NONE.
                        CacheState status = Podcast30766_Episode.this
                                .resolveCacheState(getCurrentFileUri(),
                                        CacheState.PLAYING);
                        setStatusText(status);

                        // Configure menu to show Goto Current Track item
                        // if not going to the current track:

                        updateGotoItem();

                    } else if (currentState == PlaybackState.Paused) {
                        Podcast30766_Episode.this.startBlink();

                        setStatusText(CacheState.PAUSED);
                    } else if (currentState == PlaybackState.Stopped) {
                        Podcast30766_Episode.this.resetSeekBar();
                        Podcast30766_Episode.this
                                .stopBlink();

                        CacheState status = Podcast30766_Episode.this
                                .resolveCacheState(getCurrentFileUri(),
                                        CacheState.STOPPED);
                        setStatusText(status);

                    } else if (currentState == PlaybackState.Preparing) {
                        Podcast30766_Episode.this.stopBlink();

                        // Buffering is shown only for a remote item that is not in the cache.
                        // Local and cached items keep their current status while preparing.
                        if (playlist != null) {
                            AudioItem currentItem = playlist
                                    .getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isRemote()) {
                                    if (audioCache == null
                                            || !audioCache
                                            .hasCacheEntry(currentItem.uri)) {
                                        setStatusMessage(
                                                getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Not our podcast episode and/or not playing; change button
                    // state to clean up user interface:
                    Podcast30766_Episode.this.resetSeekBar();
                    Podcast30766_Episode.this
                            .showPlayPause(false);

                    Podcast30766_Episode.this.stopBlink();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Seek position changed, check if this is the current file:
                String fileUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                // Updates for other files are ignored; isSameAsCurrent also rejects a null or
                // empty FILE extra. The position is both shown and written to the cache, so
                // restoreProgress finds it on a later visit.
                if (isSameAsCurrent(fileUri)) {
                    int position = intent
                            .getIntExtra(
                                    "com.solneria.paraninewsongs.extra.SEEK_POSITION",
                                    0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Update partial cache with current seek position
                    if (audioCache != null)
                        audioCache.setItemProgress(fileUri, position);
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Not consumed by this activity.
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Track changed
                int trackIndex = intent
                        .getIntExtra(
                                "com.solneria.paraninewsongs.extra.TRACK_INDEX",
                                -1);

                // The local trackIndex shadows the field, hence the qualified
                // Podcast30766_Episode.this.trackIndex. The view follows the service to the new
                // track only while the service holds this playlist.
                if (trackIndex != Podcast30766_Episode.this.trackIndex
                        && isPlayingThisPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR"
                    .equals(action)) {
                // Error playing file; show status message:
                if (audioService != null) {
                    // Reported only while the service is bound. The error is shown whichever track
                    // the service was playing.
                    Podcast30766_Episode.this.setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Displays the item at newTrackIndex and makes it the current trackIndex. An index with no
     * item, or no playlist at all, changes nothing. After filling title, position, date and
     * description, it aligns status, download bar, duration, saved progress, menus and play/pause
     * controls with the cache and service, then logs a Show Track event. It never changes what the
     * service plays.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist == null)
            return; // no appropriate playlist at this time

        AudioItem newItem = playlist.getItem(newTrackIndex); // may be null
        if (newItem == null)
            return; // no appropriate item at this time

        // Update track index (possibly) and audio item:

        trackIndex = newTrackIndex;

        // Update controls:

        String titleText = newItem.title;
        String descriptionText = newItem.description;
        String publicationDate = "";

        // The date is shown relative to now at minute resolution with abbreviated units. A string
        // that DateParser cannot parse is shown as is.
        if (newItem.date != null && newItem.date.length() > 0) {
            Date when = DateParser.parse(newItem.date);

            Date now = new Date();

            if (when != null)
                publicationDate = DateUtils.getRelativeTimeSpanString(
                        when.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
            else
                publicationDate = newItem.date;
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null)
            tv.setText(titleText);

        tv = (TextView) findViewById(R.id.track_text);

        // The position is shown one-based: index 0 in a playlist of 12 gives x_of_y with 1 and 12.
        if (trackIndex != -1 && playlist != null) {
            String trackText = getString(R.string.x_of_y, trackIndex + 1,
                    playlist.size());

            if (tv != null) {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (publicationDate != null && publicationDate.length() > 0) {
            if (tv != null) {
                tv.setText(publicationDate);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.description_text);
        // A null description falls back to no_description; an empty one is shown as empty.
        if (descriptionText == null)
            descriptionText = getString(R.string.no_description);
        if (tv != null)
            tv.setText(descriptionText);

        // Check for music by...
        TextView artistHeadingView = (TextView) findViewById(
                R.id.artist_heading);
        View artistLineView = findViewById(
                R.id.artist_line);
        TextView artistView = (TextView) findViewById(
                R.id.artist_text);

        String artistText = "";

        if (artistText.length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistView != null) {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistView != null)
                artistView.setVisibility(View.GONE);
        }


        // Update status and download progress based on current file status:
        String filename = newItem.uri;
        updateStatusFor(filename);

        // The download bar stays only while this item is DOWNLOADING. Without a bound cache,
        // getCacheState gives NONE and the bar is hidden.
        if (this.getCacheState(filename) != CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }

        // Get time/duration:
        if (newItem.duration > 0) {
            this.setTotalTime(TimeFormatter
                    .formatDuration(newItem.duration));

            // Set seek bar max:
            if (getSeekBar() != null) {
                // The item duration is scaled by 1000, so a duration of 90 gives a maximum of
                // 90000. Only a positive duration reaches this step.
                seekBar.setMax(newItem.duration * 1000);
            }
        }

        // Load saved progress for this file:
        restoreProgress(filename);

        // Refresh menu (adds option for going to currently-playing track):
        updateGotoItem();

        // Refresh menu (adds options for downloading/deleting):
        updateMenuItems();

        // Sync play/pause controls and status with the audio service:
        syncPlaybackUi();

        // Record analytics event:
        getActivityTitleForAnalytics();
        // AppUtils.getActivityName resolves a name from activityIndex, and the category becomes
        // "Podcast (" + that name + ")".
        String appType = "Podcast ("
                + AppUtils.getActivityName(this, activityIndex)
                + ")";
        Analytics.logEvent(appType,
                "Show Track", titleText);
    }

    /**
     * True if the audio service is playing this playlist, otherwise false.
     */
    private boolean isPlayingThisPlaylist() {
        // Compares with isSamePlaylist rather than by identity. It is true whenever the service
        // has this playlist loaded, including when it is paused or stopped.
        return this.audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True if the audio service is playing this playlist/track, otherwise false.
     */
    private boolean isPlayingThisTrack() {
        // Adds the condition that the service's current track index equals the displayed
        // trackIndex. Like isPlayingThisPlaylist, it ignores whether audio is actually playing.
        return this.audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True if the audio cache is downloading the file specified, otherwise
     * false.
     *
     * @param fromUri The file to be downloaded.
     * @return True if the audio cache is downloading the file specified.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCache == null)
            return false;

        CacheState status = audioCache.getItemStatus(fromUri);
        return status == CacheState.DOWNLOADING;
    }

    /**
     * @return True if the playlist is playing the current track.
     */
    private boolean isPlaylistCurrentTrack() {
        // Unlike isPlayingThisTrack, this uses only the playlist's own current index and does not
        // consult the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True if the audio cache is queued or downloading the file specified,
     * otherwise false.
     *
     * @param fromUri The file to be downloaded.
     * @return True if the audio cache is queued or downloading the file
     * specified.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCache == null)
            return false;

        CacheState status = audioCache.getItemStatus(fromUri);
        return status == CacheState.QUEUED
                || status == CacheState.DOWNLOADING;
    }

    /**
     * True if the filename specified is the same as the current filename in the
     * current playlist, otherwise false.
     */
    private boolean isSameAsCurrent(String filename) {
        // getCurrentFileUri returns an empty string when nothing is shown, so rejecting empty
        // names keeps an empty FILE extra from matching.
        return filename != null && filename.length() > 0
                && filename.equals(getCurrentFileUri());
    }

    /**
     * Returns the cache state for the filename specified.
     */
    private CacheState getCacheState(String filename) {
        if (audioCache != null) {
            return audioCache.getItemStatus(filename);
        } else
            return CacheState.NONE;
    }

    /**
     * Returns the cache state for the filename specified, or the default state
     * if cache information is not available.
     */
    private CacheState resolveCacheState(String filename,
                                         CacheState defaultState) {
        CacheState state = CacheState.NONE;

        if (audioCache != null) {
            state = audioCache.getItemStatus(filename);
        }

        // Example: with the cache reporting NONE and a default of PLAYING, the result is PLAYING;
        // with the cache reporting DOWNLOADED, it stays DOWNLOADED. Without a bound cache the
        // default is returned.
        return state != CacheState.NONE ? state : defaultState;
    }

    /**
     * Pauses only when the service is on this playlist and on the displayed track. The cache
     * status is set to PAUSED first, then PAUSE is sent as a start intent. This method does not
     * touch the buttons; AudioServiceReceiver updates them from STATE_CHANGED broadcasts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex) {
                if (audioCache != null) {
                    audioCache.setItemStatus(getCurrentFileUri(),
                            CacheState.PAUSED);
                }

                Intent audioServiceIntent = new Intent(
                        "com.solneria.paraninewsongs.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(audioServiceIntent);
            }
        }
    }

    /**
     * Starts playback of the current track: plays local and cached files,
     * streams or downloads remote ones depending on the player type.
     */
    private void playWithMode(PlayerType playerType) {

        boolean isCurrentAudioService;
        int seekPosition;

        // Nothing happens without a playlist or a valid trackIndex. Otherwise the bound service
        // receives this playlist, player type 2 and the active flag, replacing whatever it held,
        // before the item's source is chosen.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Hand this playlist to the audio service, replacing its current one:

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Get current item:

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null)
            return;

        // Play the current item from the appropriate source:

        if (currentItem.isAsset() || currentItem.isLocalFile()) {

            // Play a resource or local file:

            Intent audioServiceIntent = new Intent(
                    "com.solneria.paraninewsongs.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            // Each PLAY intent carries the track index, player type 2 and a SEEK_TO taken from the
            // seek bar, so playback starts where the bar stands; a bar at 30000 sends 30000. The
            // same value is stored as the item's cache progress.
            audioServiceIntent.putExtra(
                    "com.solneria.paraninewsongs.extra.TRACK_INDEX",
                    trackIndex);
            audioServiceIntent.putExtra(
                    "com.solneria.paraninewsongs.extra.PLAYER_TYPE",
                    2);
            seekPosition = getSeekProgress();
            audioServiceIntent.putExtra(
                    "com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
            if (audioCache != null)
                audioCache.setItemProgress(currentItem.uri,
                        seekPosition);
            setStatusText(CacheState.PLAYING);
            // startAudioService starts the service and also binds it with this intent if it is not
            // yet bound.
            startAudioService(audioServiceIntent);
        } else if (!currentItem.isAsset() && currentItem.isRemote()) {
            if (audioCache != null) {
                // A cached remote item plays from the cache whatever playerType says.
                if (audioCache.hasCacheEntry(currentItem.uri)) {

                    // Already in cache, start playing from cache:

                    Intent audioServiceIntent = new Intent(
                            "com.solneria.paraninewsongs.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.TRACK_INDEX",
                            trackIndex);
                    audioServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.PLAYER_TYPE",
                            2);
                    seekPosition = getSeekProgress();
                    audioServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.SEEK_TO",
                            seekPosition);
                    audioCache.setItemProgress(currentItem.uri,
                            seekPosition);
                    isCurrentAudioService = this.audioService != null
                            && isSameAsCurrent(this.audioService.getCurrentItem().uri);
                    // The status is STREAMING only if the service already has this uri as its
                    // current item and reports streaming; otherwise it is PLAYING.
                    setStatusText(isCurrentAudioService
                            && this.audioService.isStreaming() ? CacheState.STREAMING
                            : CacheState.PLAYING);
                    startAudioService(audioServiceIntent);
                } else if (playerType == PlayerType.STREAM) {

                    // For streams play using the stream method:

                    Intent audioServiceIntent = new Intent(
                            "com.solneria.paraninewsongs.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.TRACK_INDEX",
                            trackIndex);
                    audioServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.PLAYER_TYPE",
                            2);
                    seekPosition = getSeekProgress();
                    audioServiceIntent.putExtra(
                            "com.solneria.paraninewsongs.extra.SEEK_TO",
                            seekPosition);
                    audioCache.setItemProgress(currentItem.uri,
                            seekPosition);
                    isCurrentAudioService = this.audioService != null
                            && isSameAsCurrent(this.audioService.getCurrentItem().uri);
                    // Here the default is reversed: the status is PLAYING only if the service is
                    // already on this uri and playing locally; otherwise it is STREAMING.
                    setStatusText(isCurrentAudioService
                            && this.audioService.isPlayingLocal() ? CacheState.PLAYING
                            : CacheState.STREAMING);
                    startAudioService(audioServiceIntent);
                } else {

                    // Download the file, to be played once it is complete:

                    if (canStartDownload(currentItem.uri)) {
                        // Download first, then play. The seek position is saved before
                        // downloadFile is called with true as its second argument, while the plain
                        // download entries pass false. A failed start and missing external storage
                        // each show a toast. If canStartDownload refuses (already queued,
                        // downloading, downloaded or playing), nothing happens.
                        String urlOrAssetPath = currentItem.uri;
                        if (urlOrAssetPath != null
                                && urlOrAssetPath
                                .length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCache.setItemProgress(
                                        currentItem.uri,
                                        getSeekProgress());
                                if (!audioCache.downloadFile(
                                        urlOrAssetPath, true)) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // A remote item cannot be played in any mode until the cache service is bound.
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows position 0 and 0:00; the progress stored in the cache is not touched.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Shows the value the cache returns from getCachedSize for the file as the seek position. A
     * value of 0 or less leaves the bar and time unchanged.
     */
    private void restoreProgress(String filename) {
        if (audioCache != null) {
            int progressForFile = audioCache
                    .getCachedSize(filename);
            if (progressForFile > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progressForFile);
                    setCurrentTime(TimeFormatter.formatTime(progressForFile));
                }
            }
        }

    }

    /**
     * Returns the displayed item's uri, or an empty string when there is no playlist or no item.
     * The broadcast handlers rely on that empty result never equalling a non-empty extra.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Current seek bar position, or 0 when there is no seek bar; playWithMode uses it as SEEK_TO.
     */
    private int getSeekProgress() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    private TextView getStatusTextView() {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        return statusTextView;
    }

    /**
     * STOPPED and READY clear the status line; any other state shows its label from
     * CacheState.getLabel.
     */
    void setStatusText(CacheState status) {
        getStatusTextView();
        if (statusTextView != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    void setStatusMessage(String message) {
        getStatusTextView();
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Shows the bar while current is below total and hides it once total is reached: (400, 1000)
     * is visible, (1000, 1000) is hidden. The maximum is set before the progress so the new value
     * is not clamped to an older maximum.
     */
    private void setDownloadProgress(int current, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(current);
            if (current < total) {
                downloadProgress.setVisibility(View.VISIBLE);
            } else {
                downloadProgress.setVisibility(View.GONE);
            }
        }

    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the visibility rules of onPrepareOptionsMenu directly to the kept items, except that
     * cancel follows isDownloading only. A menu rebuild is requested only when some visibility
     * actually changed, so repeated progress broadcasts do not rebuild the menu each time.
     * downloadEnabled is not checked here; onPrepareOptionsMenu applies it when the menu is
     * rebuilt. Without a cache or a playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        boolean supportInvalidateMenu = false;

        if (audioCache != null && playlist != null) {

            String filename = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);

            // 'download' option is visible when current item is remote and
            // not downloaded:
            boolean isDownloadableTrack = item != null && item.isRemote();
            boolean isDownloadedTrack = audioCache
                    .hasCacheEntry(filename);
            // can be downloaded and has not been downloaded
            boolean canDownload = isDownloadableTrack && !isDownloadedTrack;

            // update download option
            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean newVisibility = canDownload
                        && canStartDownload(filename);
                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    supportInvalidateMenu = true;
                }
            }

            // update cancel download option
            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = canDownload && isDownloading(filename);
                if (oldVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    supportInvalidateMenu = true;
                }
            }
            // update delete option
            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean newVisibility = isDownloadableTrack
                        && isDownloadedTrack;
                if (oldVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    supportInvalidateMenu = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                supportInvalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                supportInvalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                supportInvalidateMenu = true;
            }
        }

        if (supportInvalidateMenu)
            supportInvalidateOptionsMenu();
    }

    /**
     * Reacts to AudioCacheService broadcasts about the displayed track's uri: status changes,
     * finished or already-present downloads, deletion, cancellation, errors and download start.
     * LOADED refreshes the menus when one of the two cache files named in onStart has been loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                // Receiving a file status update; resolve whether it's the
                // currently displayed file and, if so, update the display.

                String fullyCachedFilename = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FILE");

                if (fullyCachedFilename != null
                        && fullyCachedFilename.length() > 0
                        && fullyCachedFilename
                        .equals(getCurrentFileUri())) {
                    String newStatus = intent
                            .getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
                    if (newStatus != null) {
                        // The STATUS extra must name a CacheState constant; Enum.valueOf throws
                        // otherwise.
                        CacheState status = CacheState
                                .valueOf(newStatus);
                        setStatusText(status);

                        // Determine whether we need to show/hide any menu
                        // items:
                        updateMenuItems();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)
                    || "com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)) {
                // File is in cache or has been downloaded
                String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

                if (fromUri == null || fromUri.length() == 0) {
                    // Unknown file; do nothing
                } else if (fromUri.equals(getCurrentFileUri())) {
                    Podcast30766_Episode.this.hideDownloadProgress();

                    updateMenuItems(); // show/hide download/delete menu items as needed

                    // saveProgress then stores this track's position together with DOWNLOADED, or
                    // only the status when the service gives none for it.
                    setStatusText(CacheState.DOWNLOADED);

                    // Save current progress with the downloaded status:
                    Podcast30766_Episode.this.saveProgress(fromUri);
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                // File was deleted
                final String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

                if (fromUri == null || fromUri.length() == 0) {
                    // Unknown file; do nothing
                } else if (fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context
                            .getString(R.string.status_deleted));

                    // The deleted message shows for 4.5 seconds (3000 + 1500 ms), then the status
                    // is recomputed. It becomes PLAYING or PAUSED from the service if bound;
                    // otherwise it comes from the cache's state for whatever track is displayed by
                    // then. The menus are refreshed in the same runnable.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else {
                                        if (audioCache != null)
                                            setStatusText(audioCache
                                                    .getItemStatus(getCurrentFileUri()));
                                    }
                                } else {
                                    if (audioCache != null)
                                        setStatusText(audioCache
                                                .getItemStatus(getCurrentFileUri()));
                                }

                                Podcast30766_Episode.this.updateMenuItems(); // show/hide download/delete menu items as
                                // needed
                            }
                        }, 3000 + 1500);
                    }

                    // The toast is shown at once, independent of the delayed status restore.
                    Toast.makeText(Podcast30766_Episode.this,
                            context
                                    .getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                // Download was cancelled
                String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

                if (fromUri == null || fromUri.length() == 0) {
                    // Unknown file; do nothing
                } else if (fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheState.CANCELLED);

                    // Determine whether we need to show/hide any menu
                    // items (this file is no longer being downloaded):
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                // File could not be downloaded
                String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");

                if (fromUri == null || fromUri.length() == 0) {
                    // Unknown file; do nothing
                } else if (fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent
                            .getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheState.ERROR);

                    // Determine whether we need to show/hide any menu
                    // items (this file is no longer being downloaded):
                    updateMenuItems();
                }

            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING"
                    .equals(action)) {
                // File is being downloaded
                String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // Unknown file; do nothing
                } else if (fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems(); // show/hide download/delete menu items as needed
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                // Cached file has been loaded
                String loadedFile = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                // Matches the file passed to setCurrentFile or the one merged by
                // mergeAndDeleteCache in onStart and onServiceConnected.
                if (loadedFile != null
                        && (loadedFile
                        .equals("audio_cache.dat") || loadedFile
                        .equals("Podcast30766_cache.dat"))) {
                    updateMenuItems(); // show/hide download/delete menu items as needed
                }
            }
        }
    }

    /**
     * Starts the Audio Service. Note that the caller is presumed to be
     * responsible for specifying the player type.
     */
    private void startAudioService(Intent audioServiceIntent) {
        // Starting keeps the service running past later unbinding. Binding with the same intent
        // happens only when the service is not bound, and it sets the requested flag so onStop
        // will unbind. When the service is already bound, the seek bar is set up at once;
        // otherwise onServiceConnected does it.
        startService(audioServiceIntent);

        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(audioServiceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Needs a bound cache and a playlist. isPlayingThisTrack also needs the audio service, so
     * without one only the DOWNLOADED status is written.
     */
    private void saveProgress(String filename) {
        if (filename != null && audioCache != null && playlist != null) {
            // -1 marks "no position": the service is not on this track or reported -1. In that case
            // only the status is written and the stored progress is kept.
            int currentPosition = -1;
            if (isPlayingThisTrack())
                currentPosition = audioService.getPosition();
            if (currentPosition != -1)
                audioCache.setItemProgressStatus(filename, currentPosition,
                        CacheState.DOWNLOADED);
            else
                audioCache.setItemStatus(filename, CacheState.DOWNLOADED);
        }
    }

    /**
     * Shows the cache's state for the file; without a bound cache the status line is left as it
     * is.
     */
    private void updateStatusFor(String filename) {
        if (audioCache != null) {
            CacheState status = audioCache.getItemStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Plays in the mode read from preferences and logs the same Play event as the context menu.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playerType);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast30766");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Shows exactly one of play and pause and points the buttons view's click at the matching
     * action. A tap while playing therefore pauses, and a tap while idle plays.
     */
    void showPlayPause(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            // Repurpose main view to play/pause:
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener
                    : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the play/pause controls, seek bar and status from the audio
     * service's playback state.
     */
    private void syncPlaybackUi() {
        // Used by showTrack, where no broadcast announces the newly shown track. It repeats
        // AudioServiceReceiver's state handling for the displayed track and marks any other track
        // idle. Without a bound service it changes nothing.
        if (audioService == null)
            return;

        // The service is on another track: this one shows as idle.
        if (!isPlayingThisTrack()) {
            showPlayPause(false);
            stopBlink();
            return;
        }

        showPlayPause(audioService.isPlaying());

        PlaybackState state = audioService.getPlaybackState();

        if (state == PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();

            CacheState status = resolveCacheState(getCurrentFileUri(),
                    CacheState.PLAYING);
            setStatusText(status);
        } else if (state == PlaybackState.Paused) {
            startBlink();

            CacheState status = CacheState.PAUSED;
            setStatusText(status);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();

            CacheState status = resolveCacheState(getCurrentFileUri(),
                    CacheState.STOPPED);
            setStatusText(status);

        } else if (state == PlaybackState.Preparing) {
            stopBlink();

            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote()
                        && (audioCache == null || !audioCache.hasCacheEntry(currentItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Connection state. The bound flags are set in the connection callbacks, the requested and
     * started flags when a bind is issued, and onStop clears all of them after unbinding.
     */
    private ServiceConnection audioServiceConnection, audioCacheServiceConnection;
    private AudioService audioService;
    private boolean audioServiceBound, audioServiceBindRequested;
    private AudioCacheService audioCache;
    private boolean audioCacheBound, audioCacheStarted;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Toggles the visibility of the current time on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until getCurrentTimeView has looked the view up. Each tick applies the
            // stored flag and then flips it, so visible and invisible alternate.
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkTextVisible ? View.VISIBLE
                                : View.INVISIBLE);
                blinkTextVisible = !blinkTextVisible;
            }
        }
    });

    void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Skips stopping while currentTimeView has not been looked up; onStop stops the timer without
     * that condition.
     */
    void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            // Ensure that it does not remain invisible after the blink timer
            // stops
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second. Each run shows the position for the displayed
     * track, or 0:00 for a position of 0 or less, and reposts itself only while the service is
     * playing, so pausing or stopping ends the chain. setupSeekBar starts a new chain, and
     * clearing seekBar in onStop also ends one.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {

                boolean isCurrentAudioService = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;

                if (isCurrentAudioService) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter
                                .formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Visible when the service holds this playlist, a track is shown, and the playlist's current
     * index differs from it, for example while track 2 is shown and track 5 plays. The menu is
     * rebuilt only on an actual change.
     */
    void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisibility = gotoCurrentTrackItem.isVisible();
            boolean newVisibility = audioService != null
                    && trackIndex != -1
                    && isPlayingThisPlaylist() && !isPlaylistCurrentTrack();

            if (oldVisibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks the seek bar up again on each call and does the rest only with a bound service. For
     * the track the service is on, once prepared, it copies duration and position and starts the
     * updater while playing. Otherwise it shows the cached progress of the displayed item. The
     * listener seeks the service only for its own track, but it always updates the time label and
     * stores the position in the cache, so dragging on a track that is not playing sets where the
     * next play starts.
     */
    void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean isCurrentAudioService = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentAudioService) {
                seekBar.setMax(audioService.getDuration());

                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration)
                        : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null)
                    currentItem = playlist.getItem(trackIndex);

                if (audioCache != null && currentItem != null) {
                    int savedProgress = audioCache.getCachedSize(currentItem.uri);
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormatter
                                .formatTime(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int seekToPosition, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentAudioService = playlist != null
                                && playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;

                        if (isCurrentAudioService) {
                            audioService
                                    .seekTo(seekToPosition);
                        }

                        setCurrentTime(TimeFormatter
                                .formatTime(seekToPosition));

                        // Update partial cache with current seek position
                        if (Podcast30766_Episode.this.audioCache != null)
                            Podcast30766_Episode.this.audioCache
                                    .setItemProgress(getCurrentFileUri(),
                                            seekToPosition);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Final button state: pause is shown only when the service is playing this very track.
            showPlayPause(audioService.isPlaying() && isCurrentAudioService);
        }
    }
}
