/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and offline caching through two
 * bound services, an audio player and an audio cache. The playlist is built from resource arrays,
 * or it is loaded or expanded by the playlist manager service. That service hands the result back
 * through a static current-playlist slot and a local broadcast, which PlaylistManagerReceiver
 * installs. Both services are bound and the four receivers registered in onStart, and all of them
 * are released in onStop. After each connection or cache load, PlaylistCacheTask reconciles
 * cached-item states in the background. Row context-menu entries, the toolbar menu and transport
 * buttons all end in intents to the services, or in the permission chain that leads to
 * setAsRingtone.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast30766 extends AndromoActivity implements
        View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {


    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts from
     * SetRingtoneService, and unregistered in onStop. It only compares the incoming action against
     * those two names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the audio service is playing. It returns a Boolean telling onPostExecute
     * whether the list must be redrawn. Every starter cancels the previous instance and creates a
     * fresh one, because an AsyncTask instance can execute only once.
     */
    final class PlaylistCacheTask extends AsyncTask {

        public PlaylistCacheTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Set to true by any change to a pinned flag or a state, so the adapter is notified at
            // most once per pass, however many rows changed.
            boolean updateUI = false;
            // Reads the field once, so every call in this pass uses the same service object even
            // if onStop nulls the field while the loop runs.
            final AudioCacheService audioCacheService = Podcast30766.this.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                // When external storage is unavailable, allowExternal is false and every pinned or
                // downloaded entry below counts as not cached. Pinned entries are then unpinned
                // and downloaded ones reset to NONE.
                boolean allowExternal = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                // With the audio service bound, the pass also copies play states from the service.
                // Without it, the else branch only performs the file checks.
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThisList
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numItems = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from a newer task
                    // or from onStop ends the pass between items.
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean playingThisItem = playlistItem.isSameAs(currentItem);
                            if (audioCacheService.isItemCached(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                                // A pinned entry whose file no longer exists, for example one
                                // deleted outside the app, is unpinned, and the list is marked for
                                // redraw.
                                if (cacheItem.pinned) {
                                    boolean isCached = allowExternal && isFileCached(audioCacheService, cacheItem.fileName);
                                    if (!isCached) {
                                        audioCacheService.setItemPinned(itemUri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = allowExternal && isFileCached(audioCacheService, cacheItem.fileName);
                                    if (isCached) {
                                        audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                                // The state is read from cacheItem after the pin and status calls
                                // above, and it decides between auto-download and clearing a stale
                                // play indicator.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when StorageUtils allows
                                // downloads, the item is remote, and it is not a live stream.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isRemote()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            audioCacheService.downloadFile(playlistItem.uri, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingThisList) || (!playingThisItem)) {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                            // The item the service is on takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other service state the entry is left unchanged.
                            if (playingThisList && playingThisItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the pinned/downloaded file checks run, and play
                    // states stay as they are until the service connects and a new task runs.
                    int numItems = playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            if (audioCacheService.isItemCached(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean isCached = allowExternal && isFileCached(audioCacheService, cacheItem.fileName);
                                    if (!isCached) {
                                        audioCacheService.setItemPinned(itemUri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = allowExternal && isFileCached(audioCacheService, cacheItem.fileName);
                                    if (isCached) {
                                        audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }
            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return updateUI;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task or a pass that changed nothing leaves the
         * adapter untouched.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updateUI = (Boolean) result;
            if ((!isCancelled()) && (updateUI) && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Handles the cache service's broadcasts. Status changes redraw the list, deletions of this
     * playlist's items raise a toast, a load of either cache file restarts the reconcile task, and
     * error broadcasts toast their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // onCreate assigns recyclerView before onStart registers this receiver, so the
                // field is set whenever a broadcast arrives.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action))
                    || ("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                final String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist, since
                // indexOfUri returns -1 for URIs it does not hold.
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                    Toast.makeText(Podcast30766.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null) {
                    // These are the two files the cache connection uses: audio_cache.dat is made
                    // current and Podcast30766_cache.dat is merged into it. A load of either means
                    // entries may have changed, so states are reconciled again.
                    if ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast30766_cache.dat"))) {
                        // Cancels the running pass before replacing it, so two tasks never write
                        // states for the same list at once.
                        if (playlistTask != null) {
                            playlistTask.cancel(true);
                        }
                        playlistTask = new PlaylistCacheTask();
                        if (playlistTask != null) {
                            playlistTask.execute();
                        }
                        // Redraws immediately with the freshly loaded entries; the new task
                        // redraws again if it changes anything.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                // Null or empty messages are dropped, so only errors that carry text reach the
                // user.
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast30766.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Handles the audio service's broadcasts, but only while the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Returns before any branch, so state, position and error broadcasts about another
            // playlist never touch this list or its seek bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time label together. Nothing happens
                // while seekBar is null, and onStop sets it to null.
                if (seekBar != null) {
                    // A missing extra reads as 0, which shows as the start of the track.
                    final int currentPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.formatTime(currentPosition));
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                // Routed through showTrackTitle, which also keeps the text in statusText so
                // onSaveInstanceState carries it across recreation.
                final String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Installs playlists that the playlist manager service finished loading or expanding, and ends
     * the refresh spinner when an expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // has no playlist or holds the one being replaced. Only then is the new playlist
                // pushed to it.
                boolean isPlaylistService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat mode comes from preferences and shuffle mode from the current playlist.
                // Both are read before the swap so the new playlist keeps the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static slot rather than in the
                // broadcast. A null there leaves the current list in place.
                Playlist newPlaylist = Podcast30766_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the new playlist already carries the service's
                    // current index and playback state when the adapter draws it.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded playlist is saved back here. The EXPANDED branch skips this because
                    // refreshPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (isPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expansion from the resource arrays, which
                // also starts the spinner.
                refreshPlaylist();
            } else if ("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30766_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (isPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the spinner that refreshPlaylist started, whether or not a playlist was
                // delivered.
                stopProgress();
            } else if ("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only an expansion failure ends the spinner; other error statuses leave
                        // the UI as it is.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Named preferences file holding the repeat mode; setRepeatMode writes it and getRepeatMode
     * reads it. Scroll and playback state go to the activity's own getPreferences file instead.
     */
    private static final String SAVED_PREFERENCES_NAME = "com.solneria.paraninewsongs.SoundBoardActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Index of the first fully visible row. savePlaybackState writes it and restoreScrollPosition
     * scrolls back to it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Written by savePlaybackState together with PREF_PLAYER_STATE: the playlist's current index
     * and the name of its playback state.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Static helper that isParentReachable asks whether the parent activity can be reached.
     */
    private static AndromoActivity.ActivityThemeChecker andromoHelper = new AndromoActivity.ActivityThemeChecker();

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACKINFO = 2;

    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog, its text and scroll offset, and the spinner and refresh flags survive recreation.
     */
    private static final String SAVED_SHOWING_TRACKINFO = "ShowingTrackInfo";

    private static final String SAVED_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String SAVED_TRACKINFO_ALBUM = "TrackInfoAlbum";

    private static final String SAVED_TRACKINFO_ARTIST = "TrackInfoArtist";

    private static final String SAVED_TRACKINFO_YEAR = "TrackInfoYear";

    private static final String SAVED_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

    private static final String SAVED_TRACKINFO_SCROLL = "TrackInfoScrollY";

    private static final String SAVED_TRACKINFO_TITLE = "TrackInfoTitle";

    private static final String SAVED_GETTING_TRACKINFO = "GettingTrackInfo";

    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Static flag that populateContextMenu checks before offering the download-and-play and
     * download entries for uncached remote items.
     */
    private static boolean cacheMenuEnabled;

    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";

    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";

    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Vertical scroll offset of the track-info dialog. It is saved while the dialog is showing and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Text of the track-info dialog sections. showTrackInfo and the error paths in onPrepareDialog
     * fill it, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is pending. It is saved in the
     * bundle, and onCreate uses its presence to pass a zero maximum age to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Last live-stream URI whose info download failed; isNewBadHtml uses it so the same failing
     * URI is not fetched again. Declared volatile so a write from the download listener is visible
     * on other threads.
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * At most one reconcile task is referenced here. Every place that starts one cancels the
     * previous task first, and onStop cancels and drops it.
     */
    private PlaylistCacheTask playlistTask;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. It selects the path
     * through the playlist manager (load, expand, save) over building the list directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once a playlist and the audio service are both present.
     * onServiceConnected and refreshList consume it and reset it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a configuration-change retain is requested and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when it was removed or the menu is not yet created.
     * startProgress then records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private String statusText;
    /**
     * Remembers a spinner request made while refreshItem was null. onCreateOptionsMenu replays it
     * once the item exists, and it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers and saved in the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource gettingTrackInfo;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheBound becomes true when the connection arrives, while audioCacheStarted is set as
     * soon as onStart starts and binds the service. Either flag makes onStop unbind, and together
     * they stop onStart from binding twice.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    // Views
    private View trackInfoView;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it from AppUtils on first
     * creation.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Menu group and row index of a ringtone action waiting on a permission, or -1 when none is
     * pending. The group also serves as the runtime-permission request code.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    private int unsetFlagsA = -536870913;

    private int unsetFlagsB = -536870913;

    /**
     * Bound is set by the connection callback, requested as soon as bindService is called. onStart
     * and playTrack check them so the activity binds only once, and onStop unbinds when either is
     * set.
     */
    private boolean audioServiceBound = false;

    private boolean audioServiceBindRequested = false;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is played once both the
     * playlist and the service exist, by onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Together with notificationAllowed and alarmAllowed, it gates the matching set-as group in
     * onContextItemSelected; while false, selecting that group does nothing.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * shareEnabled adds and handles the per-row share entry; shareMenuEnabled keeps the toolbar
     * share item and pins it as an always-shown action.
     */
    private boolean shareEnabled = false;

    private boolean shareMenuEnabled = false;

    /**
     * Flipped by the blinker after each toggle, so the time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast instance reused by setRepeatMode and setShuffleMode, so repeated toggles replace
     * the text of a single toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Pending intents that differ only in extras
     * compare equal and, with flag 0, the existing one is returned, so callers pass a fresh
     * request code to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(final Context context,
                                                 final Playlist playlist,
                                                 final int atIndex,
                                                 final String title,
                                                 final int requestCode) {
        final Intent intent = buildPlayIntent(context, playlist, atIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent buildPlayIntent(final Context context,
                                          final Playlist playlist,
                                          final int atIndex,
                                          final String title) {
        // PLAY action addressed to AudioService. It carries the track index, player type 2, the
        // playlist id when a playlist is given, the manager's action prefix and a title when
        // non-empty.
        final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", atIndex);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30766_PlaylistManager.getActionPrefix());
        if ((title != null)
                && (!title.isEmpty())) {
            intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }
        // Attaches a pending LOAD request for the same playlist file. It gets its own request code
        // from RequestCodes.next() so it never matches an earlier pending intent with other
        // extras.
        final Intent loadIntent = Podcast30766_PlaylistManager.newLoadIntent(context, "Podcast30766_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                RequestCodes.next(),
                loadIntent,
                0);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    private AudioService audioService;

    /**
     * Connection to the audio service. On connect it settles which playlist object the service and
     * the list share, restarts the reconcile task and consumes any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries the service through serviceReference; get() yields the instance
            // that all later service calls use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null)
                    && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks adopts this playlist. One already holding the same
                // playlist keeps its own instance, which the activity and adapter adopt so both
                // see one current index and state. A service playing another playlist is left
                // alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Restarts reconciliation now that the service's current item and play state can
                // be read.
                if (playlistTask != null) {
                    playlistTask.cancel(true);
                }
                playlistTask = new PlaylistCacheTask();
                if (playlistTask != null) {
                    playlistTask.execute();
                }
                // A track requested by the launch intent wins over pendingAutoPlay. Both requests
                // are cleared after one playback starts, so reconnecting does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu because go-to-current-track visibility depends on
            // audioService being set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy nulls
            // it.
            audioServiceBound = false;
        }

    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file, gives the
     * adapter the cache so rows can show download state, and restarts the reconcile task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // Makes audio_cache.dat current first and then merges the per-activity
            // Podcast30766_cache.dat into it, so entries from both files end up in one place.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30766_cache.dat");
            // Marks the audio service active only when it is already playing this playlist.
            if ((audioService != null)
                    && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setActive(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            if (playlistTask != null) {
                playlistTask.cancel(true);
            }
            playlistTask = new PlaylistCacheTask();
            if (playlistTask != null) {
                playlistTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // On disconnect the adapter loses its cache source and gettingTrackInfo is cleared, so
            // rows stop showing cache state until the next connection.
            gettingTrackInfo = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }

    };

    /**
     * Each tick toggles the current-time label using blinkState and then flips the flag, so
     * successive ticks alternate visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }

    });

    /**
     * Returns null when there is no playlist or when isValidIndex rejects the index, so callers
     * need only one null check.
     */
    private AudioItem getAudioItemOrNull(final int index) {
        AudioItem result = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                result = playlist.getItem(index);
            }
        }
        return result;
    }

    /**
     * True only when the service is bound and holds the same playlist. The audio receiver and the
     * prev and next buttons use it to decide whether to act through the service or on the list
     * alone.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Maps a RingtoneManager type to its label string for messages. Any other type, such as
     * RingtoneManager.TYPE_ALL, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int typeName = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                final String errorMessage = "Invalid type: " + String.valueOf(ringtoneType);
                throw new IllegalArgumentException(errorMessage);
        }
        return getString(typeName);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row resolves to an
     * item, the item is not a live stream, and a ringtone is only set on a device with a phone
     * radio. Each failed check toasts its own message and returns; otherwise SetRingtoneService is
     * started with the item, folder and type.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = getAudioItemOrNull(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check on devices without a phone radio.
                    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Makes the index current, resolves the item through the adapter, hands the playlist to the
     * service and sends it a play intent. Without an adapter item or a bound service it only
     * changes the current index.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem;
        if (adapter != null) {
            // The item comes from the adapter; with no adapter yet, audioItem stays null and
            // nothing is sent to the service.
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // The cache's stored size for the URI becomes the resume point. For example, 0
                // adds SEEK_TO 0, while a negative value adds no SEEK_TO extra.
                final int resumeFrom = audioCacheService.getCachedSize(audioItem.uri);
                if (resumeFrom >= 0) {
                    intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", resumeFrom);
                }
            }
            startService(intent);
            // Cleared so the next showTrackTitle looks the view up again.
            trackTitleView = null;
            // If the service is not yet bound, it is bound with the same play intent, and the
            // request flag keeps onStart from issuing a second bind.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative indexes are ignored. The playlist is handed to the episode screen through the
     * manager's static slot, and the intent goes to AdManager.showInterstitial wrapped in an
     * AdLoadAction instead of being started here.
     */
    private void openEpisode(final int index) {
        if (index < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast30766_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast30766_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
    }

    /**
     * Builds the row's context menu from the item and its cache and player state. Each entry's
     * group id names the action and its item id is the row index, which onContextItemSelected
     * reads back. Play, download and stream entries are added only while the cache service is
     * bound.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // True when the service is on this playlist and the row is its current index;
                // playback controls for the player are offered only for that row.
                boolean isPlayerItem = (audioService != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(index));
                // Local items, non-remote items and items already in the cache get play, pause,
                // stop, rewind and delete entries. Remote uncached items take the else branch with
                // download, cancel and stream entries.
                if ((item == null)
                        || (!item.isRemote())
                        || (item.isLocalFile())
                        || (audioCacheService.hasCacheEntry(item.uri))) {
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is the one currently playing.
                    if (!isPlayerItem
                            || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(GROUPID_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayerItem) {
                        // Pause covers Preparing as well as Playing, so a track can be paused
                        // while it is still loading.
                        if ((playbackState == AudioService.PlaybackState.Playing)
                                || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(GROUPID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUPID_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(GROUPID_SEEK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // For rows other than the player's, a stored progress above 0 offers
                        // rewind; a null item counts as 0.
                        int resumePosition = (item != null) ? audioCacheService.getCachedSize(item.uri) : 0;
                        if (resumePosition > 0) {
                            menu.add(GROUPID_SEEK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null) {
                        if (audioCacheService.hasCacheEntry(item.uri)) {
                            menu.add(GROUPID_DELETE_FILE, index, 0, R.string.audio_context_menu_delete);
                        }
                    }
                } else {
                    CacheItem.CacheState status = null;
                    String itemUri = null;
                    // Download entries need cacheMenuEnabled and an entry that is not queued,
                    // downloading, downloaded or playing. Download-and-play is also hidden while
                    // the item is streaming.
                    if (cacheMenuEnabled) {
                        itemUri = item.uri;
                        boolean allowDownload = true;
                        if (audioCacheService != null) {
                            status = audioCacheService.getItemStatus(itemUri);
                            if ((status == CacheItem.CacheState.QUEUED)
                                    || (status == CacheItem.CacheState.DOWNLOADING)
                                    || (status == CacheItem.CacheState.DOWNLOADED)
                                    || (status == CacheItem.CacheState.PLAYING)) {
                                allowDownload = false;
                            }
                        }
                        if (allowDownload) {
                            if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUPID_DOWNLOAD_AND_PLAY,
                                        index,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUPID_DOWNLOAD_TO_CACHE,
                                    index,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    itemUri = item.uri;
                    boolean allowCancel = false;
                    if (audioCacheService != null) {
                        status = audioCacheService.getItemStatus(itemUri);
                        if (status == CacheItem.CacheState.DOWNLOADING) {
                            allowCancel = true;
                        }
                    }
                    // Cancel appears only while a download is in progress.
                    if (allowCancel) {
                        menu.add(GROUPID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    itemUri = item.uri;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean allowStreaming = true;
                    if (audioCacheService != null) {
                        status = audioCacheService.getItemStatus(itemUri);
                        if ((status == CacheItem.CacheState.STREAMING)
                                || (status == CacheItem.CacheState.DOWNLOADING)
                                || (status == CacheItem.CacheState.DOWNLOADED)
                                || (status == CacheItem.CacheState.PLAYING)) {
                            allowStreaming = false;
                        }
                    }
                    if (allowStreaming) {
                        menu.add(GROUPID_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    if (isPlayerItem) {
                        if (audioService.isPlaying()) {
                            menu.add(GROUPID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                    }
                    // Stop appears for the player's row while it is playing or paused, with rewind
                    // once its position passes 0. Other rows offer rewind from stored cache
                    // progress.
                    if (isPlayerItem
                            && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        menu.add(GROUPID_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(GROUPID_SEEK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        int resumePosition = audioCacheService.getCachedSize(item.uri);
                        if (resumePosition > 0) {
                            menu.add(GROUPID_SEEK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            // Share is added for any valid row when shareEnabled is set, whether or not the cache
            // service is bound.
            if (shareEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Keeps the message in statusText for saving, and looks the title view up only when the cached
     * reference is null.
     */
    private void showTrackTitle(final String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Context-menu group ids. onContextItemSelected switches on them, and the three set-as ids
     * also serve as permission request codes in onRequestPermissionsResult.
     */
    static final int GROUPID_PLAY = 15;

    static final int GROUPID_PAUSE = 16;

    static final int GROUPID_STOP = 17;

    /**
     * Values 1 to 3 are passed as the request code to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    static final int GROUPID_SET_AS_RINGTONE = 1;

    static final int GROUPID_SET_AS_NOTIFICATION = 2;

    static final int GROUPID_SET_AS_ALARM = 3;

    static final int GROUPID_TRACK_INFO = 6;

    static final int GROUPID_SEEK_TO_START = 18;

    static final int GROUPID_DELETE_FILE = 19;

    static final int GROUPID_DOWNLOAD_AND_PLAY = 11;

    static final int GROUPID_DOWNLOAD_TO_CACHE = 12;

    static final int GROUPID_CANCEL_DOWNLOAD = 13;

    static final int GROUPID_STREAM = 14;

    static final int GROUP_SHARE = 4;

    /**
     * Title reported to analytics, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return false;
    }

    /**
     * Delegates to the static theme helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = andromoHelper.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. On return, a granted permission resumes the pending ringtone
     * action; otherwise the pending group and item are cleared.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingGroup != -1) && (pendingItemId != -1)) {
                    setRingtoneWithPermission(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons and mode indicators, told apart by view id. Play, pause and stop need the
     * bound service; prev and next can also move the list's own index without it.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play pushes this playlist to the service and starts at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30766");

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous is delegated to it; otherwise only
                // the list's current index moves and the rows are redrawn.
                boolean isPlayerSet = isPlayingThisPlaylist();
                if (isPlayerSet) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service handles next when it plays this list,
                // otherwise Playlist.next with MANUAL advances the list locally.
                final boolean isPlayerSet = isPlayingThisPlaylist();
                if (isPlayerSet) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching message in the
                // shared toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. The starting mode is the
                // playlist's own, or the saved preference when there is no playlist.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles entries built by populateContextMenu, whose item id is the row index. An item id of
     * -1 and unknown groups fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int id = item.getGroupId();
        switch (id) {
            // Each set-as group acts only when its allowed flag is set. With write-settings access
            // it goes straight to the storage-permission step; otherwise it first asks for
            // write-settings access and records the pending group and row.
            case GROUPID_SET_AS_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUPID_SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(GROUPID_SET_AS_RINGTONE, position);
                    }
                }
                break;
            }
            case GROUPID_SET_AS_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUPID_SET_AS_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(GROUPID_SET_AS_NOTIFICATION, position);
                    }
                }
                break;
            }
            case GROUPID_SET_AS_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUPID_SET_AS_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(GROUPID_SET_AS_ALARM, position);
                    }
                }
                break;
            }
            case GROUPID_PLAY: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast30766");
                break;
            }
            // Download-and-play attaches a PendingIntent that plays this row. A bound cache
            // service gets it through startDownload; otherwise a DOWNLOAD intent carries the URI,
            // the autoplay flag and that pending intent. Live streams and local items are skipped.
            case GROUPID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (!item1.type.isLiveStream()) {
                                final PendingIntent pendingIntent = createPlayPendingIntent(this,
                                        playlist,
                                        position,
                                        item1.title,
                                        RequestCodes.next());
                                // A null pending intent means playback could not be scheduled, and
                                // the user is told the audio service could not start.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item1.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                        intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast30766");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Plain download with autoplay off: a direct call when the cache service is bound,
            // otherwise a DOWNLOAD intent that starts the service.
            case GROUPID_DOWNLOAD_TO_CACHE: {
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (!item1.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(item1.uri, false);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the selection does nothing.
            case GROUPID_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            }
            case GROUPID_STREAM: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast30766");
                break;
            }
            // Pause and stop act only on the row the service is currently on in this same
            // playlist. Selections on any other row are ignored.
            case GROUPID_PAUSE: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                }
                break;
            }
            case GROUPID_STOP: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                }
                break;
            }
            // The service's current row is seeked to 0 and its stored progress reset. For other
            // rows only the stored progress is reset, which needs the cache service. Either way
            // the list redraws so resume positions update.
            case GROUPID_SEEK_TO_START: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean progressReset = false;
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean restart = (sameList)
                                && (playlist.isCurrentIndex(position));
                        if (restart) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Removes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound. The resulting DELETED broadcast produces the toast.
            case GROUPID_DELETE_FILE: {
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item1.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(item1.uri);
                        }
                    }
                }
                break;
            }
            // Records the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog for that dialog.
            case GROUPID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        trackInfoItem = item1;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;
            }
            // Shares the row as plain text through the system chooser. A missing playlist or item
            // shows an error toast instead.
            case GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String shareText = buildShareText(item1);
                            // An empty share text is replaced by a listening-to line naming the
                            // app.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Returning true marks the item as consumed for every handled group.
        return true;

    }

    /**
     * Sets up the list view and restores saved dialog and spinner state. It then either asks the
     * playlist manager to load the saved playlist or builds the playlist from resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30766_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores everything onSaveInstanceState wrote. A saved trackInfoItem means a fetch was
        // in progress, which changes the playlist age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACKINFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(SAVED_TRACKINFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_TRACKINFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_TRACKINFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_TRACKINFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_TRACKINFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACKINFO_SCROLL, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        final Intent launchIntent = getIntent();
        // The auto-play request is read only on a fresh launch, so a recreated activity does not
        // replay it.
        if ((launchIntent != null) && (savedInstanceState == null)) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is not already loading: an expandable playlist is loaded with a maximum
        // age of 86400000 ms (24 hours), or 0 while a track-info dialog is showing or being
        // restored; a non-expandable one is built here from resources.
        if (!Podcast30766_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30766_track_types,
                    R.array.Podcast30766_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean shortDuration = !showingTrackInfo && !restoringTrackInfo;
                loadPlaylist(shortDuration ? (86400000L) : (0L));
            } else {
                // Direct build from the resource arrays, with manual expansion, the current
                // shuffle mode and repeat off.
                final Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
                creator.path = "Podcast30766/podcast_playlist_49";
                final Playlist.PlaylistExpander trackCreator = creator.withResources(this,
                        R.array.Podcast30766_track_files,
                        R.array.Podcast30766_track_titles,
                        R.array.Podcast30766_track_descriptions,
                        R.array.Podcast30766_track_types);
                trackCreator.expandMode = Playlist.ExpandMode.MANUAL;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                trackCreator.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                trackCreator.repeatMode = repeatMode;
                trackCreator.itemClassName = "com.solneria.paraninewsongs.Podcast30766_Episode";
                playlist = trackCreator.build();
                refreshList();
            }
        } else {
            // A load already in progress is not repeated; its result arrives through
            // PlaylistManagerReceiver once onStart registers it. Flags are recomputed only on a
            // fresh launch, and the spinner restarts if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast30766_track_types,
                        R.array.Podcast30766_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast30766_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * DIALOG_TRACKINFO is a dialog around an inflated info view whose text onPrepareDialog fills
     * before each showing. DIALOG_GETTING_TRACKINFO is an indeterminate progress dialog whose
     * cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACKINFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so a
                                // later recreation does not reopen it.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = builder.create();
            }
            break;
            case DIALOG_GETTING_TRACKINFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops and drops the fetch, forgets the item, and removes the
                        // dialog so the next showDialog creates it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }

                });
                dialog = progressDialog;
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the menu, keeps the share item only when shareMenuEnabled is set, and keeps the
     * refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is forced to always show as an action with the share icon.
        if (shareMenuEnabled) {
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
        // Keeps refreshItem when the refresh action is wanted and replays a spinner request made
        // before the menu existed. Otherwise it removes the item and nulls the reference.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload with the inflater and true, and returns
        // its result.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and clears the item and service references before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Toolbar actions. Every recognised id sets handled, except the repeat items when there is no
     * playlist; anything unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        // Opens the current episode only when the service plays this list and it has a current
        // index. Otherwise a no-current-track toast is shown and the click still counts as
        // handled.
        if (id == R.id.goto_current_track) {
            if ((playlist != null) && (audioService != null)) {
                final boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                if ((isServicePlaylist) && (currentIndex != -1)) {
                    Intent gotoTrack = new Intent(this, Podcast30766_Episode.class);
                    gotoTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    gotoTrack.putExtra("TRACK_INDEX", currentIndex);
                    Podcast30766_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(gotoTrack);
                    handled = true;
                }
            }
            if (!handled) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll position first, then starts a new expansion through
            // refreshPlaylist.
            savePlaybackState();
            refreshPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast30766");
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            // Share text is built from the first available source: the active service's
            // now-playing text plus its current item's URI, or the current list item, or a
            // listening-to line naming the app. Example: now-playing "Episode 5" gives the
            // listening-to text for "Episode 5", a space, then the URI.
            String shareText = new String("");
            if ((audioService != null) && (audioService.isActive())) {
                String showTitle = audioService.getNowPlayingText();
                if ((showTitle != null) && (showTitle.length() > 0) && (!showTitle.equals(getString(R.string.no_track)))) {
                    shareText += getString(R.string.listening_to, showTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareText += buildShareText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        }
        boolean result = (handled)
                || (super.onOptionsItemSelected(item));
        return result;
    }

    /**
     * Saves scroll position, playback state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For DIALOG_TRACKINFO it fills each section and hides those without text. For
     * DIALOG_GETTING_TRACKINFO it starts the info fetch suited to the item's type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO: {
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows a placeholder instead of a blank line.
                        textView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, status and description follow one pattern: with text,
                    // the heading, divider and text are made visible; without text, all three are
                    // set to GONE so no empty section remains.
                    if ((trackArtist != null)
                            && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null)
                            && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null)
                            && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null)
                            && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view is laid out, at
                                // which point the restored offset can apply.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACKINFO: {
                // Nothing to fetch, for example after a cancelled fetch. The progress dialog is
                // removed from a posted runnable so the removal runs after the current show
                // finishes.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }

                        });
                    }
                    break;
                }
                final AudioItem audioItem = trackInfoItem;
                // Live streams are fetched with Downloader unless the URI is the one that failed
                // last time; in that case empty info is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        final Downloader.DownloadListener listener = new Downloader.DownloadListener() {

                            @Override
                            public void onStatus(final String location,
                                                final int requestError) {
                                // A failed download records its location so isNewBadHtml rejects
                                // it next time, and the dialog still opens with the title alone.
                                lastBadHtml = location;
                                showTrackInfo(audioItem, null);
                            }

                            @Override
                            public void onResult(final DownloadResult result) {
                                // A success clears the failure memory so the URI is fetched
                                // normally again.
                                lastBadHtml = null;
                                showTrackInfo(audioItem, result);
                            }

                        };
                        final Downloader downloader = new Downloader(listener);
                        pendingTask = downloader;
                        downloader.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    // Non-stream items read file metadata. Assets go through AssetInfoTask with a
                    // file descriptor, other URIs through StreamInfoTask. Both report to the same
                    // listener.
                    trackInfoItem = audioItem;
                    final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {

                        @Override
                        public void onFileInfoLoadError(final IOException requestError) {
                            // A load error clears the fetch and, on the UI thread, shows the title
                            // with an HTTP error line and the item's description.
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                        String messageText = (audioItem.title
                                                + System.getProperty("line.separator") + System.getProperty("line.separator")
                                                + getString(R.string.metadata_status_http_error, requestError));
                                        trackTitle = messageText;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }

                                });
                            }
                        }

                        @Override
                        public void onFileInfoLoaded(final DownloadResult result) {
                            showTrackInfo(audioItem, result);
                        }

                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty. For
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String sourceUri = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null)
                                    && (!"".equals(folder))) {
                                sourceUri = folder + "/" + sourceUri;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(sourceUri);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                        String errorMessage = getString(R.string.error_loading_local_file);
                                        String messageText = audioItem.title + System.getProperty("line.separator")
                                                + System.getProperty("line.separator") + errorMessage;
                                        trackTitle = messageText;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }

                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            break;
        }
    }

    /**
     * Go-to-current-track stays visible only while the service plays this list and that list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean gotoEnabled = false;
            if ((playlist != null)
                    && (audioService != null)) {
                final boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                gotoEnabled = (isServicePlaylist)
                        && (currentIndex != -1);
            }
            item.setVisible(gotoEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the set-as group ids that setRingtoneWithPermission passed. A grant runs
     * setAsRingtone for the stored row. Any result, granted or not, clears the pending group and
     * row.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case GROUPID_SET_AS_RINGTONE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUPID_SET_AS_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUPID_SET_AS_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Expandable playlists are checked again on return. An EXPANDED status triggers a new
     * expansion, and a SAVED status reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Podcast30766_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
     * Flags that a configuration-change retain was requested before deferring to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Writes the bundle that onCreate reads. The dialog's scroll offset is captured only while the
     * dialog is showing; otherwise the last stored value is written as-is.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACKINFO, trackInfoItem);
        }
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACKINFO, showingTrackInfo);
        if ((showingTrackInfo)
                && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVED_TRACKINFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACKINFO_TITLE, trackTitle);
        outState.putString(SAVED_TRACKINFO_ALBUM, trackAlbum);
        outState.putString(SAVED_TRACKINFO_ARTIST, trackArtist);
        outState.putString(SAVED_TRACKINFO_YEAR, trackYear);
        outState.putString(SAVED_TRACKINFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_TRACKINFO_DESCRIPTION, trackDescription);
        outState.putBoolean(SAVED_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four local receivers. Each step is guarded so repeated
     * onStart calls without an onStop in between do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The request flag is set before binding, so playTrack does not issue a second bind while
        // the connection is pending.
        if ((!audioServiceBound)
                && (!audioServiceBindRequested)) {
            audioServiceBindRequested = true;
            final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so unbinding in onStop does not by itself
        // end it. If it is already bound, the shared and per-activity cache files are reselected
        // instead.
        if ((!audioCacheBound)
                && (!audioCacheStarted)) {
            audioCacheStarted = true;
            final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((audioCacheBound)
                && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30766_cache.dat");
        }
        // Receivers are created and registered only while null. onStop unregisters and nulls them,
        // so each stop and start pair registers exactly once.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Releases everything onStart acquired. The playlist is saved first, the reconcile task
     * cancelled, both services unbound and all receivers unregistered. The cache is saved while
     * audioCacheService is still set, since the unbind step nulls it.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped when the manager is already saving, so two saves of the same file
        // are not queued.
        if ((playlistExpandable) && (!Podcast30766_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        if ((audioServiceBound) || (audioServiceBindRequested)) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if ((audioCacheBound) || (audioCacheStarted)) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * A swatch color of -1 is ignored and the previous toolbar color kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
                                        final int mutedColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only with a cache service and a non-empty name whose resolved path exists on disk. Null
     * or empty names count as not cached.
     */
    private boolean isFileCached(final AudioCacheService audioCacheService, final String path) {
        boolean result = false;
        if (audioCacheService != null) {
            if ((path != null)
                    && (path.length() > 0)) {
                final File cacheFile = new File(audioCacheService.getFilePath(path));
                result = (cacheFile.exists());
            }
        }
        return result;
    }

    @Override
    public final void onEpisodeClick(int itemIndex) {
        openEpisode(itemIndex);
    }

    /**
     * Applies the mode to the service and the playlist, persists it with a synchronous commit so
     * getRepeatMode sees it at once, and shows msg in the shared toast. A null or empty msg shows
     * nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences savedPreferences = getSharedPreferences(SAVED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedPreferences != null) {
            final SharedPreferences.Editor savedPreferencesEditor = savedPreferences.edit();
            if (savedPreferencesEditor != null) {
                savedPreferencesEditor.putString(PREF_REPEAT_MODE, mode.name());
                savedPreferencesEditor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            if ((msg != null) && (msg.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Changes only the playlist's mode and does not persist it. getShuffleMode reads it back from
     * the playlist when the next one is built.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * The mode setRepeatMode stored under REPEAT_MODE, or OFF until one is chosen.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // name.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(SAVED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * True for any non-null location other than the last failed one. With lastBadHtml null, every
     * non-null URI counts as new; a null location never does.
     */
    private boolean isNewBadHtml(final String location) {
        boolean result = ((location != null) && (!location.equals(lastBadHtml)));
        return result;
    }

    /**
     * Clears the pending fetch and, on the UI thread, replaces the progress dialog with the info
     * dialog. The fields onPrepareDialog reads are filled from the item and, when present, from
     * the download result.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    final String newLine = System.getProperty("line.separator");
                    String messageText;
                    String infoText = "";
                    // A null result, or one that is == to DownloadResult.empty(), shows only the
                    // item title and no listener statistics.
                    if ((result == null) || (result == DownloadResult.empty())) {
                        messageText = audioItem.title;
                    } else {
                        String title = "";
                        if (result.getSongTitle().length() > 0) {
                            title = audioItem.title + newLine + newLine + result.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        messageText = title;
                        // A non-zero status picks the online label. The listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        infoText = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);

                    }
                    trackTitle = messageText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = infoText;
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                }

            });
        }
    }

    /**
     * Shows a message with OK and Cancel buttons wired to the given click listener, plus a cancel
     * listener for back-press dismissal.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener okListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        Dialog rationaleDialog = builder.create();
        rationaleDialog.show();
    }

    /**
     * Records the pending action, then explains why write-settings access is needed. OK opens the
     * system screen for request code 50, which onActivityResult handles; any other button or a
     * cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(final int group,
                                                final int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        DialogInterface.OnClickListener requestOnClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog,
                                final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this application
                        // specifically.
                        request.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                        startActivityForResult(request, 50);
                        break;
                    }
                    default: {
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }

        };
        DialogInterface.OnCancelListener requestOnCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }

        };
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                requestOnClick,
                requestOnCancel);
    }

    /**
     * Write-settings access is requested at runtime only from API 23 on; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second permission step for ringtones: storage write access. If it is granted, the matching
     * sound type is set and the pending action cleared at once. If not, a rationale or a direct
     * request follows and onRequestPermissionsResult finishes the action.
     */
    private void setRingtoneWithPermission(final int group,
                                           final int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast30766.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener rationaleOnClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // The pending group doubles as the request code, so the result
                                // callback knows which sound type to set.
                                ActivityCompat.requestPermissions(Podcast30766.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            }
                            default: {
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }

                };
                final DialogInterface.OnCancelListener rationaleOnCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }

                };
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        rationaleOnClick,
                        rationaleOnCancel);
            } else {
                ActivityCompat.requestPermissions(Podcast30766.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            switch (group) {
                case GROUPID_SET_AS_RINGTONE: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUPID_SET_AS_NOTIFICATION: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUPID_SET_AS_ALARM: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing duration as its maximum
     * age in milliseconds. The outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long duration) {
        final Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast30766_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30766_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * Places the current playlist in the manager's static slot before starting the SAVE action,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast30766_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30766_playlist.json");
        Podcast30766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, date) URI" from whichever metadata is present. For example,
     * title "Intro" with artist "Band" and no album or date gives "Intro (Band)" plus a space and
     * the URI. A missing title yields the URI alone. The result is always wrapped in the
     * listening-to string.
     */
    private String buildShareText(final AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            if ((audioItem.title) != null && (audioItem.title.length() > 0)) {
                String trackTitle = audioItem.title;
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.date;
                boolean hasTrackAlbum = ((trackAlbum) != null) && (trackAlbum.length() > 0);
                boolean hasTrackArtist = ((trackArtist) != null) && (trackArtist.length() > 0);
                boolean hasTrackYear = ((trackYear) != null) && (trackYear.length() > 0);
                if ((hasTrackAlbum)
                        || (hasTrackArtist)
                        || (hasTrackYear)) {
                    String songTitle = "";
                    songTitle += trackTitle + " (";
                    if (hasTrackAlbum) {
                        songTitle += trackAlbum;
                        if (hasTrackArtist) {
                            songTitle += ", " + trackArtist;
                        }
                        if (hasTrackYear) {
                            // The date string is parsed and formatted as an abbreviated date by
                            // DateUtils.
                            Date yearDate = DateParser.parse(trackYear);
                            songTitle += ", "
                                    + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasTrackArtist) {
                        songTitle += trackArtist;
                        if (hasTrackYear) {
                            Date yearDate = DateParser.parse(trackYear);
                            songTitle += ", "
                                    + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasTrackYear) {
                            Date yearDate = DateParser.parse(trackYear);
                            songTitle += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    songTitle += ")";
                    trackTitle = songTitle;
                }
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += audioItem.uri;
                shareText = trackTitle;
            } else {
                String trackUrl = "";
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    trackUrl = audioItem.uri;
                }
                shareText += trackUrl;
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Hands a newly delivered playlist to the service while keeping playback continuity. If the
     * service holds a different playlist, the method returns without touching it. If it holds the
     * same playlist id, the new list takes over the current index and playback state. A service
     * without a playlist simply receives the new one.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches((Object) playlist)) {
                        if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                            int serviceIndex = servicePlaylist.getCurrentIndex();
                            int newIndex = -1;
                            // The service's index is trusted only if the item there matches its
                            // current item. Otherwise the current item is looked up in the new
                            // list, first as an item and then by URI; -1 leaves the index
                            // unchanged.
                            if ((serviceIndex == -1)
                                    || (!AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))) {

                                final AudioItem audioItem = audioService.getCurrentItem();
                                if (audioItem != null) {
                                    newIndex = newPlaylist.indexOf(audioItem);
                                    if (newIndex == -1) {
                                        newIndex = newPlaylist.indexOfUri(audioItem.uri);
                                    }
                                }
                            } else {
                                newIndex = serviceIndex;
                            }
                            if (newPlaylist.isValidIndex(newIndex)) {
                                newPlaylist.setCurrentIndex(newIndex);
                            }
                        } else {
                            return;
                        }
                    }
                    // The playback state is copied so the adapter shows the play indicator on the
                    // right row.
                    newPlaylist.state = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Shuffle mode comes from the current playlist, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Starts an expansion. The manager's slot is seeded with an empty playlist built with the same
     * settings as onCreate, and the EXPAND request carries the resource array ids, the file name
     * and save-after-expanding. The spinner runs until PlaylistManagerReceiver stops it.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30766.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast30766_PlaylistManager.class);
        final Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.path = "Podcast30766/podcast_playlist_49";
        creator.expandMode = Playlist.ExpandMode.MANUAL;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        creator.shuffleMode = shuffleMode;
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        creator.repeatMode = repeatMode;
        creator.itemClassName = "com.solneria.paraninewsongs.Podcast30766_Episode";
        final Playlist emptyPlaylist = creator.build();
        Podcast30766_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30766_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30766_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30766_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30766_track_types);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30766_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing one the new playlist and
     * cache, then restores the scroll position. Pending auto-play starts only when the service is
     * stopped, or paused on another playlist, so an ongoing session is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PodcastListAdapter adapter = new PodcastListAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast30766);
            recyclerView.setAdapter(adapter);
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if ((playlist != null)
                && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistService = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isPlaylistService))) {
                    playTrack(autoPlayTrack);
                }
                // The launch-requested track is cleared even when playback was not started, so a
                // later refresh does not act on it.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlaylistService = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isPlaylistService))) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A device without a TelephonyManager counts as having telephony. Otherwise PHONE_TYPE_NONE
     * marks a device without a phone radio.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Looks the time label up only while the cached reference is null.
     */
    private void setTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Updates the seek bar and time label from the service's position and reposts itself every
     * 1000 ms while the service is playing. A position of -1 displays "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * True only in the MEDIA_MOUNTED state; read-only and removed media count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(storageState);
        return result;
    }

    /**
     * Scrolls to the row index savePlaybackState stored, or the top when none was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, and with a playlist its playback state name and current
     * index, in one synchronous commit. A list with no fully visible row returns -1, which is
     * stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == -1) {
                itemPosition = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt(PREF_LIST_INDEX, itemPosition);
                    if (playlist != null) {
                        final String stateName = playlist.state.name();
                        preferencesEditor.putString(PREF_PLAYER_STATE, stateName);
                        final int trackIndex = playlist.getCurrentIndex();
                        preferencesEditor.putInt(PREF_CURRENT_TRACK, trackIndex);
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. Without the item,
     * startProgressWhenReady is set so onCreateOptionsMenu replays the request.
     */
    private void startProgress() {
        boolean remaining = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            remaining = false;
        }
        startProgressWhenReady = remaining;
    }

    /**
     * Collapses the spinner if the item exists and always drops any replay request.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private static String getAnalyticsEventName() {
        // Produces "podcast_event".
        String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }
}
