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

/**
 * Acts as its own click listener for the player buttons and as the adapter's episode-click and
 * context-menu listener, so PodcastListAdapter calls back into onEpisodeClick and
 * populateContextMenu with playlist indexes.
 */
public class Podcast30759 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

    /**
     * Request code handed to startActivityForResult when opening the system write-settings screen;
     * onActivityResult matches on it to resume a pending ringtone request.
     */
    private static final int REQUEST_ID_MANAGE_WRITE_SETTINGS = 50;
    /**
     * These three ids serve two purposes: they are the request codes given to requestPermissions,
     * and setRingtoneWithPermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM respectively.
     */
    private static final int PERMISSION_ID_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_ID_WRITE_EXTERNAL_STORAGE_NOTIFY = 2;
    private static final int PERMISSION_ID_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int (limit about 2.1
     * billion). It is sent as the maximum playlist age to the playlist manager.
     */
    private static final int REFRESH_JOB_INTERVAL_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Ids for the managed dialogs: showDialog, onCreateDialog, onPrepareDialog and removeDialog
     * all key on them.
     */
    private static final int DIALOG_INDEX_TRACK_INFO = 2;
    private static final int DIALOG_INDEX_GETTING_TRACK_INFO = 3;
    /**
     * Group ids passed to ContextMenu.add in populateContextMenu; onContextItemSelected switches
     * on the same numbers, while each item's id carries the playlist index it acts on.
     */
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;
    /**
     * Gates the download-and-play and download entries in populateContextMenu.
     */
    private static boolean downloadAndPlayEnabled;
    /**
     * Consulted by isParentReachable with the "material" key.
     */
    private static ActivityThemeChecker navigationHelper = new ActivityThemeChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * -1 means not yet read; onCreate fills it from the theme colour. It is also passed as the
     * second argument to AppUtils.getAppName when a share text falls back to the app name.
     */
    int defaultToolbarColor = -1;
    /**
     * Together with pendingPermissionItem, carries the ring type (1-3) and playlist index across
     * the asynchronous permission dialog, the system settings screen and the permission callback;
     * -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when bindService has been issued from onStart or playTrack, before onServiceConnected
     * runs, so onStop still unbinds a connection that never finished connecting.
     */
    private boolean audioServiceStarted = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private String statusText;
    private boolean retainingInstance;
    /**
     * Receives the AudioService binder; on connect it reconciles the service's playlist with this
     * screen's list, restarts the cache sync and runs any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; get() may yield null, which
            // is why the block below checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // Three cases: the service has no list or an empty one, so it takes ours; it holds the
            // same playlist, so we adopt the service's instance so that the current index and
            // state on screen match playback; or it plays a different list, which is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Podcast30759.this.playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (Podcast30759.this.playlist.isSamePlaylist(playlist)) {
                        Podcast30759.this.playlist = playlist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(Podcast30759.this.playlist);
                        }
                    }
                }

                // The sync results depend on the service's state, so any running task is cancelled
                // and a fresh pass starts now that the service is known; the task checks
                // isCancelled between items.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track index from the intent wins over autoPlayFirst; both are
                // cleared afterwards so a later reconnection does not start the track again.
                // Example: autoPlayTrack 3 plays index 3 and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again so goto_current_track reflects whether the
            // service now plays this list.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binder, points it at the shared cache file, gives the adapter
     * its cache source and restarts the cache sync; on disconnect the adapter loses the source.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Selects the shared cache file and then merges the entries of this screen's own cache
            // file into it; onStart repeats the same two calls when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Podcast30759_cache.dat");

            // If the audio service already plays this playlist, it is marked active again now that
            // cache state is available.
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(audioPlaylist)) {
                    audioService.setActive(true);
                }
            }

            // The adapter reads download and progress state from this source to draw each row.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cacheService reference itself stays set here; onStop is where it is cleared.
            cacheServiceBound = false;
            cacheFilter = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    private int pendingTrackIndex = -536870913;
    private int pendingPositionIndex = -536870913;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is created. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; it is set when the playlist is expandable, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean refreshNeeded;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheServiceStarted;
    private boolean cacheServiceBound;
    /**
     * Next visibility the blinker applies to the elapsed-time view; it flips on every tick.
     */
    private boolean timeVisible = false;
    private boolean audioServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private CacheSource cacheFilter;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * A single Toast instance reused by setRepeatMode, so repeated taps replace its text instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each run toggles the elapsed-time view between visible and invisible, producing a blink; it
     * does nothing until the view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and elapsed-time label, then reposts itself
     * every 1000 ms while the service reports playing, so the loop ends on pause or stop, or when
     * the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();	// will return -1 on error
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        // On the -1 error value the label is reset to 0:00 instead of formatting a
                        // negative time.
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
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
    /**
     * Created on the thread that constructs the activity, the UI thread; task callbacks post
     * through it so dialog changes happen there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Playlist index to start once both the list and the service are ready; -1 means no request.
     * It comes from the "AutoPlayTrack" intent extra or the saved state.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private MenuItem refreshMenuItem;

    /**
     * Wraps the play intent for AudioService in a PendingIntent. With flags 0, a PendingIntent
     * whose intent and request code match an existing one is reused with its old extras, so
     * callers pass a fresh code (RequestCodes.next()) to keep each track's index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int playIndex,
                                                 String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, playIndex, title);
        PendingIntent pendingPlayIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return pendingPlayIntent;
    }

    /**
     * Builds the PLAY intent: track index, player type 2, playlist id when a list is given, the
     * playlist manager's action prefix, the title when non-empty, and a nested PendingIntent that
     * starts the manager's load of Podcast30759_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int playIndex, String title) {
        Intent playIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", playIndex);
        playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30759_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }
        Intent loadPlaylistIntent =
                Podcast30759_PlaylistManager.createLoadIntent(context, "Podcast30759_playlist.json");
        // The nested load intent takes its own request code from RequestCodes.next().
        PendingIntent loadPlaylistPending = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent,
                0);
        playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
        return playIntent;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = navigationHelper.isReachable(this, "material");
        return reachable;
    }

    private String buildShareText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                trackTitle = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parenthesised subtitle joins the present parts in the order artist, album,
                // date with ", "; the date goes through DateParser and DateUtils with an
                // abbreviated date format.
                if (haveArtist || haveAlbum || haveYear) {
                    String trackSubtitle = "";
                    if (haveArtist) {
                        trackSubtitle += artist;
                        if (haveAlbum) {
                            trackSubtitle += ", " + album;
                        }
                        if (haveYear) {
                            Date yearDate = DateParser.parse(year);
                            trackSubtitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        trackSubtitle += album;
                        if (haveYear) {
                            Date yearDate = DateParser.parse(year);
                            trackSubtitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date yearDate = DateParser.parse(year);
                        trackSubtitle += DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += " (" + trackSubtitle + ")";
                }
                // trackTitle is non-empty at this point because the title was, so the space always
                // separates it from the uri appended next.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.uri;
            } else {
                // Without a title, only the uri is shared; an empty or null uri leaves the text
                // empty inside the wrapper.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, trackTitle);
        return nowPlaying;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // A swatch colour of -1 is ignored, so the previous toolbar colour stays.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30759_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Second step of a ringtone request, run once system write-settings access is granted: records
     * the pending request, then either explains and asks for the storage permission, asks for it
     * directly, or, if already granted, starts setRingtone at once.
     */
    private void setRingtoneWithPermission(int ringType, int item) {
        pendingPermissionType = ringType;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the dialog's OK button requests the
            // permission using pendingPermissionType as the request code; Cancel, any other button
            // or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener writePermissionListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast30759.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener writePermissionCancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, writePermissionListener, writePermissionCancelListener);
            } else {
                // The ring type (1, 2 or 3) is the request code, which is how
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringType);
            }
        } else {
            // Permission already held: act now and clear the pending state. A ringType other than
            // 1-3 matches no case and does nothing.
            switch (ringType) {
                case PERMISSION_ID_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_ID_WRITE_EXTERNAL_STORAGE_NOTIFY:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ID_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the given value as the
     * maximum age in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long minimumElapsedMillis) {
        Intent loadIntent = new Intent("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.action.LOAD", null,
                this, Podcast30759_PlaylistManager.class);
        loadIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30759_playlist.json");
        loadIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumElapsedMillis);
        startService(loadIntent);
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists its enum name under
     * REPEAT_MODE for getSavedRepeatMode, and toasts the message when one is given. commit()
     * writes synchronously, so the value is on disk before a reload reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Track-info dialog state. These fields outlive the dialog and are written to and read back
     * from the saved instance state, so an open dialog or a lookup in progress is restored after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View infoDialogView;
    /**
     * Written in the Downloader status callback and read when deciding whether to fetch; volatile
     * makes a write from any thread visible to the reading thread.
     */
    volatile String lastBadHtml;

    /**
     * Finishes a live-stream lookup: clears the task fields at once, then on the handler's thread
     * removes the progress dialog, fills the fields from the result and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // dismiss "getting track info" wheel
                    removeDialog(DIALOG_INDEX_GETTING_TRACK_INFO);

                    // A null result or the DownloadResult.empty() instance falls to the else
                    // branch, leaving only the item's title and no stream section.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The current song title, when present, goes under the episode title after
                        // a blank line.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream section one line at a time: online when status is
                        // nonzero, else offline; then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The live-stream path has no tag data, so the artist, album and year sections
                    // are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INDEX_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener writePermissionListener,
                                      DialogInterface.OnCancelListener writeSettingsCancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, writePermissionListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, writePermissionListener);
        alertBuilder.setOnCancelListener(writeSettingsCancelListener);
        AlertDialog permissionDialog = alertBuilder.create();
        permissionDialog.show();
    }

    /**
     * True only when the uri is non-null and differs from lastBadHtml; a null uri gives false, so
     * such a live item is not fetched.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * First step of a ringtone request when system write-settings access is missing: records the
     * pending request and offers to open the platform's Manage Write Settings screen for this
     * package.
     */
    private void requestWriteSettingsPermission(int ringType, int item) {
        pendingPermissionType = ringType;
        pendingPermissionItem = item;
        final DialogInterface.OnClickListener writeSettingsListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri opens the settings page of this application
                                // specifically; the result comes back to onActivityResult with
                                // code 50.
                                intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                                startActivityForResult(intent, REQUEST_ID_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                        }
                    }
                };
        final DialogInterface.OnCancelListener writeSettingsCancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, writeSettingsListener, writeSettingsCancelListener);
    }

    /**
     * Keeps the text in statusText so it can be saved and restored, and finds the title view
     * lazily because playTrack and onStop clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playback of the given index: sets it as current, fetches the item through the adapter
     * (so adapter and playlist indexes must agree), hands the playlist to the service and sends a
     * PLAY intent. Nothing happens if the adapter yields no item or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    // The cache service's getCachedSize value for the uri goes out as SEEK_TO; a
                    // negative value sends no seek extra, so playback starts at the beginning.
                    int position = cacheService.getCachedSize(item.uri);
                    if (position >= 0) {
                        serviceIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", position);
                    }
                }
                startService(serviceIntent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // Binds with the same intent if not yet bound; audioServiceStarted lets onStop
                // unbind even if the connection callback has not run.
                if (!audioServiceBound) {
                    audioServiceStarted = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Validates a ringtone request before handing it to SetRingtoneService: external storage must
     * be mounted, a playlist must exist, the index must be valid, the item must not be a live
     * stream, and a plain ringtone also needs a phone. Each failure shows its own long toast.
     */
    private void setRingtone(int listIndex, int ringType) {
        boolean externalStorageExists = isExternalStorageMounted();
        if (!externalStorageExists) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(listIndex)) {
                item = playlist.getItem(listIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
                } else {
                    // hasPhoneService is true when the device reports a phone type; only
                    // TYPE_RINGTONE is refused without one, while notification and alarm sounds
                    // still go through.
                    boolean onWifi = hasPhoneService();
                    if (!onWifi && (ringType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome is broadcast as RINGTONE_SET or ERROR
                        // to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE",
                                ringType);
                        startService(ringtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts; any other value
     * throws IllegalArgumentException, and setRingtone only passes the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeIndex;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeIndex = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeIndex = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeIndex = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeIndex);
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list: a skeleton playlist with manual expansion,
     * the current shuffle mode and repeat OFF is placed in the manager's static slot, and the
     * resource array ids, file name and save flag travel as extras. The spinner shown here is
     * hidden by the EXPANDED or ERROR_EXPANDING broadcasts.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Podcast30759_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast30759/podcast_playlist_42";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = Podcast30759_Episode.class.getName();
        // The skeleton must be in the manager's static slot before the intent starts, since the
        // intent itself carries only resource ids and the file name.
        Podcast30759_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30759_track_files);
        expandIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30759_track_titles);
        expandIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30759_track_descriptions);
        expandIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30759_track_types);
        expandIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                "Podcast30759_playlist.json");
        // Requests that the expanded list be written to the JSON file, which is why the EXPANDED
        // handler below does not call savePlaylist.
        expandIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes them before
     * each show, and removeDialog discards the cached instance so the progress dialog is built
     * anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_INDEX_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item,
                // so no info dialog follows.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_INDEX_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_INDEX_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);

                // Kept so onPrepareDialog can fill the sections and onSaveInstanceState can read
                // the scroll offset.
                infoDialogView = view;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(view);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel stops a recreated activity from
                        // reopening the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_INDEX_TRACK_INFO: {
                // Each section (artist, album, year, stream, description) follows the same rule:
                // heading, divider and text are visible when the value is non-empty and GONE
                // otherwise, so empty sections leave no gap.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView txtView = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (txtView != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            txtView.setText(trackInfoTitle);
                        } else {
                            String noTitle = getString(R.string.track_has_no_title);
                            txtView.setText(noTitle);
                        }
                    }

                    View lineView = infoDialogView.findViewById(R.id.artist_heading);
                    View divider = infoDialogView.findViewById(R.id.artist_line);
                    txtView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    lineView = infoDialogView.findViewById(R.id.album_heading);
                    divider = infoDialogView.findViewById(R.id.album_line);
                    txtView = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    lineView = infoDialogView.findViewById(R.id.year_heading);
                    divider = infoDialogView.findViewById(R.id.year_line);
                    txtView = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    lineView = infoDialogView.findViewById(R.id.shoutcast_heading);
                    divider = infoDialogView.findViewById(R.id.shoutcast_line);
                    txtView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    lineView = infoDialogView.findViewById(R.id.description_heading);
                    divider = infoDialogView.findViewById(R.id.description_line);
                    txtView = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoDescription);
                            txtView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; trackInfoScrollY is 0 for a fresh dialog and the saved offset
                            // after recreation.
                            final ScrollView scrollView =
                                    (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the lookup for trackInfoItem: live streams go
            // through Downloader, assets through AssetInfoTask, and other files or urls through
            // StreamInfoTask.
            case DIALOG_INDEX_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live uri equal to lastBadHtml skips the network call and shows the
                        // title-only dialog at once.
                        if (differsFromLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onStatus(String html, int errorMessageId) {
                                    // The page is kept as bad only for error ids -3 and -1.
                                    if (errorMessageId == -3 || errorMessageId == -1) {
                                        lastBadHtml = html;
                                    }
                                    // Any status report, whatever its error id, ends the lookup
                                    // with the empty result, so the dialog still opens with the
                                    // title alone.
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            };
                            Downloader downloadTask = new Downloader(callback);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Non-live items show tag data from the item plus the song title read from
                        // the file.
                        trackInfoItem = item;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onFileInfoLoadError(IOException e) {
                                onFileInfoLoaded(new DownloadResult());
                            }

                            @Override
                            public void onFileInfoLoaded(DownloadResult info) {
                                final String title = info.getSongTitle();
                                final String album = item.album;
                                final String artist = item.artist;
                                final String year = item.date;
                                // The task fields are cleared before posting, so a cancel arriving
                                // meanwhile finds no task to cancel.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_INDEX_GETTING_TRACK_INFO);
                                            // The title read from the file is preferred; an empty
                                            // or null one falls back to the item title.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_INDEX_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "Podcast30759" and uri "ep1.mp3" open
                        // "Podcast30759/ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, as when state restores without one, only the
                    // spinner is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_INDEX_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the toolbar menu from the current flags: share is kept only when showShareAction is
     * set, and refresh only when refreshNeeded; the refresh item is remembered so the spinner can
     * be expanded on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // available.
            if (refreshAnimating) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is shown only when the service plays this playlist and the list has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean isCurrent = false;
            if (playlist != null && audioService != null) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (!isCurrent || index == -1) {
                    isCurrent = false;
                }
            }
            gotoItem.setVisible(isCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; anything unhandled goes to the superclass, and an intent chosen by a
     * case starts only after that.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Intent intent = null;

        switch (itemId) {
            // Share text comes from the first available source: the service's now-playing text
            // plus the current item's uri while the service is active; else the list's current
            // item through buildShareText; else the app name inside listening_to.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String songName = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a song name.
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, songName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    trackTitle = buildShareText(item1);
                }
                if (trackTitle.length() == 0) {
                    String appName = AppUtils.getAppName(this, defaultToolbarColor);
                    trackTitle = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The break inside the if leaves the switch, so the no_current_track toast only
            // appears when the service does not play this list or no index is current.
            case R.id.goto_current_track: {
                // find the adapter index for the current playlist index
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (sameList && index != -1) {
                        handled = true;
                        intent = new Intent(this, Podcast30759_Episode.class);	// navigate to current item within current playlist
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast30759_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            }
            // Saves the scroll position and playback state before a manual refresh rebuilds the
            // list, then logs a refresh event.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast30759");
                break;
            }
            // Repeat and shuffle items count as handled only with a playlist; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        // The activity for share-free cases (current episode, preferences) starts only after the
        // superclass had its chance.
        if (intent != null) {
            startActivity(intent);
        }

        return handled;
    }

    /**
     * Context items carry the playlist index as their item id and the action as their group id; an
     * id of -1 or an unknown group goes to the superclass. Every branch here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int audioIndex = item.getItemId();
        if (audioIndex != -1) {
            int groupId = item.getGroupId();
            Intent serviceIntent = null;
            switch (groupId) {
                // Groups 1-3 set ringtone, notification and alarm sounds when enabled: without
                // write-settings access the settings request runs first, and onActivityResult
                // continues with the storage permission step.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_ID_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    audioIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ID_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    audioIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_ID_WRITE_EXTERNAL_STORAGE_NOTIFY,
                                    audioIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ID_WRITE_EXTERNAL_STORAGE_NOTIFY,
                                    audioIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_ID_WRITE_EXTERNAL_STORAGE_ALARM,
                                    audioIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ID_WRITE_EXTERNAL_STORAGE_ALARM,
                                    audioIndex);
                        }
                    }
                    break;
                }
                // Shares one episode's text; a missing item or playlist gives an error toast and
                // no chooser.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(audioIndex);
                            if (item2 != null) {
                                String trackTitle = buildShareText(item2);
                                if (trackTitle.length() == 0) {
                                    String appName =
                                            AppUtils.getAppName(this, defaultToolbarColor);
                                    trackTitle = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
                // Group 6 opens track info: storing the item before showDialog lets
                // onPrepareDialog start the lookup for it.
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(audioIndex);
                        if (item2 != null) {
                            trackInfoItem = item2;
                            showDialog(DIALOG_INDEX_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-and-play applies only to remote, non-live items. The play PendingIntent
                // gets a fresh request code so it keeps this track's extras, and goes either
                // straight to the bound cache service or inside a DOWNLOAD intent with AUTOPLAY
                // set.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(audioIndex);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this,
                                    playlist, audioIndex, item2.title, requestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, true, playIntent);
                                } else {
                                    serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item2.uri);
                                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast30759");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Without a bound cache service, the download request goes out as an intent with
                // AUTOPLAY false; remote live streams and local items are ignored.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(audioIndex);
                        if (item2 != null) {
                            if (item2.isRemote() && !item2.type.isLiveStream()) {
                                if (cacheService == null) {
                                    serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item2.uri);
                                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    cacheService.downloadFile(item2.uri, false);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; there is no intent fallback.
                case 13: { // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(audioIndex);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Stream and play share one path, playTrack, and both log a play event.
                case 14: // stream
                case 15: { // play
                    playTrack(audioIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30759");
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the chosen
                // index is its current one; other rows are ignored.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Rewind on the current item seeks the service to 0 and resets the stored
                // progress; on any other item only the stored progress is reset, which requires
                // the cache service. Either way the list redraws so the row's progress updates.
                case 18: { // rewind
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            needsRefresh = true;
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(audioIndex), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(audioIndex), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) { // refresh list in case we rewound a non-current playlist item
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes to the bound service, or as a DELETE intent when it is not bound;
                // the DELETED broadcast later triggers a toast.
                case 19: { // delete
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(audioIndex);
                        if (item2 != null) {
                            if (cacheService == null) {
                                serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", item2.uri);
                                startService(serviceIntent);
                            } else {
                                cacheService.deleteFile(item2.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }

        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Opens the episode screen for the tapped index, clearing activities above an existing
     * instance; the playlist travels through the manager's static slot, and the intent is handed
     * to AdLoadAction for the interstitial. Negative indexes are ignored.
     */
    @Override
    public void onEpisodeClick(int adapterIndex) {
        if (adapterIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30759_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", adapterIndex);
        Podcast30759_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
    }

    /**
     * Fills the long-press menu for a valid index. With a bound cache service, remote items
     * without a cache entry get download, cancel, stream and transport entries; other items get
     * play, pause, stop, rewind and delete. Without the cache service only the header and share
     * appear.
     */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int listIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (cacheService != null) {
                    // Example: a remote url with no cache entry takes the first branch; a local
                    // file or an item that has a cache entry takes the else branch.
                    if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasCacheEntry(item.uri)) {
                        if (downloadAndPlayEnabled) {
                            CacheItem.CacheState cacheState = cacheService.getItemStatus(item.uri);
                            // Downloading is offered unless the item is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING; download-and-play is additionally withheld
                            // while STREAMING.
                            boolean downloadable = cacheState != CacheItem.CacheState.QUEUED
                                    && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED
                                    && cacheState != CacheItem.CacheState.PLAYING;
                            if (downloadable) {
                                if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    contextMenu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, listIndex, 0,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                contextMenu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, listIndex, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }
                        boolean downloading = cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                        if (downloading) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_STOP_DOWNLOAD, listIndex, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        CacheItem.CacheState streamState = cacheService.getItemStatus(item.uri);
                        // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        boolean streamable = streamState != CacheItem.CacheState.STREAMING
                                && streamState != CacheItem.CacheState.DOWNLOADING
                                && streamState != CacheItem.CacheState.DOWNLOADED
                                && streamState != CacheItem.CacheState.PLAYING;
                        if (streamable) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_STREAM, listIndex, 0,
                                    R.string.audio_context_menu_stream);
                        }
                        boolean current =
                                (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(listIndex));
                        // current implies audioService is non-null, so these calls are reached
                        // only with a connected service.
                        if (current && audioService.isPlaying()) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_PAUSE, listIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (current && (audioService.isPlaying() || audioService.isPaused())) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_STOP, listIndex, 0,
                                    R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                contextMenu.add(CONTEXT_MENU_GROUP_ID_REWIND, listIndex, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (cacheService.getCachedSize(item.uri) > 0) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_REWIND, listIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean current =
                                (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(listIndex));
                        // The playback state is read from the playlist, which the playlist
                        // broadcast handlers copy from the service when both hold the same list.
                        AudioService.PlaybackState playbackState = playlist.state;
                        // Play is offered everywhere except on the current item while it is
                        // Playing; pause appears while Playing or Preparing, stop unless Stopped.
                        if (!current || playbackState != AudioService.PlaybackState.Playing) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAY, listIndex, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (current) {
                            if (playbackState == AudioService.PlaybackState.Playing
                                    || playbackState == AudioService.PlaybackState.Preparing) {
                                contextMenu.add(CONTEXT_MENU_GROUP_ID_PAUSE, listIndex, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                contextMenu.add(CONTEXT_MENU_GROUP_ID_STOP, listIndex, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                contextMenu.add(CONTEXT_MENU_GROUP_ID_REWIND, listIndex, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (item != null && cacheService.getCachedSize(item.uri) > 0) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_REWIND, listIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                        if (item != null && cacheService.hasCacheEntry(item.uri)) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_DELETE, listIndex, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Share is appended for every valid index when enabled, regardless of cache state.
                if (shareEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_SHARE, listIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state, and either starts a playlist load,
     * builds the list directly from resources, or waits for a manager operation already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30759_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultToolbarColor == -1) {
            defaultToolbarColor = AppUtils.getThemeColor(this);
        }
        boolean justRotated = false;
        // justRotated becomes true when the track-info dialog was showing or a lookup was in
        // progress; it later changes the playlist load's maximum age.
        if (savedInstanceState != null) {
            justRotated = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = justRotated;
            // The key matches the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                justRotated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status or error text into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // A recreated screen keeps its own autoplay request instead of the intent's.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst is never carried over from a previous instance.
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file; a fresh
        // start passes one day (86,400,000 ms) as the maximum age, while a recreation with track
        // info shown or pending passes 0. A non-expandable playlist is built here from the
        // resource arrays and shown at once.
        if (!Podcast30759_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30759_track_types,
                    R.array.Podcast30759_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long timeSinceRefresh = !showingTrackInfo && !justRotated ? REFRESH_JOB_INTERVAL_MILLIS : 0L;
                loadPlaylistIfStale(timeSinceRefresh);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast30759/podcast_playlist_42";
                builder = builder.withResources(this,
                        R.array.Podcast30759_track_files,
                        R.array.Podcast30759_track_titles,
                        R.array.Podcast30759_track_descriptions,
                        R.array.Podcast30759_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                // The directly built list starts with repeat OFF; the saved repeat mode is applied
                // only by the playlist broadcast handlers.
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = Podcast30759_Episode.class.getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list; on a fresh start the
            // refresh item's need is recomputed, and the spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30759_track_types,
                        R.array.Podcast30759_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast30759_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter on first call and otherwise hands it the current playlist and cache
     * source, then restores the scroll position and runs any pending autoplay. Autoplay fires only
     * if the service is stopped, or paused on a different list, and the request is cleared either
     * way; e.g. autoPlayTrack 3 while the service plays another list is dropped.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this,
                    this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30759));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean setAudioList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !setAudioList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean setAudioList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !setAudioList)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    // The list shares its shuffle mode with the service while the service plays it. A null
    // message shows no toast.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    // The repeat mode setRepeatMode() persisted last, or OFF when none was persisted.
    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Picks the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState; getPreferences uses a
     * file private to this activity, and a missing value scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (RecyclerView.NO_POSITION becomes 0), plus the playlist's
     * state name and current index when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True when the bound service's playlist is this screen's playlist; prev, next and the audio
     * receiver use it to decide between service actions and local changes.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M, apps need no runtime write-settings grant, so this reports true; from M on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            result = canWrite;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded as the spinner and the pending flag
     * is cleared; otherwise the flag stays set so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshSpinner() {
        boolean startAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startAnimating = false;
        }
        refreshAnimating = startAnimating;
    }

    /**
     * Collapses the spinner if the item exists and always drops the pending flag.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Puts this screen's playlist in the manager's static slot, then asks the manager to write it
     * to Podcast30759_playlist.json; the slot must be filled before the service reads it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.action.SAVE", null,
                this, Podcast30759_PlaylistManager.class);
        saveIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30759_playlist.json");
        Podcast30759_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending, it
     * continues with the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ID_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls; play, pause and stop do nothing until the audio service is
     * connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play sends the list's current index, or 0 when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30759");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local list's current index moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or null
                // mode as OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch (repeatMode) {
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
     * Maps the request code back to a sound type and continues with the stored item only when the
     * first result is a grant; an empty result array counts as a denial. The pending request is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ID_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_ID_WRITE_EXTERNAL_STORAGE_NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ID_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On return to an expandable list, a last status of EXPANDED re-runs the expansion, and SAVED
     * reloads the file if it is older than a day; the return keeps both from running.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast30759_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(REFRESH_JOB_INTERVAL_MILLIS);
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
     * Marks that a configuration change is keeping the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    /**
     * Saves the track-info fields, refresh flags, pending autoplay and status text; the dialog's
     * scroll offset is read only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up. The playlist is saved unless the manager is already saving
     * or expanding, the sync task is cancelled, the adapter drops its cache source and the cache
     * is saved before unbinding clears cacheService, then the receivers are unregistered and view
     * references dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isBusy = Podcast30759_PlaylistManager.isSavingOrExpanding(this);
            if (!isBusy) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was issued, even if the connection never completed.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // Runs before cacheService is nulled below, so the save still has the service reference.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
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
        // These views are looked up again lazily when next needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels any running track-info lookup so its callbacks do not try to open a dialog
     * afterwards.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE (without startService), starts and binds
     * AudioCacheService, and registers each broadcast receiver once; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent startIntent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started before binding; if it is already bound, only the cache file
        // is reselected and merged again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheServiceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheServiceConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Podcast30759_cache.dat");
        }

        // Cache broadcasts cover download completion, state changes, already-cached items,
        // deletion, cache file loading, cancellation and errors.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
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
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Reacts to the playlist manager: adopts loaded or expanded lists, expands when no saved list
     * could be loaded, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the same playlist as the old one, meaning the new list should be handed to
                // the service.
                boolean setAudioList =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // A freshly loaded list takes the persisted repeat mode and its shuffle mode from
                // getShuffleMode(), whatever the previous list had.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30759_PlaylistManager.getCurrentPlaylist();

                // A broadcast with nothing in the manager's static slot is ignored.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (newPlaylist != null && audioService != null) {
                        Playlist currentAudioList = audioService.getPlaylist();
                        boolean sameList = true;
                        if (currentAudioList != null) {
                            Playlist.prepare();
                            // When the service's list does not match the new one but is the same
                            // playlist, the playing track's position is carried over: the
                            // service's index is kept if its item is the one playing, else the
                            // item is searched by identity and then by uri. Example: playing item
                            // X at index 4 appears at index 6 in the new list, so index 6 becomes
                            // current.
                            if (!currentAudioList.matches(playlist)) {
                                sameList = currentAudioList.isSamePlaylist(newPlaylist);
                                if (sameList) {
                                    int currentTrackIndex = currentAudioList.getCurrentIndex();
                                    boolean isCurrentTrack = false;
                                    if (currentTrackIndex != -1) {
                                        AudioItem currentTrack = currentAudioList.getItem(currentTrackIndex);
                                        isCurrentTrack = AudioItem.areSame(currentTrack, audioService.getCurrentItem());
                                    }
                                    if (!isCurrentTrack) {
                                        currentTrackIndex = -1;
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                                            if (currentTrackIndex == -1) {
                                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                                            }
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                                        newPlaylist.setCurrentIndex(currentTrackIndex);
                                    }
                                }
                            }
                            // The playback state is copied so rows and the context menu show the
                            // service's actual state.
                            if (sameList) {
                                newPlaylist.state = audioService.getPlaybackState();
                            }
                        }
                        // sameList stays true when the service had no list, so the new list is
                        // handed to it.
                        if (sameList) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.playerType = 2;
                        }
                    }

                    // The loaded list is shown, written back to the file, and given to the service
                    // if the earlier check allowed it.
                    updateAdapter();
                    savePlaylist();
                    if (setAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reconciliation as for a loaded list, without savePlaylist because
                // expandPlaylist asked the manager to save after expanding; the spinner is hidden
                // even if no list arrived.
                boolean setAudioList =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30759_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (newPlaylist != null && audioService != null) {
                        Playlist currentAudioList = audioService.getPlaylist();
                        boolean sameList = true;
                        if (currentAudioList != null) {
                            Playlist.prepare();
                            if (!currentAudioList.matches(playlist)) {
                                sameList = currentAudioList.isSamePlaylist(newPlaylist);
                                if (sameList) {
                                    int currentTrackIndex = currentAudioList.getCurrentIndex();
                                    boolean isCurrentTrack = false;
                                    if (currentTrackIndex != -1) {
                                        AudioItem currentTrack = currentAudioList.getItem(currentTrackIndex);
                                        isCurrentTrack = AudioItem.areSame(currentTrack, audioService.getCurrentItem());
                                    }
                                    if (!isCurrentTrack) {
                                        currentTrackIndex = -1;
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                                            if (currentTrackIndex == -1) {
                                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                                            }
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                                        newPlaylist.setCurrentIndex(currentTrackIndex);
                                    }
                                }
                            }
                            if (sameList) {
                                newPlaylist.state = audioService.getPlaybackState();
                            }
                        }
                        if (sameList) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.playerType = 2;
                        }
                    }

                    updateAdapter();
                    if (setAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("com.solneria.paraninewsongs.Podcast30759.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name; only ERROR_EXPANDING stops the spinner, and
                // valueOf throws on a name that matches no constant.
                String statusCode =
                        intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Playback broadcasts are ignored unless the service plays this playlist; state changes redraw
     * the rows, position changes move the seek bar and label, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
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
                    int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache: status changes redraw, deletion of one of this list's
     * files shows a toast, and loading either cache file restarts the sync.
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
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String pathName = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (pathName != null && pathName.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(pathName);
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only if the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast30759.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the shared cache file and this screen's own file trigger a new sync pass
                // and a redraw.
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast30759_cache.dat")) {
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
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30759.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Background pass over the playlist that brings each cache entry in line with storage and
     * playback: pins downloaded items whose file exists, unpins or resets those whose file is
     * missing, starts queued downloads and marks the playing item's state. Returns true if
     * anything changed, and onPostExecute then redraws unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Object... arg0) {
            boolean changed = false;
            // Copying the field into a local keeps one reference for the whole pass even if onStop
            // clears the field meanwhile.
            final AudioCacheService cacheService = Podcast30759.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean neededFileExists;
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean queueEnabled = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean setAudioList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The item to mark as playing: the service's current item when it holds this
                    // playlist, otherwise AudioItem.empty().
                    AudioItem currentAudioDuplicate = (setAudioList ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // The cancel flag is checked before each item, so cancel(true) stops the pass
                    // between items.
                    for (int position = 0; position < count; ) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem serviceItem = playlist.getItem(position);
                        if (serviceItem != null) {
                            String uri = serviceItem.uri;
                            boolean wantedTrackCached = serviceItem.isSameAs(currentAudioDuplicate);
                            if (cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when storage is unavailable, it has
                                // no file name, or its file no longer exists.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheRoot = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(cacheRoot);
                                            neededFileExists = file.exists();
                                        } else {
                                            neededFileExists = false;
                                        }
                                    } else {
                                        neededFileExists = false;
                                    }
                                    if (!neededFileExists) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned if its file exists
                                    // and reset to NONE otherwise; both outcomes count as a
                                    // change.
                                    CacheItem.CacheState existingCacheState = cacheItem.state;
                                    if (existingCacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String cacheRoot = cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(cacheRoot);
                                                neededFileExists = file.exists();
                                            } else {
                                                neededFileExists = false;
                                            }
                                        } else {
                                            neededFileExists = false;
                                        }
                                        if (neededFileExists) {
                                            cacheService.setItemPinned(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the item is remote and not live; a PLAYING or
                                // STREAMING entry that is not the service's current item becomes
                                // STOPPED.
                                CacheItem.CacheState existingCacheState = cacheItem.state;
                                if (queueEnabled && existingCacheState == CacheItem.CacheState.QUEUED) { // only start if QUEUED
                                    if (serviceItem.isRemote() && !serviceItem.type.isLiveStream()) {
                                        cacheService.downloadFile(serviceItem.uri, false);
                                    }
                                } else if (existingCacheState == CacheItem.CacheState.PLAYING ||
                                        existingCacheState == CacheItem.CacheState.STREAMING) {
                                    if (!setAudioList || !wantedTrackCached) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (setAudioList && wantedTrackCached) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        position++;
                    }
                } else {
                    // Without a connected audio service only the pin and file checks run; no
                    // downloads start and no playback states change.
                    int count = playlist.size();
                    for (int position = 0; position < count; ) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem serviceItem = playlist.getItem(position);
                        if (serviceItem != null) {
                            String uri = serviceItem.uri;
                            if (cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheRoot = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(cacheRoot);
                                            neededFileExists = file.exists();
                                        } else {
                                            neededFileExists = false;
                                        }
                                    } else {
                                        neededFileExists = false;
                                    }
                                    if (!neededFileExists) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState existingCacheState = cacheItem.state;
                                    if (existingCacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String cacheRoot = cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(cacheRoot);
                                                neededFileExists = file.exists();
                                            } else {
                                                neededFileExists = false;
                                            }
                                        } else {
                                            neededFileExists = false;
                                        }
                                        if (neededFileExists) {
                                            cacheService.setItemPinned(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        position++;
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task never reaches the UI; otherwise the rows redraw only when the pass
         * changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }
            if (result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
