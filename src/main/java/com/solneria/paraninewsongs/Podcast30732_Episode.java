/*
 * Shows one podcast episode from a loaded playlist, with play and pause buttons, a seek bar,
 * elapsed and total time, a status line and download controls. onStart binds an AudioService for
 * playback and an AudioCacheService for downloads and cache state, and onStop unbinds them. Three
 * local broadcast receivers turn the services' state, position, track, download and cache
 * broadcasts into UI updates. Clicks, context menu entries and options menu items all end in
 * playTrack, pausePlayback, direct cache-service calls, or startService intents when a service is
 * not bound. Most helpers share the playlist, trackIndex and the two service references, and each
 * one tolerates a null service or a missing view.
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

public class Podcast30732_Episode extends AndromoActivity {

    /**
     * Context menu item ids. onCreateContextMenu adds entries with these ids and
     * onContextItemSelected dispatches on them; any other id goes to the superclass handler. Each
     * value must stay distinct, because addMenuItemIfMissing uses the id to decide whether an
     * entry is already present.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_REMOVE_DOWNLOAD = 19;

    /**
     * Static, so it is shared by every instance of this activity. It gates the "download and play"
     * and "download" context entries, and every download-related options item in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadAndPlayEnabled;
    /**
     * Set as soon as bindService is called, before any connection exists; serviceBound becomes
     * true only in onServiceConnected. onStop unbinds when either flag is set, so a bind still
     * pending at stop time is released too.
     */
    private boolean serviceBindRequested;
    private AudioService audioService;
    /**
     * The receiver fields are non-null only while registered. onStop unregisters each one and
     * nulls it, and onStart registers a receiver only when its field is null, so no receiver is
     * ever registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Both cache flags play the same roles as serviceBound and serviceBindRequested, but for the
     * cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Flipped on each tick of the blinker runnable; it decides whether the next tick shows or
     * hides the elapsed-time text.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * The menu item fields are captured in onCreateOptionsMenu and stay null until the options
     * menu is first built, so every method that touches them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * These view fields are looked up lazily on first use. onStop clears statusText and seekBar,
     * so they are looked up again after a restart.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean serviceBound;
    /**
     * -1 means the podcast index has not been resolved yet; onCreate fills it from the activity
     * index and showTrack uses it in its analytics label.
     */
    int podcastId = -1;
    /**
     * Index of the track on screen, or -1 when none is shown. Only showTrack changes it, and only
     * for an index the playlist returns an item for. It is saved under "Track" and read back in
     * onCreate.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Mode used by the Play button and the Play context entry. onStart replaces it with the stored
     * preference; the Stream entry ignores it and always passes STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created with the activity and bound to the thread that creates it; used for the delayed
     * status reset after a download is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the seek bar up only while the cached reference is null. Callers test the return value
     * and then use the field directly, which holds the same object.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state and falls back when the service is unbound or reports
     * NONE. Example: DOWNLOADED from the cache is returned as is; NONE with fallback PLAYING
     * returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState = audioCacheService != null
                ? audioCacheService.getItemStatus(fileUrl)
                : CacheItem.CacheState.NONE;
        return cacheState != CacheItem.CacheState.NONE ? cacheState : fallback;
    }

    /**
     * A white input means "use the theme": the text color of the theme named by the toolbar_theme
     * attribute becomes the accent. If that attribute resolves to 0, the accent keeps its previous
     * value. Any other input becomes the accent directly. The accent then tints the play and pause
     * images and colors the five text views, skipping any that are missing from the layout.
     */
    private void applyToolbarColor(int colorIn) {
        int newColor = colorIn;
        if (colorIn == Color.WHITE) {
            int resLink = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resLink != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resLink));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * startService is called every time, so the service keeps running on its own once playback
     * starts, independent of this activity's binding. A new bind is made only when none exists.
     * When already bound, onServiceConnected will not fire again, so the UI is refreshed here
     * instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Adds an entry only if its id is not already in the menu, so each id appears at most once no
     * matter how many conditions ask for it.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int menuItemTitleId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemTitleId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Returns false while the cache service is unbound. Otherwise it returns true for every state
     * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED, CANCELLED or ERROR
     * items can be downloaded again.
     */
    private boolean isDownloadable(String fileUrl) {
        boolean bReturn = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileUrl);
            bReturn = cacheState != CacheItem.CacheState.QUEUED
                    && cacheState != CacheItem.CacheState.DOWNLOADING
                    && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING;
        }
        return bReturn;
    }

    /**
     * Keeps three things in step: pause showing means play is hidden and a click on the button
     * container pauses, and the reverse for play. The container's click action therefore always
     * matches the visible button.
     */
    private void setPlayPauseVisibility(boolean showPause) {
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
            this.buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing without a playlist and a valid trackIndex. The playlist is handed to the bound
     * service first, with player type 2, and the service is marked active. The item then picks one
     * path: a local file or asset plays at once; a remote, non-live item plays when cached, or
     * streams in STREAM mode; otherwise a download is started. A live stream gets only the service
     * setup.
     */
    private void playTrack(PlayerType playMode) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(this.trackIndex))) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 is also sent as the PLAYER_TYPE extra, and is checked by the
                // STATE_CHANGED handler and onServiceConnected. All these uses must keep the same
                // value.
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playerIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playerIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", this.trackIndex);
                    playerIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    // The seek bar position is both sent as the start point and stored as the
                    // item's progress in the cache, so a seek made while stopped becomes the
                    // resume point.
                    int seekTo = getSeekProgress();
                    playerIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(item.uri, seekTo);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBindService(playerIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        // A cache entry takes priority over the play mode: a cached remote item is
                        // played by the service even when the preference is not STREAM.
                        if (audioCacheService.hasCacheEntry(item.uri)) {
                            Intent playerIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", this.trackIndex);
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekTo);
                            audioCacheService.setItemProgress(item.uri, seekTo);
                            // The status shows STREAMING only when the service is already on this
                            // file and reports that it is streaming; a fresh start shows PLAYING.
                            showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBindService(playerIntent);
                        } else if (playMode == PlayerType.STREAM) {
                            Intent playerIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", this.trackIndex);
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekTo);
                            audioCacheService.setItemProgress(item.uri, seekTo);
                            showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocal() ?
                                    CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBindService(playerIntent);
                        } else if (isDownloadable(item.uri)) {
                            String fileUrl = item.uri;
                            if ((fileUrl != null) && (fileUrl.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setItemProgress(item.uri, getSeekProgress());
                                    if (!audioCacheService.downloadFile(fileUrl, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the playlist has no item at newTrack, and trackIndex then keeps its old
     * value. Otherwise it records the index, fills the title, position, date and description
     * views, then brings the cache status, time, menus and play/pause state in line with the new
     * track.
     */
    private void showTrack(int newTrack) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(newTrack);
            if (item != null) {
                this.trackIndex = newTrack;
                String title = item.title;
                String desc = item.description;
                String dateString = "";
                String dateRelativeString = "";
                String artistString = "";

                // A parseable date is shown relative to now at minute resolution, with abbreviated
                // month and relative forms. A date the parser rejects is shown exactly as the item
                // stores it.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateRelativeString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        dateRelativeString = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                String trackString = "";
                textView = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The position is 1-based for display: index 2 in a 10-item playlist is
                    // formatted with arguments 3 and 10.
                    trackString = getString(R.string.x_of_y, this.trackIndex + 1,
                            playlist.size());
                    if (textView != null) {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.date_text);
                dateString = dateRelativeString;
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                // A null description is replaced with the no_description string; an empty
                // description is shown as it is.
                if (desc == null) {
                    desc = getString(R.string.no_description);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(desc);
                }
                textView = (TextView) findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                TextView tv = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider and text are shown together only for a non-empty
                // artistString; otherwise all three are hidden.
                if (artistString.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(artistString);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // The progress bar is hidden unless this track is downloading, so a bar left over
                // from the previously shown track does not stay on screen.
                refreshCacheStatus(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The total time and seek bar range change only when the item has a positive
                // duration. The range is duration times 1000, so a duration of 125 gives a maximum
                // of 125000.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // Runs after the range is set, so a saved position falls within the new maximum.
                // The menu updates and syncWithService that follow then reflect this track rather
                // than the previous one.
                restoreSavedProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Compares only the playlists, not the track, so it is true while the service plays any track
     * of this playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String fileUrl) {
        return (audioCacheService != null) && (audioCacheService.getItemStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Reads the playlist's own current index. After onServiceConnected this may be the service's
     * playlist object, so it follows the service's track changes.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileUrl);
            return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
        }
        return false;
    }

    /**
     * Requires that the service holds this playlist and sits on the shown index; it does not check
     * whether the service is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Null and empty URLs never match. getCurrentFileUrl returns an empty string when no track is
     * shown, so with no track nothing matches.
     */
    private boolean isCurrentFile(String fileUrl) {
        return ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(getCurrentFileUrl())));
    }

    /**
     * Returns NONE while the cache service is unbound, which callers treat like "not in cache".
     */
    private CacheItem.CacheState getCacheState(String fileUrl) {
        if (audioCacheService != null) {
            return audioCacheService.getItemStatus(fileUrl);
        } else
            return CacheItem.CacheState.NONE;
    }

    /**
     * Sends PAUSE only when the service sits on this exact track, so the pause button cannot pause
     * a different episode. The cache entry is marked PAUSED first, so its stored state is updated
     * before the service acts.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))) {
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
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
     * Returns an empty string when there is no playlist or no item at trackIndex; broadcast
     * handlers compare incoming URLs against this value.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound; the cache connection callback calls this
     * again once it connects.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getItemStatus(fileUrl));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the value getCachedSize returns as a seek position, and applies it only when it is
     * positive. For example, 65000 moves the seek bar to 65000 and sets the elapsed text with
     * formatTime(65000); 0 leaves the bar where it is.
     */
    private void restoreSavedProgress(String fileUrl) {
        if (audioCacheService != null) {
            int pos = audioCacheService.getCachedSize(fileUrl);
            if ((pos > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            }
        }
    }

    /**
     * The "go to current track" item is shown when the service is bound, a track is on screen, the
     * service holds this playlist, and the playlist's current track is a different one. The menu
     * is invalidated only when visibility actually changes, to avoid needless redraws.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean originalGotoTrackVisible = gotoCurrentTrackItem.isVisible();
            boolean newGotoTrackVisible = (audioService != null) && (trackIndex != -1) &&
                    isServicePlayingPlaylist() &&
                    !isCurrentTrack();
            if (originalGotoTrackVisible != newGotoTrackVisible) {
                gotoCurrentTrackItem.setVisible(newGotoTrackVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String t) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(t);
        }
    }

    /**
     * Download shows for a remote item with no cache entry whose state still allows downloading.
     * Cancel shows for such an item while it is downloading, and delete shows whenever a cache
     * entry exists. Changes only trigger invalidation, and onPrepareOptionsMenu then recomputes
     * all three under its own rules.
     */
    private void updateMenuItems() {
        if ((audioCacheService != null) && (playlist != null)) {
            boolean refreshOptionsMenu = false;
            // getCurrentFileUrl and the item read here both use trackIndex, so fileUrl is the
            // item's URI, or empty when there is no item.
            String fileUrl = getCurrentFileUrl();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isRemote() && !audioCacheService.hasCacheEntry(fileUrl)) {
                isDownloadable = true;
            }
            if (this.downloadItem != null) {
                boolean originalDownloadVisible = this.downloadItem.isVisible();
                boolean newDownloadVisible = isDownloadable && isDownloadable(fileUrl);
                if (originalDownloadVisible != newDownloadVisible) {
                    this.downloadItem.setVisible(newDownloadVisible);
                    refreshOptionsMenu = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean originalCancelDownloadVisible = this.cancelDownloadItem.isVisible();
                boolean newCancelDownloadVisible = isDownloadable && isDownloading(fileUrl);
                if (originalCancelDownloadVisible != newCancelDownloadVisible) {
                    this.cancelDownloadItem.setVisible(newCancelDownloadVisible);
                    refreshOptionsMenu = true;
                }
            }
            if (this.deleteItem != null) {
                boolean originalDeleteVisible = this.deleteItem.isVisible();
                boolean newDeleteVisible = (audioItem != null) && audioCacheService.hasCacheEntry(getCurrentFileUrl());
                if (originalDeleteVisible != newDeleteVisible) {
                    this.deleteItem.setVisible(newDeleteVisible);
                    refreshOptionsMenu = true;
                }
            }
            if (refreshOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // no cache service or no playlist: hide all download items
            boolean refreshOptionsMenu = false;
            if ((this.downloadItem != null) && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                refreshOptionsMenu = true;
            }
            if ((this.cancelDownloadItem != null) && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                refreshOptionsMenu = true;
            }
            if ((this.deleteItem != null) && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                refreshOptionsMenu = true;
            }
            if (refreshOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String t) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(t);
        }
    }

    /**
     * If the service sits on another track, this screen shows as idle. Otherwise the play/pause
     * buttons, blinking and status line mirror the service state, in the same way as the
     * STATE_CHANGED broadcast handler.
     */
    private void syncWithService() {
        if (audioService != null) {
            // The service is on another track: this one shows as idle.
            if (!isPlayingCurrentTrack()) {
                setPlayPauseVisibility(false);
                stopBlinking();
                return;
            }
            setPlayPauseVisibility(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // Playing and Stopped prefer the cache's own state for the status text, such as
            // DOWNLOADED; Paused always shows PAUSED.
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() &&
                                ((audioCacheService == null) || !audioCacheService.hasCacheEntry(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up directly, and always resets the elapsed text to "0:00", even if the
     * layout has no seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, because onStop drops the reference. When the service is
     * prepared and on this track, the bar takes the service's duration and position, and a
     * once-per-second refresh starts if it is playing. Otherwise the bar shows the position the
     * cache saved for the item, or 0. A fresh change listener is installed each time, and the
     * buttons are set to show pause only while this track plays.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isAssociatedTrackPlaying = ((playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (audioService.currentTrackIndex == trackIndex));
            if ((audioService.isPrepared() &&
                    isAssociatedTrackPlaying)) {
                seekBar.setMax(audioService.getDuration());
                String pos;
                int ms;
                ms = audioService.getPosition();
                // A position of 0 or less is shown as "0:00" with the bar at 0.
                if (ms > 0) {
                    seekBar.setProgress(ms);
                    pos = TimeFormatter.formatTime(ms);
                } else {
                    seekBar.setProgress(0);
                    pos = "0:00";
                }
                setCurrentTime(pos);
                ms = audioService.getDuration();
                String endTime = (ms > 0) ? TimeFormatter.formatTime(ms) : "0:00";
                setTotalTime(endTime);
                // Starts the seekBarUpdater loop, which keeps rescheduling itself for as long as
                // the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (item != null)) {
                    int pos = audioCacheService.getCachedSize(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Reacts only to user drags. The service seeks only when it is on this track, but the
            // elapsed text and the cached progress always update, so a drag while stopped sets the
            // point playTrack later starts from.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if ((playlist != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing.
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing.
                }
            });
            setPlayPauseVisibility(audioService.isPlaying() && (isAssociatedTrackPlaying));
        }
    }

    /**
     * Blinking the elapsed time is the paused indicator; the blinker may be null only before field
     * initialization finishes.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the elapsed text visible, so stopping never leaves it hidden mid-blink.
     * Nothing happens if the text view has not been looked up yet.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the activity title string; showTrack and the click handlers call it before logging
     * analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30732_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Uses the shared static themeChecker to test whether the parent screen is reachable under the
     * "material" theme name.
     */
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Returns true for every id handled here, even when a guard makes the action do nothing;
     * unknown ids go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent playerIntent;
        switch (menuItem.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones; Android treats pending intents with the same request code and
                        // equal intents as one. The pending intent is what starts playback of this
                        // track once the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast30732.createPendingPlayIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        // With the cache service bound, the download starts directly. Unbound, a
                        // DOWNLOAD intent carries the URL, the autoplay flag and the pending
                        // intent, and the service is started with it.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            playerIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                            playerIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(playerIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast30732");
                    }
                }
                break;
            }
            // A plain download: the direct call passes false as its second argument, and the
            // intent path sets AUTOPLAY to false.
            case CONTEXT_MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    playerIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    playerIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                    playerIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(playerIntent);
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;
            }
            // Stream always uses STREAM mode whatever the preference; Play below uses the stored
            // preference.
            case CONTEXT_MENU_STREAM: {
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast30732");
                break;
            }
            case CONTEXT_MENU_PLAY: {
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast30732");
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            }
            // Stop checks only that the service holds this playlist, so it stops whichever track
            // of this playlist is playing.
            case CONTEXT_MENU_STOP:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class));
                }
                break;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which can differ from the shown track. The seek bar resets only when the shown track
            // is the one playing.
            case CONTEXT_MENU_REWIND: {
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setItemProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE intent to the cache service
            // when it is not bound.
            case CONTEXT_MENU_REMOVE_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    playerIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    playerIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                    startService(playerIntent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Runs after the superclass has set the content view. It inflates the episode controls into
     * the music_controls stub, wires the play, pause and container views to click listeners and
     * long-press context menus, resolves the podcast index, and restores the shown track. Services
     * and receivers are only connected later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30732_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own root id, so music_controls still finds the
            // controls later (onToolbarSwatchReady looks them up by that id).
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30732");
        }
        // The saved "Track" index is restored before onStart, which then shows that track instead
        // of the one in the launch intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // The track from the launch intent is used only when no saved index was restored.
        if (playlist != null) {
            if (this.trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast30732_PlaylistManager.getLoadedPlaylist();
                    showTrack(newTrack);
                }
            }
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // White means "take the accent from the toolbar theme"; see applyToolbarColor.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Only the header title is set while the cache service is unbound or no playlist is loaded. A
     * remote item with no cache entry gets download, cancel, stream, pause and stop entries
     * according to its cache state and the service's state. Any other item gets play, pause and
     * stop. Rewind and remove are added after either branch.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isRemote() && !audioCacheService.hasCacheEntry(getCurrentFileUrl())) {
                isDownloadable = true;
            }
            if (isDownloadable) {
                if (downloadAndPlayEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                boolean showStream = true;
                String fileUrl = getCurrentFileUrl();
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileUrl);
                    // Stream is left out while the item is already streaming, downloading,
                    // downloaded, playing or paused, since the service is already handling it or
                    // the cache has it.
                    if ((cacheState == CacheItem.CacheState.STREAMING) ||
                            (cacheState == CacheItem.CacheState.DOWNLOADING) ||
                            (cacheState == CacheItem.CacheState.DOWNLOADED) ||
                            (cacheState == CacheItem.CacheState.PLAYING) ||
                            (cacheState == CacheItem.CacheState.PAUSED)) {
                        showStream = false;
                    }
                }
                if (showStream) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && ((audioService.isPlaying()) ||
                        (audioService.isPaused()))) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // With the service bound, Play appears unless this track is already playing;
                    // Pause needs it playing, and Stop needs it playing or paused.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && ((audioService.isPlaying()) ||
                            (audioService.isPaused()))) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the seek bar is past 0; the seek bar field is null until
            // first looked up.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Remove appears whenever a cache entry exists for the shown track, whether it is
            // local, remote, downloaded or not.
            if (audioCacheService.hasCacheEntry(getCurrentFileUrl())) {
                addMenuItemIfMissing(menu, CONTEXT_MENU_REMOVE_DOWNLOAD, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items, so later updates can toggle
     * their visibility without searching the menu. Share is removed from the menu unless
     * shareEnabled is set; when it is set, share is pinned to the toolbar with its icon.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Reloads the content banner when the base class signals a deferred ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, including the one in onStart, see the new track
     * index. The playlist is replaced only when the manager has one loaded, and -1 leaves the
     * current track on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast30732_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                showTrack(newTrack);
            }
        }
    }

    /**
     * Handles the options menu items; most repeat the matching context menu actions. Every branch
     * here returns true, and unknown ids go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Jumps to the playlist's current track; a toast explains why when there is no
            // playlist or no current index.
            case R.id.goto_current_track: {
                String message;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.rewind: {
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setItemProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            // Builds "title (artist, album, date) uri" with only the parts that are present.
            // Example: title "Ep 5", artist "A", no album, a parseable date → "Ep 5 (A, <formatted
            // date>) <uri>". With no artist, album or date the parentheses are dropped. Without a
            // playlist the activity title is shared; with a playlist but no item, an empty string
            // is shared. The result is wrapped in the listening_to string.
            case R.id.share: {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String title = getTitle().toString();
                String shareText;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareText = audioItem.title;
                        String shareArtist = audioItem.artist;
                        String shareAlbum = audioItem.album;
                        String shareDate = audioItem.date;
                        boolean hasArtist = ((shareArtist != null) && (shareArtist.length() > 0));
                        boolean hasAlbum = ((shareAlbum != null) && (shareAlbum.length() > 0));
                        boolean hasDate = ((shareDate != null) && (shareDate.length() > 0));
                        if (hasArtist || hasAlbum || hasDate) {
                            shareText += " (";
                            if (hasArtist) {
                                shareText += shareArtist;
                                if (hasAlbum) {
                                    shareText += ", " + shareAlbum;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(shareDate);
                                    if (date != null) {
                                        shareText += ", " +
                                                DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += shareAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(shareDate);
                                    if (date != null) {
                                        shareText += ", " +
                                                DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(shareDate);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += audioItem.uri;
                    } else {
                        shareText = "";
                    }
                } else {
                    shareText = title;
                }
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }
            // Like the Stop context entry, this stops any track of this playlist that the service
            // is playing.
            case R.id.stop: {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class));
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputed on every menu invalidation, so these visibilities override whatever
     * updateMenuItems set. Go-to-track shows only when the service holds this playlist and its
     * current track is set and differs from the shown one. The download items need
     * downloadAndPlayEnabled and a bound cache service, and cancel also covers queued downloads;
     * otherwise all three are hidden.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            boolean canSeeCurrentTrack;
            boolean isVisible = false;
            if ((playlist != null) && (audioService != null)) {
                canSeeCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                isVisible = canSeeCurrentTrack && (current != -1) && (current != trackIndex);
            }
            this.gotoCurrentTrackItem.setVisible(isVisible);
        }
        if (downloadAndPlayEnabled && (audioCacheService != null) && (playlist != null)) {
            boolean canSeeDownload = false;
            boolean canSeeCancelDownload = false;
            boolean canSeeDelete = false;
            boolean isDownloadable = false;
            String fileUrl = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isRemote() &&
                    !audioCacheService.hasCacheEntry(fileUrl)) {
                isDownloadable = true;
            }
            if (this.downloadItem != null) {
                canSeeDownload = isDownloadable && isDownloadable(fileUrl);
            }
            if (this.cancelDownloadItem != null) {
                canSeeCancelDownload = isDownloadable && isQueuedOrDownloading(fileUrl);
            }
            if (deleteItem != null) {
                canSeeDelete = (audioItem != null) && audioCacheService.hasCacheEntry(getCurrentFileUrl());
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(canSeeDownload);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(canSeeCancelDownload);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(canSeeDelete);
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the shown index under "Track" (-1 when none); onCreate reads it back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the saved or intent track, and reads the play-mode preference. It
     * then binds both services, registers the three receivers, and refreshes the playback views.
     * The steps run in this order so the views already show the track when the service callbacks
     * arrive and compare against trackIndex.
     */
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast30732_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int newTrack;
            if (trackIndex != -1) {
                newTrack = trackIndex;
                showTrack(newTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrack != -1) {
                        showTrack(newTrack);
                    }
                }
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started, so it runs only while bound until
        // playTrack starts it. Player type 2 goes with the START action.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the cache-file switch and merge from its connection callback are repeated here,
        // since that callback will not fire again.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Podcast30732_cache.dat");
            }
        }
        // The state, position, track and error broadcasts of the audio service go to
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // The download progress, cancel and error broadcasts go to FileDownloaderReceiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        // The cache load, download, status, delete, cancel and error broadcasts go to
        // AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Has no effect until the audio service connects, because it needs a bound service;
        // onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    /**
     * Saves the cache before the service reference is dropped, then unbinds both services and
     * resets their flags, so onStart binds fresh. It also unregisters and nulls each receiver so
     * onStart can register them again. Finally it stops blinking with the time text left visible,
     * and drops the cached status and seek bar views.
     */
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * A white toolbar color leaves the control and header backgrounds unchanged; any other color
     * paints both. The body text color always goes to applyToolbarColor, where white again means
     * "use the theme".
     */
    protected void onToolbarSwatchReady(int newToolbarColor, int newBodyTextColor) {
        if (newToolbarColor != Color.WHITE) {
            toolbarColor = newToolbarColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(newBodyTextColor);
    }

    /**
     * Provides the episode layout; music_controls, the seek bar and the other views looked up by
     * id come from it or from the controls inflated in onCreate.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to audio service broadcasts while registered, between onStart and onStop. It acts on
     * state changes only for this activity's player type and the shown track, updates the seek bar
     * from position broadcasts for the shown file, follows track changes within this playlist, and
     * shows errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");
                // State changes count only for player type 2, and only when the playlist's current
                // index is the shown track and the broadcast item matches it. Any other state
                // change resets this screen to idle. The STATE extra must be a PlaybackState name,
                // because valueOf parses it.
                if ((playerType == 2) && (playlist != null)
                        && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    setPlayPauseVisibility(AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Playing);
                    CacheItem.CacheState cacheStatus = null;
                    if (AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        cacheStatus = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                    } else if (AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Paused) {
                        startBlinking();
                        cacheStatus = CacheItem.CacheState.PAUSED;
                    } else if (AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        cacheStatus = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                    } else if (AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() &&
                                        ((audioCacheService == null) || !audioCacheService.hasCacheEntry(item.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // cacheStatus stays null for Preparing, so the buffering text set above is not
                    // overwritten.
                    if (cacheStatus != null) {
                        showCacheStatus(cacheStatus);
                    }
                    // Only a Playing state can change whether "go to current track" should show,
                    // so the item is recomputed just then.
                    if (AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                // Position updates for other files are ignored. For the shown file, the seek bar
                // and elapsed text follow the service, and the cache records the position as the
                // item's resume point.
                if (isCurrentFile(fileUrl)) {
                    int pos = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(fileUrl, pos);
                    }
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it moves to another track of this playlist, so the
                // screen tracks automatic advancing; other playlists are ignored.
                int newTrackIndex = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
                if ((newTrackIndex != trackIndex) && isServicePlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, which matches two cache file names,
     * each case acts only when the broadcast URL is the shown track's file. Each one updates the
     * status line and recomputes the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFromFilename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (loadedFromFilename != null) {
                    // Reacts to loads of the shared cache file and of this podcast's own cache
                    // file, which is merged into the shared one on connect.
                    if (loadedFromFilename.equals("audio_cache.dat") || loadedFromFilename.equals("Podcast30732_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    ("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // A completed download and an "already cached" reply are handled alike: the
                // progress bar is hidden, the menus are updated, and the cache entry is marked
                // DOWNLOADED.
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null) {
                            if (playlist != null) {
                                // isPlayingCurrentTrack ensures audioService is non-null before
                                // getPosition. A position of -1 is not stored, so only the status
                                // changes in that case.
                                if (isPlayingCurrentTrack()) {
                                    int pos = audioService.getPosition();
                                    if (pos != -1) {
                                        audioCacheService.setItemProgressStatus(fromUri, pos,
                                                CacheItem.CacheState.DOWNLOADED);
                                    } else {
                                        audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.DOWNLOADED);
                                    }
                                } else {
                                    audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        // Shows the "deleted" status at once, then after 4500 ms restores a status
                        // from the service state (playing, paused) or from the cache, and
                        // refreshes the menus. A toast also reports the deletion.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast30732_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Here the URL comes from the FILE extra rather than FROM_URI, and STATUS must be
                // a CacheState name, because valueOf parses it.
                String fileUrl = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
                if ((fileUrl != null) && (fileUrl.length() > 0)) {
                    if (fileUrl.equals(getCurrentFileUrl())) {
                        String status = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                            showCacheStatus(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }

        }
    }

    /**
     * Reacts to file downloader broadcasts for the shown track's file only: progress updates the
     * status text and progress bar, while cancel and error also hide the bar. Every handled case
     * recomputes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long progress = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0);
                        // With a known total size, the status shows "x of y" and the bar gets
                        // matching values. toProgressValue turns both byte counts into ints for
                        // the ProgressBar, and the bar hides once progress reaches the total. With
                        // size 0 (unknown), only the downloaded byte count is shown.
                        if (size > 0) {
                            String status = TimeFormatter.formatProgress(context,
                                    progress, size,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(status);
                            int intProgress = TimeFormatter.toProgressValue(progress);
                            int intSize = TimeFormatter.toProgressValue(size);
                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(intSize);
                                downloadProgressBar.setProgress(intProgress);
                                downloadProgressBar.setVisibility(intProgress < intSize ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String status = TimeFormatter.formatProgress(context,
                                    progress,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusText(status);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the shown track in the preferred mode and logs a play event; it is attached to the
     * play button, and to the container whenever play is the visible button.
     */
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast30732");
        }
    }

    /**
     * Attached to the pause button, and to the container whenever pause is the visible button.
     */
    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Shared by all instances; isParentReachable uses it.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();
    /**
     * The accent used until applyToolbarColor replaces it, and kept if the toolbar theme attribute
     * resolves to 0.
     */
    private int accentColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Runs when the audio service binds. The service is read from the binder's serviceReference,
     * and a null result leaves serviceBound false. It then reconciles playlists: if the service
     * holds the same playlist, the service's object is adopted; otherwise ours is pushed unless
     * the service's playlist is preparing, playing or paused. Without a playlist of our own, a
     * player-type-2 playlist belonging to this activity class is adopted and its current track
     * shown.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder serviceIn) {
            audioService = (AudioService) ((ServiceBinder) serviceIn).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            refreshPlaybackUi();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
                            (servicePlaylist.state != AudioService.PlaybackState.Playing) &&
                            (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Restarts the paused-time blinking if the service is paused on the shown track,
                // since a fresh bind receives no STATE_CHANGED broadcast for the existing state.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem()))) {
                        startBlinking();
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                    String activityClassName = Podcast30732_Episode.this.getClass().getName();
                    if ((activityClassName.equals(servicePlaylist.activityClassName)) ||
                            (activityClassName.contains(servicePlaylist.activityName))) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears only the bound flag and reference; serviceBindRequested stays set, so onStop
        // still calls unbindService.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Points the cache at the shared cache file and merges this podcast's own cache file into it.
     * For the shown track it then refreshes the status, restores the saved position unless the
     * service is playing that track (the live position takes priority then), and updates the
     * menus.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder serviceIn) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceIn).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Podcast30732_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheStatus(audioItem.uri);
                        if ((audioService == null) ||
                                !(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        (audioService.currentTrackIndex == trackIndex))) {
                            restoreSavedProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick toggles the elapsed-time text between visible and invisible; BlinkTimer decides
     * when ticks happen.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, but only while the service plays
     * the shown track. It reschedules itself every 1000 ms only while playing, so a pause or stop
     * ends the loop until refreshPlaybackUi starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public final void run() {
            if ((seekBar != null) && (audioService != null) &&
                    ((audioService.isPlaying()) || (audioService.isPaused()))) {
                boolean isAssociatedTrackPlaying = ((playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (audioService.currentTrackIndex == trackIndex));
                if (isAssociatedTrackPlaying) {
                    String displayPos;
                    int ms;
                    ms = audioService.getPosition();
                    if (ms > 0) {
                        seekBar.setProgress(ms);
                        displayPos = TimeFormatter.formatTime(ms);
                    } else {
                        seekBar.setProgress(0);
                        displayPos = "0:00";
                    }
                    setCurrentTime(displayPos);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };
}
