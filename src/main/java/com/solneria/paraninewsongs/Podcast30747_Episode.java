/*
 * Shows one episode from a shared podcast playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. In onStart the screen binds to a playback service
 * and a cache service and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both services and unregisters the receivers. User actions either call a bound service
 * directly or, while its binding is missing, send an action Intent through startService. Results
 * come back as broadcasts, and the receivers turn them into status text, seek bar moves,
 * play/pause swaps and menu visibility. The fields playlist, trackIndex, audioService and
 * audioCacheService form the state that nearly every method reads, and showTrack redraws the
 * screen whenever the shown track changes.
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

public class Podcast30747_Episode extends AndromoActivity {

    /**
     * Playlist shown by this screen, loaded from the playlist manager. When the audio service
     * holds an equal playlist, its own instance replaces this one on connect, so later
     * current-index and state reads follow the service's object.
     */
    private Playlist playlist;
    /**
     * Activity index looked up once in onCreate; -1 means it has not been looked up yet. Only
     * showTrack reads it, to name the analytics event.
     */
    int podcastId = -1;
    /**
     * Index of the episode on screen. It stays -1 until showTrack finds an item for an index, or
     * until a saved value is read back. onSaveInstanceState saves it under KEY_TRACK.
     */
    private int trackIndex = -1;
    /**
     * When true, the share item is pinned to the toolbar with an icon. When false, the share item
     * is removed from the options menu altogether.
     */
    private boolean shareEnabled = false;
    /**
     * Play mode for the play button and the Play context entry, reread from the preferences on
     * every onStart. In startPlayback, STREAM plays an uncached remote item directly; any other
     * value downloads it first.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Services
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set to null in onStop. So each one is registered at most once per visible
     * period.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * audioBindPending is set when bindService is called. audioServiceBound is set once the
     * connection delivers a service. Either flag makes onStop unbind. Together they keep onStart
     * from issuing a second bind.
     */
    private boolean audioServiceBound;
    private boolean audioBindPending;
    /**
     * The same bound/pending pair for the cache service, set and cleared the same way in onStart,
     * cacheConnection and onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;

    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Both service references are null until their connection callback fills them, and null again
     * after onStop or an unexpected disconnect. Callers check them, either directly or through
     * isCurrentPlaying and isPlaybackActive.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * Options items kept from onCreateOptionsMenu so their visibility can change later without a
     * new inflate. They stay null until the menu is first created, which is why
     * onPrepareOptionsMenu, updateMenuItems and updateGotoTrackItem null-check them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily. updateControls shows one of the two buttons, hides the other, and points
     * the surrounding buttons view at the matching listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * Download bar, found on first use. Downloader progress broadcasts make it visible;
     * completion, cancel, error and showTrack hide it.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the controls and
     * header layouts.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30747_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles context ids 11 to 19, which onCreateContextMenu adds; any other id goes to the base
     * class. Cache actions use the bound service when present and otherwise fall back to an
     * explicit Intent sent with startService. That way a download or delete chosen before the
     * binding completes still reaches the cache service. Cancel has no such fallback.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int menuItemId = item.getItemId();
        Intent audioServiceIntent;
        Intent cacheServiceIntent;

        switch (menuItemId) {

            // Download and play
            case 11: {

                if (playlist != null) {

                    // getItem may return null for the current index. In that case nothing is
                    // downloaded and nothing is logged.
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // A new request code for each PendingIntent keeps Android from handing
                        // back an earlier PendingIntent for the same component, whose autoplay
                        // extras could differ.
                        final int requestCode = RequestCodes.next();
                        final String title = audioItem.title;

                        final PendingIntent intent = Podcast30747.createPendingPlayIntent(this, playlist, trackIndex, title, requestCode);

                        // With a binding, startDownload receives the URL, the PendingIntent and
                        // two flags. Without one, the same request goes out as a DOWNLOAD Intent
                        // that sets AUTOPLAY and carries the PendingIntent as AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, intent);
                        } else {

                            cacheServiceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                            cacheServiceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", intent);

                            this.startService(cacheServiceIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast30747");
                    }
                }
            }
            break;

            // Download
            case 12: {
                if (audioCacheService != null) {
                    // Plain download: same two routes as download-and-play, with AUTOPLAY false
                    // and no PendingIntent.
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {

                    cacheServiceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                    cacheServiceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    this.startService(cacheServiceIntent);
                }
            }
            break;

            // Cancel download
            case 13: {

                // Cancel needs the bound service; while unbound, the choice does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
            }
            break;

            // Stream
            case 14: {
                // Stream always uses STREAM mode, whatever the preference says, so an uncached
                // remote item plays without being downloaded first.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast30747");
            }
            break;

            // Play
            case 15: {
                // Play follows the preferred mode. An uncached remote item may therefore be
                // downloaded by startPlayback instead of streamed.
                startPlayback(this.playerType);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast30747");
            }
            break;

            // Pause
            case 16: {
                // Pausing only applies when the service is on this playlist and on this exact
                // track.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
            }
            break;

            // Stop
            case 17: {
                // Stop is sent whenever the service holds this playlist, even if it is playing
                // another track of it, because isPlaybackActive does not compare track indexes.
                if (isPlaybackActive()) {

                    audioServiceIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
            }
            break;

            // Rewind
            case 18: {
                if (isPlaybackActive()) {
                    // Rewind seeks the service to zero and clears the stored progress of the
                    // playlist's current item. The bar and time text are zeroed only when the
                    // service is on the track shown here.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        final AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setItemProgress(playlistItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;

            // Delete downloaded file
            case 19: {
                // Delete falls back to a DELETE Intent while unbound. AudioCacheServiceReceiver
                // reacts to a DELETED broadcast for this URL by showing the deleted status.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {

                    cacheServiceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());

                    startService(cacheServiceIntent);
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize service-related stuff
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title from the string resource identifier
        setToolbarTitle(R.string.Podcast30747_activity_title);

        // The player controls are swapped in from a ViewStub. NO_ID makes the inflated root keep
        // the id from its own layout instead of taking a new one.
        final ViewStub controlsLayout = (ViewStub) findViewById(R.id.music_controls);
        if (controlsLayout != null) {

            controlsLayout.setLayoutResource(R.layout.episode_controls);
            controlsLayout.setInflatedId(ViewStub.NO_ID);

            final View inflatedChild = controlsLayout.inflate();
            if (inflatedChild == null) {
                controlsLayout.setVisibility(View.GONE);
            }
        }

        // Buttons are registered for the context menu: a long press opens the actions built in
        // onCreateContextMenu, and a tap goes to the click listeners.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Read in activity parameters
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30747");
        }

        // After recreation the saved index is restored first. The track is drawn here only when a
        // playlist is already set; otherwise onStart draws it after loading the playlist, since a
        // kept trackIndex wins there.
        if (savedInstanceState != null) {

            this.trackIndex = savedInstanceState.getInt(KEY_TRACK);

            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {

            final Intent intent = getIntent();
            if (intent != null) {

                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                this.playlist = Podcast30747_PlaylistManager.getLoadedPlaylist();

                showTrack(trackIndex);
            }
        }

        // Initialize the ads for this screen
        {
            final LinearLayout contentAdLayout;
            contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            // The same banner load runs again in onDelayedAdLoad.
            AdManager.loadBanner(this, contentAdLayout);
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1: take the color from the toolbar theme
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Without both a bound
     * cache service and a playlist, only the header title is set. addMenuItem skips ids that
     * already exist, so each entry appears at most once.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        // Set menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {

            AudioItem audioItem = playlist.getItem(trackIndex);
            // First branch: a remote item with no cache entry, which can offer download, cancel,
            // stream, pause and stop. Second branch: any local or already cached item, which gets
            // play, pause and stop instead.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCacheEntry(getCurrentFileUrl())) {

                // Download
                if (Podcast30747_Episode.canDownload && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream
                final String currentFileUrl = getCurrentFileUrl();
                CacheItem.CacheState cacheState;
                // Stream is offered only when the cache reports none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED for this URL. For example, a CANCELLED or ERROR
                // item can be streamed again.
                if (audioCacheService != null
                        && (cacheState = audioCacheService.getItemStatus(currentFileUrl)) != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING
                        && cacheState != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                if (audioService != null) {

                    // Play stays visible unless this exact track is playing, so it also shows
                    // while another track of the playlist plays.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete downloaded file
            if (audioCacheService.hasCacheEntry(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the four state-dependent items for later visibility changes, then fixes
     * the share item once per menu creation.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.shareEnabled) {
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

    /**
     * Repeats the banner load from onCreate for the base class's delayed ad hook.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Initialize the ads for this screen
        {
            final LinearLayout contentAdLayout;
            contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadBanner(this, contentAdLayout);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch Intent for an existing screen arrives here. setIntent makes later getIntent
     * calls return it. The playlist is replaced only when the manager has one loaded, and an
     * Intent without TRACK_INDEX keeps the current track.
     */
    @Override
    public void onNewIntent(final Intent intent) {

        if (intent != null) {

            setIntent(intent);

            final Playlist playlist = Podcast30747_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Items that finish their work in place return true straight away. Share and preferences only
     * build an Intent, which the shared tail starts. An id that leaves the Intent null falls
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        Intent intent = null;
        final int menuItemId = item.getItemId();
        Intent audioServiceIntent;

        switch (menuItemId) {

            // Same download routes as context entry 12: direct call when bound, DOWNLOAD Intent
            // with AUTOPLAY false otherwise.
            case R.id.download: {

                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {

                    intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
            }
            return true;

            case R.id.cancel_download: {

                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFileUrl());
                }
            }
            return true;

            // Jumps the screen to the playlist's current index. A -1 index means nothing is
            // current and shows a toast; a missing playlist shows a different toast.
            case R.id.goto_current_track: {

                if (this.playlist != null) {

                    final int currentTrackIndex = this.playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            return true;

            case R.id.stop: {

                if (isPlaybackActive()) {
                    audioServiceIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
            }
            return true;

            // Same steps as the context menu rewind: seek to zero, clear the stored progress, and
            // zero the bar only for the track being played.
            case R.id.rewind: {
                if (isPlaybackActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem;
                        playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setItemProgress(playlistItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;

            case R.id.delete: {
                if (audioCacheService != null) {
                    this.audioCacheService.deleteFile(getCurrentFileUrl());
                } else {

                    intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());

                    startService(intent);
                }
            }
            return true;

            // Builds text of the form title (author, album, date) URI, leaving out empty parts.
            // For example, title Ep 5, author Sam, album Talk and no date give Ep 5 (Sam, Talk),
            // followed by a space and the item URI.
            case R.id.share: {

                String shareText = "";
                // With no playlist, the activity title is shared. With a playlist, the built text
                // replaces the title, and it stays empty when there is no item at trackIndex.
                String title = getTitle().toString();
                if (this.playlist != null) {

                    final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {

                        String trackName = audioItem.title;
                        final String trackAuthor = audioItem.artist;
                        final String trackAlbum = audioItem.album;
                        final String trackDate = audioItem.date;

                        final boolean isAuthorSet = trackAuthor != null && trackAuthor.length() > 0;
                        final boolean isAlbumSet = trackAlbum != null && trackAlbum.length() > 0;
                        final boolean isDateSet = trackDate != null && trackDate.length() > 0;

                        // The brackets are added only when author, album or date is non-empty.
                        // Only the first part written has no leading comma. A date that DateParser
                        // cannot parse adds nothing.
                        if (isAuthorSet || isAlbumSet || isDateSet) {

                            trackName += " (";

                            if (isAuthorSet) {

                                trackName += trackAuthor;
                                if (isAlbumSet) {
                                    trackName += ", " + trackAlbum;
                                }
                                if (isDateSet) {
                                    final Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (isAlbumSet) {

                                trackName += trackAlbum;
                                if (isDateSet) {
                                    final Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (isDateSet) {
                                final Date date = DateParser.parse(trackDate);
                                if (date != null) {
                                    trackName += DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }

                            trackName += ")";
                        }

                        trackName += " ";
                        trackName += audioItem.uri;

                        shareText = trackName;
                    }

                    title = shareText;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The result fills the argument of the listening_to string and is sent as plain
                // text through ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            }
            break;

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
            }
            break;
        }

        if (intent != null) {
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs before the options menu is shown and after each supportInvalidateOptionsMenu. It
     * recomputes the go-to and download items from scratch, while updateMenuItems adjusts them
     * between passes and asks for a pass only when something changed.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem menuItem;
        AudioItem audioItem;

        final boolean shouldShow;

        // Handle goto current episode item
        menuItem = this.gotoTrackItem;
        if (menuItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                // Example: the service holds this playlist with current index 2 while the screen
                // shows index 5, so the item shows. An equal index or -1 hides it.
                shouldShow = samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex;
                this.gotoTrackItem.setVisible(shouldShow);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        // Handle downloads
        if (Podcast30747_Episode.canDownload && this.audioCacheService != null && this.playlist != null) {

            final String currentFileUrl = getCurrentFileUrl();

            audioItem = this.playlist.getItem(this.trackIndex);

            // Download and cancel apply only to remote items without a cache entry. Cancel here
            // counts QUEUED as well as DOWNLOADING.
            final boolean showDownloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.hasCacheEntry(currentFileUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadable && isDownloadable(currentFileUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloadable && isQueuedOrDownloading(currentFileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasCacheEntry(getCurrentFileUrl()));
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the track index is saved. The playlist itself is fetched from the playlist manager
     * again in onStart.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(KEY_TRACK, trackIndex);
    }

    /**
     * Sets up the playlist and track first, then reads the player type, binds both services,
     * registers the three receivers, and finally redraws the seek bar from any service that is
     * already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent audioServiceIntent;
        Intent cacheServiceIntent;

        if (this.playlist == null) {

            // Load the playlist from the playlist manager
            this.playlist = Podcast30747_PlaylistManager.getLoadedPlaylist();
        }

        if (this.playlist != null) {

            int trackIndex;

            // An index kept from before, either restored from saved state or set by an earlier
            // showTrack, wins over the Intent's TRACK_INDEX.
            if (this.trackIndex != -1) {

                trackIndex = this.trackIndex;
                showTrack(trackIndex);

            } else {

                final Intent intent = getIntent();
                if (intent != null) {

                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Set the player type using the application settings
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!this.audioServiceBound && !this.audioBindPending) {

            this.audioBindPending = true;

            audioServiceIntent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!this.cacheServiceBound && !this.cacheBindPending) {

            this.cacheBindPending = true;

            cacheServiceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so under Android's service rules it
            // keeps running after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
            this.startService(cacheServiceIntent);
            this.bindService(cacheServiceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (this.cacheServiceBound && this.audioCacheService != null) {

            // Same cache file switch and merge that cacheConnection performs on connect, for a
            // start where the binding is already in place.
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeAndDeleteCache("Podcast30747_cache.dat");
        }

        // Register audio broadcast receiver
        if (this.audioReceiver == null) {

            // Only these five playback actions reach AudioServiceReceiver. LocalBroadcastManager
            // delivers only within this process.
            final IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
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

        // Register file downloader broadcast receiver
        if (this.downloadReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloadReceiver, filter);
            }
        }

        // Register audio cache service broadcast receiver
        if (this.cacheReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // With no audio service yet, this only looks the seek bar up. The audio connection calls
        // it again once the service arrives.
        updateSeekBar();
    }

    /**
     * Saves the cache if it changed before the reference is dropped. Then it unbinds whatever is
     * bound or pending and unregisters the receivers, so no broadcast reaches the stopped screen.
     */
    @Override
    public void onStop() {

        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);

        if (this.audioServiceBound || this.audioBindPending) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioBindPending = false;
            this.audioService = null;
        }

        if (this.cacheServiceBound || this.cacheBindPending) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindPending = false;
            this.audioCacheService = null;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // The blink stops with the screen; onServiceConnected starts it again while paused.
        this.blinker.stop();
        if (this.currentTimeText != null) {
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

        // Clearing these makes the next use look them up again. The progress updater also stops
        // rescheduling, because it checks seekBar for null.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Each tick sets the time text to the current timeVisible value and then flips it, so ticks
     * alternate visible and invisible. stopTimeBlink starts the blinker; startTimeBlink and onStop
     * stop it.
     */
    private final BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (Podcast30747_Episode.this.currentTimeText != null) {
                        // Blink the selected view indefinitely
                        Podcast30747_Episode.this.currentTimeText.setVisibility(Podcast30747_Episode.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                        Podcast30747_Episode.this.timeVisible = !Podcast30747_Episode.this.timeVisible;
                    }
                }
            }
    );

    /**
     * Main-thread handler used to restore the status 4500 ms after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * While the service is on this track, copies its position into the seek bar and time text. It
     * re-posts itself after 1000 ms as long as the service plays, even on another track, where it
     * updates nothing. A pause, a stop or a null seekBar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            int position;
            boolean currentTrackSet;

            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                currentTrackSet = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (currentTrackSet) {

                    position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Visibility that the next blink tick applies to the time text.
     */
    private boolean timeVisible;
    /**
     * Tint for the control icons and status texts. applyToolbarColor replaces it with the toolbar
     * theme's text color or the swatch's title color.
     */
    private int statusColor = 0xdfffffff;

    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * A color of -1 resolves the toolbar theme's text color; if the theme attribute resolves to 0,
     * the previous statusColor is kept. SRC_IN keeps each icon's shape and replaces its color.
     * Five text views get the same color.
     */
    private void applyToolbarColor(final int color) {

        // Update the cached color
        if (color == -1) {
            final int colorAttributeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorAttributeId != 0) {
                this.statusColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, colorAttributeId));
            }
        } else {
            this.statusColor = color;
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.statusColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.statusColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.statusColor);
        }

        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.statusColor);
        }

        final TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.statusColor);
        }

        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.statusColor);
        }

        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.statusColor);
        }
    }

    /**
     * Compares against the URL of the track on screen. A null or empty value never matches, so a
     * broadcast with no FILE extra is ignored.
     */
    private boolean isCurrentFile(final String currentFileUrl) {

        return currentFileUrl != null && currentFileUrl.length() > 0 && currentFileUrl.equals(getCurrentFileUrl());
    }

    /**
     * True only when the service exists, holds the same playlist and has this screen's track as
     * its current index. Whether it is playing, paused or stopped does not matter.
     */
    private boolean isCurrentPlaying() {

        boolean isCurrentPlaying;

        isCurrentPlaying = this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.currentTrackIndex == this.trackIndex;

        return isCurrentPlaying;
    }

    /**
     * Reads the local playlist's current index rather than asking the service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * False without a cache service. Otherwise true unless the item is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING, so a paused, cancelled or failed item can be downloaded again.
     */
    private boolean isDownloadable(final String currentFileUrl) {

        boolean isDownloadable;

        isDownloadable = false;

        if (this.audioCacheService == null) {
            return isDownloadable;
        }

        final CacheItem.CacheState cacheState;
        cacheState = this.audioCacheService.getItemStatus(currentFileUrl);
        if ((
                cacheState != CacheItem.CacheState.QUEUED
                && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED
                && cacheState != CacheItem.CacheState.PLAYING
        )) {
            isDownloadable = true;
        }

        return isDownloadable;
    }

    private boolean isDownloading(final String url) {

        boolean isDownloading = false;

        if (this.audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheState cacheState;
        cacheState = this.audioCacheService.getItemStatus(url);
        if (cacheState == CacheItem.CacheState.DOWNLOADING) {
            isDownloading = true;
        }

        return isDownloading;
    }

    /**
     * Checks only that the service holds this playlist; the track on screen may differ. This is
     * all Stop, Rewind and TRACK_CHANGED check.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu. A QUEUED item counts as well as a
     * DOWNLOADING one.
     */
    private boolean isQueuedOrDownloading(final String url) {

        boolean isQueuedOrDownloading;
        CacheItem.CacheState cacheState;

        isQueuedOrDownloading = false;

        if (this.audioCacheService == null) {
            return isQueuedOrDownloading;
        }

        cacheState = this.audioCacheService.getItemStatus(url);
        if ((
                cacheState == CacheItem.CacheState.QUEUED
                        || cacheState == CacheItem.CacheState.DOWNLOADING
        )) {
            isQueuedOrDownloading = true;
        }

        return isQueuedOrDownloading;
    }

    /**
     * Adds the entry only if no item with that id exists yet, so rebuilding branches never
     * duplicate an id.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuItemId, final int titleResId) {

        MenuItem menuItem;

        menuItem = menu.findItem(menuItemId);
        if (menuItem == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, titleResId);
        }
    }

    private void setCurrentTime(final String currentTime) {
        // Get the widget
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTime);
        }
    }

    /**
     * STOPPED and READY leave the status line empty. Every other state shows its label from
     * CacheItem. The view is looked up on first use.
     */
    private void setStatus(final CacheItem.CacheState cacheState) {

        String statusMessage;

        // Get the widget
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {

            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusMessage = "";
            } else {
                statusMessage = cacheState.getLabel(this);
            }

            this.statusText.setText(statusMessage);
        }
    }

    private static AndromoActivity.ActivityThemeChecker parentHelper = new AndromoActivity.ActivityThemeChecker();
    /**
     * Static, so its value is shared by every instance of this screen. It gates the download
     * entries in both menus.
     */
    private static boolean canDownload = false;

    /**
     * Free-text counterpart of setStatus, used for download progress, buffering, deleted and error
     * messages.
     */
    private void setStatusText(final String statusMessage) {
        // Get the widget
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(statusMessage);
        }
    }

    /**
     * Takes the service from the binder's reference, which can be empty, in which case nothing
     * changes. Then it redraws the seek bar and reconciles the two playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            final ServiceBinder binder = (ServiceBinder) service;

            Podcast30747_Episode.this.audioService = (AudioService) binder.serviceReference.get();
            if (Podcast30747_Episode.this.audioService == null) {
                return;
            }

            Podcast30747_Episode.this.audioServiceBound = true;

            updateSeekBar();

            if (playlist != null) {

                final Playlist servicePlaylist = Podcast30747_Episode.this.audioService.getPlaylist();
                // An empty service gets this playlist. A matching one replaces the local instance,
                // so both work on one object. A different one is replaced only when it is not
                // preparing, playing or paused, so another playlist's playback is never cut off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    Podcast30747_Episode.this.audioService.setPlaylist(playlist);
                    Podcast30747_Episode.this.audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                        && servicePlaylist.state != AudioService.PlaybackState.Playing
                        && servicePlaylist.state != AudioService.PlaybackState.Paused) {

                    Podcast30747_Episode.this.audioService.setPlaylist(playlist);
                    Podcast30747_Episode.this.audioService.playerType = 2;
                }

                // The go-to and download items depend on the service's playlist, so the options
                // menu is rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on this track, the time text starts blinking through
                // stopTimeBlink.
                if (Podcast30747_Episode.this.audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem;
                    audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        stopTimeBlink();
                    }
                }

            } else {

                // With no local playlist, the screen adopts the service's playlist when its player
                // type is 2 and its recorded class name equals this class's name, or this class's
                // name contains its activity name. It then shows the playlist's current track.
                final Playlist servicePlaylist = Podcast30747_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {

                    if (Podcast30747_Episode.this.audioService.getPlayerType() == 2) {

                        final String className = Podcast30747_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName)
                                || className.contains(servicePlaylist.activityName)
                                ) {

                            Podcast30747_Episode.this.playlist = servicePlaylist;
                            showTrack(Podcast30747_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Android calls this when the connection is lost unexpectedly. audioBindPending stays set,
        // so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Podcast30747_Episode.this.audioServiceBound = false;
            Podcast30747_Episode.this.audioService = null;
        }
    };

    /**
     * Private constructors: only this activity creates the two listeners, once each, in field
     * initializers.
     */
    final class PauseClickListener implements View.OnClickListener {

        private PauseClickListener() {
        }

        @Override
        public final void onClick(final View view) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {

        private PlayClickListener() {
        }

        @Override
        public final void onClick(final View view) {
            startPlayback(Podcast30747_Episode.this.playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast30747");
        }
    }

    /**
     * An rgb of -1 leaves both backgrounds unchanged. titleTextColor is passed to
     * applyToolbarColor, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int rgb, final int titleTextColor) {

        if (rgb != -1) {

            this.toolbarColor = rgb;

            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }

            final LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * On connect, the cache switches to audio_cache.dat and merges this podcast's own cache file
     * into it. It then shows the track's cache status and refreshes the menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            final ServiceBinder binder = (ServiceBinder) service;

            Podcast30747_Episode.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Podcast30747_Episode.this.cacheServiceBound = true;

            if (Podcast30747_Episode.this.audioCacheService != null) {

                Podcast30747_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast30747_Episode.this.audioCacheService.mergeAndDeleteCache("Podcast30747_cache.dat");

                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        updateCacheStatus(audioItem.uri);

                        // A stored position is restored only when the service is not on this
                        // track; otherwise the live position set by updateSeekBar is kept.
                        final boolean good = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!good) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Podcast30747_Episode.this.cacheServiceBound = false;
            Podcast30747_Episode.this.audioCacheService = null;
        }
    };

    /**
     * The cache service reports on every URL, so each branch except LOADED ignores broadcasts
     * whose URL is not the track on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action;
            String broadcastFileUrl;
            String errorMessage;
            String status;
            CacheItem.CacheState cacheState;

            action = intent.getAction();

            // DOWNLOADED and ALREADY_IN_CACHE both mean the file is now cached: the bar is hidden,
            // the menus are refreshed, and the status is recorded.
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                broadcastFileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (broadcastFileUrl != null && broadcastFileUrl.length() > 0 && broadcastFileUrl.equals(getCurrentFileUrl())) {

                    // Stop file progress
                    hideDownloadProgress();

                    updateMenuItems();

                    setStatus(CacheItem.CacheState.DOWNLOADED);

                    // Store the status, with the playback position when there is one
                    if (broadcastFileUrl != null && audioCacheService != null && playlist != null) {
                        // -1 when the audio service is not on this track. Any other value, 0
                        // included, is stored together with the status.
                        final int position = isCurrentPlaying() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setItemProgressStatus(broadcastFileUrl, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setItemStatus(broadcastFileUrl, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {

                broadcastFileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (broadcastFileUrl != null && broadcastFileUrl.length() > 0 && broadcastFileUrl.equals(getCurrentFileUrl())) {

                    setStatusText(context.getString(R.string.status_deleted));

                    // The deleted text stays for 4500 ms. Then the status comes back as PLAYING or
                    // PAUSED from the service, or else as the cache status, and the menus are
                    // refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(
                            Podcast30747_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            1
                    ).show();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                broadcastFileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (broadcastFileUrl != null && broadcastFileUrl.length() > 0 && broadcastFileUrl.equals(getCurrentFileUrl())) {

                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {

                broadcastFileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (broadcastFileUrl != null && broadcastFileUrl.length() > 0 && broadcastFileUrl.equals(getCurrentFileUrl())) {

                    setStatus(CacheItem.CacheState.CANCELLED);

                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {

                broadcastFileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (broadcastFileUrl != null && broadcastFileUrl.length() > 0 && broadcastFileUrl.equals(getCurrentFileUrl())) {

                    errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {

                // LOADED names a cache file rather than a URL. Only the two files this screen
                // merges trigger a menu refresh.
                broadcastFileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (broadcastFileUrl != null) {
                    if (broadcastFileUrl.equals("audio_cache.dat")
                            || broadcastFileUrl.equals("Podcast30747_cache.dat")) {

                        updateMenuItems();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                broadcastFileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                if (broadcastFileUrl != null && broadcastFileUrl.length() > 0 && broadcastFileUrl.equals(getCurrentFileUrl())) {

                    status = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
                    if (status != null) {

                        // valueOf throws IllegalArgumentException for a name matching no constant,
                        // so STATUS must carry an exact CacheState name.
                        cacheState = CacheItem.CacheState.valueOf(status);

                        setStatus(cacheState);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * STATE_CHANGED drives the controls only when the broadcast's player type is 2 and its item is
     * this screen's track. Any other state change shows this screen as idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action;
            String fileUrl;
            AudioItem currentItem;
            AudioService.PlaybackState state;
            int position;
            int newTrackIndex;
            CacheItem.CacheState messageId = null;

            action = intent.getAction();

            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {

                // Playback state has changed
                final String stateName = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                final int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                currentItem = (AudioItem) intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");

                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())
                        ) {

                    // valueOf needs an exact PlaybackState name; a null or unknown STATE throws.
                    state = AudioService.PlaybackState.valueOf(stateName);

                    updateControls(state == AudioService.PlaybackState.Playing);

                    // Playing gives a live bar, steady time text and the cache status in
                    // preference to PLAYING. Paused makes the time blink. Stopped resets the bar
                    // and uses the cache status or STOPPED. Preparing shows buffering for an
                    // uncached remote item.
                    if (state == AudioService.PlaybackState.Playing) {

                        // Update the seek bar
                        updateSeekBar();

                        // Start the time text blink
                        startTimeBlink();

                        fileUrl = getCurrentFileUrl();
                        messageId = resolveCacheState(fileUrl, CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {

                        // Stop the time text blink
                        stopTimeBlink();
                        messageId = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {

                        resetSeekBar();

                        // Start the time text blink
                        startTimeBlink();

                        fileUrl = getCurrentFileUrl();
                        messageId = resolveCacheState(fileUrl, CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {

                        // Start the time text blink
                        startTimeBlink();

                        if (playlist != null) {

                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasCacheEntry(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Preparing leaves messageId null, so its buffering text is not overwritten
                    // here.
                    if (messageId != null) {
                        setStatus(messageId);
                    }

                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {

                    resetSeekBar();

                    updateControls(false);

                    startTimeBlink();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {

                // Moves the bar and time text and stores the position as the item's progress in
                // the cache service.
                fileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                if (isCurrentFile(fileUrl)) {

                    position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(fileUrl, position);
                    }
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {

                // Follows a track change only within this playlist and only to a different index.
                // showTrack returns unchanged when getItem finds nothing for the index.
                newTrackIndex = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
                if (newTrackIndex != Podcast30747_Episode.this.trackIndex && isPlaybackActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {

                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Byte-level download progress from the downloader. Like the cache receiver, it ignores URLs
     * other than the track on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String fromUri;
            long bytesDownloaded;
            long bytesTotal;
            String errorMessage;
            String action;

            action = intent.getAction();

            if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {

                fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {

                    bytesDownloaded = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0);
                    bytesTotal = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0);
                    // With a known total, both counts go through toProgressValue, and the bar
                    // hides once progress reaches the total. A total of 0 shows only the
                    // downloaded byte count, without the bar.
                    if (bytesTotal > 0) {

                        setStatusText(TimeFormatter.formatProgress(
                                context,
                                bytesDownloaded,
                                bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)
                        ));

                        final int progress = TimeFormatter.toProgressValue(bytesDownloaded);
                        final int total = TimeFormatter.toProgressValue(bytesTotal);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {

                        setStatusText(TimeFormatter.formatProgress(
                                context,
                                bytesDownloaded,
                                context.getString(R.string.downloading_x_bytesize)
                        ));
                    }

                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {

                fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {

                    setStatus(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {

                    errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The cache status wins unless it is NONE; without a cache service NONE is assumed. Example: a
     * downloaded file that starts playing shows DOWNLOADED, while a NONE status falls back to the
     * given PLAYING or STOPPED.
     */
    private CacheItem.CacheState resolveCacheState(final String fileUrl, final CacheItem.CacheState playbackState) {

        CacheItem.CacheState messageId;

        messageId = this.audioCacheService != null ? this.audioCacheService.getItemStatus(fileUrl) : CacheItem.CacheState.NONE;

        if (messageId != CacheItem.CacheState.NONE) {
            return messageId;
        }

        return playbackState;
    }

    /**
     * Changes an item's visibility only where it differs from the computed value, and rebuilds the
     * menu only then, so repeated progress broadcasts cause no rebuilds. Cancel here shows only
     * while DOWNLOADING, not while QUEUED.
     */
    private void updateMenuItems() {

        boolean download;
        boolean cancelDownload;
        boolean delete;
        boolean invalidate = false;

        if (this.audioCacheService != null && this.playlist != null) {

            final String currentFileUrl = getCurrentFileUrl();

            final AudioItem audioItem = this.playlist.getItem(this.trackIndex);

            final boolean showDownloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.hasCacheEntry(currentFileUrl);

            if (this.downloadItem != null) {

                download = this.downloadItem.isVisible();
                if (download != (showDownloadable && isDownloadable(currentFileUrl))) {
                    this.downloadItem.setVisible(showDownloadable && isDownloadable(currentFileUrl));
                    invalidate = true;
                }
            }

            if (this.cancelDownloadItem != null) {

                cancelDownload = this.cancelDownloadItem.isVisible();
                if (cancelDownload != (showDownloadable && isDownloading(currentFileUrl))) {
                    this.cancelDownloadItem.setVisible(showDownloadable && isDownloading(currentFileUrl));
                    invalidate = true;
                }
            }

            if (this.deleteItem != null) {

                delete = this.deleteItem.isVisible();
                if (delete != this.audioCacheService.hasCacheEntry(currentFileUrl)) {
                    this.deleteItem.setVisible(this.audioCacheService.hasCacheEntry(currentFileUrl));
                    invalidate = true;
                }
            }
        } else {

            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the seek bar up on every call. When the service is prepared on this track, the bar
     * shows the live position against the service's duration and the updater starts while playing.
     * Otherwise it shows the cache's stored value for the item, or 0.
     */
    private void updateSeekBar() {

        int duration;
        int position;
        String currentTimeText;
        String totalTimeText;

        // Get the widgets
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null && this.audioService != null) {

            final boolean currentTrackSet = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            if (this.audioService.isPrepared() && currentTrackSet) {

                this.seekBar.setMax(this.audioService.getDuration());

                position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.formatTime(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }

                setCurrentTime(currentTimeText);

                // Set the total time
                duration = this.audioService.getDuration();
                totalTimeText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTime(totalTimeText);

                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {

                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (this.audioCacheService != null && item != null) {

                    // The value getCachedSize returns for the URL is used as the position, here
                    // and in restoreSeekPosition.
                    position = this.audioCacheService.getCachedSize(item.uri);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.formatTime(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);

                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A user drag seeks the service only when it is on this track. It always updates the
            // time text and stored progress, and a later startPlayback sends the bar's progress as
            // SEEK_TO.
            this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                            if (fromUser && audioService != null) {

                                final boolean currentTrackSet = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                                if (currentTrackSet) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.formatTime(progress));

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(getCurrentFileUrl(), progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar) {
                        }
                    });

            // Pause is shown only while the service plays this exact track.
            updateControls(
                    this.audioService.isPlaying() && currentTrackSet
            );
        }
    }

    /**
     * Tapping the buttons area pauses while playing and plays otherwise, because the listener is
     * swapped along with the icons.
     */
    private void updateControls(final boolean playing) {

        // Get the widgets
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Nothing happens unless the service is on this track. The PAUSED status is stored before the
     * PAUSE action is sent.
     */
    private void pausePlayback() {
        Intent intent;
        boolean currentTrackSet;

        if (this.audioService != null && this.playlist != null) {

            currentTrackSet = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            if (currentTrackSet) {
                if (audioCacheService != null) {
                    audioCacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
                }

                intent = new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
     * and the receivers never match an empty URL.
     */
    private String getCurrentFileUrl() {

        String fileUrl = "";
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                fileUrl = item.uri;
            }
        }
        return fileUrl;
    }

    private void setTotalTime(final String totalTime) {

        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTime);
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows go-to when the service holds this playlist and the playlist's current index differs
     * from the track on screen. The menu is invalidated only on a change.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            final boolean visible = this.gotoTrackItem.isVisible();
            final boolean shouldShow = this.audioService != null && this.trackIndex != -1 && isPlaybackActive() && !isCurrentTrack();
            if (visible != shouldShow) {
                this.gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * A stored value of 0 or less leaves the bar and time text as they are.
     */
    private void restoreSeekPosition(final String fileUrl) {
        int seekPosition;
        if (this.audioCacheService != null) {
            seekPosition = this.audioCacheService.getCachedSize(fileUrl);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    private void updateCacheStatus(final String url) {
        if (this.audioCacheService != null) {
            final CacheItem.CacheState cacheState = this.audioCacheService.getItemStatus(url);
            setStatus(cacheState);
        }
    }

    private int getSeekProgress() {
        int seekProgress = 0;
        if (getSeekBar() != null) {
            seekProgress = seekBar.getProgress();
        }
        return seekProgress;
    }

    /**
     * Needs a valid index. The service first gets this playlist, player type 2 and the active
     * flag. Local files and assets play at once. A remote item that is not a live stream plays
     * from the cache when cached, streams in STREAM mode, and otherwise goes to downloadFile with
     * true.
     */
    private void startPlayback(final PlayerType playerType) {

        AudioItem audioItem;
        final Intent intent;
        final int seekPosition;
        boolean playing;

        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {

            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem == null) {
                return;
            }

            if (audioItem.isLocalFile() || audioItem.isAsset()) {

                intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                // SEEK_TO is the bar's current progress, so playback resumes where the bar stands.
                // The same value is stored as the item's progress.
                seekPosition = getSeekProgress();
                intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);

                if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(audioItem.uri, seekPosition);
                }

                setStatus(CacheItem.CacheState.PLAYING);

                startAudioService(intent);

            } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {

                if (this.audioCacheService != null) {

                    if (this.audioCacheService.hasCacheEntry(audioItem.uri)) {

                        intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                        seekPosition = getSeekProgress();
                        intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);

                        this.audioCacheService.setItemProgress(audioItem.uri, seekPosition);

                        CacheItem.CacheState cacheState;
                        cacheState = CacheItem.CacheState.PLAYING;
                        // The status reads STREAMING instead of PLAYING when the service is
                        // already on this file and reports streaming.
                        if (this.audioService != null
                                && this.isCurrentFile(this.audioService.getCurrentItem().uri)) {

                            playing = this.audioService.isStreaming();
                            if (playing) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            }
                        }

                        setStatus(cacheState);

                        startAudioService(intent);
                        return;

                    } else {

                        if (playerType == PlayerType.STREAM) {

                            intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                            seekPosition = getSeekProgress();
                            intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);

                            this.audioCacheService.setItemProgress(audioItem.uri, seekPosition);

                            // The reverse case: STREAMING, unless the service is on this file and
                            // reports local playback.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                            if (this.audioService != null
                                    && this.isCurrentFile(this.audioService.getCurrentItem().uri)) {

                                playing = this.audioService.isPlayingLocal();
                                if (playing) {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }

                            setStatus(cacheState);

                            startAudioService(intent);

                        } else {

                            if (isDownloadable(audioItem.uri)) {

                                final String downloadUrl = audioItem.uri;
                                if (downloadUrl != null && downloadUrl.length() > 0) {
                                    // Downloading needs external storage and a non-empty URL. Each
                                    // failure shows a toast, and nothing is played.
                                    if (StorageUtils.isExternalStorageAvailable()) {

                                        this.audioCacheService.setItemProgress(audioItem.uri, getSeekProgress());

                                        if (!this.audioCacheService.downloadFile(downloadUrl, true)) {
                                            Toast.makeText(
                                                    this,
                                                    R.string.error_unable_to_start_download,
                                                    1
                                            ).show();
                                        }
                                    } else {
                                        Toast.makeText(
                                                this,
                                                R.string.error_external_storage_not_available,
                                                1
                                        ).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_access_cache,
                            1
                    ).show();
                }
            }
        }
    }

    /**
     * startService keeps the service running on its own. A bind follows only while unbound; an
     * existing binding just refreshes the seek bar.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);

        if (!this.audioServiceBound) {
            this.audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Makes the given index the screen's track and redraws everything for it. A null playlist or
     * missing item leaves the screen and trackIndex unchanged.
     */
    private void showTrack(final int trackIndex) {

        String title;
        String description;
        Date date;
        Date currentDate;
        AudioItem item;

        if (this.playlist == null) {
            return;
        }

        item = this.playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        title = item.title;
        description = item.description;

        String dateText = "";
        if (item.date != null && item.date.length() > 0) {

            date = DateParser.parse(item.date);
            currentDate = new Date();
            // A parseable date shows as relative time against now. An unparseable one shows the
            // raw text.
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
            } else {
                dateText = item.date;
            }
        }

        // Get the widget
        final TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        // Handle the track info
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && this.playlist != null) {
            // Shown one-based: index 4 in a 12-item playlist passes 5 and 12 to x_of_y.
            String trackText0 = getString(
                    R.string.x_of_y,
                    this.trackIndex + 1,
                    this.playlist.size()
            );
            if (trackText != null) {
                trackText.setText(trackText0);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        final TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        final TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            descriptionText.setText(description != null ? description : getString(R.string.no_description));
        }

        // Artist
        final TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        final View artistLine = findViewById(R.id.artist_line);
        final TextView artistText = (TextView) findViewById(R.id.artist_text);
        final String artist = "";
        if (artist.length() > 0) {

            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {

            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Status first, then the progress bar is hidden unless a download is running, then the
        // saved position is restored once the bar's max is set.
        updateCacheStatus(item.uri);

        final CacheItem.CacheState cacheState = getCacheState(item.uri);
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The bar's max is the item duration times 1000; for example, 95 gives 95000.
        // updateSeekBar replaces it with the service's duration once the service is prepared on
        // this track.
        if (item.duration > 0) {

            String totalTime = TimeFormatter.formatDuration(item.duration);
            setTotalTime(totalTime);

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        restoreSeekPosition(item.uri);

        updateGotoTrackItem();

        updateMenuItems();

        // Last, the controls and status are matched to the service's current state for this track.
        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * NONE when no cache service is bound.
     */
    private CacheItem.CacheState getCacheState(final String fileUrl) {

        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (this.audioCacheService != null) {
            cacheState = this.audioCacheService.getItemStatus(fileUrl);
        }
        return cacheState;
    }

    /**
     * Acts only once currentTimeText has been found. The blink stops and the text is made
     * visible.
     */
    private void startTimeBlink() {
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker, the reverse of startTimeBlink. Used for the paused state.
     */
    private void stopTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Applies the same state handling as a STATE_CHANGED broadcast, but reads the state from the
     * service, so a newly shown track matches playback without waiting for a broadcast.
     */
    private void syncWithService() {

        if (this.audioService != null) {

            // The service is on another track: this one shows as idle.
            if (!isCurrentPlaying()) {
                updateControls(false);
                startTimeBlink();
                return;
            }

            updateControls(this.audioService.isPlaying());

            CacheItem.CacheState messageId = null;

            final AudioService.PlaybackState playbackState = this.audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {

                // Update the seek bar
                updateSeekBar();

                // Start the time text blink
                startTimeBlink();

                final String fileUrl = getCurrentFileUrl();
                messageId = resolveCacheState(fileUrl, CacheItem.CacheState.PLAYING);
            } else if (playbackState == AudioService.PlaybackState.Paused) {

                // Stop the time text blink
                stopTimeBlink();
                messageId = CacheItem.CacheState.PAUSED;
            } else if (playbackState == AudioService.PlaybackState.Stopped) {

                resetSeekBar();

                // Start the time text blink
                startTimeBlink();

                final String fileUrl = getCurrentFileUrl();
                messageId = resolveCacheState(fileUrl, CacheItem.CacheState.STOPPED);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {

                // Start the time text blink
                startTimeBlink();

                if (this.playlist != null) {

                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.hasCacheEntry(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }

            if (messageId != null) {
                setStatus(messageId);
            }
        }
    }

    /**
     * Zeroes the bar and sets the time text to 0:00. Both views are looked up lazily.
     */
    private void resetSeekBar() {

        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Lazy lookup. It returns null when the layout has no seek bar, which is why callers check the
     * result.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Bundle key under which trackIndex is saved and read back in onCreate.
     */
    private static final String KEY_TRACK = "Track";
}
