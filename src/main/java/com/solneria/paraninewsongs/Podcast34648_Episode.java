/*
 * Shows one episode of a playlist and lets the user play, pause, stream, download or delete it,
 * keeping the screen in step with two bound services. onStart picks the playlist from
 * PlaylistManager, loads the track named by saved state or the intent, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop undoes each of these.
 * loadTrack fills the views and then calls syncPlaybackState. Playback commands go to AudioService
 * as startService intents tagged with player type 2. The service callbacks, the receivers and the
 * seek bar listener compare the service's playlist and currentTrackIndex with trackIndex before
 * touching the controls, so a screen showing a different track stays idle.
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
 * Detail screen for a single podcast episode of a playlist, with playback and download controls.
 */
public class Podcast34648_Episode extends AndromoActivity {
    /**
     * Read by onPrepareOptionsMenu and onCreateContextMenu: the download, cancel and delete option
     * items and the two download context entries appear only while it is true. It is static, so
     * all instances of this screen share one value.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. Every use checks
     * it for null, because the screen runs before binding completes and after it is torn down.
     */
    private AudioService audioService;
    /**
     * Has the same lifecycle as audioService. While it is null, status lookups fall back to NONE
     * and the menu actions send startService intents instead of calling the service.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from the bindService call until onStop, even before the connection arrives, so onStart
     * never binds twice and onStop knows it must unbind a pending connection as well.
     */
    private boolean audioBindRequested;
    /**
     * Set only once a connection delivers a live service; startAudioService uses it to choose
     * between binding and just refreshing the seek bar.
     */
    private boolean audioConnected;
    /**
     * cacheConnected and cacheBindRequested play the same roles for AudioCacheService that the two
     * audio flags play for AudioService.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    /**
     * Obtained in onCreate; onStart registers all three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart creates a receiver only when its
     * field is null, so a repeated onStart never registers the same kind twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Cached view lookup; setTotalTimeText fills it on first use.
     */
    private TextView totalTimeText;
    /**
     * Also the view the blink toggles. stopBlinking does nothing while it is still null, so
     * setCurrentTimeText must have run first.
     */
    private TextView currentTimeText;

    /**
     * Index of this screen's parent activity, looked up in onCreate and used in the "Show Track"
     * analytics label; -1 means not yet looked up.
     */
    int sourceId = -1;

