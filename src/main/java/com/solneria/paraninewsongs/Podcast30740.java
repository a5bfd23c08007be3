/*
 * Shows one podcast's episodes in a RecyclerView and lets the user play, download, rewind, delete,
 * share or set them as ringtones, while AudioService plays audio and AudioCacheService keeps
 * downloads. The episode list either comes straight from resource arrays or is loaded, expanded
 * and saved by Podcast30740_PlaylistManager. That manager hands the built Playlist back through
 * its static setLoadedPlaylist and getLoadedPlaylist and reports progress by local broadcast.
 * onStart binds both services and registers four local receivers, and onStop saves the list,
 * unbinds and unregisters them. Context-menu entries carry an action as their group id and the row
 * position as their item id, and CacheSyncTask rewrites per-item cache states whenever a service
 * connects or a cache file loads.
 */
package com.solneria.paraninewsongs;

import android.Manifest;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Registers itself as the adapter's row-click and context-menu listener, so updateAdapter passes
 * this activity three times into the PodcastListAdapter constructor.
 */
public class Podcast30740 extends AndromoActivity implements View.OnClickListener,
        PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance; while it is false, populateContextMenu leaves out
     * the download-and-play (11) and download (12) entries for streamable rows.
     */
    private static boolean downloadEnabled;

    //Activity State
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();
    /**
     * Starts at -1 and is filled in onCreate from AppUtils.getThemeColor; the share code later
     * hands it to AppUtils.getAppName to build the fallback message.
     */
    int appIconId = -1;
    /**
     * The ringtone request code (1, 2 or 3) waiting on a permission, or -1 when nothing waits. It
     * and pendingTrackIndex are set and reset together, and onActivityResult and
     * onRequestPermissionsResult resume the request from them after the user returns from a
     * permission screen.
     */
    private int pendingRequestCode = -1;
    /**
     * List position the waiting ringtone request applies to, or -1; onRequestPermissionsResult
     * passes it to setAsRingtone.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences.getDefaultPlayMode at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set just before bindService so a later onStart before onServiceConnected does not bind
     * again; onStop unbinds when either this flag or serviceBound is set, then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Cache-service counterpart of serviceBindRequested: set before the start-and-bind in onStart,
     * cleared in onStop after unbinding.
     */
    private boolean cacheServiceBindRequested;
    /**
     * True once cacheServiceConnection connects; cleared on disconnect and in onStop, where
     * audioCacheService is also set to null.
     */
    private boolean cacheServiceBound;
    /**
     * Created on the first setRepeatMode message and then reused, so a new repeat-mode message
     * replaces the text of the same toast instead of queuing another.
     */
    private Toast toast = null;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private int defaultFlagsX = -536870913;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private int defaultFlagsY = -536870913;
    /**
     * Last text put in the track_title view by setStatusText; saved under StatusText and pushed
     * back into the view in onCreate after recreation.
     */
    private String statusText;
    //Context Menu
    private boolean ringtoneAllowed = false;
    /**
     * notificationAllowed, alarmAllowed and shareAllowed, with ringtoneAllowed above, gate
     * context-menu groups 2, 3, 4 and 1 in onContextItemSelected; shareAllowed also decides
     * whether populateContextMenu adds the share entry. All start false.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareVisible = false;
    /**
     * Visibility the next blinkTimer tick applies to the current-time view; the tick flips it
     * afterwards, so the view alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Built while the activity is constructed, so it posts to the main thread's looper; task
     * callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    //Orientation
    private int screenRotation = -1;
    //Options Menu
    private MenuItem refreshMenuItem;
    /**
     * Records that startRefreshAnimation ran before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation then, and the flag survives recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and saved under
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    //Track Info
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) should show; showTrackInfo sets it, the dialog's OK
     * and cancel clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's ScrollView, read in onSaveInstanceState and reapplied by
     * onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog, where a null or
     * empty value hides that section, and saved in the instance state under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. onPrepareDialog
     * reads it to start the fetch, showTrackInfo and cancel clear it, and a restored non-null
     * value makes onCreate ask for a playlist load with a max age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch; cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Output kept from a status download that ended with code -3 or -1; isNewBadHtml compares a
     * live-stream URI with it and the download is skipped when they are equal. Being volatile, a
     * write made on another thread is seen by later reads; it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    //Playlist and Audio
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlast
     * the binding between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * Set in cacheServiceConnection and set to null in onStop once unbound.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSource cacheData;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Read by progressUpdater and the POSITION_CHANGED broadcast and set to null in onStop; both
     * readers check it for null first.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * The single running CacheSyncTask; each place that starts one cancels the previous task
     * first, and onStop cancels and clears it.
     */
    private CacheSyncTask refreshTask;
    /**
     * Whether the list is built by the playlist manager rather than straight from resources; it
     * decides save-on-stop, reload-on-restart and whether the refresh item appears.
     */
    private boolean playlistExpandable;
    /**
     * Position to start once both the list and the service are ready, or -1. It comes from the
     * AutoPlayTrack extra on a fresh start or from the saved state, and is reset to -1 once
     * consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start when no autoPlayTrack is set; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * Last swatch colour reported by onToolbarSwatchReady other than -1.
     */
    private int toolbarSwatchColor;
    // Change Config
    private boolean configurationChanging;
    // List
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollState and restoreScrollPosition to keep the first visible row across
     * visits.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Connection to AudioService: on connect it shares this list with the service, refreshes cache
     * states and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder comes from AudioService in this process, so it can be cast and the
            // service object reached directly.
            final ServiceBinder binder = (ServiceBinder) service;

            // The service is read through serviceReference.get(), and the block below checks the
            // result for null before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();

                // A service with no list, or an empty one, simply takes this list and becomes
                // active.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // When the service already plays this same list, its instance replaces the
                    // local one so the current index and state shown match playback, and the
                    // adapter is switched to it too. A service playing another list is left alone.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        audioService.playerType = 2;
                        audioService.setActive(true);

                        final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            ((PodcastListAdapter) listAdapter).setPlaylist(serviceList);
                        }
                    }
                }

                // Cache states depend on what the service plays, so a fresh CacheSyncTask replaces
                // any running one now that the service is known.
                if (refreshTask != null) {
                    refreshTask.cancel(true);
                }
                refreshTask = new CacheSyncTask();
                if (refreshTask != null) {
                    refreshTask.execute();
                }

                // A pending auto-play is honoured once, now that the service can play;
                // autoPlayTrack takes priority over autoPlayFirst, and both are cleared after the
                // call.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: sets up the cache files, gives the adapter its cache source
     * and reruns CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheServiceBound = true;
            // Points the service at audio_cache.dat, then calls mergeAndDeleteCache with this
            // list's Podcast30740_cache.dat; onStart repeats the pair when the service is already
            // bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30740_cache.dat");

            // If the audio service already plays this list, it is marked active again.
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads download states from the cache service, so rows can show them only
            // once it is bound.
            final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

            if (listAdapter != null) {
                ((PodcastListAdapter) listAdapter).setCacheSource(audioCacheService);
            }

            // A new CacheSyncTask replaces any running one, since cache states are now readable.
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            refreshTask = new CacheSyncTask();
            if (refreshTask != null) {
                refreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheData = null;

            // The adapter loses its cache source so rows stop reading states from the disconnected
            // service.
            final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

            if (listAdapter != null) {
                ((PodcastListAdapter) listAdapter).setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Each tick shows or hides the current-time view according to blinkOn, then flips it; with
     * blinkOn false the first tick hides the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position and reschedules itself one
     * second later only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // For -1 the text reads 0:00 instead of a formatted time, while -1 is still
                    // handed to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a PendingIntent for AudioService under the caller's request code;
     * group 11 of onContextItemSelected hands it to the cache service to run once a download
     * completes.
     */
    static PendingIntent buildServicePendingIntent(final Context context,
                                                   final Playlist playlist,
                                                   final int trackIndex,
                                                   final String title,
                                                   final int requestCode) {
        final Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        final PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);

        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
     * there is a list, the manager's action prefix and an optional title. It also nests a
     * PendingIntent that loads Podcast30740_playlist.json through the playlist manager, under the
     * PLAYLIST_LOAD_INTENT extra.
     */
    private static Intent buildPlayIntent(final Context context,
                                          final Playlist playlist,
                                          final int trackIndex,
                                          final String title) {
        final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast30740_PlaylistManager.getActionPrefix());

        // The title extra is added only when the title is non-null and non-empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }

        final Intent loadIntent = Podcast30740_PlaylistManager.createLoadIntent(context, "Podcast30740_playlist.json");

        // Each call takes a fresh request code because PendingIntents whose intents differ only in
        // extras are matched as the same one; a new code keeps this load intent from matching an
        // earlier one.
        final int requestCode = RequestCodes.next();
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);

        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Worked example: "Podcast".toLowerCase() gives "podcast", so the result is "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Opens the episode screen for the tapped row. The list is published to the playlist manager
     * with setLoadedPlaylist first, the intent carries TRACK_INDEX and FLAG_ACTIVITY_CLEAR_TOP,
     * and the launch goes through AdManager.showInterstitial with an AdLoadAction wrapping it.
     * Negative positions are ignored.
     */
    @Override
    public final void onEpisodeClick(final int position) {
        if (position < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast30740_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30740_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoadAction action = new AdLoadAction(this, intent);

        AdManager.showInterstitial(this, action);
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action onContextItemSelected
     * runs (11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 4 share) and its item id is the row position. A missing list or a
     * position outside it leaves the menu empty.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null)
                && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            // A null item gets the generic context-menu title instead of its own.
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every playback and download entry needs the cache service; without it only the share
            // entry can appear.
            if (audioCacheService != null) {
                // A row counts as streamable when its item is remote, not a local file and has no
                // cache entry yet; every other row, including a null item, takes the second
                // branch.
                final boolean streamable = item != null
                        && item.isRemote()
                        && !item.isLocalFile()
                        && (!audioCacheService.hasCacheEntry(item.uri));

                if (streamable) {
                    if (downloadEnabled) {
                        final CacheItem.CacheState downloadState = audioCacheService.getItemStatus(item.uri);
                        // Downloading is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        final boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;

                        if (canDownload) {
                            // Download-and-play is also withheld while the item streams, though
                            // plain download (12) is still offered.
                            if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(
                                        11,
                                        position,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play
                                        );
                            }

                            menu.add(
                                    12,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download
                                    );
                        }
                    }

                    // Cancel appears only while a download is under way.
                    if (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(
                                13,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download
                                );
                    }

                    final CacheItem.CacheState streamState = audioCacheService.getItemStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;

                    if (canStream) {
                        menu.add(
                                14,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stream
                                );
                    }

                    // A row is active when the service plays this very list and the row is that
                    // list's current index.
                    final boolean audioActive = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (audioActive && audioService.isPlaying()) {
                        menu.add(
                                16,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause
                                );
                    }

                    // Stop needs the active row to be playing or paused, and rewind inside that
                    // case needs a position above zero.
                    if (audioActive
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                17,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop
                                );

                        if ((audioService != null)
                                && (audioService.getPosition() > 0)) {
                            menu.add(
                                    18,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind
                                    );
                        }
                    } else if (audioCacheService.getCachedSize(item.uri) > 0) {
                        // For a row that is not active, or active but neither playing nor paused,
                        // rewind appears when getCachedSize is above zero; playTrack sends the
                        // same value as the start position.
                        menu.add(
                                18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                                );
                    }
                } else {
                    // For cached or local rows the playback state comes from playlist.state rather
                    // than from the service.
                    final boolean audioActive = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    final AudioService.PlaybackState state = playlist.state;

                    // Play appears unless this row is the active one and its list is in the
                    // Playing state.
                    if (!audioActive
                            || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(
                                15,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_play
                                );
                    }

                    if (audioActive) {
                        // Pause covers Preparing as well as Playing; stop below appears in any
                        // state but Stopped.
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(
                                    16,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause
                                    );
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    17,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop
                                    );
                        }

                        if ((audioService != null)
                                && (audioService.getPosition() > 0)) {
                            menu.add(
                                    18,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind
                                    );
                        }
                    } else if ((item != null) && (audioCacheService.getCachedSize(item.uri) > 0)) {
                        menu.add(
                                18,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                                );
                    }

                    // Delete appears whenever the cache holds an entry for the item.
                    if ((item != null)
                            && audioCacheService.hasCacheEntry(item.uri)) {
                        menu.add(
                                19,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_delete
                                );
                    }
                }
            }

            // Share is added independently of the cache service, so it is the one entry a row can
            // have before that service binds.
            if (shareAllowed) {
                menu
                        .add(
                                4,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_share
                                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30740_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the app can now write settings, the saved ringtone request continues through
     * handleRingtoneSave; otherwise the saved request is dropped. Every result still reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingTrackIndex != -1)) {
                    handleRingtoneSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id: play, pause, stop, previous, next, shuffle and
     * repeat.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Play hands this list to the service first, then sends the service's play action
                // for the list's current index, or 0 when there is no list; without a service
                // reference nothing happens.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30740");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track itself; otherwise only the
                // local cursor moves and the rows redraw, and with no list a toast says so.
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the
                // current mode counts as OFF, so the first tap picks ONE_TRACK.
                final Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs the action named by the entry's group id on the row whose position is the item id.
     * Handled groups return true; an unknown group or an invalid position goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();

        if (position != AdapterView.INVALID_POSITION) {
            final int groupId = item.getGroupId();

            // Group 6 opens the track info dialog
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the info fetch.
                        pendingAudioItem = audioItem;

                        showDialog(3);
                    }
                }
            } else {
                switch (groupId) {
                    // Ringtone, notification and alarm (groups 1 to 3) run only when their flag
                    // allows. With write-settings access the request goes straight to
                    // handleRingtoneSave; otherwise requestWriteSettingsPermission asks first,
                    // using the group number as request code and remembering the position.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                final int ringtoneType = 1;

                                handleRingtoneSave(ringtoneType, position);
                            } else {
                                final int requestCode = 1;

                                requestWriteSettingsPermission(requestCode, position);
                            }
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                final int ringtoneType = 2;

                                handleRingtoneSave(ringtoneType, position);
                            } else {
                                final int requestCode = 2;

                                requestWriteSettingsPermission(requestCode, position);
                            }
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                final int ringtoneType = 3;

                                handleRingtoneSave(ringtoneType, position);
                            } else {
                                final int requestCode = 3;

                                requestWriteSettingsPermission(requestCode, position);
                            }
                        }
                        break;

                    // Share sends the item's label as plain text; a null item or a missing list
                    // shows an error toast and nothing is started.
                    case 4: {
                        if (shareAllowed) {
                            Intent intent = null;

                            if (playlist != null) {
                                final AudioItem audioItem = playlist.getItem(position);

                                if (audioItem != null) {
                                    String msg = buildTrackLabel(audioItem);

                                    // A zero-length label falls back to the listening_to text
                                    // built around the app name.
                                    if (msg.length() == 0) {
                                        msg = getString(R.string.listening_to, AppUtils.getAppName(this, appIconId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, msg);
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

                    // Download and play: for a remote item that is not a live stream, a completion
                    // PendingIntent that replays this track is built and handed to the cache
                    // service. When that service is not bound, the same request goes out as a
                    // DOWNLOAD intent with AUTOPLAY true and the completion intent attached.
                    case 11: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);

                            if ((audioItem != null)
                                    && audioItem.isRemote()
                                    && !audioItem.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final PendingIntent completionIntent = buildServicePendingIntent(this, playlist, position, audioItem.title, requestCode);

                                // A null completion intent shows the audio-service error toast
                                // instead of starting anything.
                                if (completionIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, completionIntent);
                                    } else {
                                        final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                        intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", completionIntent);

                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast30740");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Plain download: the same item checks as group 11, with AUTOPLAY false when
                    // the cache service has to be started by intent.
                    case 12: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);

                            if ((audioItem != null)
                                    && audioItem.isRemote()
                                    && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);

                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            }
                        }
                        break;
                    }

                    // Cancel works only through a bound cache service.
                    case 13:
                        if ((playlist != null)
                                && (audioCacheService != null)) {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case 14:
                    // Stream (14) and play (15) both start the row through playTrack and log a
                    // Play event.
                    case 15: {
                        playTrack(position);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast30740");
                        break;
                    }

                    // Pause acts only on the row the service is playing from this list; the
                    // service is marked active with player type 2 before the pause action is sent.
                    case 16: {
                        if ((audioService != null)
                                && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                        break;
                    }

                    // Stop has the same guard as pause and sends the stop action instead.
                    case 17: {
                        if ((audioService != null)
                                && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }

                        break;
                    }

                    // Rewind needs a service and a list. On the service's current row it seeks to
                    // 0 and clears stored progress; on any other row it only clears stored
                    // progress, which needs the cache service. Rows redraw when either happened.
                    case 18: {
                        boolean currentItem = false;

                        if ((audioService != null)
                                && (playlist != null)) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }

                                currentItem = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);

                                currentItem = true;
                            }

                            if (currentItem) {
                                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                                if (listAdapter != null) {
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    // Delete goes to the bound cache service, or as a DELETE intent that starts
                    // it.
                    case 19:
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);

                                    startService(intent);
                                } else {
                                    audioCacheService.deleteFile(audioItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list view, restores saved state, then either asks the playlist manager for the
     * list or builds it from resources, and finally routes volume keys to music, loads the banner
     * and records the display rotation.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30740_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            appIconId = AppUtils.getThemeColor(this);
        }

        boolean isScrapingRequired = false;

        // The keys read here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending info fetch sets isScrapingRequired, which below asks for a load with a max
            // age of 0.
            if (this.pendingAudioItem != null) {
                isScrapingRequired = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status is pushed back into the track_title view at once.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // A value of -1 means no track was requested. A recreated screen keeps its own request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // When the playlist manager is not already loading or expanding, the list source is
        // decided here; otherwise no new manager work starts and the screen waits for its
        // broadcasts.
        if (!Podcast30740_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30740_track_types, R.array.Podcast30740_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true; // use Option refresh menu item

                // 86,400,000 ms is 24 hours, the maximum age passed to LOAD; while a track-info
                // dialog or fetch is being restored it drops to 0.
                long maxAgeMillis = 86400000L;

                if (this.showingTrackInfo || isScrapingRequired) {
                    maxAgeMillis = 0L;
                }

                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A non-expandable list is built at once from the resource arrays, in MANUAL
                // expand mode with repeat OFF and the current shuffle mode, and shown without
                // waiting on any service.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30740/podcast_playlist_23";

                final Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Podcast30740_track_files,
                        R.array.Podcast30740_track_titles,
                        R.array.Podcast30740_track_descriptions,
                        R.array.Podcast30740_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.solneria.paraninewsongs.Podcast30740_Episode";

                this.playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // On a fresh start with the manager busy, the expandable flag is still worked out so
            // the refresh item can show; a recreated screen keeps its restored flags. A running
            // expansion restarts the refresh animation, deferred through progressPending until the
            // menu exists.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30740_track_types, R.array.Podcast30740_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Podcast30740_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get default screen rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Keeps the default display's rotation in screenRotation; a null display leaves it at -1.
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs: 2 shows the track-info view and 3 is the indeterminate progress
     * shown while that info loads; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated screen
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the running fetch, forgets the item and removes the
                        // dialog so the next showDialog(3) builds a fresh one; with no task
                        // running the dialog simply closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);

                            currentTask = null;

                            pendingAudioItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * Inflates the options menu, keeps share as a toolbar icon only when shareVisible is set and
     * keeps refresh only when refreshNeeded is set. refreshMenuItem is captured here, which is
     * what lets startRefreshAnimation work, and a deferred animation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem menuItem = menu.findItem(R.id.share);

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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A delayed ad load also reloads the banner in contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);

            currentTask = null;
        }

        this.pendingAudioItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items handled here return true, anything else falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Opens the episode screen for the current track when the service plays this list and
            // it has a current index; otherwise a toast says there is none. The item counts as
            // handled either way.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    final boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentIndex = playlist.getCurrentIndex();

                    if (playingList && (currentIndex != -1)) {
                        final Intent intent = new Intent(this, Podcast30740_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast30740_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);

                        result = true;
                    }
                }

                if (!result) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    result = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can return to it once the
                // expanded list arrives.
                saveScrollState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast30740");

                result = true;
                break;

            // The menu variants set shuffle and repeat without a toast and count as handled only
            // when a list exists.
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
                break;

            // While the service is active, the text is listening_to around the now-playing title,
            // unless that is empty or equals no_track, then a space and the current item's URI:
            // title X and URI u give the listening_to text for X followed by " u", and no title
            // gives just u. Otherwise the current item's label is used, and empty text falls back
            // to the app name.
            case R.id.share: {
                String msg = "";

                if ((audioService != null) && audioService.isActive()) {
                    final String title = audioService.getNowPlayingText();

                    if ((title != null)
                            && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += audioItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appIconId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                result = true;
                break;
            }

            // Stop counts as handled even without a service, in which case nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                result = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));

                result = true;
                break;

        }
        return (result || super.onOptionsItemSelected(item));
    }

    //Pause
    @Override
    public void onPause() {
        // Saves the list's scroll position on every pause and clears configurationChanging, which
        // onRetainCustomNonConfigurationInstance sets.
        super.onPause();

        this.saveScrollState();

        this.configurationChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * info fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filling happens only while showingTrackInfo is set and the view exists.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows track_has_no_title instead.
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    // Each section below follows one rule: a non-empty value shows its heading,
                    // divider line and text, and a null or empty value hides all three with GONE
                    // so no blank space remains.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch that dialog 3 waits for: a status download for live streams, asset
            // info for bundled files and stream info otherwise; with no pending item the dialog is
            // removed.
            case 3:
                if (pendingAudioItem != null) {
                    // For a live stream, status is fetched only when isNewBadHtml(uri) is true,
                    // that is when the URI is non-null and differs from lastBadHtml. Otherwise the
                    // dialog opens straight away with DownloadResult.empty(), which showTrackInfo
                    // treats like having no server data.
                    if (pendingAudioItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingAudioItem.uri)) {
                            final AudioItem audioItem = pendingAudioItem;

                            this.pendingAudioItem = audioItem;

                            // onResult passes the downloaded result on; onStatus clears the task
                            // and shows the item with a null result, so no server data appears.
                            final Downloader.DownloadListener receiver = new Downloader.DownloadListener() {

                                @Override
                                public final void onResult(final DownloadResult result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public final void onStatus(final String output, final int responseCode) {
                                    currentTask = null;
                                    // Keep the output for the error codes -3 and -1 (as TrackDownloadListener.2 does).
                                    if (responseCode == -3 || responseCode == -1) {
                                        lastBadHtml = output;
                                    }

                                    showTrackInfo(audioItem, null);
                                }
                            };

                            // The task is kept in currentTask so cancelling dialog 3 or destroying
                            // the activity can stop it.
                            final Downloader task = new Downloader(receiver);

                            this.currentTask = task;

                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(pendingAudioItem, DownloadResult.empty());
                        }

                        break;
                    }

                    final AudioItem audioItem = pendingAudioItem;

                    this.pendingAudioItem = audioItem;

                    // Both callbacks call showTrackInfo with a null result, so a file's dialog
                    // lists its title and description without server data; the error path also
                    // clears currentTask first.
                    final StreamInfoTask.Listener receiver = new StreamInfoTask.Listener() {
                        @Override
                        public final void onFileInfoLoaded(final DownloadResult result) {
                            showTrackInfo(audioItem, null);
                        }

                        @Override
                        public final void onFileInfoLoadError(final IOException e) {
                            currentTask = null;

                            showTrackInfo(audioItem, null);
                        }
                    };

                    // Assets are opened relative to the list's folder when it has one: folder a
                    // and URI b.mp3 give the asset path a/b.mp3.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(receiver);

                        this.currentTask = task;

                        try {
                            String assetPath = audioItem.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            final AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            currentTask = null;
                            pendingAudioItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }

                        break;
                    }

                    // Any other item is treated as a stream and its URI handed to StreamInfoTask.
                    final StreamInfoTask task = new StreamInfoTask(receiver);

                    this.currentTask = task;

                    task.execute(new String[]{audioItem.uri});
                } else {
                    // With no pending item the progress dialog is removed by a posted runnable, so
                    // removal happens after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Shows goto_current_track only when the service plays this list and the list has a current
     * index, the same test the item's handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean hasCurrentTrack = false;

            if ((this.playlist != null) && (this.audioService != null)) {
                final boolean playingList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();

                if (playingList && (currentIndex != -1)) {
                    hasCurrentTrack = true;
                }
            }

            item.setVisible(hasCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleRingtoneSave's storage-permission request; a grant sets the
     * sound with types 1, 2 and 4 in that order. The pending request is cleared afterwards in
     * every case, including a denial or another code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    final int ringtoneType = 1;

                    setAsRingtone(this.pendingTrackIndex, ringtoneType);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    final int ringtoneType = 2;

                    setAsRingtone(this.pendingTrackIndex, ringtoneType);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    final int ringtoneType = 4;

                    setAsRingtone(this.pendingTrackIndex, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For manager-built lists, resumes ads and checks the manager's saved status: an EXPANDED list
     * is expanded again and a SAVED one is reloaded if older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Podcast30740_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info state, flags and auto-play request under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is in progress, so its presence on restore
        // means the fetch must be restarted.
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read live from the dialog only while it shows; otherwise nothing is
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        outState.putString("StatusText", this.statusText);
    }

    //Start
    @Override
    public void onStart() {
        // Binds the two services and registers the four local receivers; a bind or registration
        // already in place is not repeated.
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // The START intent binds with BIND_AUTO_CREATE, so the service is created if
                // needed and lives at least while bound.
                final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            if (!cacheServiceBindRequested) {
                cacheServiceBindRequested = true;

                // The cache service is started as well as bound, so it keeps running after onStop
                // unbinds; BIND_NOT_FOREGROUND keeps this binding from lifting the service's
                // process to foreground priority.
                final Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

                startService(intent);

                bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
            }
        } else if (cacheServiceBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30740_cache.dat");
        }

        // Cache broadcasts for download finished, status changed, already cached, deleted, cache
        // file loaded, cancelled and error all go to AudioCacheServiceReceiver.
        if (cacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // Player broadcasts, which AudioServiceReceiver acts on only while the service plays this
        // list.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results and errors from SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist-manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves a manager-built list unless the manager is busy saving or expanding,
     * cancels CacheSyncTask, unbinds both services, unregisters the receivers, drops view
     * references and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            final boolean savingOrExpanding = Podcast30740_PlaylistManager.isSavingOrExpanding(this);

            if (!savingOrExpanding) {
                savePlaylist();
            }
        }

        if (this.refreshTask != null) {
            this.refreshTask.cancel(true);

            this.refreshTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache source before the service reference is cleared below.
        final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter != null) {
            ((PodcastListAdapter) listAdapter).setCacheSource((CacheSource) null);
        }

        // Unsaved cache changes are written while audioCacheService still holds its reference.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);

            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both view references are cleared; setStatusText looks titleView up again on its next
        // use.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A colour of -1 is ignored and keeps the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int swatchIndex) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to save this list to Podcast30740_playlist.json; the list itself
     * goes over by reference through setLoadedPlaylist, not inside the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.action.SAVE", null, this, Podcast30740_PlaylistManager.class);

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30740_playlist.json");
        Podcast30740_PlaylistManager.setLoadedPlaylist(playlist); // bypass load. use reference

        startService(intent);
    }

    /**
     * Saves the request, then makes sure storage writing is allowed. With the permission held it
     * sets the sound straight away and clears the saved request. Otherwise it shows an explanation
     * first or asks at once, and the answer arrives in onRequestPermissionsResult.
     */
    private void handleRingtoneSave(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // then sees the explanation before the system prompt.
            final boolean requestAlreadyDenied = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (requestAlreadyDenied) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                final String[] permissions = new String[]{permission};

                                // The saved request code is reused for the prompt, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Podcast30740.this, permissions, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final int message = R.string.file_save_permission_request;

                showPermissionDialog(
                        getString(message),
                        listener,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                final String[] permissions = new String[]{permission};

                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    final int ringtone = 1;

                    setAsRingtone(position, ringtone);
                    break;

                case 2:
                    final int notification = 2;

                    setAsRingtone(position, notification);
                    break;

                case 3:
                    final int alarm = 4;

                    setAsRingtone(position, alarm);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Podcast30740_playlist.json if it is younger than
     * maxAgeMillis; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter leads to expandPlaylist in PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.action.LOAD", null, this, Podcast30740_PlaylistManager.class);

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30740_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * fills the trackInfo fields from the item and result, and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        this.currentTask = null;
        this.pendingAudioItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);

                    // Lines are joined with the platform line separator.
                    final String nl = System.getProperty("line.separator");

                    // The result is compared to DownloadResult.empty() by reference; both null
                    // and that value show only the item title and an empty server section. With a
                    // server name, the title becomes the item title, a blank line, then the name.
                    // The server counts as online when serverStatus is non-zero.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        // Worked example: item title Show and song title Song give Show, a blank
                        // line, then Song; an empty song title leaves just Show.
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                (audioItem.title + nl + nl + result.getSongTitle()) :
                                audioItem.title;
                        // The server section has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) +
                                nl +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) +
                                nl +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) +
                                nl +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so their sections hide; the description
                    // comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds share text: the title, then any of artist, album and formatted date in parentheses,
     * then a space and the URI, all wrapped in listening_to. Title T, artist A, album B, no date
     * and URI u give T (A, B) u. Without a title the URI alone is used, and with neither the
     * format argument is empty.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String msg = "";

        if (audioItem != null) {
            if ((audioItem.title != null)
                    && (audioItem.title.length() > 0)) {
                String title = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String date = audioItem.date;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasDate = (date != null) && (date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasDate) {
                            // Dates go through DateParser and are shown with DateUtils as an
                            // abbreviated date.
                            final Date d = DateParser.parse(date);

                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasDate) {
                            final Date d = DateParser.parse(date);

                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        final Date d = DateParser.parse(date);

                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                title += audioItem.uri;
                msg = title;
            } else if ((audioItem.uri != null)
                    && (audioItem.uri.length() > 0)) {
                msg = audioItem.uri;
            }
        }

        msg = getString(R.string.listening_to, msg);

        return msg;
    }

    /**
     * Applies the repeat mode to the service and the list, stores its name under REPEAT_MODE,
     * which getSavedRepeatMode reads when a list arrives, and shows the message in the reused
     * toast when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences playerPrefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0);
        if (playerPrefs != null) {
            final SharedPreferences.Editor editor = playerPrefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the next list
                // load reads it.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(final String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * OK and cancel share one click listener, which tells them apart by the which argument;
     * dismissing with back runs cancelListener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Saves the request, then explains why write-settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up; cancel or dismissal clears the saved request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final String str = "package:com.solneria.paraninewsongs";
                        intent.setData(Uri.parse(str));

                        Podcast30740.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final int message = R.string.write_settings_permission_request;

        showPermissionDialog(
                getString(message),
                listener,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the text, looks up the title view on first use and skips the update when the layout
     * has none.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;

        if (this.titleView == null) {

            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Looks up the time view on first use and skips the update when it is missing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The mode goes to the local list, which the service shares while it plays it. A toast
     * appears only for a non-null message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** The repeat mode setRepeatMode stored last, or OFF when none is stored. */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads REPEAT_MODE from the same preferences file setRepeatMode writes; a stored name
        // that matches no RepeatMode constant makes valueOf throw IllegalArgumentException.
        final String name = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null);

        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * True only for a non-empty key whose path from the cache service names an existing file.
     */
    private boolean cachedFileExists(final AudioCacheService audioCacheService, final String key) {
        return (audioCacheService != null)
                && (key != null)
                && (key.length() > 0)
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Hands newList to the service while keeping playback in place. When the service's list
     * matches the shown list no index moves; when it is some other playlist the method returns
     * without handing over; otherwise newList's current index follows the playing track, and the
     * playback state is copied.
     */
    private void syncPlaylistWithService(final Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            final Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // The service's own index is kept if the item there is the one it plays.
                    // Otherwise the playing item is searched in newList as an item, then by URI:
                    // found at 5, newList's current index becomes 5. The index is set only when
                    // isValidIndex accepts it.
                    int index = serviceList.getCurrentIndex();

                    if ((index == -1)
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null) {
                            index = newList.indexOf(nowPlaying);

                            if (index == -1) {
                                index = newList.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied whenever it has a list, so row states
                // reflect it.
                newList.state = audioService.getPlaybackState();
            }

            // Unless it returned early, the method hands newList to the service with player type
            // 2.
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes position current, then, when the adapter yields an item and a service reference
     * exists, gives the service this list and sends PLAY for that position; binding is requested
     * again when serviceBound is false.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) ((PodcastListAdapter) adapter).getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", position);

            // The cached size is sent as SEEK_TO when it is 0 or more: a size of 120000 becomes
            // SEEK_TO 120000, and a negative value sends no seek.
            if (audioCacheService != null) {
                final int size = audioCacheService.getCachedSize(item.uri);

                if (size >= 0) {
                    playIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", size);
                }
            }

            startService(playIntent);

            // titleView is cleared so setStatusText looks it up again.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the item at position as ringtone, notification or alarm through SetRingtoneService. A
     * toast refuses when external storage is not mounted, the list or item is missing, the item is
     * a live stream, or a ringtone (type 1) is asked for on a device without phone hardware.
     */
    private void setAsRingtone(final int position, final int type) {
        final boolean isExternalStorageMounted = isExternalStorageMounted();

        if (isExternalStorageMounted) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final int length = Toast.LENGTH_LONG;

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), length).show();
                    } else if (!hasPhoneHardware() && (type == 1)) {
                        final int length = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, length).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    final int length = Toast.LENGTH_LONG;

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, length).show();
                }
            } else {
                int length = Toast.LENGTH_LONG;

                Toast.makeText(this, R.string.error_no_playlist, length).show();
            }
        } else {
            int length = Toast.LENGTH_LONG;

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), length).show();
        }
    }

    /**
     * Names types 1, 2 and 4; any other value throws, so callers must pass 4, not 3, for the
     * alarm.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Starts a full rebuild of the list in the playlist manager. A template list with the current
     * shuffle mode is published first, the intent names the resource arrays and target file and
     * asks for a save afterwards, and the refresh animation runs until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or onStop stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30740_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30740/podcast_playlist_23";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30740_Episode";

        Podcast30740_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30740_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30740_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30740_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30740_track_types);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30740_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches a new PodcastListAdapter on first use, or gives the existing one the current list
     * and cache source; then restores the saved scroll position and handles a pending auto-play.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            final PodcastListAdapter podcastListAdapter = new PodcastListAdapter(
                    Podcast30740.this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast30740
            );

            this.recyclerView.setAdapter(podcastListAdapter);
        } else {
            final PodcastListAdapter podcastListAdapter =
                    (PodcastListAdapter) this.recyclerView.getAdapter();

            if (podcastListAdapter != null) {
                podcastListAdapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    podcastListAdapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // An auto-play request starts only when the service is stopped, or paused on
                // another list, so playback already running in this list is not restarted.
                // autoPlayTrack is consumed whether or not it played.
                if (this.autoPlayTrack >= 0) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the list, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {

                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's preferences, or row 0 when none
     * is saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's state name
     * and current index, in this activity's preferences.
     */
    private void saveScrollState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            final int listIndex = firstCompletelyVisibleItemPosition;
            final SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service reference exists and it plays this same list; the prev and next buttons
     * and AudioServiceReceiver rely on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 writing system settings needs a user grant, checked by
     * Settings.System.canWrite; earlier versions return true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE means there is
     * none.
     */
    private boolean hasPhoneHardware() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state, so read-only media is refused.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Options Menu Progress Bar
    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; before that it only sets
        // progressPending so onCreateOptionsMenu can start the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if present and clears any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded list replaces the shown
     * one, a missing saved list triggers expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when a service reference exists and
                // it has no list or plays the list shown until now.
                final boolean playlistValid = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat comes from preferences and shuffle from the list shown so far, and both
                // are carried onto the loaded list.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Podcast30740_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is synced with the service, shown, and saved straight back
                    // through savePlaylist.
                    syncPlaylistWithService(playlist);

                    updateAdapter();
                    savePlaylist();

                    if (playlistValid) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if ("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded lists get the same handling as loaded ones, except that they are not
                // saved again here, since the EXPAND request already asked for a save.
                final boolean playlistValid = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Podcast30740_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    if (playlistValid) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.Podcast30740.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING stops the
                // animation, and a name matching no constant makes valueOf throw.
                final String statusText = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw rows, deletions of this
     * list's files show a toast, a loaded cache file reruns CacheSyncTask, and errors appear as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((uri != null)
                        && (uri.length() > 0)
                        && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast shows only when the deleted URI belongs to this list.
                final String uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((uri != null)
                        && (uri.length() > 0)
                        && (playlist != null)
                        && (playlist.indexOfUri(uri) != -1)) {
                    final int length = Toast.LENGTH_LONG;

                    Toast.makeText(Podcast30740.this, R.string.downloaded_file_deleted, length).show();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                // Both the shared cache file and this list's own file count, the same pair onStart
                // and the cache connection set up.
                final String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if ((filename != null)
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast30740_cache.dat"))) {
                    if (refreshTask != null) {
                        refreshTask.cancel(true);
                    }
                    refreshTask = new CacheSyncTask();
                    if (refreshTask != null) {
                        refreshTask.execute();
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if ((error != null)
                        && (error.length() > 0)) {
                    final int duration = Toast.LENGTH_LONG;

                    Toast.makeText(Podcast30740.this, error, duration).show();
                }
            }
        }
    }

    /**
     * Follows player broadcasts, but only while the service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean playingCurrentList = isPlayingCurrentPlaylist();

            if (!playingCurrentList) {
                return;
            }

            // A state change redraws every row.
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                final int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text when the seek bar exists, using
                // 0 when the extra is missing.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                // Player errors replace the status text.
                final String error = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the current list and playback, off the main thread. The loops
     * read the playlist and services as they were when the run began, and stop early once the
     * task is cancelled. The result tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every list item, reconciling each cache entry with storage, and with the service's
         * playback when one is known; returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean updatedList = false;
            final Playlist cachePlaylist = playlist;
            final Playlist playlist = cachePlaylist;
            final AudioCacheService audioCacheService = Podcast30740.this.audioCacheService;
            final AudioService audioService = Podcast30740.this.audioService;

            if ((cachePlaylist != null)
                    && (audioCacheService != null)) {
                // Downloads stay pinned only while external storage is available, and queued
                // downloads restart only when StorageUtils allows downloading.
                final boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
                final boolean resumeQueuedDownloads = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    final boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list plays, every item is compared with AudioItem.empty()
                    // instead of a real now-playing item.
                    final AudioItem nowPlaying = playingCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isNowPlaying = item.isSameAs(nowPlaying);

                            if (audioCacheService.isItemCached(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // Pinned entries are unpinned once storage or the file is gone. An
                                // unpinned DOWNLOADED entry is pinned if its file exists,
                                // otherwise reset to NONE; either counts as a change.
                                if (cacheItem.pinned) {
                                    if (!(keepDownloads && cachedFileExists(audioCacheService, cacheItem.key))) {
                                        audioCacheService.setItemPinned(uri, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && cachedFileExists(audioCacheService, cacheItem.key)) {
                                        audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updatedList = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;

                                // Queued remote items that are not live streams are downloaded
                                // again when allowed.
                                if (resumeQueuedDownloads && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!playingCurrentList || !isNowPlaying) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updatedList = true;
                                    }
                                }
                            }

                            // The item the service plays gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused.
                            if (playingCurrentList && isNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updatedList = true;
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updatedList = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the same pin rules apply, but queued and playback marks
                    // are left alone; continue skips entries that need no change, so updatedList
                    // is set only for entries actually rewritten.
                    final int size = playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (audioCacheService.isItemCached(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (keepDownloads && cachedFileExists(audioCacheService, cacheItem.key)) {
                                        continue;
                                    }

                                    audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepDownloads && cachedFileExists(audioCacheService, cacheItem.key)) {
                                        audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updatedList = true;
                            }
                        }
                    }
                }
            }

            return updatedList;
        }

        /**
         * Redraws the rows only when the task was not cancelled, something changed and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            if (!isCancelled()
                    && dataChanged
                    && (recyclerView != null)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
