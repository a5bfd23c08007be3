/*
 * Shows one podcast episode from a loaded playlist and controls its playback and download through
 * two bound services: an audio player and an audio cache. onStart picks the playlist and track,
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds the services and unregisters the receivers. Service callbacks and broadcasts feed
 * showTrack, updateSeekBar, setStatusText and updateMenuItems, which redraw the track text, seek
 * bar, play/pause buttons, status line and menu items. Most controls act only when the service
 * holds this playlist and its current index equals currentTrackIndex; in any other case the
 * episode is shown as idle. User actions go to a bound service directly, or, when it is not bound,
 * through a started-service intent.
 */
package com.solneria.paraninewsongs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast30745_Episode extends AndromoActivity {
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached under the "material" theme.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();
    /**
     * Stays -1 until onCreate looks up this podcast's activity index; the index is used to name
     * the source in analytics events.
     */
    int sourceId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it,
     * and onCreate restores it from saved state; every "is this the service's track" test compares
     * against it.
     */
    private int currentTrackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Play mode taken from the preferences on every onStart; the play button and the context
     * "play" entry use it, and startPlayback checks only whether it equals STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The seek bar and the view fields below are looked up lazily on first use; onStop clears
     * statusView and seekBar so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Download bar that FileDownloaderReceiver shows while bytes arrive and hideDownloadProgress
     * hides.
     */
    private ProgressBar downloadProgress;
    /**
     * Options-menu items kept from onCreateOptionsMenu so updateGoToItem, updateMenuItems and
     * onPrepareOptionsMenu can change their visibility later.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Tint for the control icons and text; applyColors replaces this starting value with the
     * toolbar text color or the swatch text color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background from the toolbar swatch, copied onto the controls and the header in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the delayed
     * status reset after a delete, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receivers are registered with this in onStart and unregistered in onStop, so they get only
     * this app's local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Listener instances are reused so setPlayPauseVisibility can switch the buttons container
     * between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static flag that gates the download entries in both the context menu and
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled;
    /**
     * A "requested" flag is set when bindService is called and a "connected" flag when the
     * callback arrives; onStop unbinds when either is set, which stops onStart from binding twice
     * and keeps each bind paired with one unbind.
     */
    private boolean serviceBindRequested;
    private boolean serviceConnected;
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;

    /**
     * Playlist for this screen; it may be swapped for the service's own instance when both hold
     * the same playlist, so indices and state are then shared.
     */
    private Playlist playlist;
    /**
     * Null while unbound; every use is guarded, because the binding arrives asynchronously after
     * onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Receives the audio service binding and reconciles this screen's playlist with the one the
     * service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference that may no longer point to a service; in that case the
            // connection is not marked and nothing is redrawn.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            serviceConnected = true;
            updateSeekBar();

            // With a local playlist there are three cases: the service has none or an empty one,
            // so ours is handed over as player type 2; the service holds the same playlist, so its
            // instance is adopted; or it holds another one, which is replaced only when that one
            // is not preparing, playing or paused.
            if (playlist != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    playlist = loadedPlaylist;
                } else {
                    if (loadedPlaylist.state != AudioService.PlaybackState.Preparing &&
                            loadedPlaylist.state != AudioService.PlaybackState.Playing &&
                            loadedPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Redraws the options menu so the go-to item and the download items reflect the
                // new connection.
                supportInvalidateOptionsMenu();
                // When the service is paused on this very track, stopPositionUpdates starts the
                // blink timer, so the current time flashes at once instead of waiting for a state
                // broadcast.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem serviceItem = playlist.getCurrentItem();
                    if (serviceItem != null && serviceItem.isSameAs(audioService.getCurrentItem()))
                        stopPositionUpdates();
                }
            } else {
                // Without a local playlist, the service's playlist is adopted only when it is
                // non-empty, was loaded as player type 2, and names this activity, either by its
                // full class name or by a class name that contains its activityName.
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() <= 0 || audioService.getPlayerType() != 2) return;
                String className = getClass().getName();
                if (className.equals(loadedPlaylist.activityClassName) || className.contains(loadedPlaylist.activityName)) {
                    playlist = loadedPlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
            audioService = null;
        }
    };
    /**
     * Receives the cache service binding; once bound, the cache can report status, saved positions
     * and cache entries for the current episode.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and then merges this podcast's own cache file into
                // it; onStart runs the same pair when the service is already connected.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Podcast30745_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        // The status line shows the cache state of the episode as soon as the
                        // cache can report it.
                        updateStatusForFile(item.uri);

                        // restore the saved position unless the service is already on this track
                        if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex))
                            restoreSeekProgress(item.uri);
                    }
                    // Download, cancel and delete visibility depends on cache entries, so the menu
                    // is checked once the cache is reachable.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    // toggles the current time view on each tick while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is null until setCurrentTime or startPositionUpdates has found it;
            // until then each tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each tick, so the view alternates between visible and
                // invisible for as long as the timer runs.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility applied on the next blink tick: true shows the time view, false hides it.
     */
    private boolean blinkVisible;

    /**
     * Polls the service once a second while it plays. It returns without rescheduling when there
     * is no seek bar or no service, or when the service is neither playing nor paused. While
     * paused it draws once and stops, so the loop restarts only through updateSeekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
                return;
            boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            // The bar moves only when the service is on this playlist and this index; on another
            // track the loop keeps running without touching the bar.
            if (isPlaylistActive && audioService.currentTrackIndex == currentTrackIndex) {
                int progress = audioService.getPosition();
                // A position of zero or less is drawn as the start, for example -1 gives progress
                // 0 and "0:00".
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // The delay is posted on the seek bar view, so the next poll runs on the UI thread one
            // second later.
            if (audioService.isPlaying())
                seekBar.postDelayed(positionUpdater, 1000);
        }
    };

    /**
     * Finds the bar on first use; callers test the return value for null and then use the seekBar
     * field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * A known cache state wins over the playback-derived fallback. For example, while playing an
     * episode the cache reports as DOWNLOADED, the result is DOWNLOADED; when the cache is unbound
     * or reports NONE, the fallback PLAYING is returned.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState = audioCacheService != null
                ? audioCacheService.getItemStatus(fileName)
                : CacheItem.CacheState.NONE;
        if (cacheState != CacheItem.CacheState.NONE)
            return cacheState;
        return fallback;
    }

    /**
     * White, passed from onCreate or from a swatch with white text, means "use the theme": the
     * toolbar theme's text color becomes the accent if the attribute resolves; otherwise the
     * accent keeps its previous value. Any other color is used as given. The accent is then
     * applied to the icons and labels.
     */
    private void applyColors(int textColor) {
        if (textColor == Color.WHITE) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                android.content.res.Resources.Theme th = ThemeUtils.obtainTheme(this, attr);
                accentColor = ThemeUtils.getTextColor(th);
            }
        } else {
            accentColor = textColor;
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        // SRC_IN keeps only the icon's shape and fills it with the accent, so both buttons take
        // the same color whatever they were drawn in.
        if (play != null) play.setColorFilter((accentColor), PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter((accentColor), PorterDuff.Mode.SRC_IN);
        TextView time_current = (TextView) this.findViewById(R.id.time_current);
        if (time_current != null) time_current.setTextColor((accentColor));
        TextView status_text = (TextView) this.findViewById(R.id.status_text);
        if (status_text != null) status_text.setTextColor((accentColor));
        TextView time_total = (TextView) this.findViewById(R.id.time_total);
        if (time_total != null) time_total.setTextColor((accentColor));
        TextView track_text = (TextView) this.findViewById(R.id.track_text);
        if (track_text != null) track_text.setTextColor((accentColor));
        TextView date_text = (TextView) this.findViewById(R.id.date_text);
        if (date_text != null) date_text.setTextColor((accentColor));
    }

    /**
     * Starts the service first, so playback survives this screen unbinding in onStop, then binds
     * if not yet connected. When already connected, no new connection callback will arrive, so the
     * seek bar is redrawn here instead.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id that is already in the menu, so adding the same entry twice while one menu is
     * built leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, title);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState cacheState) {
        if (statusView == null)
            statusView = (TextView) this.findViewById(R.id.status_text);
        if (statusView != null) {
            // For example, a stopped episode shows an empty line, while DOWNLOADING shows that
            // state's label text.
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Callers pass true while the service is playing this track: then the pause button is shown,
     * the play button hidden, and a tap on the buttons container pauses. With false, the play
     * button is shown and a tap plays.
     */
    private void setPlayPauseVisibility(boolean paused) {
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = this.findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(paused ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache is unbound. Any state other than queued, downloading, downloaded or
     * playing counts as downloadable, including NONE, STOPPED and ERROR.
     */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fromUri);
        return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Makes trackIndex the shown episode and redraws the title, position in the list, date,
     * description, status, seek bar, menu items and buttons from the playlist item. When the
     * playlist is missing or has no item at the index, nothing changes and currentTrackIndex keeps
     * its old value.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Set before anything else, because the helpers called below read the current episode
        // through currentTrackIndex.
        currentTrackIndex = trackIndex;

        String itemTitle = item.title;
        String description = item.description;
        String date = "";

        // A parsable date is shown relative to now at minute resolution with abbreviated units and
        // months; a date that does not parse is shown as it is stored, and an empty date hides the
        // date view.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date currentDate = new Date();
            if (pubDate != null) {
                date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                        currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView episodeTitle = (TextView) findViewById(R.id.title_text);
        if (episodeTitle != null)
            episodeTitle.setText(itemTitle);

        TextView episodeTrack = (TextView) findViewById(R.id.track_text);
        // The position is shown 1-based: index 2 in a 10-item playlist passes 3 and 10 to the
        // x_of_y string.
        if (currentTrackIndex != -1 && playlist != null) {
            String trackString = this.getString(R.string.x_of_y,
                    currentTrackIndex + 1,
                    playlist.size());
            if (episodeTrack != null) {
                episodeTrack.setText(trackString);
                episodeTrack.setVisibility(View.VISIBLE);
            }
        } else {
            if (episodeTrack != null)
                episodeTrack.setVisibility(View.GONE);
        }

        TextView episodeDate = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (episodeDate != null) {
                episodeDate.setText(date);
                episodeDate.setVisibility(View.VISIBLE);
            }
        } else {
            if (episodeDate != null)
                episodeDate.setVisibility(View.GONE);
        }

        TextView episodeDescription = (TextView) findViewById(R.id.description_text);
        // A missing description shows the no_description text instead of leaving the view empty.
        if (episodeDescription != null)
            episodeDescription.setText(description == null ? this.getString(R.string.no_description) : description);

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);

        String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);

            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);

            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // The status line shows the cache state of this episode, replacing any message left from
        // the previous one.
        updateStatusForFile(item.uri);

        // A download bar left from another episode is hidden unless this episode is downloading
        // itself.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // The bar's maximum is the item's duration times 1000, so 90 becomes 90000, the same scale
        // as the positions later set on the bar; a duration of zero leaves the previous total and
        // maximum in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Runs after the maximum is set, because a SeekBar clamps progress to its maximum, and a
        // saved position above an old, smaller maximum would be cut short.
        restoreSeekProgress(item.uri);

        // Going to another track can change whether the go-to item, the download items and the
        // play/pause state apply, so all three are refreshed.
        updateGoToItem();
        updateMenuItems();
        updatePlaybackUi();

        // The returned title is discarded; the event names the podcast through its source activity
        // name and carries the episode title.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")",
                "Show Track", itemTitle);
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getItemStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares with the playlist's current index only; the service is not consulted.
     */
    private boolean isActiveTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Unlike isDownloading, a download that is queued but not yet started also counts.
     */
    private boolean isQueuedOrDownloading(String fromUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fromUrl);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Needs the same playlist and the same index only, so it is also true while the service is
     * paused or stopped on this track.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrackIndex;
    }

    /**
     * Null and empty names never match, so the empty uri that getCurrentFileUri returns when there
     * is no item matches nothing.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null
                && fileName.length() > 0
                && fileName.equals(getCurrentFileUri());
    }

    private CacheItem.CacheState getCacheState(String url) {
        return audioCacheService != null
                ? audioCacheService.getItemStatus(url)
                : CacheItem.CacheState.NONE;
    }

    /**
     * Does nothing unless the service is on this playlist and this track. The cache is marked
     * PAUSED before the PAUSE intent is sent through startService, which reaches the service
     * whether or not the binder is connected.
     */
    private void pausePlayback() {
        if (audioService == null
                || playlist == null
                || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex))
            return;

        if (audioCacheService != null)
            audioCacheService.setItemStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

        Intent pauseIntent = new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(pauseIntent);
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    private void setStatusMessage(String status) {
        if (statusView == null)
            statusView = (TextView) this.findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(status);
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrackIndex; broadcast handlers
     * compare incoming uris against this value.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * With the cache unbound the status line is left unchanged.
     */
    private void updateStatusForFile(String fromUri) {
        if (audioCacheService != null)
            setStatusText(audioCacheService.getItemStatus(fromUri));
    }

    /**
     * Hides the bar without resetting it; the next progress broadcast sets its maximum and
     * progress again.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a positive value returned by getCachedSize is applied to the bar and the time text;
     * zero or less leaves both as they are.
     */
    private void restoreSeekProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getCachedSize(fileName);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The item is shown when the service holds this playlist but its current track is another one,
     * so the user can jump to it. The menu is redrawn only when visibility actually changes.
     */
    private void updateGoToItem() {
        if (goToTrackItem != null) {
            boolean visible = audioService != null
                    && currentTrackIndex != -1
                    && isPlaylistActive()
                    && !isActiveTrack();
            if (goToTrackItem.isVisible() != visible) {
                goToTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * An episode is downloadable when it is remote and has no cache entry. Download then also
     * needs isDownloadable, cancel needs a running download, and delete needs a remote item that
     * has a cache entry. Without the cache or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean optionsUpdated = false;

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            // For example, a remote episode with no cache entry and state NONE shows download and
            // hides cancel and delete; once it is cached, only delete shows.
            boolean downloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCacheEntry(fileName);

            if (downloadItem != null) {
                boolean visible = downloadable && isDownloadable(fileName);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    optionsUpdated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = downloadable && isDownloading(fileName);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    optionsUpdated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = audioItem != null && audioItem.isRemote() && audioCacheService.hasCacheEntry(getCurrentFileUri());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    optionsUpdated = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsUpdated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsUpdated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsUpdated = true;
            }
        }

        // The menu is redrawn at most once, and only if an item changed, however many changed.
        if (optionsUpdated)
            supportInvalidateOptionsMenu();
    }

    /**
     * Finds and keeps the view on first call; the blink timer and startPositionUpdates act only on
     * a view found here.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Applies the service state to the controls with the same mapping as the STATE_CHANGED
     * receiver. While the service is on another track, this one shows as idle.
     */
    private void updatePlaybackUi() {
        if (audioService == null) return;

        // On another track, or with another playlist, the play button shows and the blink timer
        // stops; playback state and status are left untouched.
        if (!isPlayingCurrentTrack()) {
            setPlayPauseVisibility(false);
            startPositionUpdates();
            return;
        }

        // True while playing shows the pause button.
        setPlayPauseVisibility(audioService.isPlaying());

        CacheItem.CacheState cacheState;
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

        // Playing sets its status and returns at once. Paused and Stopped fall through to the
        // single setStatusText at the end. Preparing shows "buffering" only for a remote episode
        // with no cache entry, and any other state leaves the status alone.
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startPositionUpdates();
            cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
            setStatusText(cacheState);
            return;
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopPositionUpdates();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startPositionUpdates();
            cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startPositionUpdates();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(currentTrackIndex);
                if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.hasCacheEntry(audioItem.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
            return;
        } else {
            return;
        }

        setStatusText(cacheState);
    }

    /**
     * Moves the bar and the time text back to the start; the total time is left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Always looks up the bar again, then takes one of two paths. When the service is prepared on
     * this track, the maximum, position and total come from the service and polling starts if it
     * plays. Otherwise the bar shows the position saved in the cache for this episode, or 0.
     * Either way, the drag listener and buttons are then set.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        // Same test as isPlayingCurrentTrack, computed inline because the seek bar was already
        // checked.
        boolean isPlaylistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentPlaylist = isPlaylistActive && audioService.currentTrackIndex == currentTrackIndex;

        if (audioService.isPrepared() && isCurrentPlaylist) {
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // Total time uses the service's duration here, for example 0 or less shows "0:00",
            // while showTrack uses the playlist item's own duration.
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying())
                seekBar.postDelayed(positionUpdater, 1000);
        } else {
            AudioItem item = (this.playlist != null) ? this.playlist.getItem(this.currentTrackIndex) : null;

            if (audioCacheService != null && item != null) {
                int audioCachePosition = audioCacheService.getCachedSize(item.uri);
                if (audioCachePosition > 0) {
                    seekBar.setProgress(audioCachePosition);
                    setCurrentTime(TimeFormatter.formatTime(audioCachePosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache or no item, only the bar is reset; the time text keeps its last
                // value.
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. The service seeks only when it is on this track, but the time text
        // and the cached position always change, so a later play starts from the dragged point
        // through the SEEK_TO extra.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentPlaylist = isPlaylistActive && audioService.currentTrackIndex == currentTrackIndex;

                    if (isCurrentPlaylist)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(getCurrentFileUri(), progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The buttons show pause only when the service plays this very track.
        setPlayPauseVisibility(audioService.isPlaying() && isCurrentPlaylist);
    }

    /**
     * Starts the blink timer so the current time flashes; the once-a-second position loop ends by
     * itself because positionUpdater reschedules only while playing.
     */
    private void stopPositionUpdates() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the blink and leaves the time view visible, so a stop in the hidden half of a blink
     * does not leave it blank; nothing happens before setCurrentTime has found the view.
     */
    private void startPositionUpdates() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast30745_activity_title);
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
        // Parent activity class names come from a string-array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the entries added in onCreateContextMenu, ids 11 to 19. Cases that break out of the
     * switch (download-and-play with an item, stream, play) reach the "Play" analytics event at
     * the end; cases that return skip it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent from matching one made
                        // earlier for another download.
                        int requestCode = RequestCodes.next();
                        // Pending intent that starts this episode when the download finishes; it
                        // reaches the cache service either as a call argument or as an intent
                        // extra, depending on whether the service is bound.
                        PendingIntent autostartChain = Podcast30745.createPendingPlayIntent(this, playlist, currentTrackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, autostartChain);
                        } else {
                            Intent downloadIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
                            downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", autostartChain);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                // Reached only without a playlist or without an item at the index; it returns
                // without downloading or logging.
                return true;
            }
            // Download only, with autoplay false, whether sent through the bound service or as an
            // intent.
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case 13: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            }
            case 14: {
                // Streams whatever play mode the preferences hold.
                startPlayback(PlayerType.STREAM);
                break;
            }
            case 15: {
                // Plays with the mode read from the preferences in onStart.
                startPlayback(playerType);
                break;
            }
            case 16: {
                // Pausing acts only when the service is on this track; pausePlayback checks the
                // same thing itself.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // The service seeks to 0, and the saved position of the playlist's current item is
            // cleared; the bar is zeroed only when the service is on this track, so rewinding from
            // another episode leaves its bar alone.
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setItemProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // The returned title is discarded; the event uses fixed names.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode",
                "Play", "Podcast30745");
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Builds the controls and listeners. The playlist is attached later: in onStart, from the
        // service connection, or in onNewIntent.
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30745_activity_title);

        // The control bar comes from a stub; NO_ID makes the inflated root keep the id given in
        // its own layout, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlBar = viewStub.inflate();
            if (controlBar == null) viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons container open the context menu on a long press, in
            // addition to their click listeners.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = this.findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up once; the -1 test stops a later call from looking it up again.
        if (sourceId == -1)
            sourceId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30745");

        // The saved index is kept in currentTrackIndex, so onStart shows that episode once the
        // playlist is loaded.
        if (icicle != null) {
            currentTrackIndex = icicle.getInt("Track");

            if (playlist != null && currentTrackIndex != -1)
                showTrack(currentTrackIndex);
        }

        // Takes the track from the launching intent only when no index was restored; showTrack
        // ignores an index of -1 because it finds no item there.
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30745_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // White makes applyColors use the toolbar theme's text color until a swatch arrives.
        applyColors(Color.WHITE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Rebuilt on every open. A local or cached episode gets play, pause and stop; a remote
        // uncached one gets download, cancel, stream, pause and stop. Rewind and delete are added
        // in both cases. With the cache unbound or no playlist, only the header is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            if (audioItem == null || !audioItem.isRemote() || audioCacheService.hasCacheEntry(getCurrentFileUri())) {
                if (audioService != null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // Both download entries need downloads enabled and a state that isDownloadable
                // accepts.
                if (Podcast30745_Episode.downloadsEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String fileName = getCurrentFileUri();
                CacheItem.CacheState cacheState = getCacheState(fileName);
                // Streaming is offered unless the episode already streams, downloads, is
                // downloaded, or is playing or paused.
                boolean streamable = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING
                        && cacheState != CacheItem.CacheState.PAUSED;

                if (streamable)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind is offered only when the bar has moved from the start.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (audioCacheService.hasCacheEntry(getCurrentFileUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The items are kept after inflating, so their visibility can change later without
        // searching the menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item always sits on the toolbar with its own icon; with it
        // off, the item is removed.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new episode: the loaded playlist replaces the current one when
     * present, and the episode is shown only when the intent names a track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);

            Playlist loadedPlaylist = Podcast30745_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Stop, rewind, download, cancel and delete repeat the matching context-menu actions;
     * preferences, go-to and share exist only here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;

            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null)
                            audioCacheService.setItemProgress(item2.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;

            case R.id.goto_current_track:
                // Go-to shows the playlist's current episode. With a playlist but no current
                // index, it shows the no_current_track message; without a playlist it shows
                // error_no_playlist.
                int errorResId = R.string.no_current_track;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share: {
                // Builds "title (artist, album, date) uri" from the parts that are present. For
                // example, title "Ep 1" with artist "A", album "B" and no date gives "Ep 1 (A, B)
                // " followed by the uri; with no artist, album or date, no parentheses are added.
                String whatToShare = "";
                String intentText = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String from = audioItem.artist;
                        String through = audioItem.album;
                        String date = audioItem.date;

                        boolean hasFrom = from != null && from.length() > 0;
                        boolean hasThrough = through != null && through.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasFrom || hasThrough || hasDate) {
                            title += " (";

                            if (hasFrom) {
                                title += from;
                                if (hasThrough)
                                    title += ", " + through;

                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    // A date that does not parse is left out, and the rest of the
                                    // text is kept.
                                    if (pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasThrough) {
                                title += through;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    title += DateUtils.formatDateTime(this,
                                            pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                        whatToShare = title;
                    }
                    // With a playlist present this replaces the screen title, so a missing item at
                    // the index shares an empty text.
                    intentText = whatToShare;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string before it is sent to a
                // chooser-less ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, intentText));
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu redraw. Go-to shows when the service holds this playlist and the
        // playlist's current index is set and is another episode. Download, cancel and delete
        // follow the same rules as updateMenuItems, but also need downloads enabled, and cancel
        // also shows while queued.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                goToTrackItem.setVisible(isPlaylistActive
                        && currentTrack != -1
                        && currentTrack != currentTrackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (Podcast30745_Episode.downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean downloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCacheEntry(fileName);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && isDownloadable(fileName));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasCacheEntry(getCurrentFileUri()));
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under "Track" so onCreate can restore the index after the activity is recreated.
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStart() {
        // The playlist and episode are set before binding, so showTrack draws from the playlist at
        // once; the bound services arrive later through their connection callbacks, which redraw
        // again.
        super.onStart();

        if (playlist == null)
            playlist = Podcast30745_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }

        // Re-read on every start, so a change made in the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, and created by BIND_AUTO_CREATE; it is started
        // only when playback begins through startAndBind.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and bound, so it outlives this binding; BIND_WAIVE_PRIORITY
        // keeps the binding from raising the service's priority. When it is already connected, the
        // cache files are set up again instead.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent startCacheIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30745_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop clears the fields, so
        // every start and stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        // With the service not yet bound, this only looks up the bar and returns; the connection
        // callback calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved before unbinding, while the service reference is still set; it is cleared just
        // below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbinds only when a bind was requested, since unbinding a connection that was never
        // bound throws IllegalArgumentException.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(audioCacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // The blink stops with the screen; onServiceConnected starts it again while paused.
        if (blinkTimer != null)
            blinkTimer.stop();
        // Left visible in case the blink stopped in its hidden half.
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Cleared so the next start looks the views up again.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A white background is ignored, so the controls keep their layout background; the text
        // color is applied in either case.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        // The episode layout holds the stub, buttons and text views that onCreate and the other
        // methods look up.
        this.setContentView(R.layout.audio_episode_main);
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // pausePlayback ignores the tap unless the service is on this track.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Plays with the preferred mode and then logs a "Play" event with fixed names.
            startPlayback(playerType);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode",
                    "Play", "Podcast30745");
        }
    }

    /**
     * An invalid index does nothing. A bound service first gets this playlist as player type 2 and
     * is activated. A local file or asset plays directly. A live stream or other non-remote item
     * does nothing. A remote item needs the cache: when cached, or in STREAM mode, it is played;
     * otherwise, if downloadable, it is downloaded.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex))
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent serviceIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", currentTrackIndex);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                // Playback starts from the bar's position, for example 30000 on a bar set up in
                // showTrack; the same value is saved as the cached position.
                int seekTo = getSeekProgress();
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekTo);

                if (audioCacheService != null)
                    audioCacheService.setItemProgress(item.uri, seekTo);

                // PLAYING is shown before the intent goes out; later state broadcasts replace it.
                setStatusText(CacheItem.CacheState.PLAYING);
                startAndBind(serviceIntent);
                return;
            } else if (item.isLiveStream() || !item.isRemote()) {
                return;
            }

            // Without the cache, a remote episode can be neither checked nor downloaded, so only a
            // message is shown.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioCacheService.hasCacheEntry(item.uri)) {
                Intent serviceIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", currentTrackIndex);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekProgress();
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekTo);

                audioCacheService.setItemProgress(item.uri, seekTo);

                // A cached episode shows STREAMING only when the service already streams this same
                // file; otherwise it shows PLAYING.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING
                        : CacheItem.CacheState.PLAYING);
                startAndBind(serviceIntent);
            } else if (playerType == PlayerType.STREAM) {
                Intent serviceIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", currentTrackIndex);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekProgress();
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekTo);

                audioCacheService.setItemProgress(item.uri, seekTo);

                // The reverse case: STREAMING unless the service already plays this same file
                // locally.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()
                        ? CacheItem.CacheState.PLAYING
                        : CacheItem.CacheState.STREAMING);
                startAndBind(serviceIntent);
            } else if (isDownloadable(item.uri)) {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    // A download needs external storage; without it, a message is shown and
                    // nothing is queued.
                    if (!StorageUtils.isExternalStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }

                    audioCacheService.setItemProgress(item.uri, getSeekProgress());
                    // The saved position was stored first, so the episode can resume there once
                    // downloaded; a false return shows an error message.
                    if (!audioCacheService.downloadFile(fromUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose source uri equals the shown episode's uri, so downloads of
     * other episodes change nothing here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0L);

                    // With a known total, the status shows "x of y" and the bar is drawn; a total
                    // of 0 means the size is unknown, so only the bytes so far are shown and the
                    // bar is left as it is.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Byte counts are long; both go through the same conversion to int before
                        // becoming the bar's progress and maximum.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible until progress reaches the maximum, then
                            // hides.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

                    // A broadcast message is shown inside the error_message text; without one, the
                    // ERROR state label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Tracks cache events for the shown episode. LOADED is matched by cache file name, and
     * STATUS_CHANGE by its FILE extra; all other events are matched by their FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                // Only a reload of the shared cache file or of this podcast's own file affects the
                // menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30745_cache.dat")))
                    updateMenuItems();
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 means no audio service is on this track; then only the DOWNLOADED
                        // status is written.
                        int currentPosition = -1;
                        if (isPlayingCurrentTrack())
                            currentPosition = audioService.getPosition();

                        if (currentPosition != -1) {
                            audioCacheService.setItemProgressStatus(fromUri,
                                    currentPosition,
                                    CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Shows "deleted" for 1500 × 3 = 4500 ms, then replaces it with playing or
                    // paused from the service, or else with the cache state.
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getItemStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 1500 * 3);
                    // The toast confirms the deletion in addition to the timed status message.
                    Toast.makeText(Podcast30745_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
                    if (status != null) {
                        // The status must be the exact name of a CacheState constant, because
                        // valueOf throws IllegalArgumentException for any other string.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        setStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service's broadcasts. STATE_CHANGED repeats updatePlaybackUi's state
     * mapping, but decides "this track" from the broadcast's player type and item, checked against
     * the playlist's current index.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");

                // Any other player type, a missing item, or another current episode resets the
                // bar, shows play and stops the blink.
                if (playerType != 2
                        || playlist == null
                        || item == null
                        || playlist.getCurrentIndex() != currentTrackIndex
                        || !item.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startPositionUpdates();
                } else {
                    // The state string must name a PlaybackState constant, or valueOf throws
                    // IllegalArgumentException.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState cacheState;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startPositionUpdates();
                        cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopPositionUpdates();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startPositionUpdates();
                        cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startPositionUpdates();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrackIndex);
                            if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.hasCacheEntry(audioItem.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                        return;
                    } else {
                        return;
                    }

                    setStatusText(cacheState);
                    // Only Playing reaches this point with a go-to update; Paused and Stopped skip
                    // it, and the other states have already returned.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToItem();
                    }
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by file uri rather than by index; the new position moves the bar and is
                // also stored as the episode's cached position.
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int seek_position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seek_position);
                        setCurrentTime(TimeFormatter.formatTime(seek_position));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(fromUri, seek_position);
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new episode only when it plays this playlist; the
                // same index is ignored.
                int trackIndex = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlaylistActive())
                    showTrack(trackIndex);
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                // Error shows only while the service is bound, whatever episode it concerns.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
