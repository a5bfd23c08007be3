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

public class Podcast30743 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ContextMenuListener {

    /**
     * This is static, so it is shared by all instances. buildContextMenu offers download entries
     * only while it is set.
     */
    private static boolean downloadMenuEnabled;

    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();

    /** Track info scroll position (saved across orientation changes). */
    int trackInfoScrollY;

    /** Track info title (saved across orientation changes). */
    String trackInfoTitle;
    /** Track info album (saved across orientation changes). */
    String trackInfoAlbum;
    /** Track info artist (saved across orientation changes). */
    String trackInfoArtist;
    /** Track info year (saved across orientation changes). */
    String trackInfoYear;
    /** Track info stream metadata (saved across orientation changes). */
    String trackInfoShoutcast;
    /** Track info description (saved across orientation changes). */
    String trackInfoDescription;
    /** The audio item for which we are getting and displaying track info (saved across orientation changes). */
    AudioItem gettingTrackItem;
    /** The current task that is getting track info. */
    TrackInfoTask currentTask;
    /** The last stream URI that could not be parsed (to avoid getting it every time). */
    volatile String lastBadHtml;

    /** The manager of audio cache, used to cache and download audio files. */
    private AudioCacheService audioCacheService;
    /** The listener that receives broadcasts from the audio cache service. */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /** The receiver that gets notified by SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** The receiver that gets notified by Podcast30743_PlaylistManager. */
    private PlaylistManagerReceiver playlistReceiver;
    /** Facility for handling broadcasts in a local manner. */
    private LocalBroadcastManager localBroadcastManager;
    /** Async task that will sync files cached/downloaded with actual files and remove stale entries. */
    private PlaylistSyncTask playlistSyncTask;
    /** The inflated track info dialog view. */
    private View trackInfoView;
    /** Current status string (saved upon changes). */
    private String statusText;

    /** Indicates if playlist can be expanded or not. */
    private boolean playlistExpandable;
    /** Pending indication that we need to autoplay as soon as the audio service is ready. */
    private boolean autoPlayPending;
    /** Flag that indicates if configuration is being retained. */
    private boolean retainingConfig;
    /** The activity's recycler view. */
    protected RecyclerView recyclerView;
    /** Recycler view's layout manager. */
    protected LinearLayoutManager layoutManager;
    /** The refresh menu item. */
    private MenuItem refreshMenuItem;
    /** Indicates that, when possible, we should start the refresh action's animation. */
    private boolean startProgressWhenReady;
    /** Whether or not we need the refresh action (depends on playlist being expandable or not). */
    private boolean needRefreshAction;
    /** Flag that tells if we're currently showing track info. */
    boolean showingTrackInfo;

    /** The playlist this activity operates on. */
    private Playlist playlist;
    /** Cache data source. */
    private CacheSource cacheData;
    /** The last toolbar color used. */
    private int toolbarColor;
    /** The last theme ID used. */
    int themeId = -1;

    /** Indicates that a permission check was request for this menu item group and item. */
    private int pendingPermissionGroup = -1;
    /**
     * -1 in both fields means no pending action. onActivityResult acts only when neither is -1.
     */
    private int pendingPermissionItem = -1;

    /** The audio service data context. */
    private AudioService audioService;
    /** The current player mode to use. */
    private PlayerType playerMode = PlayerType.STREAM;
    /** The receiver that gets notified by AudioService. */
    private AudioServiceReceiver audioServiceReceiver;
    /** The UI handler to use. */
    private final Handler uiHandler = new Handler();

    /** Progress seek bar (optional). */
    private SeekBar seekBar;
    /** Time indicator (optional). */
    private TextView timeCurrentView;
    /**
     * The track title view is looked up lazily in showTrackTitle and dropped in playTrack and
     * onStop.
     */
    private TextView trackTitleView;
    /** Simple toast. */
    private Toast toast = null;

    /** Initial UI flag settings deemed acceptable. */
    private int initialFlagsA = 0xdfffffff;
    private int initialFlagsB = 0xdfffffff;
    /** Tells us if service is bound or not. */
    private boolean serviceBound = false;
    /** Indicates that at least one attempt was made to bind the service. */
    private boolean serviceBindRequested = false;
    /** Tells us if service is bound or not. */
    private boolean cacheBound = false;
    /** Indicates that at least one attempt was made to bind the service. */
    private boolean cacheBindRequested = false;

    /** Can the user make this a ringtone?. */
    private boolean canSetRingtone = false;
    /** Can the user make this a notification sound?. */
    private boolean canSetNotification = false;
    /** Can the user make this an alarm sound?. */
    private boolean canSetAlarm = false;

    /** Can the user share this file, or a live stream address?. */
    private boolean shareEnabled = false;
    /** Whether the menu option for sharing is enabled. */
    private boolean shareMenuEnabled = false;

    /** Current pause blink state invisible flag. */
    private boolean blinkVisible = false;

    /** Current screen rotation status. */
    private int rotation = -1;

    /** Track to autoplay on first load (-1 to indicate no track has been specified). */
    private int autoPlayTrack = -1;

    /** Service connection object that is used to bind to the service. */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // audioService is null here if serviceRef.get() returned null. In that case only the
            // menu is refreshed.
            if (playlist != null && audioService != null) {
                // Check if playing from a different list
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service gets this playlist only when it has none, an empty one, or the same
                // one. A service playing another playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist yet, assign current playlist
                    audioService.setPlaylist(playlist);
                    // playerType 2 is the same value this class sends as the PLAYER_TYPE extra;
                    // every setPlaylist call in this class is followed by it.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // Update adapter playlist
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    // The adapter is moved to the service's instance adopted above, so rows share
                    // its current index and playback state.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start playlist sync
                if (playlistSyncTask != null) {
                    playlistSyncTask.cancel(true);
                }
                playlistSyncTask = new PlaylistSyncTask();
                // The sync does nothing without a bound cache service and skips playback-state
                // checks without this service, so it is started on either connection.
                if (playlistSyncTask != null) {
                    playlistSyncTask.execute();
                }

                // An explicit track from the AutoPlayTrack extra wins over autoPlayPending. Both
                // are cleared so autoplay fires once per request.
                if (autoPlayTrack >= 0) {
                    // Autoplay specified track
                    playTrack(autoPlayTrack);
                    // Reset flags
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playback now, with first track
                    playTrack(0);
                    // Reset flag
                    autoPlayPending = false;
                }
            }