    /**
     * Playlist that trackIndex points into. After onServiceConnected adopts the service's own
     * instance, the service and this screen share its current index.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist; -1 until loadTrack accepts an index, which it does
     * only when playlist.getItem returns an item.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;
    /**
     * Tint for the play and pause icons and the color of the time, status, track and date texts;
     * applyToolbarColor replaces it.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Default play mode. onStart reads it from PodcastPreferences, and startPlayback downloads
     * first for every value except STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Phase of the blink: the next tick shows the time text when true and hides it when false,
     * then flips.
     */
    private boolean blinkVisible;
    /**
     * Runs the delayed status restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Cached seek bar; onStop sets it to null so the next lookup fetches the view again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container of the play and pause buttons; updatePlayPauseButtons swaps its click listener
     * between the play and pause actions.
     */
    private View buttonsView;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * The four option items are captured in onCreateOptionsMenu and stay null until the menu is
     * first built, so every update checks them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Each tick sets the visibility from blinkVisible and then flips it, so ticks alternate
     * visible and invisible. With no time view, neither the view nor the phase changes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * One shared instance, so updatePlayPauseButtons can swap the same listener objects in and out
     * of the container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // Starts the shown track in the preference mode, then logs a play event.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast34648");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // Pauses only when the service is on this track; see pausePlayback.
            pausePlayback();
        }
    }

    /**
     * Reconciles the service's playlist with this screen's once binding completes, then restores
     * the blink and the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. A null result from get() skips
            // everything below and leaves audioConnected false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                audioConnected = true;
                refreshSeekBar();

                // Branch for a screen that already has a playlist: hand it to an empty or idle
                // service, or adopt the service's instance when both are the same playlist.
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // An empty service takes this playlist at once.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (!playlist.isSamePlaylist(currentPlaylist)) {
                        // A different playlist replaces the service's only when nothing is
                        // preparing, playing or paused, so opening an episode does not interrupt
                        // other audio.
                        if (currentPlaylist.state != AudioService.PlaybackState.Preparing
                                && currentPlaylist.state != AudioService.PlaybackState.Playing
                                && currentPlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Same playlist: the service's instance is used from now on, so its
                        // current index and state are read directly.
                        playlist = currentPlaylist;
                    }

                    // Menu visibility depends on the service, so the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    // Restarts the blink when the service is paused on the shown item, since
                    // onStop stopped it.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // No playlist yet: resume the service's playlist when it has items, is of
                    // player type 2 and belongs to this screen. It belongs if its class name is
                    // equal to this class's or its activity name is contained in it.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String activityName = getClass().getName();
                        if (activityName.equals(servicePlaylist.activityClassName)
                                || activityName.contains(servicePlaylist.activityName)) {
                            playlist = servicePlaylist;
                            // Shows whichever track the service is on.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears only the connection; audioBindRequested stays set, so onStart binds again
            // only after onStop has unbound.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheConnected is set even when get() returns null, unlike the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and merges this screen's own cache file into it.
                // onStart repeats this when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Podcast34648_cache.dat");
                if (playlist != null) {
                    // A trackIndex of -1, or one out of range, yields no item and skips the
                    // status.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isPlaylistPlaying = false;
                        if (audioService != null) {
                            // When the service is on this track, its live position drives the seek
                            // bar, so the stored progress is not restored over it.
                            isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (!isPlaylistPlaying) {
                            restoreCacheProgress(item.uri);
                        }
                    }
                    // Menu items depend on the cache state, so they are updated even when no item
                    // is shown.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Polls the position about once a second while this track plays. It stops re-posting itself
     * once the service is no longer playing; refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing, and stops polling, when the bar or the service is gone or playback is
            // neither playing nor paused.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
                // Another track's position is never written into this bar, but polling goes on
                // while the service plays.
                if (isTrackPlaying) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so it runs on the UI thread about 1000 ms later.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lazy lookup; also refills the field after onStop cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A color of -1 means take the text color of the theme's toolbar_theme attribute; if that
     * attribute is not set, iconColor keeps its value. Either way, every tinted view found is then
     * repainted with iconColor.
     */
    private void applyToolbarColor(int color) {
        int effectiveColor;
        if (color == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                effectiveColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, attr));
                iconColor = effectiveColor;
            }
        } else {
            iconColor = color;
        }
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            // SRC_IN recolors the icon pixels with iconColor and keeps their alpha.
            playImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(iconColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * The intent is always started, so the service stays started apart from the binding. It is
     * bound only when no connection exists; an existing connection just gets a seek bar refresh.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Skips ids already in the menu, so repeated calls leave one entry per id.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    /**
     * True for every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE counts as
     * downloadable; false while the cache service is unbound.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getItemStatus(url);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getItemStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Wider than isDownloading: a queued file counts too.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getItemStatus(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Local files and assets play directly. A remote, non-live item plays from the cache if it has
     * an entry; otherwise it is downloaded first when type is not STREAM, or streamed when it is.
     * Live streams, and an index that is not valid, do nothing.
     */
    private void startPlayback(PlayerType type) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
                // it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    // Playback starts where the bar is, and that position is stored in the cache,
                    // so coming back later resumes there.
                    int seekProgress = getSeekProgress();
                    intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekProgress);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(item.uri, seekProgress);
                    }
                    // Shown before the service reacts; syncPlaybackState and the STATE_CHANGED
                    // handler replace it when they run.
                    showCacheState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    Intent intent;
                    if (audioCacheService != null) {
                        if (audioCacheService.hasCacheEntry(item.uri)) {
                            intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekProgress);
                            audioCacheService.setItemProgress(item.uri, seekProgress);
                            // The label is STREAMING only when the service is already streaming
                            // this same file; otherwise it is PLAYING.
                            boolean isCurrent = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                            CacheItem.CacheState state = isCurrent && audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            showCacheState(state);
                            startAudioService(intent);
                            return;
                        }
                        // Every type except STREAM downloads first. A file that is not
                        // downloadable, such as one already queued, starts nothing.
                        if (type != PlayerType.STREAM) {
                            if (isDownloadable(item.uri)) {
                                String url = item.uri;
                                // An empty or null uri aborts silently.
                                if (url == null || url.length() <= 0) {
                                    return;
                                }
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setItemProgress(item.uri, getSeekProgress());
                                    // Passed true here, while the plain download actions pass
                                    // false. A false return means the download did not start and
                                    // shows a toast.
                                    boolean downloadStarted = audioCacheService.downloadFile(url, true);
                                    if (!downloadStarted) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekProgress);
                            audioCacheService.setItemProgress(item.uri, seekProgress);
                            boolean isCurrent = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                            // Mirrors the cached case: PLAYING only when the service already plays
                            // this file locally, otherwise STREAMING.
                            CacheItem.CacheState state = isCurrent && audioService.isPlayingLocal()
                                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                            showCacheState(state);
                            startAudioService(intent);
                        }
                    } else {
                        // Each remote path needs the cache service, so an unbound cache shows a
                        // toast and plays nothing.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Maps the service state onto the buttons, blink and status label; the STATE_CHANGED handler
     * in AudioServiceReceiver applies the same mapping to broadcasts.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            CacheItem.CacheState cacheStatus;
            // The service is on another track: this one shows as idle.
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();
                // A cache state such as DOWNLOADED wins over PLAYING; only NONE falls back to it.
                cacheStatus = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                showCacheState(cacheStatus);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                // Paused ignores the cache state.
                cacheStatus = CacheItem.CacheState.PAUSED;
                showCacheState(cacheStatus);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                cacheStatus = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                showCacheState(cacheStatus);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.hasCacheEntry(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the bar and the time text back to zero, looking the bar up if onStop cleared it.
     */
    private void resetSeekBar() {
        SeekBar s = seekBar;
        if (s == null) {
            seekBar = s = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, and does nothing without a bar or a bound service. With the
     * service prepared on this track, the bar takes its duration and position; otherwise it shows
     * the progress the cache service stored for the item, or 0.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isTrackPlaying) {
                // The service's duration replaces the max that loadTrack derived from
                // item.duration.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of 0 or less shows 0:00.
                String durationStr = "0:00";
                if (duration > 0) {
                    durationStr = TimeFormatter.formatTime(duration);
                }
                setTotalTimeText(durationStr);
                if (audioService.isPlaying()) {
                    // Starts polling; progressUpdater keeps it going.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                int cachedProgress = 0;
                // Without the cache service or an item, the bar goes to 0 but the time text is
                // left as it was.
                if (audioCacheService != null && item != null) {
                    cachedProgress = audioCacheService.getCachedSize(item.uri);
                    if (cachedProgress > 0) {
                        seekBar.setProgress(cachedProgress);
                        setCurrentTimeText(TimeFormatter.formatTime(cachedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Replaced on every call. A user drag seeks only when the service is on this track,
            // but the time text and stored progress always follow, so the next startPlayback
            // begins at the dragged position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistPlaying = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isPlaylistPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause shows only while the service plays this very track.
            boolean showPause = audioService.isPlaying()
                    && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            updatePlayPauseButtons(showPause);
        }
    }

    /**
     * Shows exactly one of play or pause, and points the container's click at the matching action;
     * the lookups are cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the label; every other state shows its own label.
     */
    private void showCacheState(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            String labelText;
            if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
                labelText = cacheState.getLabel(this);
            } else {
                labelText = "";
            }
            statusText.setText(labelText);
        }
    }

    /**
     * Returns the cache's state for the url unless that state is NONE or the cache is unbound, in
     * which case the fallback is returned. For example, DOWNLOADED while playing shows DOWNLOADED,
     * and NONE shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String audioUrl, CacheItem.CacheState fallback) {
        CacheItem.CacheState status;
        if (audioCacheService != null) {
            status = audioCacheService.getItemStatus(audioUrl);
        } else {
            status = CacheItem.CacheState.NONE;
        }
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Adopts the new intent so later getIntent calls see it, takes PlaylistManager's current
     * playlist if there is one, and loads the requested track; a missing TRACK_INDEX keeps the
     * shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackToLoad != -1) {
                loadTrack(trackToLoad);
            }
        }
    }

    /**
     * Makes the item at index the shown track; an index with no item changes nothing. It fills the
     * title, position, date, description, duration and cache status, then resyncs the menus and
     * playback state and logs the view.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String track = item.title;
                String description = item.description;
                String dateStr = "";
                // A date the parser reads becomes abbreviated relative text with minute
                // resolution; an unparseable one is shown as given; a missing one hides the line.
                if (item.date != null && item.date.length() > 0) {
                    Date parsed = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsed != null) {
                        CharSequence span = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateStr = span.toString();
                    } else {
                        dateStr = item.date;
                    }
                }

                TextView titleTv = (TextView) findViewById(R.id.title_text);
                if (titleTv != null) {
                    titleTv.setText(track);
                }

                // Track text (X of Y)
                TextView trackTv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // One-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to x_of_y.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackTv != null) {
                        trackTv.setText(trackText);
                        trackTv.setVisibility(View.VISIBLE);
                    }
                } else if (trackTv != null) {
                    trackTv.setVisibility(View.GONE);
                }

                // Date text
                TextView dateTv = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (dateTv != null) {
                        dateTv.setText(dateStr);
                        dateTv.setVisibility(View.VISIBLE);
                    }
                } else if (dateTv != null) {
                    dateTv.setVisibility(View.GONE);
                }

                // Description
                TextView descTv = (TextView) findViewById(R.id.description_text);
                if (descTv != null) {
                    String desc = description;
                    if (desc == null) {
                        // A null description shows the no_description text; an empty one is shown
                        // empty.
                        desc = getString(R.string.no_description);
                    }
                    descTv.setText(desc);
                }

                // Artist line (no artist text, so always hidden)
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTv = (TextView) findViewById(R.id.artist_text);
                String artistText = "";
                if (artistText.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTv != null) {
                        artistTv.setText(artistText);
                        artistTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTv != null) artistTv.setVisibility(View.GONE);
                }

                // Status first; then the progress bar is hidden unless this item is downloading,
                // so a bar left over from another item does not linger.
                updateCacheStatus(item.uri);
                CacheItem.CacheState status = getCacheState(item.uri);
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration
                int dur = item.duration;
                // Zero or less leaves the total time and max as they were. Otherwise the max is
                // the duration times 1000, so 90 becomes 90000.
                if (dur > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(dur));
                    if (getSeekBar() != null) {
                        seekBar.setMax(dur * 1000);
                    }
                }
                // Restores stored progress only when it is positive; otherwise the bar keeps its
                // value, which syncPlaybackState may then reset.
                restoreCacheProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                // Runs after trackIndex is set, so its checks compare against the new track.
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", track);
            }
        }
    }

    /**
     * Uses the value from getCachedSize as the bar position and formats it as a time; 0 or less
     * leaves the bar alone.
     */
    private void restoreCacheProgress(String audioUrl) {
        if (audioCacheService != null) {
            int cachedBytes = audioCacheService.getCachedSize(audioUrl);
            if (cachedBytes > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedBytes);
                setCurrentTimeText(TimeFormatter.formatTime(cachedBytes));
            }
        }
    }

    private void updateCacheStatus(String audioUrl) {
        if (audioCacheService != null) {
            showCacheState(audioCacheService.getItemStatus(audioUrl));
        }
    }

    /**
     * Shows the goto item only when the service plays this playlist and its current index is not
     * the shown track; the menu is rebuilt only when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1
                    && isPlaylistPlaying() && !isCurrentTrack();
            if (wasVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's current index, which is the service's own once its instance has
     * been adopted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Stricter than isPlaylistPlaying: the service must also be on trackIndex.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns 0 when there is no bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns an empty string when no item is shown; isCurrentFile rejects empty names, so an
     * empty url never matches a broadcast.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUrl());
    }

    private CacheItem.CacheState getCacheState(String audioUrl) {
        if (audioCacheService != null) {
            return audioCacheService.getItemStatus(audioUrl);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Brings the three download items in line with the cache state and rebuilds the menu only if
     * one changed. canDownload means a remote item with no cache entry; download also needs
     * isDownloadable, cancel needs DOWNLOADING, and delete needs an entry.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        boolean canDownload = false;
        if (!(audioCacheService == null || playlist == null)) {
            String audioUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            canDownload = item != null && item.isRemote() && !audioCacheService.hasCacheEntry(audioUrl);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldShow = canDownload && isDownloadable(audioUrl);
                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = canDownload && isDownloading(audioUrl);
                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldShow = item != null && audioCacheService.hasCacheEntry(getCurrentUrl());
                if (isVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
        } else {
            // With the cache unbound or no playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                // canDownload is still false on this branch, so this hides the item.
                deleteItem.setVisible(canDownload);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Does nothing until setCurrentTimeText has looked up the view. The blink stops and the time
     * text is made visible straight away.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The timer may start before the time view exists; its ticks then do nothing.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Caches the lookup, and does nothing if the layout has no time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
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
     * Marks the item PAUSED in the cache, then sends PAUSE. Both happen only when the service is
     * on this track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            if (isCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setItemStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }
                startService(new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key; onStart then loads the track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34648_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Inflates the controls into the ViewStub, wires play, pause and their container for clicks
     * and long-press menus, and reads the saved track. The playlist and track are loaded in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34648_activity_title);
        ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            musicViewStub.setInflatedId(View.NO_ID);
            View inflated = musicViewStub.inflate();
            if (inflated == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }
        ImageButton pb = (ImageButton) findViewById(R.id.play);
        if (pb != null) {
            playButton = pb;
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or their container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        ImageButton pz = (ImageButton) findViewById(R.id.pause);
        if (pz != null) {
            pauseButton = pz;
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        View btns = findViewById(R.id.buttons);
        if (btns != null) {
            buttonsView = btns;
            registerForContextMenu(buttonsView);
        }
        if (sourceId == -1) {
            // sourceId is an instance field, so each new screen looks it up once.
            sourceId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast34648");
        }
        if (savedInstanceState != null) {
            // getInt yields 0 if the key is absent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = PlaylistManager.getCurrentPlaylist();
                loadTrack(trackFromIntent);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor for the theme's toolbar text color.
        applyToolbarColor(-1);
    }

    /**
     * Finds the playlist and track, then binds both services and registers the receivers. It ends
     * with a seek bar refresh that does nothing until the audio service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        // An existing playlist is kept, so a restart shows the same one.
        if (playlist == null) {
            playlist = PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackToLoad = -1;
            // A known track wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                trackToLoad = trackIndex;
                loadTrack(trackToLoad);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1) {
                        loadTrack(idx);
                    }
                }
            }
        }
        // Read on every start, so a change made in the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // audioBindRequested blocks a second bindService while the first is still pending. onStop
        // clears it even while the connection is pending. The START intent is only bound here;
        // playback commands go through startService in startAudioService.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent bindIntent = new Intent("com.solneria.paraninewsongs.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is both started and bound, so it stays started after onStop
            // unbinds; BIND_IMPORTANT marks it as important to this client while bound.
            Intent cacheIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast34648_cache.dat");
        }
        if (audioReceiver == null) {
            // Actions handled by AudioServiceReceiver; each of the three filters also lists
            // CATEGORY_DEFAULT.
            IntentFilter f = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            f.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            f.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            f.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, f);
            }
        }
        if (downloaderReceiver == null) {
            // Download progress and outcome broadcasts for FileDownloaderReceiver.
            IntentFilter downloaderFilter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (cacheReceiver == null) {
            // Cache service broadcasts for AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Draws the bar from stored progress, or from the service if a connection is already live.
        refreshSeekBar();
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
    public void onStop() {
        super.onStop();
        // Saves the cache state while the service reference is still held; it is passed even when
        // null.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioConnected || audioBindRequested) {
            // A pending connection is unbound too, so the next onStart binds again.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Same for the cache binding; the cache service stays started because onStart also started
        // it.
        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The blink stops with the screen; onServiceConnected starts it again while paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped; later lookups fetch them again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
        // -1 means no swatch, so the backgrounds stay as they are. The text color still goes to
        // applyToolbarColor, where -1 selects the theme color.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeLayout != null) {
                episodeLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Captures the four items that updateMenuItems and onPrepareOptionsMenu toggle; share is shown
     * as an action with its icon only when shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Intent dIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                String errorStr = null;
                if (playlist != null) {
                    // -1 means the playlist has no current track; that case and a missing playlist
                    // each end in a toast.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        loadTrack(current);
                        break;
                    }
                    errorStr = getString(R.string.no_current_track);
                } else {
                    errorStr = getString(R.string.error_no_playlist);
                }
                if (errorStr != null) {
                    Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case R.id.share:
                // The window title is shared when there is no playlist, and an empty string when
                // the item is missing. Otherwise the text is the title with album, artist and date
                // in brackets, followed by the uri: album A, no artist and a readable date D give
                // "title (A, D) uri", and none of the three gives "title uri".
                String toShare = getTitle().toString();
                if (playlist != null) {
                    toShare = "";
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String trackTitle = item2.title;
                        String author = item2.album;
                        String artist = item2.artist;
                        String date = item2.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasArtist || hasDate) {
                            trackTitle += " (";
                            if (hasAuthor) {
                                trackTitle += author;
                                if (hasArtist) {
                                    trackTitle += ", " + artist;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                trackTitle += artist;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // An unreadable date is left out, so a date-only item whose date
                                // does not parse ends as "title () uri".
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        toShare = trackTitle + " " + item2.uri;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sent as plain text with ACTION_SEND, wrapped in the listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, toShare));
                startActivity(intent);
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.rewind:
                // Rewind acts on the service's current item of this playlist even when it is not
                // the shown track; the bar here is reset only when it is.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setItemProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.stop:
                // STOP goes through startService; only a playlist matching the service's is
                // stopped.
                if (isPlaylistPlaying()) {
                    dIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(dIntent);
                }
                break;
            case R.id.download:
                // Bound: ask the cache service directly. Unbound: send a DOWNLOAD intent with
                // autoplay off, which also starts the service.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    dIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    dIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUrl());
                    dIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(dIntent);
                }
                break;
            case R.id.cancel_download:
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    dIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    dIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUrl());
                    startService(dIntent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Recomputes every toggled item each time the menu is shown. Unlike updateMenuItems, cancel
     * also shows for QUEUED, and the download-related items all hide unless downloadsEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean visibility = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int tIdx = playlist.getCurrentIndex();
                // Goto shows only when the service plays this playlist on a track other than the
                // one shown; -1 means none is current.
                if (isCurrent && tIdx != -1 && tIdx != trackIndex) {
                    visibility = true;
                }
            }
            gotoTrackItem.setVisible(visibility);
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String audioUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.hasCacheEntry(audioUrl);
            if (downloadItem != null) {
                boolean shouldShow = canDownload && isDownloadable(audioUrl);
                downloadItem.setVisible(shouldShow);
            }
            if (cancelDownloadItem != null) {
                boolean shouldShow = canDownload && isQueuedOrDownloading(audioUrl);
                cancelDownloadItem.setVisible(shouldShow);
            }
            if (deleteItem != null) {
                boolean shouldShow = item != null && audioCacheService.hasCacheEntry(getCurrentUrl());
                deleteItem.setVisible(shouldShow);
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

    /**
     * Builds entries with ids 11 to 19, handled in onContextItemSelected. A track that cannot be
     * downloaded (not remote, or already with a cache entry) offers play, pause and stop; a
     * downloadable one offers download options, stream, pause and stop. Rewind and delete can be
     * added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Only the header appears while the cache service or playlist is missing.
            if (!(audioCacheService == null || playlist == null)) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean canDownload = item != null && item.isRemote() && !audioCacheService.hasCacheEntry(getCurrentUrl());
                if (!canDownload) {
                    // isCurrentTrackPlaying is false without a service, so the play entry is
                    // always added on this branch and audioService is not dereferenced.
                    if (audioService == null) {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String audioUrl = getCurrentUrl();
                    CacheItem.CacheState status = null;
                    if (audioCacheService != null) {
                        status = audioCacheService.getItemStatus(audioUrl);
                    }
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; QUEUED, NONE and the other states allow it.
                    boolean canStream = audioCacheService != null
                            && status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED;
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered only when the bar has moved past 0; this reads the cached
                // field, which is null after onStop until a lookup.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.hasCacheEntry(getCurrentUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent nextPendingIntent;
        Intent gIntent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones.
                        int requestCode = RequestCodes.next();
                        nextPendingIntent = Podcast34648.createPendingPlayIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // Download and play: the cache service gets a pending play intent for
                            // the shown track. When unbound, the same pending intent travels as
                            // AUTOPLAY_INTENT in a DOWNLOAD intent.
                            audioCacheService.startDownload(getCurrentUrl(), false, true, nextPendingIntent);
                        } else {
                            gIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            gIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUrl());
                            gIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                            gIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", nextPendingIntent);
                            startService(gIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast34648");
                    }
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    Intent gIntent2 = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    gIntent2.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUrl());
                    gIntent2.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(gIntent2);
                }
                break;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            case 14:
                // Streams regardless of the preference mode.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast34648");
                break;
            case 15:
                // Uses the preference mode, which downloads first unless it is STREAM.
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast34648");
                break;
            case 16:
                // Pause is sent only for the shown track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setItemProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                    break;
                }
                // Unbound: delete through an intent, which also starts the cache service.
                Intent dIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                dIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUrl());
                startService(dIntent);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAd);
    }

    @Override
    public void onBackPressed() {
        // finish() first, then the default back handling.
        finish();
        super.onBackPressed();
    }

    // ----- Receiver classes -----
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts. State changes update the controls only for the shown
            // track; any other state change resets them to idle.
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");
                // Applies only to player type 2, and only when the playlist's current index is the
                // shown track and the broadcast item is that same item. Any other state change
                // resets the bar, shows play and stops the blink.
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws if the STATE extra is missing or is not a constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    boolean playing = state == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(playing);
                    CacheItem.CacheState cacheStatus;
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        cacheStatus = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        cacheStatus = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        cacheStatus = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem curItem = playlist.getItem(trackIndex);
                            if (curItem != null && curItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.hasCacheEntry(curItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // Preparing and unknown states return before showCacheState, keeping the
                        // buffering text or the old label.
                        return;
                    } else {
                        return;
                    }
                    showCacheState(cacheStatus);
                    // Goto visibility is rechecked only when playback starts.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                // Only position updates for the shown url move the bar; the position is also
                // stored, so it survives a restart.
                if (isCurrentFile(fileUrl)) {
                    int pos = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(fileUrl, pos);
                    }
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // no-op
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // The index refers to the service's playlist; isPlaylistPlaying checks that it is
                // the same one shown here.
                int newTrack = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
                // Follows the service to another track of this playlist than the one shown.
                if (newTrack != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrack);
                }
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action) && audioService != null) {
                // Acts only while bound; otherwise an error broadcast is ignored.
                showCacheState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Updates the status label, menu and progress bar for cache broadcasts about the shown url;
     * broadcasts for other urls are ignored, except LOADED, which names a cache file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(str)) {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                // LOADED for either the shared cache file or this screen's own file can change
                // entries, so the menu is recomputed.
                if (filename != null && (
                        filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast34648_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(str)) {
                String uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(str)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // DOWNLOADED and ALREADY_IN_CACHE end in the same DOWNLOADED state, and both
                    // record it in the cache.
                    showCacheState(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 means there is no position to save. Unless the audio service is on
                        // this track, only the status is recorded.
                        int pos = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (pos != -1) {
                            audioCacheService.setItemProgressStatus(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheState(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        int pos = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (pos != -1) {
                            audioCacheService.setItemProgressStatus(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(str)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The deleted text shows for 4500 ms; the runnable then shows the real state,
                    // preferring the player state over the cache state.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getItemStatus(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheState(audioCacheService.getItemStatus(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast34648_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(str)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(str)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A message from the service is shown through the error_message text; without
                    // one, the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(str)) {
                String fileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    String statusStr = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
                    if (statusStr != null) {
                        // valueOf throws for a name that is not a CacheState constant.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusStr);
                        showCacheState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress for the shown url, and the outcome when its download is cancelled or
     * fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0L);
                    String statusText;
                    // With a known total, both bar values go through toProgressValue so they share
                    // a scale, and the bar hides once progress reaches the max: 500 of 1000 shows
                    // it, 1000 of 1000 hides it. A total of 0 or less shows only the byte count.
                    if (totalBytes > 0L) {
                        statusText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        int intProgress = TimeFormatter.toProgressValue(progressBytes);
                        int maxBytes = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxBytes);
                            downloadProgress.setProgress(intProgress);
                            downloadProgress.setVisibility(intProgress < maxBytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        statusText = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                    }
                    setStatusText(statusText);
                    // The menu follows the download state, so the cancel item can appear or vanish
                    // as the file moves through the download states.
                    updateMenuItems();
                }
            } else {
                CacheItem.CacheState status;
                if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                        status = CacheItem.CacheState.CANCELLED;
                        showCacheState(status);
                        // Cancel and error both hide the bar and refresh the menu.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                        String errorMsg = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        } else {
                            status = CacheItem.CacheState.ERROR;
                            showCacheState(status);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
