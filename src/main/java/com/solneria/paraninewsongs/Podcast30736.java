/*
 * Shows a list of podcast episodes in a RecyclerView and drives playback, downloads, sharing and
 * tone setting through separate services. onCreate either builds the playlist from resource arrays
 * at once or asks Podcast30736_PlaylistManager to load or expand it. That answer comes back as a
 * local broadcast to PlaylistManagerReceiver, which swaps in the new playlist, reconciles it with
 * the audio service and rebinds the adapter. onStart binds AudioService and AudioCacheService and
 * registers four local receivers, and onStop saves, unbinds and unregisters them again. The
 * playlist, audioService and audioCacheService fields are shared by UI callbacks, receivers and
 * the CacheSyncTask worker, so most paths null-check them before use.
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

/**
 * Audio podcast list screen.
 * <p/>
 * Shows the playlist of podcast episodes, plays them through the AudioService,
 * and can download episodes through the AudioCacheService or set them as the
 * ringtone, notification sound or alarm sound.
 */
public class Podcast30736 extends AndromoActivity
        implements android.view.View.OnClickListener, PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ContextMenuListener {
    /**
     * Passed as the label argument of every Analytics.logEvent call in this class.
     */
    public static final String TAG = "Podcast30736";

    /**
     * Group ids of the list context menu. populateContextMenu puts the list index in each entry's
     * item id, and onContextItemSelected switches on the group id. These values must therefore
     * stay distinct from 1 to 4, which that switch uses for the ringtone, notification, alarm and
     * share entries.
     */
    private static final int CM_TRACK_INFO = 6;
    private static final int CM_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_STREAM = 14;
    private static final int CM_PLAY = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_REWIND = 18;
    private static final int CM_DELETE = 19;

    /**
     * Ids of the managed dialogs. showDialog with one of them leads to onCreateDialog the first
     * time and to onPrepareDialog on every show, and removeDialog discards the instance so the
     * next showDialog builds it again.
     */
    static final int SHOWING_TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. A key renamed in one
     * place must be renamed in the other, or the restored value silently falls back to null, false
     * or zero.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOW_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_PROGRESS_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Keys used in SharedPreferences entries.
     */
    private static final String PLAYLIST_POSITION_KEY = "listIndex";
    /**
     * Preference keys that savePlaybackState writes into this activity's private preferences; the
     * player state goes in as the enum constant's name and the track as the playlist's current
     * index.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * The cache service is pointed at the first file whenever the cache connection is made or
     * onStart finds the service already bound, and mergeAndDeleteCache is called with the second
     * file at the same moments. A LOADED broadcast naming either file restarts CacheSyncTask and
     * redraws the list.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_MERGED_FILENAME = "Podcast30736_cache.dat";
    /**
     * Request codes used when checking permissions.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * These codes are used both as permission request codes and as context menu group ids, so
     * onRequestPermissionsResult and onContextItemSelected map the same three numbers to ringtone,
     * notification and alarm.
     */
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult reacts only to this
     * value, so it must differ from the three tone codes above.
     */
    private static final int MODIFY_PERMISSION_REQUEST = 50;
    /**
     * The default player type.
     */
    private static final int DEFAULT_START_PLAYER_TYPE = 2;
    /**
     * Whether the download entries are offered in the context menu.
     */
    private static boolean downloadsEnabled;
    /**
     * Created once in the static initializer and shared by every instance of this screen;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityThemeChecker navigationHelper;
    /**
     * Text shown in the track title view, kept across configuration changes.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is therefore
     * null before the first connection, which is why every use in this class checks it first.
     */
    private AudioService audioService;
    /**
     * The four receiver fields are non-null only between onStart and onStop. onStart registers a
     * receiver only when its field is null, which keeps a repeated onStart from registering the
     * same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheStarted is set before binding, so a second onStart that arrives before the
     * connection does not bind again. onStop unbinds when either flag is set and then clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background task to synchronize audio cache contents to current playlist.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The view used in an alert dialog for displaying the current track's info.
     */
    private View trackInfoDialogView;
    /**
     * The vertical scroll position of the TrackInfoView's ScrollView, to be
     * restored when the dialog is re-created.
     */
    int trackInfoScrollY;
    /**
     * Saved track title, to be restored when the dialog is re-created.
     */
    String trackInfoTitle;
    /**
     * Saved track album, to be restored when the dialog is re-created.
     */
    String trackInfoAlbum;
    /**
     * Saved track artist, to be restored when the dialog is re-created.
     */
    String trackInfoArtist;
    /**
     * Saved track original year, to be restored when the dialog is re-created.
     */
    String trackInfoYear;
    /**
     * Saved Shoutcast metadata, to be restored when the dialog is re-created.
     */
    String trackInfoShoutcast;
    /**
     * Saved track description, to be restored when the dialog is re-created.
     */
    String trackInfoDescription;
    /**
     * The item to get info about.
     */
    AudioItem pendingItem;
    /**
     * The AsyncTask that gets the track information.
     */
    TrackInfoTask infoTask;
    /**
     * The last HTML that could not be decoded.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is expandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the audio service are available.
     * onCreate sets it to false, and onServiceConnected and setupAdapter clear it after acting on
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Whether onRetainCustomNonConfigurationInstance() has been called.
     */
    private boolean retainingInstance;
    /**
     * RecyclerView for containing and displaying the playlist items.
     */
    protected RecyclerView recyclerView;
    /**
     * LayoutManager instance for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action menu item object.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether to start the progress indicator for the Refresh
     * action when the action menu item is ready.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether this activity needs a Refresh action menu item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the "Track Info" dialog is being shown.
     */
    boolean showingTrackInfo;
    /**
     * The Playlist object used with this activity.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    /**
     * The seek bar from the player controls, if any.
     */
    private SeekBar seekBar;
    /**
     * The current time text view from the player controls, if any.
     */
    private TextView currentTimeView;
    /**
     * The track title TextView from the player controls, if any.
     */
    private TextView trackTitleView;
    /**
     * Set from onToolbarSwatchReady whenever that reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate reads the theme colour index; the value is later passed to
     * AppUtils.getAppName for the fallback share text.
     */
    private int themeIndex = -1;
    /**
     * Request code of the pending ringtone permission request.
     */
    private int permissionTrack = -1;
    /**
     * Position in the list of the track for which permission is
     * being requested.
     */
    private int permissionPosition = -1;
    /**
     * Replaced on every onStart by the default play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Used to display Toast messages.
     */
    private Toast toast = null;
    private int lastProgressMarker = -536870913;
    private int lastTitleMarker = -536870913;
    /**
     * Whether we're bound to the audio service.
     */
    private boolean serviceBound = false;
    /**
     * Whether we're starting (binding to) the audio service.
     */
    private boolean serviceStarting = false;
    /**
     * onContextItemSelected acts on the ringtone, notification or alarm group only when the
     * matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Whether we can share a track from the context menu.
     */
    private boolean shareEnabled = false;
    /**
     * Whether to make the Share menu item visible.
     */
    private boolean shareMenuVisible = false;
    /**
     * Flipped on each run of blinkRunner, which reads it first to decide whether the current time
     * view is shown or hidden on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity object is constructed, which Android does on the main thread, so
     * runnables posted to it, such as the dialog work in showTrackInfo, run on the UI thread
     * whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start as soon as possible, taken from the launching intent's AutoPlayTrack extra on
     * first creation only. -1 means none, and the value is reset to -1 once onServiceConnected or
     * setupAdapter has acted on it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Audio service connection. On connect it decides which playlist object the activity and the
     * service share, restarts the cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to the app's ServiceBinder; the service taken from its reference
            // is checked for null before anything below uses it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            // Three cases: the service already holds a non-empty playlist equal to this one, and
            // the activity adopts the service's object so both see one current index and state; it
            // holds a different non-empty playlist, which is left alone; or it holds none or an
            // empty one, and it is given this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Any running sync is cancelled first so only the newest task writes cache states,
                // now that the service and its current item are known.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit index wins over the plain pending flag, and both are cleared so the
                // track starts once. Example: launched with AutoPlayTrack 3, playTrack(3) runs and
                // the index drops back to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again so the go-to-current-track entry reflects the
            // newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the service reference itself is dropped in
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. On connect it selects this screen's cache file, gives the adapter
     * a cache source so rows can draw download state and restarts the sync; on disconnect it
     * detaches the adapter.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // The same two calls run in onStart when the service is already bound, so the cache
            // file is reselected every time the screen becomes visible.
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDeleteCache(AUDIO_CACHE_MERGED_FILENAME);

            // Re-activates the audio service only when it is playing from this same playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            // The sync is restarted here because it does nothing while no cache service is
            // available.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the cache source from the adapter so rows stop reading cache state from a
            // service that went away.
            audioCacheBound = false;
            cacheSource = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Blink tick for the current time view. The visibility is set from blinkVisible before the
     * flag flips, so with blinkVisible false the first tick hides the view and the next shows it.
     * How often it runs is left to BlinkTimer.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress poll. It copies the service position into the seek bar and the time text, then
     * re-posts itself one second later only while the service is playing, so it stops by itself
     * after a pause or stop. A position of -1 is still written to the seek bar but shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            // The time view is looked up on first need and kept in the field for
                            // later ticks.
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    static {
        // Runs once, when the class is loaded.
        navigationHelper = new AndromoActivity.ActivityThemeChecker();
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntent matching ignores extras, and
     * with flags 0 a matching one is returned unchanged, so callers pass a fresh request code per
     * request to keep one track's index from being replaced by an earlier one.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist, int index,
                                                String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        PendingIntent pendingIntent = PendingIntent.getService(context,
                requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds the AudioService PLAY intent: the track index, the default player type, the playlist
     * id when a playlist is given, the playlist manager's action prefix, the title when it is
     * non-empty, and a nested PendingIntent that, when sent, starts a playlist-manager load of the
     * saved JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", DEFAULT_START_PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30736_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }
        String playlistFilename = "Podcast30736_playlist.json";
        Intent loadIntent = Podcast30736_PlaylistManager.createLoadIntent(context, playlistFilename);
        // The nested PendingIntent takes a new request code on every call, for the same matching
        // reason as in buildPlayPendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds share text of the form "title (album, artist, date) uri" inside the listening_to
     * string, dropping empty parts. Example: title "Ep 1", artist "Ann", no album or date, uri
     * "ep1.mp3" gives "Ep 1 (Ann) ep1.mp3". Without a title only the uri is used, and a null item
     * gives an empty argument.
     */
    private String buildTrackDescription(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // Parentheses are added only when at least one of album, artist and date is
                // non-empty; otherwise the bare title is kept before the uri.
                if (haveAlbum || haveArtist || haveDate) {
                    info = title + " (";
                    if (haveAlbum) {
                        info = info + album;
                        if (haveArtist) {
                            info = info + ", " + artist;
                        }
                        if (haveDate) {
                            // The date string is parsed by DateParser and then formatted by
                            // DateUtils as an abbreviated date in the device's locale.
                            Date d = DateParser.parse(date);
                            info = info + ", "
                                    + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        info = info + artist;
                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            info = info + ", "
                                    + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date d = DateParser.parse(date);
                        info = info + DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    // The parenthesised text replaces the title, and the uri is appended after one
                    // space.
                    title = info + ")";
                }
                info = title;
                if (info.length() > 0) {
                    info += " ";
                }
                info += item.uri;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    info = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Entry point for setting a tone once write-settings access is settled. typePosition is one of
     * the three tone request codes and index a playlist position; both are kept in fields because
     * the permission callbacks arrive later. Without storage permission it shows a rationale or
     * asks directly, and the answer arrives in onRequestPermissionsResult; with it, the tone is
     * set at once and the fields are cleared.
     */
    private void setRingtoneWithPermission(int typePosition, int index) {
        permissionTrack = typePosition;
        permissionPosition = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the permissionTrack field at click time, which
                                        // still holds the code stored when this dialog was opened.
                                        ActivityCompat.requestPermissions(Podcast30736.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionTrack);
                                        break;
                                    // Declining, or any other button, forgets the pending request
                                    // so a later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionTrack = -1;
                                        permissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionTrack = -1;
                                permissionPosition = -1;
                            }
                        }
                );
            } else {
                // The type doubles as the request code, which is how onRequestPermissionsResult
                // knows which kind of tone to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typePosition);
            }
        } else {
            // A code other than the three tone codes sets nothing, but the stored fields are still
            // cleared afterwards.
            switch (typePosition) {
                case SET_RINGTONE_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionTrack = -1;
            permissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds
     * under the MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which falls back to expanding from
     * resources when nothing was loaded.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.action.LOAD",
                null, this, Podcast30736_PlaylistManager.class);
        String filename = "Podcast30736_playlist.json";
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler so it runs on the UI thread. It fills the trackInfo
     * fields, marks the dialog as showing and shows it; onPrepareDialog then copies those fields
     * into the dialog's views.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Podcast30736.GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // Stream metadata is added only for a real result; DownloadResult.empty() marks
                    // a stream with no fetched data. The title gets the stream title after a blank
                    // line. The Shoutcast text is five lines: status, current and unique
                    // listeners, peak, maximum and bitrate.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // The stream's song title is appended after a blank line only when it is
                        // non-empty.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSep + lineSep + result.getSongTitle();
                        }
                        shoutcast = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                    result.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                    result.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                    result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // their sections and only the title, the stream details and the description
                    // can appear.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode setRepeatMode stored under REPEAT_MODE, or OFF until one is chosen.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the same preferences file and key that setRepeatMode writes. Enum valueOf throws
        // IllegalArgumentException if the stored text is not one of the RepeatMode constant names.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Changes only the playlist's shuffle mode, and nothing is saved to preferences. Without a
     * playlist it returns before any toast. The single Toast object is reused, so quick taps
     * replace its text instead of stacking several toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist == null) {
            return;
        }
        playlist.shuffleMode = mode;
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service and the playlist when each is present, and always saves it
     * so getSavedRepeatMode hands it to the next loaded playlist. commit writes synchronously on
     * the calling thread. The options-menu entries pass a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the mode so it can be set when the activity is created.
        SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a pop-up message for feedback, if we can.
        if (toastMessage != null && toastMessage.length() > 0 &&
                toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * One click listener receives both buttons, so callers tell them apart by the which argument;
     * dismissing the dialog by cancelling, such as with Back, goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks whether the given HTML string is one we've not encountered before.
     * For this to be the case, it must be non-null, and non-equal to the last
     * bad HTML.
     */
    private boolean isNewBadHtml(String html) {
        // Called with a track uri. The result is false for null and for the value last stored in
        // lastBadHtml, which makes onPrepareDialog skip the network fetch for that stream.
        // Example: with lastBadHtml null, any non-null uri gives true.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Whether the cached file at the given path exists.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String path) {
        // False without a cache service or for a null or empty path; the path is resolved through
        // the service first. CacheSyncTask calls this from its worker thread with its own copy.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the tone request and asks the user to open the system write-settings page for this
     * package. The return lands in onActivityResult under MODIFY_PERMISSION_REQUEST, which resumes
     * with setRingtoneWithPermission using the stored pair; declining or cancelling forgets it.
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {
        permissionTrack = permissionType;
        permissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.solneria.paraninewsongs"));
                                startActivityForResult(intent,
                                        MODIFY_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionTrack = -1;
                                permissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionTrack = -1;
                        permissionPosition = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected if it is a refresh of the same playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Only the very object the service already holds skips the index matching and
                // just takes over the playback state.
                if (servicePlaylist != newPlaylist) {
                    // A different playlist is not handed over, so the service keeps playing
                    // whatever it already has.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // This is just a refresh of the same playlist. Keep the
                    // same item playing as before.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it points at the item the
                    // service is actually playing; otherwise the playing item is looked up in the
                    // new list, first as an item and then by its uri. Example: the service reports
                    // -1 while playing an episode that sits at position 5 in the new list, so 5
                    // becomes the new current index.
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An out-of-range index, including -1 when the item is not found, leaves the
                    // new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so rows draw
                // the service's state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached only when the service had no playlist or had this same one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can carry it across recreation;
     * when the layout has no track title view, the text is only stored.
     */
    private void showStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream and, for the ringtone type only, that the device has telephony. Each failed
     * check shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int position, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Example: a device reporting PHONE_TYPE_NONE is refused TYPE_RINGTONE but
                        // may still set TYPE_NOTIFICATION or TYPE_ALARM.
                        boolean hasTelephony = hasTelephony();
                        boolean canSet = true;
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            canSet = false;
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (canSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes index current in the playlist, takes the item from the adapter and, when the service
     * reference is present, hands over the playlist and starts a PLAY intent for that index.
     * Nothing is played without an adapter item or a service reference.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // A non-negative value from getCachedSize for the item's uri is passed as the
                    // SEEK_TO extra; a negative one leaves the extra out.
                    int seekPosition = audioCacheService.getCachedSize(item.uri);
                    if (seekPosition >= 0) {
                        intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(intent);
                // Cleared so the next showStatusText looks the view up again.
                trackTitleView = null;
                // If the bound flag has dropped while the reference is still held, binds again
                // using this same intent.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String ringtoneTypeName(int typeCode) {
        int resId;
        switch (typeCode) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
        return getString(resId);
    }

    /**
     * Returns the fixed text "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the bundled playlist and save it.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast30736_PlaylistManager.class);

        // A playlist built from the bundled path, with manual expansion, the current shuffle mode
        // and repeat off, is placed as the manager's loaded playlist before the EXPAND intent
        // starts. The resource array ids, the save file name and the save-after-expanding flag
        // travel as extras, and the outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30736/podcast_playlist_19";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30736_Episode";
        Podcast30736_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30736_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30736_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30736_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30736_track_types);
        String saveFilename = "Podcast30736_playlist.json";
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", saveFilename);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist and the audio cache to the list adapter, restores
     * the list position and starts any pending autoplay.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls swap in the current playlist and, when bound,
        // the cache source, keeping the same adapter object.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PodcastListAdapter(this, this, this,
                            playlist, audioCacheService, R.layout.podcast_list_row_podcast30736));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Scrolls to the list position saved by savePlaybackState.
        restoreScrollPosition();

        // Auto-play starts only if the service is stopped, or paused on another playlist, so
        // playback already under way for this list is not restarted. The explicit index is cleared
        // even when nothing starts. While the service is still null, both pending values are left
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsCurrent = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsCurrent = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, returns before touching the pending flag.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Order of precedence: the playlist's mode, then the service's, then SEQUENTIAL. Example:
     * before any playlist is loaded and with no service connected, SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentMode = null;
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    currentMode = audioService.getShuffleMode();
                } else {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return currentMode;
    }

    private void restoreScrollPosition() {
        // Reads the first-visible position saved by savePlaybackState, defaulting to 0 on a first
        // run.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt(PLAYLIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    // Saves the list position, the player state and the current track.
    private void savePlaybackState() {
        // Nothing is saved until onCreate has made the layout manager.
        if (layoutManager != null) {

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, so 0 is saved instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_POSITION_KEY, firstVisible);
                    if (playlist != null) {
                        String stateStoredAsString = playlist.state.name();
                        editor.putString(PLAYER_STATE_KEY, stateStoredAsString);
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // --------------------------------------------------------------------------
    // Method Name: isPlayingThisPlaylist
    //
    // Method True if the AudioService is playing from this playlist.

    private boolean isPlayingThisPlaylist() {
        // Decides whether prev and next go to the service or only move the local index, and
        // filters every AudioServiceReceiver broadcast.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // --------------------------------------------------------------------------
    // Method Name: canWriteSettings
    //
    // Method Indicates whether we can write device settings like ringtones.

    private boolean canWriteSettings() {
        // Before Android 6.0, writing system settings needs no separate user grant, so true is
        // returned there.
        boolean yes = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            yes = Settings.System.canWrite(this);
        }
        return yes;
    }

    // --------------------------------------------------------------------------
    // Method Name: hasTelephony
    //
    // Method Indicates whether device has a telephony service.
    //
    // Returns
    // True if the device has a telephony service, false otherwise.

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // counts as absent.
        boolean hasTelephony = false;

        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    // --------------------------------------------------------------------------
    // Method Name: isExternalStorageMounted
    //
    // Method Indicates whether external storage, such as an SD card, is
    // available to the app, by checking whether the external storage
    // state is "mounted".
    //
    // Returns
    // True if external storage is mounted, false otherwise.

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // --------------------------------------------------------------------------
    // Method Name: startRefreshAnimation
    //
    // Purpose Indicates that the UI should start showing that we're refreshing
    // the playlist.

    private void startRefreshAnimation() {
        // If the menu is not built yet, the flag makes onCreateOptionsMenu start the animation
        // later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // --------------------------------------------------------------------------
    // Method Name: stopRefreshAnimation
    //
    // Purpose Indicates that the UI should stop showing that we're refreshing
    // the playlist.

    private void stopRefreshAnimation() {
        // The flag is cleared whether or not a menu item exists, so a later menu rebuild does not
        // restart the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Places the current playlist as the manager's loaded playlist and starts a SAVE to the JSON
     * file; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.action.SAVE",
                null, this, Podcast30736_PlaylistManager.class);
        String filename = "Podcast30736_playlist.json";
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", filename);
        Podcast30736_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when the user taps a list item.
     *
     * @param position The position number in the list is passed as a parameter.
     */
    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions are ignored before any intent is built.
        if (position < 0) {
            return;
        }

        // The episode screen receives the position as TRACK_INDEX and the playlist through the
        // manager's static loaded playlist. CLEAR_TOP brings an episode screen already in the task
        // to the front instead of stacking another one.
        Intent intent = new Intent(this, Podcast30736_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", position);

        Podcast30736_PlaylistManager.setLoadedPlaylist(playlist);

        // The intent is handed to AdManager.showInterstitial inside AdLoadAction instead of being
        // started directly here.
        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
    }

    /**
     * Build the context menu for a list item.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Nothing is added without a playlist or for an out-of-range index. Every entry uses the
        // list index as its item id, which onContextItemSelected reads back with getItemId.
        if (playlist == null) return;

        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // All entries below need the bound cache service; without it only Share can
                // appear. Remote items not yet in the cache get download and streaming choices,
                // and everything else gets play-style choices plus Delete when a cache entry
                // exists.
                boolean isRemote = item != null && item.isRemote() && !item.isLocalFile();
                if (isRemote && !audioCacheService.hasCacheEntry(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState downloadState =
                                audioCacheService.getItemStatus(item.uri);
                        // Example: state NONE with downloads enabled offers Download and play plus
                        // Download; STREAMING offers only Download; QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING offer neither.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService
                                    .getItemStatus(item.uri)
                                    != CacheItem.CacheState.STREAMING) {
                                menu.add(CM_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CM_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getItemStatus(item.uri)
                            == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CM_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState =
                            audioCacheService.getItemStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(CM_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this playlist and the
                    // row is that playlist's current index.
                    boolean currentTrack = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(index);

                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(CM_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while playing or paused, with Rewind when the position is
                    // past 0; other rows get Rewind once getCachedSize reports more than 0.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CM_STOP, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getCachedSize(item.uri) > 0) {
                            menu.add(CM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean currentTrack = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(index);

                    // This branch reads the playback state from the playlist, which
                    // onServiceConnected and syncWithServicePlaylist share with or copy from the
                    // service.
                    AudioService.PlaybackState playerState = playlist.state;

                    // Example: on the current row while playing, Pause and Stop appear but not
                    // Play; on any other row Play always appears.
                    if (!currentTrack || (playerState != AudioService.PlaybackState.Playing)) {
                        menu.add(CM_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    if (currentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(CM_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(CM_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (item != null && audioCacheService.getCachedSize(item.uri) > 0) {
                            menu.add(CM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null
                            && audioCacheService.hasCacheEntry(item.uri)) {
                        menu.add(CM_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Group 4 is the share entry handled in onContextItemSelected.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Screen title reported to analytics.
        return getString(R.string.Podcast30736_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return the names of this activity's parent activity classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    // --------------------------------------------------------------------------
    // Method Name: isToolbarEnabled
    //
    // Method True if we want to use the material toolbar.

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // --------------------------------------------------------------------------
    // Method Name: onActivityResult
    //
    // Purpose Called when the write settings permission screen returns.
    //
    // Parameters
    // requestCode - an integer constant identifying the request that is
    // completing.
    // resultCode - result code, either RESULT_OK or RESULT_CANCELED.
    // data - Intent parameter, unused.

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings page: if access is now granted and a tone request is
        // stored, it continues with the storage-permission step; otherwise the stored request is
        // dropped. super is called for every request code.
        if (requestCode == MODIFY_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (permissionTrack != -1 && permissionPosition != -1) {
                    setRingtoneWithPermission(permissionTrack, permissionPosition);
                }
            } else {
                permissionTrack = -1;
                permissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    // --------------------------------------------------------------------------
    // Method Name: onClick
    //
    // Purpose Called to handle clicks on player control buttons.

    @Override
    public void onClick(View view) {
        // Dispatches the player control buttons by view id; a null view is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and starts its current index, or 0 with no
            // playlist; nothing happens before the service reference exists.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", DEFAULT_START_PLAYER_TYPE);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", TAG);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, prev and next go to the service; otherwise
            // only the playlist's current index moves and the rows redraw, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on and is switched to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist or no
            // mode it starts from OFF, so a tap in that case gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the list context menu, where the item id is a list index and the group an
        // action; an id of -1 marks items that are not list entries, which go to super.
        int contextMenuItemIndex = item.getItemId();

        // Context menu items might also be menu items...
        if (contextMenuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Tone entries: on Android 6.0 and later without write-settings access, the user is
            // first sent to the settings page. Example: a ringtone on such a device goes through
            // requestWriteSettingsPermission, onActivityResult, setRingtoneWithPermission, the
            // storage permission answer and finally setRingtoneFromTrack with TYPE_RINGTONE.
            case SET_RINGTONE_REQUEST:
                if (canSetRingtone) {
                    boolean canSet = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        canSet = Settings.System.canWrite(this);
                    }
                    if (canSet) {
                        setRingtoneWithPermission(SET_RINGTONE_REQUEST, contextMenuItemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, contextMenuItemIndex);
                    }
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                if (canSetNotification) {
                    boolean canSet = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        canSet = Settings.System.canWrite(this);
                    }
                    if (canSet) {
                        setRingtoneWithPermission(SET_NOTIFICATION_REQUEST, contextMenuItemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST,
                                contextMenuItemIndex);
                    }

                }
                break;
            case SET_ALARM_REQUEST:
                if (canSetAlarm) {
                    boolean canSet = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        canSet = Settings.System.canWrite(this);
                    }
                    if (canSet) {
                        setRingtoneWithPermission(SET_ALARM_REQUEST, contextMenuItemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST,
                                contextMenuItemIndex);
                    }

                }
                break;
            // Share sends plain text built by buildTrackDescription; a missing playlist or item
            // shows a toast and sends nothing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                        if (audioItem != null) {
                            String extraText = buildTrackDescription(audioItem);

                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, AppUtils.getAppName(this,
                                        themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only remote, non-live items are downloaded. With the cache service bound, the
            // download starts directly; otherwise a DOWNLOAD intent carrying the autoplay extras
            // starts the cache service.
            case CM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // A fresh request code per tap keeps each play PendingIntent separate, so
                        // two queued download-and-play requests keep their own track indexes.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
                                contextMenuItemIndex, title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", TAG);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Same path as download-and-play, but with no play PendingIntent and AUTOPLAY false.
            case CM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this choice does nothing.
            case CM_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CM_STREAM:
            // Stream and Play share the same playTrack path and analytics event.
            case CM_PLAY:
                playTrack(contextMenuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", TAG);
                break;
            // Pause and Stop act only on the current track of the list the service is playing;
            // other rows are ignored.
            case CM_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(contextMenuItemIndex);
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CM_STOP:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(contextMenuItemIndex);
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind on the current track seeks the player to 0 and resets the cached progress; on
            // another row it only resets the cached progress, which needs the cache service. The
            // list redraws only after a rewind happened.
            case CM_REWIND:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(contextMenuItemIndex);
                    boolean rewound = false;
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        int offset = 0;

                        audioService.seekTo(offset);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(contextMenuItemIndex), offset);
                        }
                        rewound = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(contextMenuItemIndex), 0);
                            rewound = true;
                        }
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound service, or with a DELETE intent started on the cache
            // service when unbound.
            case CM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the fetch.
            case CM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the saved state shows a track-info fetch was in progress.
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30736_activity_title);

        // The list and its layout manager are set up before anything below calls setupAdapter or
        // restoreScrollPosition, which use them.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeColor(this);
        }

        // Restores the dialog, status and refresh state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SHOW_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_PROGRESS_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not start auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // still reaches the receiver registered in onStart. The expandable flag is computed here
        // only on first creation and otherwise comes from the saved state.
        if (Podcast30736_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast30736_track_types, R.array.Podcast30736_track_files);
            }
            if (Podcast30736_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded from the saved file asynchronously, with maxAge
            // dropping to 0 while track info is shown or being fetched. A non-expandable one is
            // built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30736_track_types, R.array.Podcast30736_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L; // 24 hours in milliseconds
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path =
                        "Podcast30736/podcast_playlist_19";
                // Uses the same four resource arrays that loadPlaylistFromResources sends to the
                // manager.
                expander = expander.withResources(this,
                        R.array.Podcast30736_track_files,
                        R.array.Podcast30736_track_titles,
                        R.array.Podcast30736_track_descriptions,
                        R.array.Podcast30736_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName =
                        "com.solneria.paraninewsongs.Podcast30736_Episode";
                // On this path the playlist exists at once, so setupAdapter binds it before any
                // service connects.
                playlist = expander.build();
                setupAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The info view is kept in trackInfoDialogView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOWING_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoDialogView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Display progress dialog while the track info is being fetched.
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops a running fetch and removes
                                // the dialog so the next request builds a fresh one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is shown as an always-visible action with an icon only when shareMenuVisible is
        // set; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only when needRefreshAction is set; the item is captured for the
        // animation helpers, and a deferred animation starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again after a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and cleared here; unbinding from the services already
        // happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Menu repeat choices go through setRepeatMode without a toast and are handled only
            // with a playlist; shuffle choices set the playlist's mode directly.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Stays true unless the service is playing this list with a current index, in
                // which case the episode screen opens; otherwise a toast says there is no current
                // track.
                boolean droppedBall = true;
                if (playlist != null && audioService != null) {
                    boolean playlistIsCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playlistIsCurrent && trackIndex != -1) {
                        droppedBall = false;
                        intent = new Intent(this, Podcast30736_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast30736_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (droppedBall) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so setupAdapter can restore it after the
                // expanded playlist arrives.
                savePlaybackState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast",
                        "Refresh", TAG);
                handled = true;
                break;
            case R.id.share:
                String extraText = "";
                // With an active service, the text is the now-playing title, unless empty or equal
                // to the no_track text, followed by the current item's uri; without one it comes
                // from the playlist's current item. An empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            extraText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }

                        extraText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        extraText = buildTrackDescription(audioItem);
                    }
                }

                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Saves the list position and playback state on every pause, and clears retainingInstance.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem audioItem;
        switch (id) {
            case SHOWING_TRACK_INFO_DIALOG:
                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text only when its text is non-empty and is GONE otherwise;
                // an empty title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoDialogView != null) {
                    TextView titleText = trackInfoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        CharSequence title = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoDialogView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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
                    View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoDialogView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    View shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    View descriptionHeading = trackInfoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll ScrollView to restore the saved y position.
                            final ScrollView scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // ScrollView clamps scrollTo to its content, so scrolling at once
                                // could stop short of the saved offset.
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
            case GETTING_TRACK_INFO_DIALOG:
                // Starts the fetch for pendingItem: live streams go to Downloader unless their uri
                // equals the stored bad value, bundled assets go to AssetInfoTask and other files
                // to StreamInfoTask.
                audioItem = pendingItem;
                if (audioItem != null) {
                    final AudioItem item = audioItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                public final void onResult(DownloadResult result) {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    showTrackInfo(item, result);
                                }

                                public final void onStatus(String trackHTML, int errors) {
                                    // Only error codes -3 and -1 keep the page text, so the stream
                                    // counts as bad; the failure is then told as TrackInfoErrorTask does.
                                    if (errors == -3 || errors == -1) {
                                        lastBadHtml = trackHTML;
                                    }
                                    new TrackInfoErrorTask(Podcast30736.this).run();
                                }
                            };
                            Downloader downloader = new Downloader(callback);
                            // The task is stored so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            infoTask = downloader;
                            downloader.execute(audioItem.uri);

                        } else {
                            // This stream already failed; show the item's own info.
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }

                    } else {
                        pendingItem = audioItem;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            public final void onFileInfoLoaded(DownloadResult result) {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                showTrackInfo(item, result);
                            }

                            // A read error still shows the item's own title and description, with
                            // no stream details.
                            public final void onFileInfoLoadError(IOException e) {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };
                        // Bundled assets are read through an asset file descriptor; other non-live
                        // items go to StreamInfoTask with their uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                // The asset path is the uri, prefixed with the playlist folder and
                                // a slash when the folder is non-empty. Example: folder "audio"
                                // and uri "ep1.mp3" open "audio/ep1.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                String filename = audioItem.uri;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + '/' + filename;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example when it does not exist.
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and, on the UI thread, the
                                // progress dialog is removed and the audio_file_not_found message
                                // put in the title view; the toast appears only when that view
                                // exists.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            if (trackTitleView == null) {
                                                trackTitleView = findViewById(R.id.track_title);
                                            }
                                            if (trackTitleView != null) {
                                                String message =
                                                        getString(R.string.audio_file_not_found);
                                                trackTitleView.setText(message);
                                                Toast.makeText(Podcast30736.this, message,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(audioItem.uri);

                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, and the removal is posted
                    // to run after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Same condition as the goto_current_track handler, so the entry is visible exactly when
        // that handler can act.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean canGoto = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistIsCurrent && trackIndex != -1) {
                    canGoto = true;
                }
            }
            gotoItem.setVisible(canGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // --------------------------------------------------------------------------
    // Method Name: onRequestPermissionsResult
    //
    // Purpose Handle the result of requesting the storage permission needed
    // to set a ringtone, notification sound or alarm sound.
    //
    // Parameters
    // requestCode - an integer constant identifying the request that is
    // completing.
    // permissions - the permissions that were requested.
    // grantResults - whether permission was granted or not for each
    // permission requested.

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int grantResults[]) {
        // Codes 1 to 3 come from setRingtoneWithPermission, and a grant sets the tone for the
        // stored position. An empty grantResults, which Android delivers when the request is
        // interrupted, sets nothing. The stored request is cleared afterwards for every code.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionTrack = -1;
        permissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return to the screen: an EXPANDED status
        // expands again from resources, SAVED reloads the saved file with a 24-hour age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast30736_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 24 hours in milliseconds
                requestPlaylistLoad(maxAge);
            }
        }
    }

    // --------------------------------------------------------------------------
    // Method Name: onRestoreInstanceState
    //
    // Purpose To restore the state of the activity.

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing extra is restored here; the saved state is read in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // --------------------------------------------------------------------------
    // Method Name: onRetainCustomNonConfigurationInstance
    //
    // Purpose Called when Android is about to destroy the activity for a
    // configuration change.

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // --------------------------------------------------------------------------
    // Method Name: onSaveInstanceState
    //
    // Purpose To save the state of the activity.

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when non-null, so onCreate can tell from its presence that a
        // fetch was under way.
        if (pendingItem != null) {
            // If we're getting track info, save the item.
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is written and onCreate restores 0.
        if (showingTrackInfo) {
            // Save the y position of the info dialog's ScrollView.
            if (trackInfoDialogView != null) {
                View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(SHOW_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_PROGRESS_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    // --------------------------------------------------------------------------
    // Method Name: onStart
    //
    // Purpose Called on start of activity.  This is where we bind to the
    // AudioService and the AudioCacheService.
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds to the audio service only when it is neither bound nor already binding.
        // BIND_AUTO_CREATE creates the service if needed, and the connection arrives later in
        // audioConnection.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", DEFAULT_START_PLAYER_TYPE);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after this screen
        // unbinds; when it is already bound, only the cache file is reselected.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
                audioCacheService.mergeAndDeleteCache(AUDIO_CACHE_MERGED_FILENAME);
            }
        }

        // Each receiver listens through LocalBroadcastManager for exactly the actions its
        // onReceive handles.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    // --------------------------------------------------------------------------
    // Method Name: onStop
    //
    // Purpose Saves the playlist if needed and releases services and receivers.

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only if expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable &&
                !Podcast30736_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service it reads is released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            // Unbinding also runs when only a bind was requested, since bindService was already
            // called in that case.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter drops its cache source before the cache service is unbound and cleared, so
        // rows do not read it afterwards.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // The cache is saved if it changed, before the service is unbound.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again after the next start, and the refresh
        // animation is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

    }

    // --------------------------------------------------------------------------
    // Method Name: onToolbarSwatchReady
    //
    // Method Stores the toolbar color once it is known.
    //
    // Parameters
    // color - toolbar background color.
    // titleColor - second swatch color, unused.

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 is ignored, keeping the previous colour.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler view, which onCreate uses without a null check, and
        // the contentAdLayout banner area.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED both replace the playlist,
     * apply the saved repeat mode and the current shuffle mode, reconcile with the service and
     * rebind the adapter; LOADED also saves, EXPANDED also stops the refresh animation, and
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if the service has no
                // playlist or has this same one.
                boolean autoPlay = true;
                // autoPlay is decided against the old playlist, before it is replaced: it is true
                // when the service exists and has no playlist or the same one. Example: no service
                // gives false, a service with no playlist gives true.
                if (audioService == null) {
                    autoPlay = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            autoPlay = false;
                        }
                    }
                }
                // A newly loaded playlist takes the saved repeat mode and the current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Read before the playlist field is replaced, so the old list's shuffle setting
                // carries over to the new one.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // A null result leaves the current playlist, adapter and service untouched.
                Playlist result = Podcast30736_PlaylistManager.getLoadedPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();

            } else if ("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service only if the service has no
                // playlist or has this same one.
                boolean autoPlay = true;
                if (audioService == null) {
                    autoPlay = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            autoPlay = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist result = Podcast30736_PlaylistManager.getLoadedPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();

            } else if ("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do at this point.

            } else if ("com.solneria.paraninewsongs.Podcast30736.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
     * Receives cache service broadcasts: status changes redraw the rows, a deletion of an item in
     * this playlist shows a toast, a reload of either cache file restarts CacheSyncTask and
     * redraws, and errors carrying a message show it as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }

            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null &&
                            playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast30736.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null) {
                    // Only this screen's two cache files count; reloads of other files are
                    // ignored.
                    if (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(AUDIO_CACHE_MERGED_FILENAME)) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.

            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast30736.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives player broadcasts, ignoring all of them unless the service is playing this
     * playlist. State changes redraw the rows, position changes update the seek bar and time text
     * when a seek bar exists, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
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

                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }

            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the set-ringtone service's result and
     * error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Worker that brings the cache service's per-item state in line with the files on storage and,
     * when the audio service is known, with what is actually playing. It is started on each
     * service connection and on cache reloads, cancelled in onStop, and returns whether anything
     * changed so onPostExecute can redraw the list. It reads the playlist and audioService fields
     * from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        // Automatically done on worker thread (separate from UI thread)
        @Override
        protected final Boolean doInBackground(final Void... args) {
            boolean updated = false;
            // Read once, so onStop clearing the field does not reach this worker.
            final AudioCacheService audioCacheService = Podcast30736.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // When StorageUtils.isExternalStorageAvailable() is false, every file counts as missing. Pinned
                // entries are then unpinned and downloaded ones reset to NONE.
                boolean checkFile =
                        StorageUtils.isExternalStorageAvailable();
                boolean checkDownload =
                        StorageUtils.isDownloadAllowed();
                // With the audio service known, states are also matched to the player; without it
                // only the file checks in the second loop run.
                if (audioService != null) {
                    boolean playlistIsCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, an empty placeholder item is
                    // compared instead, and playlistIsCurrent keeps the player-based updates off.
                    AudioItem currentItem = playlistIsCurrent
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before every item, so a cancelled run stops
                        // within one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isItemCached(key)) {
                                // This item has a cache item.  Check the status
                                // to make sure it's in sync with what we actually
                                // have in downloaded or queued state.
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                                // Example: a pinned entry whose file is gone is unpinned; an
                                // unpinned DOWNLOADED entry is pinned when its file exists and
                                // reset to NONE when it does not.
                                if (cacheItem.pinned) {
                                    boolean fileExists = checkFile
                                            && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setItemPinned(key, false);
                                        updated = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = checkFile
                                                && cachedFileExists(audioCacheService, cacheItem.fileName);
                                        if (fileExists) {
                                            audioCacheService.setItemPinned(key, true);
                                        } else {
                                            audioCacheService.setItemStatus(key,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry restarts its download when downloads are allowed
                                // and the item is remote and not live; otherwise a PLAYING or
                                // STREAMING entry that is not the current item of the service's
                                // list is set to STOPPED. Example: after switching episodes, the
                                // old one still marked PLAYING becomes STOPPED.
                                if (checkDownload &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }

                                } else {
                                    if ((status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING)
                                            && (!playlistIsCurrent || !isCurrentItem)) {
                                        audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item of the service's list is marked STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (playlistIsCurrent) {
                                if (isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setItemStatus(key,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setItemStatus(key,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else {
                                        if (audioService.isPaused()) {
                                            audioCacheService.setItemStatus(key,
                                                    CacheItem.CacheState.PAUSED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Check the status of each cache item to make sure it's
                    // in sync with what we actually have cached.
                    int count = playlist.size();
                    // Same file checks as the first loop; the continue statements skip setting the
                    // updated flag for entries that needed no change.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (audioCacheService.isItemCached(key)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    boolean fileExists = checkFile
                                            && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setItemPinned(key, false);
                                    } else {
                                        continue;
                                    }

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = checkFile
                                            && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setItemPinned(key, true);
                                    } else {
                                        audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                }

            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }

            return updated;
        }

        // Can use UI thread here
        @Override
        protected final void onPostExecute(final Boolean updated) {
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