            // Refresh menu
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /** Service connection object that is used to bind to the AudioCacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // This is the same order as in onStart: select the shared cache file, then call
            // mergeAndDeleteCache for this screen's file. The LOADED receiver accepts either name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30743_cache.dat");

            // If audio service has our playlist already, prepare it again
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Prepare is repeated now that the cache service is available, but only when the
                // audio service holds this playlist.
                audioService.setActive(true);
            }

            // Update adapter cache reference
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            // Start playlist sync
            if (playlistSyncTask != null) {
                playlistSyncTask.cancel(true);
            }
            playlistSyncTask = new PlaylistSyncTask();
            if (playlistSyncTask != null) {
                playlistSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheData = null;

            // Update adapter cache reference
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Rows stop reading from the cache service once it is gone.
                adapter.setCacheSource(null);
            }
        }

    };

    /** Blink timer used to show/hide the current time indicator. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                // blinkVisible is flipped after use, so with its initial false the first tick
                // hides the time view and the next one shows it.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /** Runnable progress updater. */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 means no position. The seek bar still receives -1, and the time text is reset
                // to 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    // Also update time elapsed
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    // Reset time elapsed
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }

                // If still playing, schedule updater again
                if (audioService.isPlaying()) {
                    // The updater reposts itself every 1000 ms, but only while playing. After a
                    // pause or stop it ends and must be posted again to restart. It also stops
                    // once onStop has nulled seekBar.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Creates a pending intent that starts the audio service playing a specific track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int autoPlayTrack,
                                                 String title, int intentRequestCode) {
        Intent intent = buildPlayIntent(context, playlist, autoPlayTrack, title);
        // With flags 0, an existing PendingIntent with an equal intent and the same request code
        // is returned with its old extras, because extras are not part of that match. Callers
        // therefore pass a fresh RequestCodes.next() value, so each track index and title is kept.
        PendingIntent pendingIntent = PendingIntent.getService(context, intentRequestCode, intent, 0);
        return pendingIntent;
    }

    /** Creates an intent that starts the audio service playing a specific track. */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int autoPlayTrack, String title) {
        // Build AudioService intent
        Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", autoPlayTrack);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30743_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }

        // Prepare an intent to load the playlist
        Intent loadIntent = Podcast30743_PlaylistManager.createLoadIntent(context, "Podcast30743_playlist.json");
        // This gets a fresh request code for the same reason as createPlayPendingIntent. A reused
        // code would hand back an earlier load intent with its earlier extras.
        PendingIntent pendingLoadintent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", pendingLoadintent);

        return intent;
    }

    /**
     * Formats a description of the specified audio item (title, artist, album, date (if available)
     * and source).
     */
    private String describeTrack(AudioItem item) {
        String what = "";
        // Get item
        if (item != null) {
            what = item.title;
            // The format is the title, an optional parenthesised artist, album and date, then a
            // space and the uri. Example: title "Talk", artist "Ann", no album and a year give
            // "Talk (Ann, <abbreviated date>) <uri>". Without a title only the uri is used.
            if (what != null && what.length() > 0) {
                String artist = item.artist;
                String composer = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Build extra info as much as possible
                if (hasArtist || hasComposer || hasYear) {
                    what += " (";
                    if (hasArtist) {
                        what += artist;
                        if (hasComposer) {
                            what += ", " + composer;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            what += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasComposer) {
                        what += composer;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            what += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        what += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    what += ")";
                }
                if (what.length() > 0) {
                    what += " ";
                }
                what += item.uri;
            } else {
                what = "";
                if (item.uri != null && item.uri.length() > 0) {
                    what = item.uri;
                }
            }
        }
        // The result is always wrapped in R.string.listening_to, even when item is null and the
        // text is empty.
        what = getString(R.string.listening_to, what);
        return what;
    }

    /**
     * Checks if the necessary permissions are available, and requests them otherwise. When all
     * permissions are available, will call the setTrackAs method.
     */
    private void setRingtoneWithPermission(int menuGroup, int menuItem) {
        // Store these for later (in case we need to request permission first)
        pendingPermissionGroup = menuGroup;
        // These are stored before any request because the permission callbacks receive only a
        // request code. The playlist position comes back later from pendingPermissionItem.
        pendingPermissionItem = menuItem;
        // The menu group (1, 2 or 3) is the permission request code. onRequestPermissionsResult
        // maps the same codes to ringtone types 1, 2 and 4.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Check for rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Build explanatory dialog
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Positive asks again, using the stored group as request code.
                            // Negative, any other button and cancellation all clear the pending
                            // action.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission again
                                ActivityCompat.requestPermissions(Podcast30743.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel!
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                // Cancel!
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel!
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // Just request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
        } else {
            // Permission granted, do action
            switch (menuGroup) {
                case 1:
                    setTrackAs(menuItem, 1);
                    break;
                case 2:
                    setTrackAs(menuItem, 2);
                    break;
                case 3:
                    // Group 3 maps to ringtone type 4, which getSoundTypeName names as the alarm
                    // sound.
                    setTrackAs(menuItem, 4);
                    break;
                default:
                    break;
            }
            // Reset pending action
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Starts or re-starts the playlist load service.
     *
     * @param maxAgeDays The maximum age (in milliseconds) for the loaded playlist.
     */
    private void startPlaylistLoad(long maxAgeDays) {
        // Start the retrieval service
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30743.PlaylistManager.action.LOAD", null,
                this, Podcast30743_PlaylistManager.class);
        // Make sure we access the correct loader
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30743_playlist.json");
        // Specify maximum age in milliseconds
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeDays);
        // The FILENAME extra must stay the same as in expandPlaylist, savePlaylist and
        // buildPlayIntent, or load and save would use different files.
        startService(intent);
    }

    /**
     * Shows a dialog with the specified track information.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clear track info data first
        currentTask = null;
        // Clearing these first means a later onSaveInstanceState stores no GettingTrackInfo, so
        // the fetch is not treated as in progress after a restart.
        gettingTrackItem = null;
        // Show dialog from UI thread using our handler
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog(3) dismisses the progress dialog and discards it, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);
                    // Proper title
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String template = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The stream name goes under the item title, with one blank line
                            // between, using the platform line separator.
                            trackInfoTitle = item.title + template + template + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = "";
                        status += getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        status += template + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        status += template + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        status += template + getString(R.string.metadata_max_listeners, result.maxListeners);
                        status += template + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = status;
                    }
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections. Only title, stream status and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Use local information
                    trackInfoDescription = item.description;
                    // Initialize position
                    trackInfoScrollY = 0;
                    // This flag is saved in onSaveInstanceState, and it makes onCreate request the
                    // playlist with a max age of 0. Dialog 2 clears it when dismissed or
                    // cancelled.
                    showingTrackInfo = true;
                    // Show dialog and populate from onPrepareDialog
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a confirmation dialog with OK and Cancel buttons. The specified listeners will be
     * invoked upon activation of the corresponding buttons.
     *
     * @param message  The message to show.
     * @param listener The listener that will receive button clicks.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener receives both button presses and branches on which. cancelListener covers a
        // cancel that uses no button.
        AlertDialog d = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        d.show();
    }

    /**
     * Checks if the specified URI is the same as the last bad one that we processed, or it's a
     * completely new one.
     *
     * @param html The URI string.
     * @return True if it is new and should be parsed. False otherwise.
     */
    private boolean isNewHtml(String html) {
        // Null counts as not new. lastBadHtml is volatile; it is restored from the LastBad7Html
        // key and saved again in onSaveInstanceState.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requests permission from the user to grant the WRITE_SETTINGS permission, that is needed to set
     * ringtones, notification sounds, etc.
     */
    private void requestWriteSettingsPermission(final int menuGroup, final int menuItem) {
        // Store these for later
        pendingPermissionGroup = menuGroup;
        pendingPermissionItem = menuItem;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask for permission manually
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this application's package, so the settings
                        // screen opens on this app's entry.
                        intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel!
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        // Cancel!
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel!
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Sets the specified repeat mode, and updates shared preferences accordingly.
     *
     * @param mode The new repeat mode.
     * @param text Optional text to tell the user what we did (null will prevent showing the
     *             message).
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // Set in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Set on playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update preference
        SharedPreferences preferences = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored as its enum name under REPEAT_MODE in the preferences file
                // "com.solneria.paraninewsongs.SoundBoardActivity", not in this activity's own
                // preferences. mode must not be null.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        // A null or empty text applies the mode without a message, as the options menu does.
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                // The one Toast is reused, so quick changes replace its text instead of queuing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Hands the specified playlist to the audio service, keeping the service's current track when
     * it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This compares against the field playlist, not newPlaylist.
                // PlaylistManagerReceiver assigns the field before calling here, so in that path
                // both refer to the same object, and only the playback state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // If playing a different playlist, don't synchronize
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only while it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in newPlaylist,
                    // first as an item and then by URI. Example: index -1 with the playing item at
                    // position 4 of newPlaylist gives index 4. An index that fails isValidIndex
                    // leaves newPlaylist's index as it was.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Update playback state
                newPlaylist.state = audioService.getPlaybackState();
            }
            // This is reached after the synchronisation above, and also when the service had no
            // playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Shows the specified text in the track title view and remembers it as the status text. */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playing the specified track.
     *
     * @param trackIndex The track index to play.
     */
    private void playTrack(int trackIndex) {
        // Set playlist current index
        if (playlist != null) {
            // The index is set before the adapter lookup, so it changes even when no item is found
            // and nothing is started.
            playlist.setCurrentIndex(trackIndex);
        }
        // Get current track item
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays until setupAdapter has run.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Using playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // Intent to pass to service to set a specific item to play
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
            // If the cache has a saved playback position for this item, use that as a seek position
            if (audioCacheService != null) {
                // A getCachedSize value of 0 or more is sent as SEEK_TO. A negative value leaves
                // the seek extra out.
                int cachedSize = audioCacheService.getCachedSize(item.uri);
                if (cachedSize >= 0) {
                    intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", cachedSize);
                }
            }
            startService(intent);
            // Clear status text view reference
            trackTitleView = null;
            // Binding reuses the play intent; onServiceConnected then runs the usual playlist and
            // autoplay steps.
            if (!serviceBound) {
                // Bind to service; we'll then get a callback to onServiceConnected.
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the specified item as a ringtone, notification tone or alarm sound.
     *
     * @param menuItem The menu item.
     */
    private void setTrackAs(int menuItem, int ringtoneType) {
        // menuItem is a playlist position. Checks run in this order: storage mounted, playlist
        // present, valid index, not a live stream, and for type 1 a phone device. Each failure
        // shows its own toast.
        if (isExternalStorageMounted()) {
            // Get playlist
            if (playlist != null) {
                // Current audio item
                AudioItem item = null;
                if (playlist.isValidIndex(menuItem)) {
                    item = playlist.getItem(menuItem);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream -- we can't do this!
                        String soundType = getSoundTypeName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, soundType),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == 1) {
                        // Show message
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start helper service to set the sound
                        Intent setter = new Intent(this, SetRingtoneService.class);
                        setter.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        setter.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // ringtoneType must be 1, 2 or 4; getSoundTypeName throws for anything
                        // else.
                        setter.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setter);
                    }
                } else {
                    // Could not determine item
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            String soundType = getSoundTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundType), Toast.LENGTH_LONG).show();
        }
    }

    /** Helper to convert a ringtone type (1, 2 or 4) to a display name. */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only 1, 2 and 4 are accepted. setRingtoneWithPermission and
                // onRequestPermissionsResult map menu groups 1, 2 and 3 to these values.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Builds the string for the analytics event.
     */
    private static String buildAnalyticsEvent() {
        // Example: "Podcast".toLowerCase() + "_event" gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion of the playlist.
     */
    private void expandPlaylist() {
        // Start the playlist expansion service
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30743.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30743_PlaylistManager.class);
        // Set current playlist in the manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The key, modes and episode class repeat those of the direct build in onCreate; change
        // them together.
        expander.path = "Podcast30743/podcast_playlist_26";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30743_Episode";
        // This expander has no resources attached. The track arrays are passed as resource ids in
        // the intent below instead.
        Podcast30743_PlaylistManager.setCurrentPlaylist(expander.build());
        // Prepare intent data
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30743_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30743_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30743_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30743_track_types);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30743_playlist.json");
        // Saving after expansion is requested here. The PLAYLIST_EXPANDED branch of the receiver
        // does not save on its own.
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Start refresh animation
        startRefreshAnimation();
    }

    /**
     * Instantiates the list adapter and sets it on the recycler view.
     */
    private void setupAdapter() {
        // This is called from onCreate for a direct build and after each playlist load or
        // expansion. The adapter is created once and afterwards only repointed at the new playlist
        // and cache source.
        if (recyclerView == null) {
            return;
        }
        // If adapter was not instantiated yet, instantiate now
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast30743));
        } else {
            // Make sure adapter is using the correct reference to the active playlist
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Restore saved scroll index
        restoreScrollPosition();
        // Should we start playback?
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A requested track plays only when the service is stopped, or paused on another
                // playlist. The flags are cleared either way, so a request made while the service
                // is busy with this playlist is dropped rather than retried.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // If audio is stopped (or paused on another playlist), play track
                if ((audioService != null && audioService.isStopped()) ||
                        ((audioService != null && audioService.isPaused()) && !samePlaylist)) {
                    // Play requested track
                    playTrack(autoPlayTrack);
                }
                // Clear flag
                autoPlayTrack = -1;
                // No longer pending
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // If audio is stopped (or paused on another playlist), play first item
                if ((audioService != null && audioService.isStopped()) ||
                        ((audioService != null && audioService.isPaused()) && !samePlaylist)) {
                    playTrack(0);
                }
                // No longer pending
                autoPlayPending = false;
            }
        }
    }

    /** Sets shuffle mode on the playlist, which the service shares while it plays it. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // A null text applies the mode without a message, as the options menu does.
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** Gets the repeat mode setRepeatMode stored last, or OFF when none is stored. */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Use loaded playlist values
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Restores the previously stored scroll index from preferences.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                // listIndex is read from this activity's own preferences, default 0, as written by
                // savePlaybackState.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first visible item index, the player state and the current track in preferences.
     */
    private void savePlaybackState() {
        // This is called from onPause and before each refresh. Nothing is saved until the layout
        // manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1, when no row is fully visible) is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save current track index
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit pending changes immediately
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells if audio service is playing this playlist or not.
     *
     * @return True if audio service is playing THIS playlist, false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // This gates AudioServiceReceiver and the prev/next buttons; service actions are used only
        // while the service plays this playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Determines if we have the necessary WRITE_SETTINGS permission to set an item as ringtone,
     * notification sound, etc.
     *
     * @return True if application is allowed to write settings.
     */
    private boolean canWriteSettings() {
        // Can write settings with API < 23, or need to request
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /** Determines if device is a phone or not. */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone check in setTrackAs does
        // not block it.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Check whether we have external storage. */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /** Checks whether the cached file with the specified name exists. */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // This is false for a null or empty name, or while no cache service is bound. Otherwise
        // the path comes from the cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts the refresh animation, or marks it to be started once the menu item exists.
     */
    private void startRefreshAnimation() {
        // refreshMenuItem is null until the options menu is inflated. The request is then kept in
        // startProgressWhenReady, which onCreateOptionsMenu checks and onSaveInstanceState stores.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Marks as completed (finished) the current refresh operation and animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a deferred start is dropped once the
        // refresh has finished.
        startProgressWhenReady = false;
    }

    /**
     * Saves the current playlist to storage.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30743.PlaylistManager.action.SAVE", null,
                this, Podcast30743_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30743_playlist.json");
        // Set current playlist in the manager
        Podcast30743_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the episode with the specified index in the episode activity.
     */
    @Override
    public void onEpisodeClick(int episodeIndex) {
        // Negative indexes are ignored.
        if (episodeIndex < 0) {
            return;
        }
        // Create intent and start activity
        Intent intent = new Intent(this, Podcast30743_Episode.class);
        // CLEAR_TOP brings an existing episode screen forward and removes activities above it,
        // instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);
        // Use setCurrentPlaylist so we don't have to load the playlist from storage again in the
        // other activity
        Podcast30743_PlaylistManager.setCurrentPlaylist(playlist);
        // Launch intent
        AdLoadAction onAdLoad = new AdLoadAction(this, intent);
        // The intent is handed to AdLoadAction rather than started here.
        AdManager.showInterstitial(this, onAdLoad);
    }

    /**
     * Builds a context menu for the specified position in the current playlist.
     *
     * @param menu     The ContextMenu being built.
     * @param position The position in the current playlist that the menu is being built for.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the playlist position as its item id and a group id that
        // onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel download, 14
        // stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without a bound cache
        // service only share can be added.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get current track on playlist
            AudioItem item = playlist.getItem(position);
            // Menu header
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // We need to check for valid cache service reference (might not be available yet)
            if (audioCacheService != null) {
                // Offer download option for downloadable, remote items that are not in the cache
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.hasCacheEntry(item.uri)) {

                    // This branch covers downloadable remote items with no cache entry. All others
                    // fall to the play, pause and stop branch below.
                    if (downloadMenuEnabled) {
                        // Check requirements for downloading
                        CacheItem.CacheState downloadState;
                        // Download entries are offered only when the item is not queued,
                        // downloading, downloaded or playing. Download and play is also withheld
                        // while the item streams.
                        boolean canDownload = audioCacheService != null
                                && (downloadState = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Check if item is streaming
                            if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                // Add menu to download and play
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            // Add menu to download silently
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Offer cancel menu for downloads in progress
                    boolean canCancel = audioCacheService != null
                            && audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Offer stream option
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Check if this item is active in the audio player
                    boolean isActiveItem = false;
                    if (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        isActiveItem = true;
                    }
                    // Pause option, if applicable
                    if (isActiveItem && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop option, if applicable
                    if (isActiveItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind option, to seek to the beginning of the audio
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCachedSize(item.uri) > 0) {
                        // Rewind option based on cache info, to seek to the beginning of the audio
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Check if this item is active in the audio player
                    boolean isActiveItem = false;
                    if (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        isActiveItem = true;
                    }

                    // Get playback state
                    AudioService.PlaybackState state = playlist.state;
                    // Offer play option, if applicable
                    if (!isActiveItem || state != AudioService.PlaybackState.Playing) {
                        // Play is offered for every item except the active one while it plays. The
                        // state comes from the playlist, not from the service.
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isActiveItem) {
                        // Offer pause option, if applicable
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Offer stop option, as long as playback is not stopped
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind option, to seek to the beginning of the audio
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (item != null && audioCacheService.getCachedSize(item.uri) > 0) {
                        // Rewind option based on cache info, to seek to the beginning of the audio
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete option, if applicable
                    if (item != null && audioCacheService.hasCacheEntry(item.uri)) {
                        // Delete is offered only for items with a cache entry.
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share option, if available
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30743_activity_title);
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
        // Using special parent array
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened in
        // requestWriteSettingsPermission. The result code is not used; canWriteSettings is checked
        // again instead.
        if (requestCode == 50) {
            // Did we get permission?
            if (canWriteSettings()) {
                // Perform this action again?
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    // Re-entering setRingtoneWithPermission may still ask for the storage
                    // permission before the sound is set.
                    setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                // Cancel!
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Get control ID
            int id = v.getId();
            // We check for all audio controls
            if (id == R.id.play) {
                // Start playing now
                if (audioService != null) {
                    // Using playlist to feed audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Play intent launch to start service, with last track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service starts from this playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    // Fire analytics event
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30743");
                }
            } else if (id == R.id.pause) {
                // Toggle paused state
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Instruct audio service to jump to the previous track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // When the service is on another playlist, prev and next only move this
                    // playlist's index and redraw the list; nothing is played.
                    if (playlist != null) {
                        playlist.previous();
                        // Refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Instruct audio service to jump to the next track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        // Refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode, starting from the playlist's current mode (OFF if unknown)
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 goes to super. Any other item id is the playlist position set in
        // buildContextMenu.
        int itemId = menuItem.getItemId();
        // Check if an item ID was selected in the first place
        if (itemId != -1) {
            // Intent to start as a service
            Intent intent = null;
            // Determine menu retrieved
            switch (menuItem.getGroupId()) {
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            // Run with permission
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            // Ask for permission
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            // Run with permission
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            // Ask for permission
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            // Run with permission
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            // Ask for permission
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(itemId);
                        if (current != null) {
                            // gettingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to decide what to load. If it
                            // is null there, the missing-info runnable is posted instead.
                            gettingTrackItem = current;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String text = describeTrack(item);
                                // If we couldn't generate an accurate description, use app's name
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                // Share intent, with this track's description
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                // Could not determine item
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Start intent to share
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem download = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are ignored.
                        if (download != null && download.isRemote() && !download.type.isLiveStream()) {
                            // Without a bound cache service, the request is built as an intent and
                            // started after the switch. Otherwise the service is called directly.
                            if (audioCacheService == null) {
                                intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", download.uri);
                                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.downloadFile(download.uri, false);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and then start play
                    if (playlist != null) {
                        AudioItem download = playlist.getItem(itemId);
                        if (download != null && download.isRemote() && !download.type.isLiveStream()) {
                            // Generate unique request code
                            int intentRequestCode = RequestCodes.next();
                            // itemId is the playlist position, which buildContextMenu uses as the
                            // item id. A new request code for each download keeps every pending
                            // play intent distinct, so several queued downloads each start their
                            // own track.
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, download.title, intentRequestCode);
                            if (pendingIntent != null) {
                                // With the service bound, startDownload receives the pending play
                                // intent. Otherwise the download intent is started here, with
                                // AUTOPLAY true and the pending intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(download.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", download.uri);
                                    downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                // Fire analytics event
                                buildAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast30743");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem download = playlist.getItem(itemId);
                        if (download != null) {
                            audioCacheService.cancelDownload(download.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem download = playlist.getItem(itemId);
                        if (download != null) {
                            // As for downloads, an unbound cache service gets a DELETE intent that
                            // is started after the switch.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(download.uri);
                            } else {
                                // Start cache service to delete file
                                intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", download.uri);
                            }
                        }
                    }
                    break;
                }
                case 15:
                    // Start playback of this item
                    playTrack(itemId);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30743");
                    break;
                case 14:
                    // Start playback of this item
                    playTrack(itemId);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30743");
                    break;
                case 16:
                    // Pause and stop act only on the service's current track of this playlist. The
                    // built intent is started after the switch.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the service's current track, playback also seeks to 0. For any other
                        // track only the stored progress is reset, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            // Refresh
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    // We did NOT handle this one
                    return super.onContextItemSelected(menuItem);
            }

            // Only cases that leave an intent here go through the service; the direct calls above
            // set none.
            if (intent != null) {
                // Start intent on the service
                startService(intent);
            }

        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when nothing could be done.
        return true;
    }


    /**
     * Initial creation of this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instantiate local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30743_activity_title);

        // Get the recycler view and set up
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with adapter content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Current theme
        if (themeId == -1) {
            // themeId keeps its value if already set; -1 means it has not been read yet.
            themeId = AppUtils.getThemeColor(this);
        }

        boolean showStatusNow = false;

        // Saved state restores the track info data and the refresh flags. The playlist is not in
        // the bundle and is loaded or built below.
        if (savedInstanceState != null) {
            // Show track info flag
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Last seen bad stream URI
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Item whose track info was being retrieved
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                // An item saved as GettingTrackInfo marks a fetch in progress, which also sets the
                // playlist max age to 0 below.
                showStatusNow = true;
            }
            // Also restore track info data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text is shown at once, before the playlist exists.
                showTrackTitle(statusText);
            }

            // Playlist icon refresh flags
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Expandable playlist info
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // Check if we're receiving a play hint; a recreated screen keeps its own request
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The value is -1 when the extra is absent, meaning no track to autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every creation, so only an explicit AutoPlayTrack can
        // trigger playback from here.
        autoPlayPending = false;

        // Check if we need to load or re-build playlist
        if (!Podcast30743_PlaylistManager.isLoading(this)) {
            // Not loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30743_track_types, R.array.Podcast30743_track_files);
            // With expandable tracks the list is not built here; it arrives through
            // PlaylistManagerReceiver. A max age of 0 is requested while track info was showing or
            // being fetched before the restart. Otherwise the value is DateUtils.DAY_IN_MILLIS
            // (86,400,000 ms).
            if (playlistExpandable) {
                // Playlist has expandable items, so don't build now
                needRefreshAction = true;
                // Start loading of playlist
                startPlaylistLoad(showingTrackInfo || showStatusNow ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Single-time playlist, build right away
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30743/podcast_playlist_26";
                expander = expander.withResources(this, R.array.Podcast30743_track_files, R.array.Podcast30743_track_titles,
                        R.array.Podcast30743_track_descriptions, R.array.Podcast30743_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.solneria.paraninewsongs.Podcast30743_Episode";
                // The playlist is built synchronously from the resource arrays, so no load or
                // refresh action is needed.
                playlist = expander.build();
                // Set adapter now
                setupAdapter();
            }
        } else {
            // If no state was saved and the playlist is loading, check whether we need a refresh action
            if (savedInstanceState == null) {
                // This is recomputed only on a fresh start. After a restart, the saved
                // PlaylistIsExpandable and NeedRefreshAction values read above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30743_track_types,
                        R.array.Podcast30743_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Queue animation if we're expanding
            if (Podcast30743_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, so this often only sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track initial rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // rotation stays -1 when no display is returned.
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView, which onPrepareDialog
            // fills and onSaveInstanceState reads for the scroll offset.
            case 2:
                // Get layout inflater service
                LayoutInflater inflater = LayoutInflater.from(this);
                // Cache view
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Set up the alert dialog
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismiss dialog
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing or cancelling clears showingTrackInfo, so the dialog
                                // is not saved as showing.
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                // Populate dialog properties
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Set a listener for when the dialog gets cancelled
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops work only when a task exists. The
                        // dialog is removed so the next request builds a fresh one.
                        if (currentTask != null) {
                            // Cancel task
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share menu
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share option
            menu.removeItem(R.id.share);
        }

        // Refresh action only if playlist is expandable
        if (needRefreshAction) {
            // refreshMenuItem is taken only when needRefreshAction is set, which happens for
            // expandable playlists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // This starts an animation requested before the menu existed; startRefreshAnimation
            // then clears the flag.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With the refresh item removed, the field is nulled so later start and stop calls
            // only touch the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reload content ad
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the task's worker thread if it is running.
        if (currentTask != null) {
            // Cancel task
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackItem = null;
        // Clear ref
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                // Handled
                handled = true;
                break;
            }
            case R.id.share: {
                // Check out what we're playing
                String text = "";

                // The service's title is used unless it equals R.string.no_track, and the current
                // item's uri is appended. Without a service track, this playlist's current item is
                // described instead.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // Compose sharing string from track title
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    // Get item
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
                // If we couldn't generate an accurate description, use app's name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                // Share intent, with this track's description
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                // Handled
                handled = true;
                break;
            }
            // Playback state is saved before expandPlaylist replaces the playlist.
            case R.id.refresh:
                // Save playback state so playback picks up from this position when done
                savePlaybackState();
                // Refresh/re-expand playlist
                expandPlaylist();
                // Handled
                handled = true;

                // Fire analytics event
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast30743");
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        // Open the current track
                        Intent intent = new Intent(this, Podcast30743_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // Use setCurrentPlaylist so we don't have to load the playlist from storage again in the
                        // other activity
                        Podcast30743_PlaylistManager.setCurrentPlaylist(playlist);
                        // Launch intent
                        startActivity(intent);
                        // Handled
                        handled = true;
                    }
                }
                // Having no current track still counts as handled, after a toast.
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    // Handled
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    // Handled
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    // Handled
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    // Handled
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    // Handled
                    handled = true;
                }
                break;
            // Stop counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Handled
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }



    @Override
    public void onPause() {
        // retainingConfig is reset here and set again in onRetainCustomNonConfigurationInstance.
        // The platform calls that only when the activity is recreated for a configuration change.
        super.onPause();
        // Save player state info
        savePlaybackState();
        // Not retaining
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading,
            // divider line and text are hidden when its text is null or empty.
            case 2:
                // Initialize content
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title text
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Scroll to saved position (delayed or won't work)
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView _scrollView = scrollView;
                                // Add to message queue
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is 0 after showTrackInfo, and the saved
                                        // offset after a restart.
                                        _scrollView.scrollTo(0, trackInfoScrollY);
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

            case 3: {
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml is not fetched again. It goes
                        // straight to the dialog with an empty result, so only the item's own
                        // title and description appear.
                        if (isNewHtml(item.uri)) {
                            // New stream, download its metadata
                            gettingTrackItem = item;
                            Podcast30743InfoDownloadListener downloadListener = new Podcast30743InfoDownloadListener(this, item);
                            Downloader downloader = new Downloader(downloadListener);
                            currentTask = downloader;
                            downloader.execute(new String[]{item.uri});
                            // The early returns in this case skip the TrackInfoMissingRunnable
                            // posted at its end.
                            return;
                        }
                        // Consider track info as done
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    gettingTrackItem = item;
                    Podcast30743InfoListener loadListener = new Podcast30743InfoListener(this, item);
                    // Examine track type
                    if (item.isAsset()) {
                        // Load asset
                        AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                        currentTask = assetTask;
                        try {
                            // Needs AssetFileDescriptor + path in full form
                            String asset = item.uri;
                            String root = playlist != null ? playlist.folder : null;
                            // Assets are opened by full path under the playlist folder. Example:
                            // folder "audio" with uri "a.mp3" gives "audio/a.mp3"; a null or empty
                            // folder uses the uri as is.
                            String path = root != null && !"".equals(root) ? root + "/" + asset : asset;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, task and item are cleared first so
                            // that onSaveInstanceState no longer stores GettingTrackInfo. The
                            // failure runnable is posted instead of the dialog.
                            e.printStackTrace();
                            // Clear data
                            currentTask = null;
                            gettingTrackItem = null;
                            // Show now from UI thread using our handler
                            if (uiHandler != null) {
                                // The failure is posted through uiHandler rather than shown
                                // directly.
                                uiHandler.post(new Podcast30743NoInfoRunnable(this, item));
                            }
                        }
                        return;
                    }
                    // Use stream info task to load URI
                    StreamInfoTask streamTask = new StreamInfoTask(loadListener);
                    currentTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }

                // Nothing to get track info for
                if (uiHandler != null) {
                    uiHandler.post(new Podcast30743ErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle overall menu state
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            // Enabled if playlist has a valid current track
            boolean enabled = false;
            // goto_current_track is visible only when the service plays this playlist and the
            // playlist has a current index. onServiceConnected and the playlist receiver
            // invalidate the menu so this is evaluated again.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1) {
                    enabled = true;
                }
            }
            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups passed from setRingtoneWithPermission. An empty
        // grantResults array performs nothing. The pending state is reset below in every case,
        // including unknown codes handed to super.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, do action
                    setTrackAs(pendingPermissionItem, 1);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, do action
                    setTrackAs(pendingPermissionItem, 2);
                }
                break;
            // Group 3 again maps to ringtone type 4.
            case 3:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted, do action
                    setTrackAs(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset pending action indicator
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If playlist is expandable, check if we need to start playlist refresh
        if (playlistExpandable) {
            AdManager.resume();
            // Check what to do with playlist
            PlaylistStatus status = Podcast30743_PlaylistManager.readStatus(this);
            // EXPANDED status leads to a fresh expansion, and SAVED to a load with a one-day max
            // age. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                // Expand now
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load playlist now
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Configuration will be retained
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match the ones read back in onCreate, including LastBad7Html.
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being retrieved
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // Save last bad stream URI
        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info flag
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Track info scroll and contents
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while it is showing.
            // Otherwise the key is absent and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Attempt to save track info data always
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh icon state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save expandable playlist flag
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        // Save current status
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // playerMode is read on each start, so preference changes apply when returning from
        // PodcastPreferences.
        super.onStart();

        // Get default player
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service to activity
        if (!serviceBound && !serviceBindRequested) {
            // We'll get a callback to our onServiceConnected implementation.
            serviceBindRequested = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            // serviceBindRequested keeps a second onStart from binding again before
            // onServiceConnected. Both flags are reset in onStop after unbinding.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind audio cache service to activity
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_ADJUST_WITH_ACTIVITY lets its priority follow this activity's.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && audioCacheService != null) {
            // If the service is already bound, the cache file is selected and merged again, as in
            // cacheConnection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30743_cache.dat");
        }

        // Receivers are registered only when null. onStop unregisters and nulls each one, so
        // registrations stay paired across start and stop cycles.
        if (audioCacheReceiver == null) {
            // Register cache service broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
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
            // Register audio service broadcast receiver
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
        if (ringtoneReceiver == null) {
            // Register set ringtone broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Register playlist manager broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist only if this instance supports expansion and it is not being saved already
        if (playlistExpandable) {
            // Only playlists that can expand are saved, and not while the manager is already
            // saving.
            if (!Podcast30743_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel pending sync task
        if (playlistSyncTask != null) {
            // cancel(true) ends the sync loop at its next isCancelled check, and onPostExecute is
            // not run.
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbind from service
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            // No longer bound
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceBindRequested = false;
        }

        // Unset cache data from adapter
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops its cache source before the service reference is released below.
            adapter.setCacheSource(null);
        }

        // Save cache
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        // The cache is saved just above, while audioCacheService is still set; the field is nulled
        // only after unbinding.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            // No longer bound
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister cache service broadcast receiver
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Unregister audio service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister set ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister playlist manager broadcast receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // No longer keeping these external references
        trackTitleView = null;
        // trackTitleView is looked up again by showTrackTitle. With seekBar null, progressUpdater
        // stops.
        seekBar = null;

        // Clean up
        stopRefreshAnimation();
    }

    /**
     * Toolbar callback -- remembers the reported title text color, unless it is -1.
     *
     * @param swatchTitleTextColor The title text color.
     * @param swatchBodyTextColor  Ignored.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleTextColor, int swatchBodyTextColor) {
        // -1 is treated as no colour, so the previous toolbarColor is kept.
        if (swatchTitleTextColor != -1) {
            toolbarColor = swatchTitleTextColor;
        }
    }

    /** Intentionally does not call the superclass. */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the results of SetRingtoneService; no action is taken.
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
     * Receives playlist loaded/expanded/saved/error notifications from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check playlist was loaded, saved, expanded or an error happened
            boolean playlistLoaded = "com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistSaved = "com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean playlistExpanded = "com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean playlistError = "com.solneria.paraninewsongs.Podcast30743.PlaylistManager.broadcast.ERROR".equals(action);

            // autoPlay is computed from the old value of playlist, before the field is replaced
            // below. It is true when the service has no playlist or holds one matching what this
            // screen showed until now.
            if (playlistLoaded) {
                // Should the service get the new playlist?
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // Get currently loaded playlist
                Playlist currentPlaylist = Podcast30743_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Ensure that repeat/shuffle is in sync
                    playlist.repeatMode = repeatMode;
                    // Every load resets repeat mode to OFF and takes shuffle from
                    // getPlaylistOrder, overriding the values on the loaded object.
                    playlist.shuffleMode = shuffleMode;
                    // If playlist is currently being used, synchronize
                    syncServicePlaylist(playlist);

                    // Populate adapter
                    setupAdapter();
                    // Save playlist data
                    savePlaylist();

                    // This comes after syncServicePlaylist, so any index copied there is already
                    // set on the object handed over here.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Need to refresh actions now that we know current playlist is OK
                    supportInvalidateOptionsMenu();
                }
            } else if (playlistNotLoaded) {
                // We need to build the playlist from scratch
                expandPlaylist();
            } else if (playlistExpanded) {
                // These are the same steps as for a loaded playlist, except that nothing is saved
                // here. expandPlaylist already asks the manager to save after expanding.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // Get currently loaded playlist
                Playlist currentPlaylist = Podcast30743_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Ensure that repeat/shuffle is in sync
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If playlist is currently being used, synchronize
                    syncServicePlaylist(playlist);

                    // Populate adapter
                    setupAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Need to refresh actions now that we know current playlist is OK
                    supportInvalidateOptionsMenu();
                }
                // Stop refresh animation
                Podcast30743.this.stopRefreshAnimation();
            } else if (playlistSaved) {
                // Nothing to do when the playlist was saved
            } else if (playlistError) {

                String status = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the STATUS extra must carry an exact constant
                    // name.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            // Stop refresh animation
                            Podcast30743.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * This receiver gets notified of audio cache changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Item has been downloaded
                String from = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        // Locate item in playlist
                        playlist.indexOfUri(from);
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                // Item has been deleted
                String from = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        // Locate item in playlist
                        int index = playlist.indexOfUri(from);
                        // The toast is shown only for items of this playlist.
                        if (index != -1) {
                            // Notify user
                            Toast.makeText(Podcast30743.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache has been fully loaded
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache file names used with setCurrentFile and
                    // mergeAndDeleteCache trigger a sync and a redraw.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast30743_cache.dat")) {
                        // Sync playlist view
                        if (playlistSyncTask != null) {
                            playlistSyncTask.cancel(true);
                        }
                        playlistSyncTask = new PlaylistSyncTask();
                        if (playlistSyncTask != null) {
                            playlistSyncTask.execute();
                        }
                        // Refresh view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download was cancelled
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                // Show error
                String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                // Empty messages are not shown.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast30743.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * This receiver gets notified when audio properties change (like playback state and position).
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If not playing this playlist, ignore the broadcast
            if (!isPlayingThisPlaylist()) {
                // ERROR broadcasts are dropped too while another playlist plays.
                return;
            }
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the SEEK_POSITION extra is missing. Nothing is
                // updated once onStop has nulled seekBar.
                if (seekBar != null) {
                    // Get current track position
                    int currentPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    // Also update time elapsed
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(currentPosition));
                    }
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown in this screen
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                // Service errors are shown in the track title view and kept as statusText, which
                // survives a restart.
                if (message != null) {
                    // A problem occurred reported by the service -- display it
                    showTrackTitle(message);
                }
            }
        }

    }

    /**
     * Syncs the cache state of the playlist items with the cached files and the audio service state.
     */
    final class PlaylistSyncTask extends AsyncTask {

        public PlaylistSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // This runs on a background thread and reads the activity's playlist and service
            // fields directly. It returns whether any cache entry changed.
            boolean changed = false;
            // The cache service reference is read once, so a later onStop does not affect this run.
            AudioCacheService audioCacheService = Podcast30743.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean keepCached = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                // With the audio service bound, playing-state entries are reconciled as well.
                // Without it, only the pinned and downloaded rules are applied.
                if (audioService != null) {
                    // Compare playlists
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Get current item, if we're playing this one
                    AudioItem current = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    final int items = playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // Get audio URI
                            String uri = item.uri;
                            // Is this the current item?
                            boolean currentItem = item.isSameAs(current);
                            // Pinned entries stay pinned only while keepCached is on and the file
                            // exists. Unpinned DOWNLOADED entries are pinned under the same test,
                            // or else reset to NONE.
                            if (audioCacheService.isItemCached(uri)) {
                                // Get state of this item
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Different handling based on item's pinned state
                                if (cacheItem.pinned) {
                                    boolean needsToBeKept = keepCached && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    // "Keep cached files" not enabled or file has disappeared
                                    if (!needsToBeKept) {
                                        // Clear pinned state
                                        audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean needsToBeKept = keepCached && cachedFileExists(audioCacheService, cacheItem.fileName);
                                        if (needsToBeKept) {
                                            // Mark as pinned, so it doesn't get deleted
                                            audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            // Remove cache entry
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only while auto download is on, and
                                // never for live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued, downloadable items
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is marked STOPPED. Example:
                                    // after a track change, the previous track still marked
                                    // PLAYING becomes STOPPED.
                                    if (!samePlaylist || !currentItem) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Also look at our own audio service state
                            if (samePlaylist && currentItem) {
                                // The current item is marked STREAMING or PLAYING while playing,
                                // PAUSED while paused, and otherwise left alone.
                                if (audioService.isPlaying()) {
                                    audioCacheService.setItemStatus(uri,
                                            audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int items = playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // Get audio URI
                            String uri = item.uri;
                            if (audioCacheService.isItemCached(uri)) {
                                // Get state of this item
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Different handling based on item's pinned state
                                if (cacheItem.pinned) {
                                    boolean needsToBeKept = keepCached && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!needsToBeKept) {
                                        // Clear pinned state
                                        audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean needsToBeKept = keepCached && cachedFileExists(audioCacheService, cacheItem.fileName);
                                        if (needsToBeKept) {
                                            // Mark as pinned, so it doesn't get deleted
                                            audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            // Remove cache entry
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is the boxed boolean from doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) o;
            // Check if we've been cancelled already
            if (!this.isCancelled()) {
                if (changed) {
                    // Refresh view
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        }

        @Override
        protected void onCancelled() {
        }

    }
}
