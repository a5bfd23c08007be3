/*
 * Shows a podcast episode list and drives playback, downloads, sharing, ringtone setting and a
 * track info dialog through AudioService and AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers. onStop saves the playlist, unbinds and unregisters, so
 * the service fields are only usable between those two calls. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by Podcast30733_PlaylistManager, which hands
 * it back through its shared current-playlist slot and a broadcast. CacheSyncTask matches each
 * item's cache state with the files on disk and the playing track, and reruns whenever a service
 * connects or a cache file loads.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.Date;

public class Podcast30733 extends AndromoActivity implements PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user in this class.
     */
    private static AndromoActivity.ActivityThemeChecker navigationHelper = new AndromoActivity.ActivityThemeChecker();

    /**
     * Gates the download entries (groups 11 and 12) in populateContextMenu. Being static, its
     * value is shared by every instance of the activity, and like any boolean field it starts out
     * false.
     */
    private static boolean downloadEnabled;
    /**
     * Set once in onCreate. refreshList attaches a PodcastListAdapter to it on its first call and
     * reuses that adapter afterwards, so the getAdapter() casts elsewhere see either that adapter
     * or null.
     */
    protected RecyclerView recyclerView;
    /**
     * saveScrollPosition writes its first fully visible position to the activity preferences, and
     * restoreScrollPosition scrolls back to it whenever refreshList runs.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Filled in by serviceConnection and cleared only in onDestroy. Every caller null-checks it
     * because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true while cacheConnection is connected; cacheBindRequested is true from the
     * bindService call in onStart until onStop. Together they stop onStart from binding twice and
     * let onStop unbind even when the connection never arrived.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager
            localBroadcastManager;
    /**
     * The refresh action item, kept only when needRefreshAction was true during
     * onCreateOptionsMenu. Null means the animation methods have nothing to expand or collapse.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * replays it, onSaveInstanceState keeps it across recreation, and stopRefreshAnimation clears
     * it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable in onCreate and saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheSource cacheSource;
    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
     * permission step; -1 in either means nothing is pending. They survive the confirm dialogs,
     * the system settings screen and the permission result, and every decline or completion resets
     * them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;
    private int pendingSeekPosition = -536870913;
    private int pendingSeekTarget = -536870913;
    /**
     * Same pairing as cacheBound and cacheBindRequested, but for serviceConnection. playTrack also
     * sets the request flag when it binds on its own.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false, its group does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * shareAvailable adds the share entry to the context menu and enables group 4. showShareAction
     * decides whether the toolbar share item survives onCreateOptionsMenu.
     */
    private boolean shareAvailable = false;
    private boolean showShareAction = false;
    /**
     * True when Playlist.isExpandable says the track resource arrays need the playlist manager. It
     * chooses between the load, expand and save path and the in-memory build, and it also controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once a service and a playlist are both present. onCreate sets it
     * false, and each consumer resets it after use.
     */
    private boolean startFromBeginning;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * At most one sync task is referenced here. Every restart cancels the previous task before
     * replacing it, and onStop cancels it and drops it.
     */
    private Podcast30733.CacheSyncTask loadTask;
    /**
     * Each blinkTimer run flips this flag, so the current time label alternates between shown and
     * hidden.
     */
    private boolean timeVisible = false;
    private View trackInfoView;
    /**
     * The track info dialog's contents. onPrepareDialog(2) renders them, onSaveInstanceState
     * stores them and onCreate restores them, so a recreated activity can show the same dialog
     * without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created on the thread that constructs the activity, so Runnables that task callbacks post to
     * it run on that thread rather than the callback's.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose info dialog (id 3) is being fetched; it is cleared when the result arrives or
     * the fetch is cancelled. onSaveInstanceState stores it as GettingTrackInfo, which onCreate
     * uses to tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running Downloader, AssetInfoTask or StreamInfoTask for the info dialog. The progress
     * dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfoHtml compares it against an item uri, and the Downloader status callback
     * writes it; volatile makes a write from any thread visible to later reads. It is saved under
     * LastBad7Html.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True while the track info dialog should show content. onPrepareDialog(2) fills the views
     * only while it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private TextView currentTimeView;
    /**
     * The last text put in the title view by showStatusText. It is saved so onCreate can show it
     * again after recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means the theme colour has not been read yet. onCreate fills it from
     * AppUtils.getThemeColor, and the share paths pass it to AppUtils.getAppName.
     */
    int swatchColor = -1;
    private TextView titleView;
    /**
     * The display rotation read in onCreate, or -1 when no default display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, or -1 for none. Whichever of
     * serviceConnection or refreshList first sees both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binder. On connect it reconciles the activity's playlist with
     * whatever the service already holds, restarts the cache sync so statuses follow the service,
     * then performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference holds the service; the null
            // check below covers a reference that yields nothing.
            Podcast30733.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast30733.this.serviceBound = true;
            if (Podcast30733.this.playlist != null && Podcast30733.this.audioService != null) {
                Playlist activePlaylist = Podcast30733.
                        this.audioService.getPlaylist();
                // Three outcomes are possible. If the service holds a non-empty copy of this same
                // playlist, the activity adopts the service's instance and its current index and
                // state. If the service holds a different non-empty playlist, it is left
                // untouched. If the service holds nothing, the activity's playlist is handed over.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (Podcast30733.this.playlist.isSamePlaylist(activePlaylist)) {
                        Podcast30733.this.playlist = activePlaylist;
                        Podcast30733.this.audioService.playerType = 2;
                        Podcast30733.this.audioService.setActive(true);
                        PodcastListAdapter adapter = (PodcastListAdapter)
                                Podcast30733.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    Podcast30733.this.audioService.setPlaylist(Podcast30733.this.playlist);
                    Podcast30733.this.audioService.playerType = 2;
                    Podcast30733.this.audioService.setActive(true);
                }

                // Cache statuses depend on what the service is playing, so they are synced again
                // once the service is known. An earlier task still in loadTask is cancelled first,
                // so onStop's cancel reaches the only one left.
                if (Podcast30733.this.loadTask != null) {
                    Podcast30733.this.loadTask.cancel(true);
                }
                Podcast30733.this.loadTask = Podcast30733.this.new CacheSyncTask();
                if (Podcast30733.this.loadTask != null) {
                    Podcast30733.this.loadTask.execute();
                }

                // An auto-play track wins over startFromBeginning, and both are cleared so a later
                // reconnect does not replay them. Example: AutoPlayTrack 3 plays track 3, then
                // autoPlayTrack returns to -1.
                if (Podcast30733.this.autoPlayTrack >= 0) {
                    Podcast30733.this.playTrack(Podcast30733.this.autoPlayTrack);
                    Podcast30733.this.autoPlayTrack = -1;
                    Podcast30733.this.startFromBeginning = false;
                } else if (Podcast30733.this.startFromBeginning) {
                    Podcast30733.this.playTrack(0);
                    Podcast30733.this.startFromBeginning = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates goto_current_track,
            // which depends on audioService.
            Podcast30733.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy. onStop
            // still unbinds because serviceBindRequested stays true until then.
            Podcast30733.this.serviceBound = false;
        }
     };
    /**
     * Receives the AudioCacheService binder and points it at the cache files. It gives the adapter
     * the cache as its CacheSource and restarts the sync task so rows reflect stored downloads.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast30733.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast30733.this.cacheBound = true;
            // Selects the shared audio_cache.dat, then calls mergeAndDeleteCache with this
            // screen's own Podcast30733_cache.dat. onStart repeats both calls when the service is
            // already bound.
            Podcast30733.this.cacheService.setCurrentFile("audio_cache.dat");
            Podcast30733.this.cacheService.mergeAndDeleteCache("Podcast30733_cache.dat");
            // Re-activates the audio service only when it is playing this same playlist, so
            // playback of another list is left alone.
            if (Podcast30733.this.audioService != null && Podcast30733.this.playlist != null && Podcast30733.this.playlist.isSamePlaylist(Podcast30733.this.
                    audioService.getPlaylist())) {
                Podcast30733.this.audioService.setActive(true);
            }

            PodcastListAdapter adapter = (PodcastListAdapter)
                    Podcast30733.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(Podcast30733.this.cacheService);
            }

            // Same cancel-then-replace step as in serviceConnection, keeping one live sync task.
            if (Podcast30733.this.loadTask != null) {
                Podcast30733.this.loadTask.cancel(true);
            }
            Podcast30733.this.loadTask = Podcast30733.this.new CacheSyncTask();
            if (Podcast30733.this.loadTask != null) {
                Podcast30733.this.loadTask.execute();
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cacheService field itself stays set until onStop; only the adapter loses its
            // source here, so rows stop reading cache state.
            Podcast30733.this.cacheBound = false;
            Podcast30733.this.cacheSource = null;
            PodcastListAdapter adapter = (PodcastListAdapter)
                    Podcast30733.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }

        }
    };
    /**
     * Each run shows the time label when timeVisible was true and hides it otherwise, then flips
     * the flag, so successive runs alternate. Nothing happens until the label has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast30733.this.currentTimeView !=
                    null) {
                Podcast30733.this.currentTimeView.setVisibility(Podcast30733.this.timeVisible ? 0 : 4);
                Podcast30733.this.timeVisible = !Podcast30733.this.timeVisible;
            }

        }
    });
    /**
     * Updates the seek bar and time label from the service position. It re-posts itself on the
     * seek bar one second later only while the service reports playing, so the chain stops by
     * itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast30733.this.audioService != null && Podcast30733.this.seekBar != null) {
                int position = Podcast30733.this.audioService.getPosition();
                // -1 means the service has no position. The bar receives -1 as is, and the label
                // reads 0:00 instead of a formatted time.
                if (position != -1) {
                    Podcast30733.this.seekBar.setProgress(position);
                    // The label is looked up lazily and cached; onStop does not clear this
                    // reference.
                    if (Podcast30733.this.currentTimeView == null) {
                        Podcast30733.this.currentTimeView = (TextView)
                                Podcast30733.this.findViewById(R.id.time_current);
                    }

                    if (Podcast30733.this.currentTimeView != null) {
                        Podcast30733.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                    }

                } else {
                    Podcast30733.this.seekBar.setProgress(position);
                    if (Podcast30733.this.currentTimeView == null) {
                        Podcast30733.this.currentTimeView = (TextView)
                                Podcast30733.this.findViewById(R.id.time_current);
                    }

                    if (Podcast30733.this.currentTimeView != null) {
                        Podcast30733.this.currentTimeView.setText("0:00");
                    }

                }

                // A missing seekBar or audioService also ends the chain, since the re-post sits
                // inside that check.
                if (Podcast30733.this.audioService.isPlaying()) {
                    Podcast30733.this.seekBar.postDelayed(Podcast30733.this.progressUpdater, 1000L);
                }

            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. A PendingIntent matching an existing one
     * on intent and request code is reused with its first extras, so callers pass a fresh
     * RequestCodes.next() value. Example: download-and-play requests for tracks 2 and 5 get
     * distinct codes and keep TRACK_INDEX 2 and 5.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the manager's action prefix, and the title only when it is
     * non-empty. Under PLAYLIST_LOAD_INTENT it also nests a service PendingIntent built by
     * createLoadIntent for Podcast30733_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.solneria.paraninewsongs" + ".audio.action.PLAY", (Uri) null, context, AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs" + ".extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.solneria.paraninewsongs" + ".extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.solneria.paraninewsongs" + ".extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.solneria.paraninewsongs" + ".extra.PLAYLIST_MANAGER_PREFIX", Podcast30733_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.solneria.paraninewsongs" + ".extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast30733_PlaylistManager.createLoadIntent(context, "Podcast30733_playlist.json");
        // A fresh request code per call keeps each nested load PendingIntent distinct from earlier
        // ones.
        int loadIntentRequestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, loadIntentRequestCode, loadIntent, 0);
        intent.putExtra("com.solneria.paraninewsongs" + ".extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri" inside the listening_to
     * string. Only the parts present go inside the parentheses, separated by ", ", and the
     * parentheses are dropped when no part is present. Example: title "Ep 1", artist "Ann", no
     * album and a parseable date give "Ep 1 (Ann, <date>) " plus the uri. A title-less item yields
     * just its uri and a null item an empty string, each still wrapped by listening_to.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    Date date;
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        if (haveYear) {
                            // The date string goes through DateParser.parse and is then formatted
                            // for this context by DateUtils.formatDateTime with a fixed set of
                            // flags; the same steps repeat in each branch.
                            date = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            date = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (haveYear) {
                        date = DateParser.parse(year);
                        title = title + DateUtils.formatDateTime(this, date.getTime(), 524304);
                    }

                    title = title + ")";
                }

                if (title.length() > 0) {
                    title = title + ' ';
                }

                title = title + item.uri;
            } else {
                // Without a title the uri alone is used, or nothing when the uri is empty too.
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        title = this.getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Runs the storage-permission step of setting a track as ringtone, notification or alarm
     * sound. The kind and index are stored first so the rationale dialog and
     * onRequestPermissionsResult can finish the job. The kind doubles as the permission request
     * code, and kinds 1, 2 and 3 map to setAsSound types 1, 2 and 4.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) once granted, which takes the else
        // branch and sets the sound at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // Without a rationale to show, the system prompt is requested directly. Otherwise the
            // user first sees file_save_permission_request, and only OK leads to the request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            } else {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the OK button and -2 for cancel, since showConfirmDialog
                        // installs this one listener on both buttons; anything but OK clears the
                        // pending request.
                        switch (which) {
                            case -2:
                                Podcast30733.this.pendingPermissionType = -1;
                                Podcast30733.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast30733.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast30733.this.pendingPermissionType);
                                break;
                            default:
                                Podcast30733.this.pendingPermissionType = -1;
                                Podcast30733.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast30733.this.pendingPermissionType = -1;
                        Podcast30733.this.pendingTrackIndex = -1;
                    }
                });
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
                    break;
                default:
            }

            // Cleared after the direct path too, so a later settings or permission callback finds
            // nothing pending.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load Podcast30733_playlist.json, passing maxAgeMillis
     * as MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast for PlaylistManagerReceiver. Callers pass 86400000 (24 hours), or 0 when a track
     * info dialog was showing or pending.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.solneria.paraninewsongs" +
                ".Podcast30733.PlaylistManager.action.LOAD", (Uri) null, this, Podcast30733_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.FILENAME", "Podcast30733_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the info dialog for a live stream from a station result. The task and pending item are
     * cleared first, so onSaveInstanceState stops storing the item, and the dialog work is posted
     * to handler. A null result, or the DownloadResult.empty() instance compared by reference,
     * leaves just the item title and an empty station block.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    Podcast30733.this.removeDialog(3);
                    String shoutcast;
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes two line separators below the item title.
                        // Example: "Morning Show" and "Song A" become "Morning Show", an empty
                        // line, then "Song A".
                        if (result.getSongTitle().length() > 0) {
                            Podcast30733.this.trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            Podcast30733.this.trackInfoTitle = item.title;
                        }

                        shoutcast = "";
                        // The station block has one line each for online or offline status,
                        // current and unique listeners, peak, maximum and bitrate; only the last
                        // line lacks a trailing separator.
                        if (result.status != 0) {
                            shoutcast = shoutcast + Podcast30733.this.getString(R.string.metadata_status_online) + newLine;
                        } else {
                            shoutcast = shoutcast + Podcast30733.this.getString(R.string.metadata_status_offline) + newLine;
                        }

                        shoutcast = shoutcast + Podcast30733.this.getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) + newLine;
                        shoutcast = shoutcast + Podcast30733.this.getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + newLine;
                        shoutcast = shoutcast + Podcast30733.this.getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) + newLine;
                        shoutcast = shoutcast + Podcast30733.this.getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
                    } else {
                        Podcast30733.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Podcast30733.this.trackInfoShoutcast = shoutcast;
                    Podcast30733.this.trackInfoArtist = "";
                    Podcast30733.this.trackInfoAlbum = "";
                    Podcast30733.this.trackInfoYear = "";
                    Podcast30733.this.trackInfoDescription = item.description;
                    Podcast30733.this.trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the views only while it is true.
                    Podcast30733.this.showingTrackInfo = true;
                    Podcast30733.this.showDialog(2);
                    Podcast30733.this.isNewTrackInfoHtml(item.uri);
                }
            });
        }

    }

    /**
     * Builds and shows an OK/cancel alert with one click listener for both buttons, which tells
     * them apart by the which argument. Dismissing with back or a touch outside goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only for a non-null value that differs from lastTrackInfoHtml; null always yields
     * false.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(this.lastTrackInfoHtml);
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track_title view when that view
     * exists. The view is looked up lazily and cached; playTrack and onStop reset the cache so the
     * next call searches again.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Handles the write-settings step that comes before the storage step. OK opens the system
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult(50)
     * rechecks and resumes through setRingtoneWithPermission. Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast30733.this.pendingPermissionType = -1;
                        Podcast30733.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                        Podcast30733.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Podcast30733.this.pendingPermissionType = -1;
                        Podcast30733.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast30733.this.pendingPermissionType = -1;
                Podcast30733.this.pendingTrackIndex = -1;
            }
        });

    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncSelection(Playlist newPlaylist) {
        // Nothing happens without a service and a new playlist. When the service has no playlist,
        // the new one is handed over without copying an index or state.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's current one, the index search
                // is skipped and only the playback state is copied. Otherwise, a service playlist
                // that is not the same list as newPlaylist ends the method, so playback of another
                // list keeps its own playlist.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own current index is kept when the item at that index is still
                    // its current item. Otherwise the current item is searched for in the new
                    // playlist, first by item and then by uri. Example: the service sits on index
                    // 4, but after a reload that episode moved to 6; indexOf finds 6 and
                    // newPlaylist selects 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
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

                    // An index of -1 leaves newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's playback state lets readers of playlist.state, such as the
                // context menu, see the real state.
                newPlaylist.state = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then persists it under
     * REPEAT_MODE so getRepeatMode can re-apply it to playlists the manager delivers later.
     * commit() writes synchronously. A null or empty message, which the options menu passes, shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.solneria.paraninewsongs" +
                ".SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast instance is reused, so repeated taps replace its text instead of queuing
            // new toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Selects trackIndex and asks the service to play it. The item is taken from the adapter, so
     * nothing starts without an adapter or a service. The playlist is handed over and marked
     * active first, so the PLAY intent's TRACK_INDEX refers to the list the service holds.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PodcastListAdapter adapter = (PodcastListAdapter)
                this.recyclerView.getAdapter();
        AudioItem trackItem;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            trackItem = null;
        }
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solneria.paraninewsongs" + ".extra.TRACK_INDEX", trackIndex);
            // When the cache service is bound, the value getCachedSize returns for the item's uri
            // goes along as SEEK_TO whenever it is zero or more. Example: 90000 adds SEEK_TO
            // 90000, while -1 adds nothing.
            if (this.cacheService != null) {
                int cachePosition = this.cacheService.getCachedSize(trackItem.uri);
                if (cachePosition >= 0) {
                    intent.putExtra("com.solneria.paraninewsongs" + ".extra.SEEK_TO", cachePosition);
                }
            }

            this.startService(intent);
            // Dropping the cached title view makes the next showStatusText look it up again.
            this.titleView = null;
            // The service is bound with the same intent when no binding exists yet, so
            // serviceConnection later reconciles the playlist.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, 1);
            }
        }

    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtone type 1, telephony, and toasts the first check that fails. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), 1).show();
                    } else if (!this.isTelephonyAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solneria.paraninewsongs" + ".SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.solneria.paraninewsongs" + ".SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.solneria.paraninewsongs" + ".SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), 1).show();
        }

    }

    /**
     * The mode setRepeatMode stored under REPEAT_MODE, or OFF until one is chosen, so a playlist
     * delivered by the playlist manager keeps the chosen repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A stored name that matches no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(this.getSharedPreferences("com.solneria.paraninewsongs" +
                ".SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Unlike setRepeatMode, this changes only the activity's playlist and persists nothing. With
     * no playlist it returns before any toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist == null) {
            return;
        }

        this.playlist.shuffleMode = mode;
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Maps setAsSound types 1, 2 and 4 to display names and throws IllegalArgumentException for
     * any other value, so callers must pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(id);
    }

    /**
     * Lowercases the fixed type name, so the result is always "podcast_event".
     */
    private static String getAnalyticsEvent() {
        String eventType = "Podcast".toLowerCase();
        return eventType + "_event";
    }

    /**
     * Starts a full expansion in the playlist manager. A template playlist built from the asset
     * path, with manual expand mode, the current shuffle mode and repeat OFF, goes into the
     * manager's shared slot, which PlaylistManagerReceiver reads on PLAYLIST_EXPANDED. The EXPAND
     * intent carries the resource array ids and file name and asks for a save afterwards. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs" + ".Podcast30733.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Podcast30733_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30733/podcast_playlist_16";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        // getShuffleMode prefers the current playlist, so a refresh keeps the user's shuffle
        // choice; the repeat mode is re-applied from preferences once the result arrives.
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs" + ".Podcast30733_Episode";
        Playlist expandedPlaylist = expander.build();
        Podcast30733_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30733_track_files);
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30733_track_titles);
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30733_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30733_track_types);
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.FILENAME", "Podcast30733_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Attaches a new adapter on the first call; later calls hand the current playlist, and the
     * cache when bound, to the existing adapter. It then restores the saved scroll position. It
     * returns early when there is no recycler view.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        PodcastListAdapter adapter;
        if (this.recyclerView.getAdapter() == null) {
            adapter = new PodcastListAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast30733);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCacheSource(this.cacheService);
                }
            }
        }

        this.restoreScrollPosition();
        // Pending auto-play happens here only when both the playlist and the service exist;
        // otherwise serviceConnection picks it up. The track plays when the service is stopped, or
        // when it is paused on a different playlist. Example: the service is paused on this same
        // playlist, so autoPlayTrack is dropped and the paused track stays.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrack(this.autoPlayTrack);
                } else if (this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With neither auto-play nor startFromBeginning pending there is nothing more to
                // do, and startFromBeginning is left untouched.
                if (!this.startFromBeginning) {
                    return;
                }

                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrack(0);
                } else if (this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            }

            // Both the auto-play and the from-beginning paths end here, so each request is handled
            // once.
            this.startFromBeginning = false;
        }

    }

    /**
     * Precedence is the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads the listIndex that saveScrollPosition wrote to this activity's private preferences,
     * defaulting to the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's state name and current index. commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service holds the same playlist as this activity. Prev, next and the
     * audio receiver use it to decide whether the service is in charge.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23, changing system sounds needs the WRITE_SETTINGS grant that
     * Settings.System.canWrite checks. Earlier versions grant it through the manifest, so the
     * method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available. Otherwise a phone type of 0
     * (PHONE_TYPE_NONE) means the device has no phone radio, and setAsSound then refuses the
     * ringtone type.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephony = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * Only the "mounted" state counts; read-only media and every other state fail.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Before that,
     * progressWhenReady records the request, and onCreateOptionsMenu starts the animation after
     * inflation.
     */
    private void startRefreshAnimation() {
        boolean needRefreshAction = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            needRefreshAction = false;
        }

        this.progressWhenReady = needRefreshAction;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Publishes the playlist through the manager's shared slot and asks the manager service to
     * save it to Podcast30733_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs" + ".Podcast30733.PlaylistManager.action.SAVE", (Uri) null, this, Podcast30733_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.FILENAME", "Podcast30733_playlist.json");
        Podcast30733_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row after AdManager.showInterstitial, with
     * TRACK_INDEX set and the playlist passed through the manager's shared slot. Negative
     * positions are ignored.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30733_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30733_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
     }

    /**
     * Adds entries whose group id names the action and whose item id is the row position, which
     * onContextItemSelected reads back. Remote items without a cache entry get download, stream,
     * pause, stop and rewind choices driven by cache state and the service. Every other item gets
     * play, pause, stop, rewind and delete driven by the playlist's state. Without a cache service
     * only the header and the share entry appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem playlistItem = this.playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.cacheService != null) {
                boolean isCurrent;
                // Example for a remote item with status NONE and downloadEnabled true: "download
                // and play", "download" and "stream". STREAMING leaves only "download", QUEUED
                // only "stream", and DOWNLOADING only "cancel download", before any pause, stop
                // and rewind entries.
                if (playlistItem != null && playlistItem.isRemote() && !playlistItem.isLocalFile() && !this.cacheService.hasCacheEntry(playlistItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState;
                        boolean canDownload = this.cacheService != null
                                && (downloadState = this.cacheService.getItemStatus(playlistItem.uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getItemStatus(playlistItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.cacheService != null && this.cacheService.getItemStatus(playlistItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    boolean canStream = this.cacheService != null
                            && (streamState = this.cacheService.getItemStatus(playlistItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent needs the service to hold this playlist and this row to be its
                    // current index, so pause and stop act only on the service's track.
                    isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // A current track that is playing or paused gets stop, plus rewind once its
                    // position is past 0. A track that is not current gets rewind when the cache
                    // reports a size above 0 for it.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getCachedSize(playlistItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads the activity's playlist.state, which syncSelection copies
                    // from the service, rather than asking the service directly.
                    isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = this.playlist.state;
                    // Play is offered unless this is the current track and it is playing. Pause
                    // also appears while the track is preparing, and stop appears whenever it is
                    // not stopped.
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
                    } else if (playlistItem != null && this.cacheService.getCachedSize(playlistItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache holds an entry for the uri.
                    if (playlistItem != null && this.cacheService.hasCacheEntry(playlistItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareAvailable) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast30733_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast30733.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. When the grant is given, a pending request continues into
     * the storage step; otherwise it is dropped. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean allowed = this.canWriteSettings();
            if (allowed) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play hands the playlist to the service and plays the current
     * index, or 0 without a playlist; pause and stop go straight to the service. Prev and next go
     * to the service only while it plays this playlist; otherwise they just move the local
     * selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solneria.paraninewsongs" + ".extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solneria.paraninewsongs" + ".extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast","Play","Podcast30733");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else {
                String message;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and always shows a toast, unlike
                // the options menu path, which passes no message.
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode mode = this.getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        message = this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = this.getString(R.string.audio_shuffle_is_off);
                    }
                    this.setShuffleMode(mode, message);

                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and a
                    // missing playlist or null mode counts as OFF. Example: from ONE_TRACK a tap
                    // stores ALL_TRACKS and toasts repeating_all_songs.
                    Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * The item id is the row position set in populateContextMenu, and the group id is the action;
     * an id of -1 goes to super. Groups 1 to 3 check write settings before storage, group 4
     * shares, group 6 opens the info dialog, and groups 11 to 19 act on downloads and playback.
     * Every handled group returns true, even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int trackIndex = aItem.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            switch (aItem.getGroupId()) {
                case 1:
                    if (this.canSetRingtone) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAvailable) {
                        intent = null;
                        String shareText;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                shareText = this.describeItem(shareItem);
                                // When describeItem gives an empty text, the app name wrapped in
                                // listening_to is shared instead.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.swatchColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                shareText = this.getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, shareText, 1).show();
                            }
                        } else {
                            shareText = this.getString(R.string.error_no_playlist);
                            Toast.makeText(this, shareText, 1).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem to decide which fetch to start.
                            this.pendingTrackItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                default:
                    switch (aItem.getGroupId()) {
                        case 11:
                            if (this.playlist != null) {
                                AudioItem downloadItem = this.playlist.getItem(trackIndex);
                                if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                                    // Download and play: the PendingIntent built here goes to the
                                    // cache service as the autoplay intent, through startDownload
                                    // when the service is bound or through a DOWNLOAD intent with
                                    // AUTOPLAY extras when it is not. Live streams and non-remote
                                    // items are skipped.
                                    int loadRequestCode = RequestCodes.next();
                                    PendingIntent autoPlay = buildPlayPendingIntent(this, this.playlist, trackIndex, downloadItem.title, loadRequestCode);
                                    if (autoPlay == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                    } else {
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(downloadItem.uri, false, true, autoPlay);
                                        } else {
                                            intent = new Intent("com.solneria.paraninewsongs" + ".AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.solneria.paraninewsongs" + ".extra.FROM_URI", downloadItem.uri);
                                            intent.putExtra("com.solneria.paraninewsongs" + ".extra.AUTOPLAY", true);
                                            intent.putExtra("com.solneria.paraninewsongs" + ".extra.AUTOPLAY_INTENT", autoPlay);
                                            this.startService(intent);
                                        }

                                        getAnalyticsEvent();
                                        this.getActivityTitleForAnalytics();
                                        Analytics.logEvent("Podcast","Play","Podcast30733");
                                    }
                                }
                            }
                            break;
                        // Plain download takes the same two routes as group 11, without the
                        // autoplay intent.
                        case 12:
                            if (this.playlist != null) {
                                AudioItem downloadItem = this.playlist.getItem(trackIndex);
                                if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.downloadFile(downloadItem.uri, false);
                                    } else {
                                        intent = new Intent("com.solneria.paraninewsongs" + ".AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.solneria.paraninewsongs" + ".extra.FROM_URI", downloadItem.uri);
                                        intent.putExtra("com.solneria.paraninewsongs" + ".extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                AudioItem cancelItem = this.playlist.getItem(trackIndex);
                                if (cancelItem != null) {
                                    this.cacheService.cancelDownload(cancelItem.uri);
                                }
                            }
                            break;
                        // Stream and play share one path, in which playTrack starts the item
                        // through the service.
                        case 14:
                        case 15:
                            this.playTrack(trackIndex);
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast","Play","Podcast30733");
                            break;
                        case 16:
                            if (this.audioService != null && this.playlist != null) {
                                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                // Pause and stop act only when the row is the service's current
                                // track; a menu opened on another row does nothing here.
                                boolean canPause = same && this.playlist.isCurrentIndex(trackIndex);
                                if (canPause) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setActive(true);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null) {
                                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                boolean canStop = same && this.playlist.isCurrentIndex(trackIndex);
                                if (canStop) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setActive(true);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        // Rewind on the service's current track seeks to 0 and resets the stored
                        // progress. On any other row it resets only the stored progress, which
                        // needs the cache service. The list is redrawn only when something
                        // changed.
                        case 18:
                            boolean changed = false;
                            if (this.audioService != null && this.playlist != null) {
                                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                boolean canSeek = same && this.playlist.isCurrentIndex(trackIndex);
                                if (canSeek) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setActive(true);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                    }

                                    changed = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (this.playlist != null) {
                                AudioItem deleteItem = this.playlist.getItem(trackIndex);
                                if (deleteItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteFile(deleteItem.uri);
                                    } else {
                                        intent = new Intent("com.solneria.paraninewsongs" + ".AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.solneria.paraninewsongs" + ".extra.FROM_URI", deleteItem.uri);
                                        this.startService(intent);
                                    }
                                }
                            }
                            break;
                        // Unknown groups go to super, whose result is returned directly.
                        default:
                            return super.onContextItemSelected(aItem);
                    }
            }
        } else {
            return super.onContextItemSelected(aItem);
        }

        return true;
    }

    /**
     * Sets up the list, restores the dialog and refresh state saved by onSaveInstanceState, and
     * starts getting a playlist. AutoPlayTrack is read only on a fresh launch, so a recreated
     * activity does not replay it. If the manager is idle, an expandable playlist is requested
     * from it and any other playlist is built at once from resource arrays; if the manager is
     * busy, only the refresh flags and animation are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay within this app's process; all four receivers register through
        // this instance.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast30733_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The field starts at -1 in each new instance, so every creation reads the theme colour
        // again.
        if (this.swatchColor == -1) {
            this.swatchColor = AppUtils.getThemeColor(this);
        }

        boolean hasPendingTrackInfoTask = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was running when the state was saved; it lowers the
            // load age below to 0.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                hasPendingTrackInfoTask = true;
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
                this.showStatusText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startFromBeginning = false;
        if (!Podcast30733_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30733_track_types,
                    R.array.Podcast30733_track_files);

            // Only the expandable path waits for the manager's broadcast; the non-expandable path
            // has a playlist before onStart.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                // A maximum age of zero is passed when the info dialog was showing or being
                // fetched; all other cases use 86400000 ms (24 hours).
                if (this.showingTrackInfo || hasPendingTrackInfoTask) {
                    maxAge = 0L;
                }

                this.loadPlaylistIfStale(maxAge);
            } else {
                // The template names the asset path, the four resource arrays, manual expansion,
                // the current shuffle mode and repeat OFF, and build() yields a playlist that
                // refreshList shows at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30733/podcast_playlist_16";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Podcast30733_track_files, R.array.Podcast30733_track_titles, R.array.Podcast30733_track_descriptions, R.array.Podcast30733_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.solneria.paraninewsongs" + ".Podcast30733_Episode";
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30733_track_types,
                        R.array.Podcast30733_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // When the manager is mid-expansion, the refresh animation starts, or is queued
            // through progressWhenReady until the menu exists.
            if (Podcast30733_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Records the display rotation when a default display is available.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog shown while info is fetched. Other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast30733.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast30733.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, drops the
                        // pending item and discards the dialog, so onPrepareDialog starts afresh
                        // next time.
                        if (Podcast30733.this.trackInfoTask != null) {
                            Podcast30733.this.trackInfoTask.cancel(true);
                            Podcast30733.this.trackInfoTask = null;
                            Podcast30733.this.pendingTrackItem = null;
                            Podcast30733.this.removeDialog(3);
                        }

                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the menu and prunes it. The share item stays only with showShareAction. The refresh
     * item stays only with needRefreshAction, in which case it is kept for the animation methods
     * and any queued animation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar: preferences, refresh, share, shuffle and repeat choices, jump to the
     * current episode, and stop. Mode choices need a playlist; without one they count as
     * unhandled. super runs only for unhandled items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        String shareText;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can put the list
                // back where it was once the expanded playlist arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast","Refresh","Podcast30733");
                break;
            case R.id.share:
                shareText = "";
                // While the service is active, the share text is the now-playing text (unless it
                // equals no_track) followed by the current item's uri. Otherwise it is
                // describeItem of the local current item, and the app name when both give nothing.
                // Example: now playing "Ep 3" with uri u gives listening_to("Ep 3"), a space, then
                // u.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.swatchColor));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.setShuffleMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.setShuffleMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Opens the episode screen only when the service holds this playlist and the playlist
            // has a current index; otherwise it toasts no_current_track.
            case R.id.goto_current_track:
                boolean playerMatches = false;
                int targetTrackIndex = -1;
                if (this.playlist != null && this.audioService != null) {
                    playerMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    targetTrackIndex = this.playlist.getCurrentIndex();
                }

                if (playerMatches && targetTrackIndex != -1) {
                    intent = new Intent(this, Podcast30733_Episode.class);
                    intent.addFlags(67108864);
                    intent.putExtra("TRACK_INDEX", targetTrackIndex);
                    Podcast30733_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, 1).show();
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause stores the scroll position and the playlist's state and current track through
        // saveScrollPosition.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch for pendingTrackItem, chosen by item kind. Live streams use a
     * Downloader for station data, assets an AssetInfoTask on the opened file, and anything else a
     * StreamInfoTask on the uri. Each result path dismisses the progress dialog and shows dialog 2
     * through handler. Without a pending item the progress dialog is just dismissed. Dialog 2
     * fills its views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                AudioItem pending = this.pendingTrackItem;
                if (pending != null) {
                    final AudioItem pendingTrackItem = pending;
                    if (pending.type.isLiveStream()) {
                        // A live stream whose uri equals lastTrackInfoHtml skips the fetch and
                        // goes straight to showTrackInfo with DownloadResult.empty(), which shows
                        // only the item title.
                        if (this.isNewTrackInfoHtml(pending.uri)) {
                            this.pendingTrackItem = pending;
                            // Both callbacks end in showTrackInfo, with the result on success and
                            // with null after a status report.
                            final Downloader shoutcastTask = new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public final void onResult(DownloadResult result) {
                                    Podcast30733.this.showTrackInfo(pendingTrackItem, result);
                                }

                                @Override
                                public final void onStatus(String s, int i) {
                                    // Only status codes -3 and -1 keep their message as lastTrackInfoHtml.
                                    if (i == -3 || i == -1)
                                        Podcast30733.this.lastTrackInfoHtml = s;
                                    Podcast30733.this.showTrackInfo(pendingTrackItem, null);
                                }
                            });
                            this.trackInfoTask = shoutcastTask;

                            shoutcastTask.execute(new String[]{pending.uri});
                        } else {
                            this.showTrackInfo(pending, DownloadResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = pending;
                        StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onFileInfoLoadError(IOException e) {
                                // A load error follows the same path with null metadata, so the
                                // dialog still opens with the item's own title and description.
                                this.onFileInfoLoaded(null);
                            }

                            @Override
                            public final void onFileInfoLoaded(final DownloadResult metadata) {
                                // Cleared before the post, so onSaveInstanceState stops storing
                                // the pending item as soon as the result arrives.
                                Podcast30733.this.trackInfoTask = null;
                                Podcast30733.this.pendingTrackItem = null;
                                if (Podcast30733.this.handler != null) {
                                    Podcast30733.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Podcast30733.this.removeDialog(3);
                                            // Without a title tag the item's own title shows.
                                            if (metadata != null && metadata.getSongTitle().length() > 0) {
                                                Podcast30733.this.trackInfoTitle = metadata.getSongTitle();
                                                Podcast30733.this.trackInfoArtist = metadata.artist;
                                                Podcast30733.this.trackInfoAlbum = metadata.album;
                                                Podcast30733.this.trackInfoYear = metadata.year;
                                                Podcast30733.this.trackInfoDescription = pendingTrackItem.description;
                                            } else {
                                                Podcast30733.this.trackInfoTitle = pendingTrackItem.title;
                                                Podcast30733.this.trackInfoArtist = "";
                                                Podcast30733.this.trackInfoAlbum = "";
                                                Podcast30733.this.trackInfoYear = "";
                                                Podcast30733.this.trackInfoDescription = pendingTrackItem.description;
                                            }

                                            Podcast30733.this.trackInfoShoutcast = "";
                                            Podcast30733.this.trackInfoScrollY = 0;
                                            Podcast30733.this.showingTrackInfo = true;
                                            Podcast30733.this.showDialog(2);
                                            Podcast30733.this.isNewTrackInfoHtml(pendingTrackItem.uri);
                                        }
                                    });
                                }

                            }
                        };
                        if (pending.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            this.trackInfoTask = assetTask;

                            try {
                                String filename = pending.uri;
                                // A playlist folder prefixes the asset name. Example: folder
                                // "shows" and uri "ep1.mp3" open "shows/ep1.mp3"; a null or empty
                                // folder opens the uri as is.
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Podcast30733.this.removeDialog(3);
                                            Podcast30733.this.trackInfoTitle = pendingTrackItem.title;
                                            Podcast30733.this.trackInfoArtist = "";
                                            Podcast30733.this.trackInfoAlbum = "";
                                            Podcast30733.this.trackInfoYear = "";
                                            Podcast30733.this.trackInfoDescription = pendingTrackItem.description;
                                            Podcast30733.this.trackInfoShoutcast = "";
                                            Podcast30733.this.trackInfoScrollY = 0;
                                            Podcast30733.this.showingTrackInfo = true;
                                            Podcast30733.this.showDialog(2);
                                            Podcast30733.this.isNewTrackInfoHtml(pendingTrackItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{pending.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast30733.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Each section of the dialog (artist, album, year, station block, description) has a
            // heading, a divider and a text view. A section is shown when its string is non-empty
            // and set GONE otherwise, and a missing title shows track_has_no_title.
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the trackInfoScrollY saved before recreation; new fetches
                        // reset it to 0.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Podcast30733.this.trackInfoScrollY);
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

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and the playlist
        // has a current index, the same test onOptionsItemSelected uses.
        MenuItem gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackMenuItem != null) {
            boolean enable = false;
            if (this.playlist != null && this.audioService != null) {
                boolean playerMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int targetTrackIndex = this.playlist.getCurrentIndex();
                if (playerMatches && targetTrackIndex != -1) {
                    enable = true;
                }
            }

            gotoTrackMenuItem.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds from setRingtoneWithPermission and map to
     * setAsSound types 1, 2 and 4. A first grant result of 0 (PERMISSION_GRANTED) proceeds, and an
     * empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, so a denial or an unrelated request also drops the
        // pending ringtone request.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable playlists. An EXPANDED status starts a new expansion, SAVED
        // requests a load with a 24-hour maximum age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast30733_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the keys that onCreate reads back.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog scroll is read from the live view only while the dialog is showing; otherwise
        // no scroll value is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers. Each step is guarded by its flag or a null check, so a second onStart without
     * onStop neither binds nor registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        // The audio service is only bound here; playTrack and the button intents are what start
        // it.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            intent = new Intent("com.solneria.paraninewsongs" + ".audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs" + ".extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.serviceConnection, 1);
        }

        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            intent = new Intent("com.solneria.paraninewsongs" + ".AudioCache.action.START", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds; a service that is only bound ends with its last binding.
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, 65);
        } else if (this.cacheBound && this.cacheService != null) {
            // When already bound, the shared cache file is re-selected and this screen's file
            // merged, as cacheConnection does on connect.
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.mergeAndDeleteCache("Podcast30733_cache.dat");
        }

        IntentFilter filter;
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.solneria.paraninewsongs" + ".AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs" + ".AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solneria.paraninewsongs" + ".AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solneria.paraninewsongs" + ".AudioCache.broadcast.DELETED");
            filter.addAction("com.solneria.paraninewsongs" + ".AudioCache.broadcast.LOADED");
            filter.addAction("com.solneria.paraninewsongs" + ".AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs" + ".AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.solneria.paraninewsongs" + ".broadcast.STATE_CHANGED");
            filter.addAction("com.solneria.paraninewsongs" + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solneria.paraninewsongs" + ".broadcast.POSITION_CHANGED");
            filter.addAction("com.solneria.paraninewsongs" + ".broadcast.TRACK_CHANGED");
            filter.addAction("com.solneria.paraninewsongs" + ".broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.solneria.paraninewsongs" + ".SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solneria.paraninewsongs" + ".SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.solneria.paraninewsongs" + ".Podcast30733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solneria.paraninewsongs" + ".Podcast30733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solneria.paraninewsongs" + ".Podcast30733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solneria.paraninewsongs" + ".Podcast30733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solneria.paraninewsongs" + ".Podcast30733.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The adapter loses its cache source, then receivers are unregistered, the seek bar
     * and title view are dropped, and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast30733_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter)
                this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // Must come before the unbind block below, which sets cacheService to null.
        AudioCacheService.saveCacheIfChanged(this, this.cacheService);
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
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
     * Reconciles each playlist item's cache record with the files on disk and, when the audio
     * service is bound, with its current track. doInBackground reads the activity's fields
     * directly and returns whether any record changed. onPostExecute redraws the list only in that
     * case and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The cache service is copied to a local variable, so onStop clearing the field does
            // not change the reference mid-loop.
            AudioCacheService cacheService = Podcast30733.this.cacheService;
            if (Podcast30733.this.playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (Podcast30733.this.audioService != null) {
                    boolean currentMatches = Podcast30733.this.playlist.isSamePlaylist(Podcast30733.this.audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty(), and
                    // sameTrack only has an effect together with currentMatches.
                    AudioItem current = currentMatches ? Podcast30733.this.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = Podcast30733.this.playlist.size();

                    // isCancelled is checked before each item, so the cancel(true) of a restart
                    // ends the loop early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = Podcast30733.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(current);
                            if (cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                boolean valid;
                                // A pinned record loses its pin when its file is gone or storage
                                // is unavailable. An unpinned DOWNLOADED record gets pinned when
                                // its file exists and returns to NONE when it does not. Example: a
                                // DOWNLOADED episode whose file no longer exists becomes NONE.
                                if (cacheItem.pinned) {
                                    valid = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!valid) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    valid = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (valid) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED remote, non-live items restart their download here when
                                // downloads are allowed. A PLAYING or STREAMING mark on a track
                                // the service is not playing becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentMatches || !sameTrack)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED
                            // whether or not it has a cache record; a stopped service leaves its
                            // status alone.
                            if (currentMatches && sameTrack) {
                                if (Podcast30733.this.audioService.isPlaying()) {
                                    if (Podcast30733.this.audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (Podcast30733.this.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and file checks run.
                    int trackCount = Podcast30733.this.playlist.size();

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = Podcast30733.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                boolean valid;
                                if (cacheItem.pinned) {
                                    valid = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!valid) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    valid = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (valid) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the unboxing here never meets null.
            Boolean changedResult = (Boolean) result;
            if (!this.isCancelled() && changedResult) {
                if (Podcast30733.this.recyclerView != null) {
                    RecyclerView.Adapter adapter = Podcast30733.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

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
     * LOADED and EXPANDED both install the new playlist with the saved repeat mode and the current
     * shuffle mode, sync the selection into the service and refresh the list; LOADED also saves
     * the file. NOT_LOADED starts an expansion from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist expandedPlaylist;
            if ("com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the previous version of this one, and such a service gets
                // the new playlist again after syncSelection.
                boolean wasPlayingPlaylist = Podcast30733.this.audioService != null && (Podcast30733.this.audioService.getPlaylist() == null || Podcast30733.this.audioService.getPlaylist().isSamePlaylist(Podcast30733.this.playlist));
                Playlist.RepeatMode repeat = Podcast30733.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Podcast30733.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast30733_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast30733.this.playlist = loadedPlaylist;
                    Podcast30733.this.playlist.repeatMode = repeat;
                    Podcast30733.this.playlist.shuffleMode = shuffle;
                    Podcast30733.this.syncSelection(Podcast30733.this.playlist);
                    Podcast30733.this.refreshList();
                    // The loaded playlist, with the modes just applied, is written back through
                    // savePlaylist.
                    Podcast30733.this.savePlaylist();
                    if (wasPlayingPlaylist) {
                        Podcast30733.this.audioService.setPlaylist(Podcast30733.this.playlist);
                        Podcast30733.this.audioService.playerType = 2;
                    }

                    Podcast30733.this.supportInvalidateOptionsMenu();
                }
            } else {
                boolean wasPlayingPlaylist;
                if ("com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // When no stored playlist could be loaded, a full expansion from resources
                    // starts instead.
                    Podcast30733.this.expandPlaylist();
                } else {
                    Playlist.ShuffleMode shuffle;
                    Playlist.RepeatMode repeat;
                    if ("com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        wasPlayingPlaylist = Podcast30733.this.audioService != null && (Podcast30733.this.audioService.getPlaylist() == null || Podcast30733.this.audioService.getPlaylist().isSamePlaylist(Podcast30733.this.playlist));
                        repeat = Podcast30733.this.getRepeatMode();
                        shuffle = Podcast30733.this.getShuffleMode();
                        expandedPlaylist = Podcast30733_PlaylistManager.getCurrentPlaylist();
                        if (expandedPlaylist != null) {
                            Podcast30733.this.playlist = expandedPlaylist;
                            Podcast30733.this.playlist.repeatMode = repeat;
                            Podcast30733.this.playlist.shuffleMode = shuffle;
                            Podcast30733.this.syncSelection(Podcast30733.this.playlist);
                            Podcast30733.this.refreshList();
                            if (wasPlayingPlaylist) {
                                Podcast30733.this.audioService.setPlaylist(Podcast30733.this.playlist);
                                Podcast30733.this.audioService.playerType = 2;
                            }

                            Podcast30733.this.supportInvalidateOptionsMenu();
                        }

                        // The animation stops even when no expanded playlist was available.
                        Podcast30733.this.stopRefreshAnimation();
                    } else if ("com.solneria.paraninewsongs.Podcast30733.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusName = intent.getStringExtra("com.solneria.paraninewsongs" + ".PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            // valueOf throws IllegalArgumentException for a status name with no
                            // matching PlaylistStatus constant; only ERROR_EXPANDING has an
                            // effect.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    Podcast30733.this.stopRefreshAnimation();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * STATUS_CHANGE redraws the list. DELETED toasts when the uri belongs to this playlist. LOADED
     * for either cache file restarts the sync task and redraws, and ERROR toasts its message when
     * it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast30733.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.solneria.paraninewsongs" + ".extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast30733.this.playlist != null && Podcast30733.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast30733.this, R.string.downloaded_file_deleted, 1).show();
                    }
                } else {
                    String filename;
                    if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                        filename = intent.getStringExtra("com.solneria.paraninewsongs" + ".extra.FILENAME");
                        // Only the two cache files this screen uses trigger a re-sync; loads of
                        // any other file are ignored.
                        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30733_cache.dat"))) {
                            if (Podcast30733.this.loadTask != null) {
                                Podcast30733.this.loadTask.cancel(true);
                            }
                            Podcast30733.this.loadTask = Podcast30733.this.new CacheSyncTask();
                            if (Podcast30733.this.loadTask != null) {
                                Podcast30733.this.loadTask.execute();
                            }

                            RecyclerView.Adapter adapter = Podcast30733.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (!"com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action) && "com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                        filename = intent.getStringExtra("com.solneria.paraninewsongs" + ".extra.ERROR_MESSAGE");
                        if (filename != null && filename.length() > 0) {
                            Toast.makeText(Podcast30733.this, filename, 1).show();
                        }
                    }
                }
            } else {
                String uri = intent.getStringExtra("com.solneria.paraninewsongs" + ".extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast30733.this.playlist != null) {
                    Podcast30733.this.playlist.indexOfUri(uri);
                }
            }

        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist. STATE_CHANGED
     * redraws the list, POSITION_CHANGED updates the seek bar and time label when the seek bar
     * exists, and ERROR shows the message in the title view through showStatusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast30733.this.isPlayingThisPlaylist()) {
                if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.solneria.paraninewsongs" + ".extra.STATE");
                    intent.getIntExtra("com.solneria.paraninewsongs" + ".extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast30733.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast30733.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs" + ".extra.SEEK_POSITION", 0);
                        Podcast30733.this.seekBar.setProgress(seekPosition);
                        if (Podcast30733.this.currentTimeView == null) {
                            Podcast30733.this.currentTimeView = (TextView) Podcast30733.this.findViewById(R.id.time_current);
                        }

                        if (Podcast30733.this.currentTimeView != null) {
                            Podcast30733.this.currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs" + ".extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast30733.this.showStatusText(errorMessage);
                    }
                }
            }

        }
    }
}
