/*
 * Runs a podcast episode list: it gets a playlist, shows it in a RecyclerView through
 * PodcastListAdapter, and drives playback and downloads by binding to AudioService and
 * AudioCacheService. A non-expandable playlist is built straight from resource arrays. An
 * expandable one comes from Podcast30741_PlaylistManager, which answers LOAD, EXPAND and SAVE
 * requests with local broadcasts; PlaylistManagerReceiver turns those into a new playlist for the
 * service and the adapter. Both service connections and four local receivers are set up in onStart
 * and released in onStop, and each connection restarts CacheSyncTask to reconcile per-item cache
 * states. Track info is fetched in the background and shown through managed dialogs 3 (progress)
 * and 2 (details), whose text survives recreation.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click, episode-click and context-menu listener, so setupAdapter passes
 * this same instance three times to the PodcastListAdapter constructor.
 */
public class Podcast30741 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

    /**
     * Static flag read by populateContextMenu; only while it is true are the "download" and
     * "download and play" entries offered for remote items.
     */
    private static boolean cacheEnabled;
    /**
     * Inflated view of track info dialog 2; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Refresh menu item, present only while needRefreshAction is set; startRefreshAnimation
     * expands its action view.
     */
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle, saved as "StatusText" so the title can be restored after
     * recreation.
     */
    private String statusText;
    /**
     * Bound playback service, or null before the connection completes and after onDestroy; most
     * actions check it before sending intents.
     */
    private AudioService audioService;
    /**
     * The playlist this screen shows; it is replaced whole when the playlist manager reports a
     * load or expansion, and it may be the same instance the service holds.
     */
    private Playlist playlist;
    private boolean alarmAllowed = false;
    /**
     * List position waiting for a storage or write-settings grant before it can be set as a sound;
     * -1 means nothing is pending.
     */
    private int pendingPermissionIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    /**
     * Background reconciliation of cache states; every new run cancels the previous one, so at
     * most one instance is referenced here.
     */
    private Podcast30741.CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * List index to play once both the playlist and the service are ready; -1 means no request. It
     * is cleared as soon as it is acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();
    /**
     * Toast reused by setRepeatMode so repeated taps update one message instead of queuing
     * several.
     */
    private Toast currentToast = null;
    private boolean notificationAllowed = false;
    /**
     * Vertical scroll offset of the description area in dialog 2, captured in onSaveInstanceState
     * and reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * When true, track 0 starts once the service and playlist are both available, unless
     * autoPlayTrack names another track.
     */
    private boolean autoStartPending;
    /**
     * True when the resource arrays describe a playlist the playlist manager must expand; it
     * decides between loading through the manager and building the list directly.
     */
    private boolean playlistExpandable;
    private boolean shareMenuEnabled = false;
    private Podcast30741.PlaylistManagerReceiver playlistReceiver;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the system retains state for a configuration change and reset in onPause.
     */
    private boolean configChanging;
    private boolean ringtonesAllowed = false;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady, ignoring the value -1.
     */
    private int toolbarSwatch;
    /**
     * Theme colour resolved once in onCreate; -1 means it has not been resolved yet.
     */
    int themeId = -1;
    String trackInfoTitle;
    /**
     * Last live-stream uri whose info download reported a failing status; volatile so a write made
     * on one thread is seen on another. hasNewBadHtml compares against it.
     */
    volatile String lastBadHtml;
    String trackInfoAlbum;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean refreshAnimating;
    String trackInfoArtist;
    private AudioServiceReceiver audioReceiver;
    String trackInfoYear;
    private Podcast30741.AudioCacheServiceReceiver cacheReceiver;
    protected RecyclerView recyclerView;
    /**
     * Cache source field that onServiceDisconnected of cacheConnection resets to null.
     */
    private CacheSource cacheSource;
    private int savedFlagsOne = 0xDFFFFFFF;
    private int savedFlagsTwo = 0xDFFFFFFF;
    private AudioCacheService cacheService;
    String trackInfoShoutcast;
    /**
     * audioCacheBound is true once cacheConnection has connected; audioCacheBinding is true from
     * the bind call in onStart until onStop unbinds.
     */
    private boolean audioCacheBound;
    /**
     * serviceBound and serviceBinding together stop onStart and playTrack from binding
     * playbackConnection twice, and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Item whose info is being fetched for dialog 3; non-null means a fetch is pending, and it is
     * saved as a parcelable so the fetch restarts after recreation.
     */
    AudioItem gettingTrackInfoItem;
    private Podcast30741.SetRingtoneReceiver ringtoneReceiver;
    private boolean audioCacheBinding;
    private boolean serviceBinding = false;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) waiting for a permission grant, paired with
     * pendingPermissionIndex; -1 means none.
     */
    private int pendingPermissionType = -1;
    String trackInfoDescription;
    /**
     * Running info fetch (asset, stream or downloader task); kept so cancelling dialog 3 or
     * destroying the screen can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Preferred play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private boolean showShareAction = false;
    /**
     * Alternates on each blink tick so the current-time label flips between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Each tick of this timer toggles the current-time label, making it blink; nothing happens
     * while the label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (Podcast30741.this.currentTimeView != null) {
                Podcast30741.this.currentTimeView.setVisibility(
                    Podcast30741.this.blinkState ? View.VISIBLE : View.INVISIBLE
                );
                // The flag flips after the visibility is applied, so the first tick hides the
                // label (flag false) and the next shows it.
                Podcast30741.this.blinkState = !Podcast30741.this.blinkState;
            }
        }
    });

    /**
     * Handler on the thread that creates the activity; track info results are posted through it so
     * dialogs are touched there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * On connect, decides whether the service adopts this screen's playlist or this screen adopts
     * the service's, then restarts cache reconciliation and honours any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, which is read through
            // ServiceBinder.serviceReference rather than a getter on the binder.
            Podcast30741.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast30741.this.serviceBound = true;
            if (Podcast30741.this.playlist != null && Podcast30741.this.audioService != null) {
                Playlist p = Podcast30741.this.audioService.getPlaylist();
                // Three cases: the service holds no playlist or an empty one, so it takes ours; it
                // holds the same playlist, so we switch to its instance and keep its current index
                // and state; or it holds another playlist, which is left playing untouched.
                if (p == null || p.size() == 0) {
                    Podcast30741.this.audioService.setPlaylist(Podcast30741.this.playlist);
                    Podcast30741.this.audioService.playerType = 2;
                    Podcast30741.this.audioService.setActive(true);
                } else if (Podcast30741.this.playlist.isSamePlaylist(p)) {
                    // Taking the service's instance makes the list and the service share one
                    // Playlist object, so index and state changes made by either side are seen by
                    // both.
                    Podcast30741.this.playlist = p;
                    Podcast30741.this.audioService.playerType = 2;
                    Podcast30741.this.audioService.setActive(true);
                    PodcastListAdapter a = (PodcastListAdapter) Podcast30741.this.recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(p);
                    }
                }

                // The previous run is cancelled before a new one starts, so two tasks never update
                // cache states at the same time.
                if (Podcast30741.this.cacheSyncTask != null) {
                    Podcast30741.this.cacheSyncTask.cancel(true);
                }
                Podcast30741.this.cacheSyncTask = Podcast30741.this.new CacheSyncTask();
                if (Podcast30741.this.cacheSyncTask != null) {
                    Podcast30741.this.cacheSyncTask.execute(new Void[0]);
                }

                // An explicit track request wins over autoStartPending; both flags are cleared so
                // a later reconnect does not start playback again.
                if (Podcast30741.this.autoPlayTrack >= 0) {
                    Podcast30741.this.playTrack(Podcast30741.this.autoPlayTrack);
                    Podcast30741.this.autoPlayTrack = -1;
                    Podcast30741.this.autoStartPending = false;
                } else if (Podcast30741.this.autoStartPending) {
                    Podcast30741.this.playTrack(0);
                    Podcast30741.this.autoStartPending = false;
                }
            }

            // The options menu is rebuilt so onPrepareOptionsMenu can recompute "go to current
            // track" now that the service is known.
            Podcast30741.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast30741.this.serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its shared cache file, gives the adapter its cache
     * source and reruns reconciliation; on disconnect, the adapter loses its cache source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast30741.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast30741.this.audioCacheBound = true;

            // The shared cache file is selected before the per-screen file is merged; onStart
            // repeats the same pair of calls when the service is already bound.
            Podcast30741.this.cacheService.setCurrentFile("audio_cache.dat");
            Podcast30741.this.cacheService.mergeAndDeleteCache("Podcast30741_cache.dat");
            // If the service is already playing this same playlist, it is marked active again.
            if (Podcast30741.this.audioService != null && Podcast30741.this.playlist != null
                    && Podcast30741.this.playlist.isSamePlaylist(Podcast30741.this.audioService.getPlaylist())) {
                Podcast30741.this.audioService.setActive(true);
            }

            PodcastListAdapter a = (PodcastListAdapter) Podcast30741.this.recyclerView.getAdapter();
            if (a != null) {
                a.setCacheSource(Podcast30741.this.cacheService);
            }

            if (Podcast30741.this.cacheSyncTask != null) {
                Podcast30741.this.cacheSyncTask.cancel(true);
            }
            Podcast30741.this.cacheSyncTask = Podcast30741.this.new CacheSyncTask();
            if (Podcast30741.this.cacheSyncTask != null) {
                Podcast30741.this.cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast30741.this.audioCacheBound = false;
            Podcast30741.this.cacheSource = null;
            PodcastListAdapter a = (PodcastListAdapter) Podcast30741.this.recyclerView.getAdapter();
            if (a != null) {
                a.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Updates the seek bar and time label from the service position and reposts itself every 1000
     * ms for as long as the service reports that it is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Podcast30741.this.audioService != null && Podcast30741.this.seekBar != null) {
                int position = Podcast30741.this.audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the label shows "0:00"
                // instead of a formatted time.
                if (position != -1) {
                    Podcast30741.this.seekBar.setProgress(position);
                    if (Podcast30741.this.currentTimeView == null) {
                        Podcast30741.this.currentTimeView = (TextView) Podcast30741.this.findViewById(R.id.time_current);
                    }

                    if (Podcast30741.this.currentTimeView != null) {
                        Podcast30741.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    Podcast30741.this.seekBar.setProgress(position);
                    if (Podcast30741.this.currentTimeView == null) {
                        Podcast30741.this.currentTimeView = (TextView) Podcast30741.this.findViewById(R.id.time_current);
                    }

                    if (Podcast30741.this.currentTimeView != null) {
                        Podcast30741.this.currentTimeView.setText("0:00");
                    }
                }

                // The loop stops by itself once playback ends; the next start must post this
                // runnable again.
                if (Podcast30741.this.audioService.isPlaying()) {
                    Podcast30741.this.seekBar.postDelayed(Podcast30741.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Opens the episode screen for the tapped row. The playlist goes through the playlist
     * manager's static loaded-playlist slot instead of the intent, and the launch intent is
     * wrapped in an AdLoadAction and handed to AdManager.showInterstitial. Negative indexes are
     * ignored.
     */
    @Override
    public final void onEpisodeClick(int i) {
        if (i >= 0) {
            Intent intent = new Intent(Podcast30741.this, Podcast30741_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", i);
            Podcast30741_PlaylistManager.setLoadedPlaylist(Podcast30741.this.playlist);
            AdManager.showInterstitial(
                    Podcast30741.this,
                    new AdLoadAction(
                            Podcast30741.this,
                            intent));
        }
    }

    /**
     * Builds the long-press menu for one row. The menu item id is the list position and the group
     * id is the action that onContextItemSelected switches on. Nothing is added for an invalid
     * position, and playback and cache entries are added only while the cache service is bound.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.cacheService != null) {
                boolean isCurrent = true;
                // Remote items that are not local files and have no cache entry get download and
                // stream actions; every other item takes the play/pause/stop/delete branch below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.cacheService.hasCacheEntry(item.uri)) {
                    if (cacheEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is left out while the item is
                        // streaming.
                        boolean canDownload = this.cacheService != null
                                && (state = this.cacheService.getItemStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.cacheService != null && this.cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.cacheService != null
                            && (streamState = this.cacheService.getItemStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent stays true only when the service is bound, holds this playlist and
                    // this row is its current index, so the audioService calls guarded by
                    // isCurrent below never run on a null service.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs a track that is playing or paused; rewind also needs a position
                    // above zero. For any other row, rewind appears when getCachedSize reports
                    // more than zero for the item.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getCachedSize(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    // State is read from the playlist, which is the service's instance when
                    // onServiceConnected found the same playlist.
                    AudioService.PlaybackState state = this.playlist.state;
                    // Play is offered unless this row is the current track and already playing;
                    // pause also covers Preparing, and stop is offered for anything but Stopped.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (item != null && this.cacheService.getCachedSize(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items that already have a cache entry.
                    if (item != null && this.cacheService.hasCacheEntry(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row when sharing is enabled, whether or not the cache
            // service is bound.
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * PendingIntents that differ only in extras are treated as the same intent by the platform.
     * Callers therefore pass a fresh request code from RequestCodes.next() so each track keeps
     * its own index and playlist extras.
     */
    static PendingIntent getPlaybackPendingIntent(Context ctx, Playlist p, int index, String playlistTitle, int requestCode) {
        // The flags argument is 0, so each request code set up by a caller gives a separate
        // PendingIntent for the play intent built below.
        return PendingIntent.getService(
                ctx,
                requestCode,
                buildPlayIntent(ctx, p, index, playlistTitle),
                0
        );
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, playlist id (only when
     * p is non-null), playlist manager prefix, an optional title, and a nested PendingIntent the
     * service can use to reload "Podcast30741_playlist.json".
     */
    private static Intent buildPlayIntent(Context ctx, Playlist p, int index, String title) {
        Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, ctx, AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
        if (p != null) {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", p.id);
        }

        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast30741_PlaylistManager.getPackagePrefix());
        // A null or empty title leaves the extra out rather than storing an empty value.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }

        Intent loadIntent = Podcast30741_PlaylistManager.createLoadIntent(ctx, "Podcast30741_playlist.json");
        // The nested load PendingIntent takes its own fresh request code, so it never replaces one
        // created for another track.
        intent.putExtra(
            "com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0)
        );
        return intent;
    }

    /**
     * Builds share text: title, then a bracketed list of whichever of artist, album and formatted
     * date are present, then a space and the uri. For example, title "Intro", artist "Ann", album
     * "Live" and no date give "Intro (Ann, Live) " followed by the uri. Without a title only the
     * uri is used, and with neither the text is empty. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String result2 = item.title;
            if (result2 != null && result2.length() > 0) {

                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.date != null && item.date.length() > 0;
                // The bracket appears only when at least one of artist, album or date is
                // non-empty; entries after the first are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {

                    result2 += " (";
                    if (hasArtist) {
                        result2 += item.artist;
                        if (hasAlbum) {
                            result2 += ", ";
                            result2 += item.album;
                        }

                        if (hasYear) {
                            result2 += ", ";
                            result2 += DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        result2 += item.album;
                        if (hasYear) {
                            result2 += ", ";
                            result2 += DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), 524304);
                        }
                    } else if (hasYear) {
                        result2 += DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), 524304);
                    }

                    result2 += ")";
                }

                // The title is non-empty here, so the separating space before the uri is always
                // added.
                if (result2.length() > 0) {
                    result2 += " ";
                }

                result2 += item.uri;
                result = result2;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, result);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it returns true; from 23 it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Second step of setting a sound. It records the request, then either asks for external
     * storage write access or, when that is already granted, maps the menu type to a
     * RingtoneManager type and starts the ringtone service. The permission request code is the
     * menu type (1 to 3), which onRequestPermissionsResult switches on.
     */
    private void requestWriteAndSetRingtone(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        // A result other than 0 (PERMISSION_GRANTED) means the storage permission is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, a dialog explains the request first; only
            // its OK button goes on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing clears the pending request, so a later
                                // grant cannot act on a stale index.
                                Podcast30741.this.pendingPermissionType = -1;
                                Podcast30741.this.pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Podcast30741.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    Podcast30741.this.pendingPermissionType
                                );
                                break;
                            default:
                                Podcast30741.this.pendingPermissionType = -1;
                                Podcast30741.this.pendingPermissionIndex = -1;
                                break;
                            }

                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Podcast30741.this.pendingPermissionType = -1;
                            Podcast30741.this.pendingPermissionIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type
                );
            }
        } else {
            // Menu types 1 and 2 already equal RingtoneManager.TYPE_RINGTONE and
            // TYPE_NOTIFICATION, while menu type 3 becomes 4, TYPE_ALARM. For example, "alarm" on
            // row 5 calls startRingtoneService(5, 4). Any other type starts nothing.
            int type2 = 0;
            switch (type) {
            case 1:
                type2 = 1;
                this.startRingtoneService(index, type2);
                break;
            case 2:
                type2 = 2;
                this.startRingtoneService(index, type2);
                break;
            case 3:
                type2 = 4;
                this.startRingtoneService(index, type2);
                break;
            default:
                break;
            }

            // The pending values are cleared once the service has been started, since no grant is
            // awaited any more.
            this.pendingPermissionType = -1;
            this.pendingPermissionIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a copy no older
     * than maxAgeMillisecs. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.action.LOAD", null, this, Podcast30741_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30741_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Starts a track through the service. The current index is set on the playlist first, but
     * playback happens only when the adapter can return the item and the service is bound. The
     * playlist is handed to the service, and the item's cached value from getCachedSize goes along
     * as SEEK_TO when it is not negative.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                int seekTo = this.cacheService.getCachedSize(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekTo);
                }
            }

            this.startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again on its next
            // call.
            this.titleView = null;
            // The play intent also serves to bind when no binding exists yet, so the service
            // connection can follow.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, 1);
            }

        }
    }

    /**
     * True for a non-null uri that differs from the one last recorded as failing. For example,
     * with lastBadHtml "u1", "u2" gives true while "u1" gives false; null always gives false.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Receives the outcome of an info fetch, possibly from a background callback. It clears the
     * task fields at once, then on the handler thread removes progress dialog 3, builds the dialog
     * text and shows dialog 2. A null result, or one equal by reference to DownloadResult.empty(),
     * gives a title-and-description-only dialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    Podcast30741.this.removeDialog(3);
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String infoResultTitle = result.getSongTitle();
                        // A non-empty stream song title is placed under the item title after a
                        // blank line; otherwise the item title stands alone.
                        Podcast30741.this.trackInfoTitle = infoResultTitle.length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // The status line reads online for any non-zero status and offline for 0,
                        // followed by listener counts, peak, maximum and bitrate, each on its own
                        // line.
                        String infoResultShoutcast = Podcast30741.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        Podcast30741.this.trackInfoShoutcast = infoResultShoutcast + lineSeparator
                                + Podcast30741.this.getString(
                                        R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
                                ) + lineSeparator
                                + Podcast30741.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
                                + Podcast30741.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
                                + Podcast30741.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        Podcast30741.this.trackInfoTitle = item.title;
                        Podcast30741.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows.
                    Podcast30741.this.trackInfoArtist = "";
                    Podcast30741.this.trackInfoAlbum = "";
                    Podcast30741.this.trackInfoYear = "";
                    Podcast30741.this.trackInfoDescription = item.description;
                    Podcast30741.this.trackInfoScrollY = 0;
                    Podcast30741.this.showingTrackInfo = true;

                    Podcast30741.this.showDialog(2);
                    Podcast30741.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE,
     * so getSavedRepeatMode can restore it on the next playlist load. A null or empty message
     * skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the saved mode is already stored when
                // PlaylistManagerReceiver next reads it.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.currentToast == null) {
                this.currentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.currentToast != null) {
                this.currentToast.setText(message);
                this.currentToast.show();
            }
        }
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    // The mode setRepeatMode stored last, or the default when none is stored.
    private Playlist.RepeatMode getSavedRepeatMode() {
        // The stored name must match a RepeatMode constant, because Enum.valueOf throws
        // IllegalArgumentException for any other name.
        String name = this.getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : getRepeatModeDefault();
    }

    // The mode goes to the playlist, which the service shares while it plays it. A null message
    // shows no toast.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        if (message != null) {
            // A fresh toast is made on each call, unlike the reused toast in setRepeatMode.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * False when the service is null or the path is null or empty; otherwise the path is resolved
     * through the service and checked on disk.
     */
    private boolean cachedFileExists(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare() runs before the service's playlist is compared with the
                // current one.
                Playlist.prepare();
                // When the service's playlist does not match the one this screen showed, the new
                // list is accepted only if it is the same playlist; otherwise the service keeps
                // its own list and this method returns without handing anything over.
                if (!current.matches((Object) this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The service's own index is kept while the item at that index is still its
                    // current item; otherwise the current item is searched for in the new list,
                    // first as an object and then by uri. For example, a track at index 3 in the
                    // old list and index 5 in the new list ends up as 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so the rows show playing or
                // paused correctly.
                newPlaylist.state = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Final step of setting a sound; type is a RingtoneManager constant. It needs mounted external
     * storage, a playlist and a valid index. Live streams are refused with a toast naming the
     * sound type, and a ringtone is refused on devices with no phone radio. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startRingtoneService(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {

                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String typeName = this.getRingtoneTypeName(type);
                        Toast.makeText(
                                this,
                                this.getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getRingtoneTypeName(type);
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws,
     * so callers must pass 4 for alarms rather than the menu's 3.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameRes = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameRes = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameRes = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeNameRes = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(typeNameRes);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * First step when the app cannot write system settings: records the request and offers to open
     * the system write-settings screen for this package. Its result returns to onActivityResult
     * with request code 50, which resumes the storage step.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Podcast30741.this.pendingPermissionType = -1;
                            Podcast30741.this.pendingPermissionIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                            Podcast30741.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            Podcast30741.this.pendingPermissionType = -1;
                            Podcast30741.this.pendingPermissionIndex = -1;
                            break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast30741.this.pendingPermissionType = -1;
                        Podcast30741.this.pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Produces "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Stores the text for saving and shows it in the track title view, which is looked up once and
     * cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * True whenever the bound service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist p = this.audioService.getPlaylist();
            result = this.playlist.isSamePlaylist(p);
        }

        return result;
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist and save it
     * afterwards. The manager is first seeded with a playlist built from the expander settings
     * alone, carrying the current shuffle mode and repeat off. The result arrives as
     * PLAYLIST_EXPANDED, whose handling stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast30741_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30741/podcast_playlist_24";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30741_Episode";
        Podcast30741_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30741_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30741_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30741_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30741_track_types);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30741_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the list adapter or gives the existing one the current playlist and cache source,
     * then restores the saved scroll position and honours pending autoplay. It does nothing before
     * the RecyclerView exists.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PodcastListAdapter(
                this,
                this,
                this,
                this.playlist,
                this.cacheService,
                R.layout.podcast_list_row_podcast30741
            ));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCacheSource(this.cacheService);
                }
            }
        }

        this.restoreListPosition();
        // Autoplay waits until both the playlist and the service are available; until then the
        // request fields stay set for a later call.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !same): a stopped service always starts
                // the requested track, and a paused one only when it holds another playlist, so
                // this list does not override its own paused track. The request is consumed either
                // way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending auto-start there is nothing more to do, and the flag is left
                // as it is.
                if (!this.autoStartPending) {
                    return;
                }

                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            }

            this.autoStartPending = false;
        }
    }

    /**
     * Scrolls to the top row saved by saveListState in this activity's private preferences,
     * defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's state name and current index. It does nothing before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.state.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the bound service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of 0
     * (PHONE_TYPE_NONE) returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise refreshAnimating
     * records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean startAnimating = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startAnimating = false;
        }

        this.refreshAnimating = startAnimating;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Sends the current playlist to the playlist manager through its static loaded-playlist slot
     * and asks it to write "Podcast30741_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.action.SAVE", null, this, Podcast30741_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30741_playlist.json");
        Podcast30741_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast30741_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant was given and a
     * request is still pending, the storage step runs next; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionIndex != -1) {
                    this.requestWriteAndSetRingtone(this.pendingPermissionType, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop become service intents.
     * Previous and next go to the service only when it holds this playlist, and otherwise just
     * move this list's cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this screen's playlist to the service and restarts at its
                    // current index, or at index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30741");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                if (viewId == R.id.prev) {
                    if (this.isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        // With no service playing this list, previous and next only move the
                        // playlist cursor and redraw the rows; no audio starts.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if (viewId == R.id.next) {
                    if (this.isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter a = this.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }


                if (viewId == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
                    Playlist.ShuffleMode newShuffleMode;
                    String toastMessage;
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastMessage = this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastMessage = this.getString(R.string.audio_shuffle_is_off);
                    }

                    this.setShuffleMode(newShuffleMode, toastMessage);
                } else if (viewId == R.id.indicator_repeat) {
                    // Without a playlist the cycle starts from the default OFF, so the first tap
                    // selects ONE_TRACK.
                    Playlist.RepeatMode currentRepeatMode = this.playlist != null ? this.playlist.repeatMode : getRepeatModeDefault();
                    switch (currentRepeatMode) {
                    case OFF:
                        this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                    }
                }

            }
        }
    }

    /**
     * Runs the context-menu action chosen for a row. The item id is the row position (id -1 goes
     * to the superclass) and the group id selects the action. Successful play actions (groups 11,
     * 14 and 15) are logged to analytics afterwards.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean played = false;
        Intent intent = null;
        switch (item.getGroupId()) {
        // Groups 1 to 3 set the row as ringtone, notification or alarm sound when that sound type
        // is allowed. With write-settings access the storage step runs directly; otherwise the
        // write-settings dialog comes first.
        case 1:
            if (this.ringtonesAllowed) {
                if (this.canWriteSettings()) {
                    this.requestWriteAndSetRingtone(1, position);
                } else {
                    this.requestWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if (this.notificationAllowed) {
                if (this.canWriteSettings()) {
                    this.requestWriteAndSetRingtone(2, position);
                } else {
                    this.requestWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if (this.alarmAllowed) {
                if (this.canWriteSettings()) {
                    this.requestWriteAndSetRingtone(3, position);
                } else {
                    this.requestWriteSettingsPermission(3, position);
                }
            }
            break;
        case 4:
            if (this.shareMenuEnabled) {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {

                        // The share text for the selected row, with the app name as a fallback
                        // when the built text is empty.
                        String text = this.buildNowPlayingText(
                            selectedItem
                        );
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                }
            }
            break;
        // Group 6 records the item and shows progress dialog 3, whose onPrepareDialog starts the
        // info fetch.
        case 6:
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null) {
                    this.gettingTrackInfoItem = selectedItem;
                    this.showDialog(3);
                }
            }
            break;
        // Group 11 downloads a remote, non-live item and plays it when done. The play
        // PendingIntent takes a fresh request code, so it cannot overwrite one made for another
        // row. A bound cache service gets the call directly; otherwise the same request is sent as
        // a DOWNLOAD intent with AUTOPLAY extras.
        case 11:
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = getPlaybackPendingIntent(
                        this,
                        this.playlist,
                        position,
                        selectedItem.title,
                        requestCode
                    );
                    if (playIntent != null) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(
                                selectedItem.uri,
                                false,
                                true,
                                playIntent
                            );
                        } else {
                            intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent);
                        }
                        played = true;
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            break;
        // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent with
        // AUTOPLAY false.
        case 12:
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                    if (this.cacheService != null) {
                        this.cacheService.downloadFile(selectedItem.uri, false);
                    } else {
                        intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
            }
            break;
        // Group 13 cancels a download, but only while the cache service is bound.
        case 13:
            if (this.playlist != null && this.cacheService != null) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null) {
                    this.cacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            this.playTrack(position);
            played = true;
            break;
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds, so a long press on another row cannot stop unrelated playback.
        case 16:
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            break;
        case 17:
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            break;
        // Rewind on the current track seeks the service to 0 and resets the stored progress; on
        // any other row only the stored progress is reset, which needs the cache service. The list
        // is redrawn only when something changed.
        case 18:
            if (this.audioService != null && this.playlist != null) {
                boolean updatePosition = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                    }

                    updatePosition = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                    updatePosition = true;
                }

                if (updatePosition) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Group 19 deletes the cached file, through the bound service or a DELETE intent to the
        // cache service.
        case 19:
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null) {
                    if (this.cacheService != null) {
                        this.cacheService.deleteFile(selectedItem.uri);
                    } else {
                        intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", selectedItem.uri);
                        this.startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        if (played) {
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast30741");
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and flag state from a saved bundle, and reads autoplay
     * from the launch intent on a fresh start. It then gets a playlist: through the manager when
     * expandable, or built directly from resources otherwise. If the manager is already loading or
     * expanding, it only waits for that broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast30741_activity_title);
        // The layout manager is attached here, before setupAdapter can run, because
        // restoreListPosition scrolls through it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeColor(this);
        }

        boolean showing = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showing also becomes true when an info fetch was pending, so the playlist load below
            // does not use the one-day age limit while a dialog is being rebuilt.
            showing = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showing = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // A recreated screen keeps its own AutoPlayTrack request instead of the intent's.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean autoStart = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoStartPending = false;
        if (!Podcast30741_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Podcast30741_track_types,
                R.array.Podcast30741_track_files
            );
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; when track info was showing or
                // pending the age limit passed is 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !showing ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the adapter can be set up at once without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30741/podcast_playlist_24";
                Playlist.PlaylistExpander withResources = expander.withResources(
                        this,
                        R.array.Podcast30741_track_files,
                        R.array.Podcast30741_track_titles,
                        R.array.Podcast30741_track_descriptions,
                        R.array.Podcast30741_track_types
                );
                withResources.expandMode = Playlist.ExpandMode.MANUAL;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.itemClassName = "com.solneria.paraninewsongs.Podcast30741_Episode";
                this.playlist = withResources.build();
                this.setupAdapter();
            }
        } else {
            // While the manager is busy, a recreated screen keeps its saved expandable and refresh
            // flags; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast30741_track_types,
                        R.array.Podcast30741_track_files
                );
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Podcast30741_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(
            this,
            (LinearLayout) this.findViewById(R.id.contentAdLayout)
        );
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }

    }

    /**
     * Dialog 2 shows the track details and clears showingTrackInfo when confirmed or cancelled.
     * Dialog 3 is an indeterminate progress spinner whose cancellation stops the running fetch.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Podcast30741.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Podcast30741.this.showingTrackInfo = false;
                        }
                    }).create();
            break;
        case 3:
            ProgressDialog trackInfoDialog = new ProgressDialog(this);
            dialog = trackInfoDialog;
            trackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
            trackInfoDialog.setIndeterminate(true);
            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling removes dialog 3 only while a fetch is running, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    if (Podcast30741.this.trackInfoTask != null) {
                        Podcast30741.this.trackInfoTask.cancel(true);
                        Podcast30741.this.trackInfoTask = null;
                        Podcast30741.this.gettingTrackInfoItem = null;
                        Podcast30741.this.removeDialog(3);
                    }

                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Share stays as an action only when showShareAction is set, and the refresh item exists only
     * when needRefreshAction is set. A refresh animation requested earlier starts here once the
     * refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem actionShare = menu.findItem(R.id.share);
            if (actionShare != null) {
                actionShare.setShowAsAction(2);
                if (actionShare != null) {
                    actionShare.setShowAsAction(2);
                    actionShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(
            this,
            (LinearLayout) this.findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Cancels any running info fetch and drops the service and item references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu choices; anything not handled here, or a shuffle or repeat choice made
     * with no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        // Opens the episode screen on the current track only when the service holds this playlist
        // and it has a current index; otherwise a toast says there is no current track.
        case R.id.goto_current_track: {
            boolean started = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1) {
                    Intent intent = new Intent(this, Podcast30741_Episode.class);
                    intent.addFlags(67108864);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast30741_PlaylistManager.setLoadedPlaylist(this.playlist);
                    this.startActivity(intent);
                    started = true;
                }
            }

            if (!started) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            result = true;
            break;
        }
        case R.id.preferences:
            this.startActivity(new Intent(this, PodcastPreferences.class));
            result = true;
            break;
        case R.id.refresh:
            // The list position is saved before expanding, so setupAdapter can restore it when the
            // expanded playlist arrives.
            this.saveListState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast30741");
            result = true;
            break;
        case R.id.share: {
            String nowPlaying = "";
            // While the service is active, the share text is its now-playing text (skipped when it
            // equals the no_track string) followed by the current item's uri. Otherwise the
            // playlist's current item is described, and the app name is used when both are empty.
            if (this.audioService != null && this.audioService.isActive()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    nowPlaying = this.getString(R.string.listening_to, title);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            String text = nowPlaying.length() == 0
                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : nowPlaying;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(shareIntent);
            result = true;
            break;
        }
        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

            result = true;
            break;
        // Shuffle and repeat choices from the menu pass a null message, so they show no toast.
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (this.playlist != null) {
                this.setShuffleMode(shuffleMode, (String) null);
                result = true;
            }
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (this.playlist != null) {
                this.setShuffleMode(shuffleMode, (String) null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                result = true;
            }
            break;
        default:
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so returning restores the same rows.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * For dialog 3 it starts the fetch for gettingTrackInfoItem and returns; for dialog 2 it fills
     * the detail rows from the trackInfo fields. Any other id is left as the superclass prepared
     * it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }

            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams are fetched with Downloader unless this uri was the last one
                // recorded as failing; a repeat request for that uri shows the dialog at once with
                // an empty result.
                if (item.type.isLiveStream()) {
                    if (this.hasNewBadHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        Podcast30741.DownloaderListener downloaderListener = new Podcast30741.DownloaderListener(this, item);
                        Downloader downloader = new Downloader(downloaderListener);
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[] { item.uri });
                        return;
                    }

                    this.showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                this.gettingTrackInfoItem = item;
                Podcast30741.InfoListener infoListener = new Podcast30741.InfoListener(this, item);
                // Bundled assets are opened through the AssetManager, with the playlist folder
                // prepended when set. For example, folder "eps" and uri "a.mp3" give "eps/a.mp3",
                // while a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Podcast30741.InfoFailed(this, item));
                        }
                    }
                    return;
                }

                // Any other item is fetched by uri with StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }

            // With no pending item, for example after the fetch has already finished,
            // InfoNotPending removes the spinner unless a task is still running.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Podcast30741.InfoNotPending(this));
            }

            return;
        }

        // Each section (title, artist, album, year, stream status, description) is shown only when
        // its text is non-empty; empty sections hide their heading, divider and text. An empty
        // title shows the track_has_no_title string instead.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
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
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; scrolling at once could be clamped to the old height.
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast30741.this.trackInfoScrollY);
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

    }

    /**
     * "Go to current track" is visible only when the service holds this playlist and it has a
     * current index; the same test gates the action in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showFindCurrentTrack = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1) {
                    showFindCurrentTrack = true;
                }
            }

            item.setVisible(showFindCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types passed to requestPermissions. On a grant (result 0)
     * the row is set as ringtone, notification or alarm respectively. The pending request is
     * cleared whatever the outcome, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.startRingtoneService(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.startRingtoneService(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.startRingtoneService(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen resumes ads and refreshes the list from
     * the manager's last status: an expanded list is expanded again, and a saved one is reloaded
     * if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast30741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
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
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and flag state under the same keys onCreate reads; the description scroll
     * offset is taken from the live dialog when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service and starts then binds the cache service, unless a binding already
     * exists or is in progress. It then registers the four local receivers once each. onStop
     * undoes each step and nulls the fields, so the next onStart registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.playbackConnection, 1);
        }

        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds.
            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, 65);
        } else if (this.audioCacheBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.mergeAndDeleteCache("Podcast30741_cache.dat");
        }

        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast30741.AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }

        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Podcast30741.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Podcast30741.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Podcast30741.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * reconciliation, and unbinds both services. It then unregisters every receiver and drops view
     * references, so a stopped screen receives no broadcasts and holds no service.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast30741_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // The adapter loses its cache source before the cache service reference is dropped below,
        // so rows never query a service that is no longer bound.
        PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // The cache is saved while the service reference is still set, just before unbinding.
        AudioCacheService.saveCacheIfChanged(this, this.cacheService);
        if (this.audioCacheBound || this.audioCacheBinding) {
            this.unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.cacheService = null;
        }

        if (this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int darkDimmedSwatch) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to cache service broadcasts. A status change redraws the list; a delete of a uri in
     * this playlist shows a toast; a load of either cache file reruns reconciliation and redraws;
     * an error shows its message. DOWNLOADED and ALREADY_IN_CACHE fall into the final branch,
     * which only looks up the uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast30741.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (!"com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast30741.this.playlist != null && Podcast30741.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast30741.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }

                } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30741_cache.dat"))) {
                        if (Podcast30741.this.cacheSyncTask != null) {
                            Podcast30741.this.cacheSyncTask.cancel(true);
                        }
                        Podcast30741.this.cacheSyncTask = Podcast30741.this.new CacheSyncTask();
                        if (Podcast30741.this.cacheSyncTask != null) {
                            Podcast30741.this.cacheSyncTask.execute(new Void[0]);
                        }

                        RecyclerView.Adapter adapter = Podcast30741.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                } else if (!"com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast30741.this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                }
            } else {
                String uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast30741.this.playlist != null) {
                    Podcast30741.this.playlist.indexOfUri(uri);
                }

            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    /**
     * Passes the result of an asset or stream info task to showTrackInfo for the item it was
     * created with; a load error passes null, so only the title and description are shown.
     */
    static final class InfoListener implements StreamInfoTask.Listener {

        private final Podcast30741 activity;
        private final AudioItem trackItem;

        InfoListener(Podcast30741 activity, AudioItem item) {
            this.activity = activity;
            this.trackItem = item;
        }

        @Override
        public final void onFileInfoLoaded(DownloadResult result) {
            this.activity.showTrackInfo(this.trackItem, result);
        }

        @Override
        public final void onFileInfoLoadError(IOException e) {
            this.activity.showTrackInfo(this.trackItem, null);
        }
    }

    /**
     * Passes Downloader results for a live stream to showTrackInfo. A status callback with code -3
     * or -1 records the url in lastBadHtml, so the next request for that stream skips downloading;
     * every status callback ends with a null result.
     */
    static final class DownloaderListener implements Downloader.DownloadListener {

        private final Podcast30741 activity;
        private final AudioItem trackItem;

        DownloaderListener(Podcast30741 activity, AudioItem item) {
            this.activity = activity;
            this.trackItem = item;
        }

        @Override
        public final void onResult(DownloadResult result) {
            this.activity.showTrackInfo(this.trackItem, result);
        }

        @Override
        public final void onStatus(String requestedUrl, int code) {
            if (code == -3 || code == -1) this.activity.lastBadHtml = requestedUrl;
            this.activity.showTrackInfo(this.trackItem, null);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item. It removes the spinner only while no
     * fetch task is running, so a fetch in progress keeps its dialog.
     */
    static final class InfoNotPending implements Runnable {

        final Podcast30741 mainActivity;

        InfoNotPending(Podcast30741 mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public final void run() {
            if (mainActivity != null && mainActivity.trackInfoTask == null) {
                mainActivity.gettingTrackInfoItem = null;
                mainActivity.removeDialog(3);
            }

        }
    }

    /**
     * Posted when an asset cannot be opened. It fills the dialog fields the same way showTrackInfo
     * does for a null result and shows dialog 2.
     */
    static final class InfoFailed implements Runnable {

        final Podcast30741 mainActivity;
        private AudioItem trackItem;

        InfoFailed(Podcast30741 mainActivity, AudioItem trackItem) {
            this.mainActivity = mainActivity;
            this.trackItem = trackItem;
        }

        @Override
        public final void run() {
            if (mainActivity != null) {
                mainActivity.removeDialog(3);
                mainActivity.trackInfoTitle = trackItem.title;
                mainActivity.trackInfoShoutcast = "";
                mainActivity.trackInfoArtist = "";
                mainActivity.trackInfoAlbum = "";
                mainActivity.trackInfoYear = "";
                mainActivity.trackInfoDescription = trackItem.description;
                mainActivity.trackInfoScrollY = 0;
                mainActivity.showingTrackInfo = true;
                mainActivity.showDialog(2);
                mainActivity.hasNewBadHtml(trackItem.uri);
            }

        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one,
     * keeps the saved repeat mode and the current shuffle mode, is synced with the service and
     * given to the adapter. A loaded one is also saved back. A missing saved playlist triggers an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // The decision to update the service is made against the old playlist, before it
                // is replaced: the service takes the new list if it holds none or held the old
                // one, and is left alone if it plays something else.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The shuffle mode is read before the playlist is replaced, so the new list
                // inherits the old list's setting.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast30741_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Podcast30741.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast30741_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Podcast30741.this.playlist = loaded;
                    Podcast30741.this.playlist.repeatMode = repeatMode;
                    Podcast30741.this.playlist.shuffleMode = shuffleMode;
                    Podcast30741.this.syncPlaylistWithService(Podcast30741.this.playlist);
                    Podcast30741.this.setupAdapter();
                    if (updateService) {
                        Podcast30741.this.audioService.setPlaylist(Podcast30741.this.playlist);
                        Podcast30741.this.audioService.playerType = 2;
                    }

                    Podcast30741.this.supportInvalidateOptionsMenu();
                }

                Podcast30741.this.stopRefreshAnimation();
            } else if (!"com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solneria.paraninewsongs.Podcast30741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Podcast30741.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }

            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the run finished uncancelled and changed at least one
         * item.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result.booleanValue() && Podcast30741.this.recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * Returns whether any item's cache state changed. With the service bound, it also marks
         * the service's current item as streaming, playing or paused, and moves other items left
         * as playing or streaming to stopped. Without the service, only pinned and downloaded
         * items are reconciled with the files on disk.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needsRefresh = false;
            // The service is read once into a local, so the loop keeps a steady reference even if
            // onStop clears the field meanwhile.
            final AudioCacheService cacheService = Podcast30741.this.cacheService;
            if (Podcast30741.this.playlist != null && cacheService != null) {
                boolean cacheOnExternal = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = Podcast30741.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist no item counts as current, so every
                    // playing or streaming mark in this list is reset to stopped.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // Cancellation is checked before each item, so a replaced run stops within one
                    // item.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned item loses its pin when external storage is unavailable
                                // or its file is gone. A downloaded, unpinned item is pinned when
                                // its file exists, or reset to NONE when it does not.
                                if (cacheItem.pinned) {
                                    if (!(cacheOnExternal && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setItemPinned(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOnExternal && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed, but
                                // only for remote items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state, and the loop moves on to the next item.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemStatus(uri, newState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheOnExternal && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheOnExternal && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needsRefresh = true;
                            }
                        }
                    }
                }
            }

            return needsRefresh;
        }
    }

    /**
     * Reflects playback broadcasts in this screen, but only while the service holds this playlist.
     * State changes redraw the list, position changes move the seek bar and time label, and errors
     * replace the track title with the error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // State and player-type extras are read, but the list is redrawn regardless of their
            // values.
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast30741.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast30741.this.seekBar != null) {
                    int position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    Podcast30741.this.seekBar.setProgress(position);
                    if (Podcast30741.this.currentTimeView == null) {
                        Podcast30741.this.currentTimeView = (TextView) Podcast30741.this.findViewById(R.id.time_current);
                    }

                    if (Podcast30741.this.currentTimeView != null) {
                        Podcast30741.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
                return;
            }

            if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            // Only ERROR reaches the title update; TRACK_CHANGED and unknown actions change
            // nothing.
            if (!"com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast30741.this.setTrackTitle(errorMessage);
                }
            }
        }

    }
}
