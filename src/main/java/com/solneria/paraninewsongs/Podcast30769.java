/*
 * Runs the podcast episode list screen: it shows a playlist in a RecyclerView, plays tracks
 * through a bound AudioService, manages downloads through a bound AudioCacheService, and talks to
 * the playlist manager service by intents and local broadcasts. onStart binds both services and
 * registers four local receivers; onStop undoes each of these, saves the playlist and cache
 * records, and drops the service references. The playlist is either built at once from resource
 * arrays in onCreate or loaded or expanded by the manager, whose broadcasts swap the new instance
 * in, attach it to the audio service and refresh the adapter. Service connections, receivers and
 * CacheSyncTask all read the shared playlist, audioService and cacheService fields, and any of
 * these can be null at the time. Row and toolbar menu actions become service intents, a chain of
 * permission steps that ends in setting a ringtone, or a track info dialog fed by background
 * tasks.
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

public class Podcast30769 extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares it; populateContextMenu offers the download
     * and download-and-play entries only while it is true.
     */
    private static boolean cacheMenuEnabled;
    /**
     * One checker shared by all instances; isParentReachable asks it with the material key.
     */
    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();

    /**
     * These six strings are what the track info dialog (id 2) shows. setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * row whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. The context menu
     * sets it before showDialog(3); it is saved under GettingTrackInfo and cleared by
     * showTrackInfo, the progress dialog's cancel listener and onDestroy.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task (a Downloader, AssetInfoTask or StreamInfoTask), kept so the progress
     * dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream url whose last info download reported code -3 or -1; hasNewBadHtml compares against
     * it so that url is not fetched again. It is written from the downloader callback, and
     * volatile makes that write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView: reset to 0 for each new dialog, read back
     * in onSaveInstanceState, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from when the info dialog is shown until OK or cancel. It is saved so recreation can
     * redraw the dialog, and it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text put in the track title line; saved and re-applied in onCreate so an error message
     * survives recreation.
     */
    private String statusText;
    /**
     * Set by onToolbarSwatchReady; a swatch id of -1 leaves the previous value.
     */
    private int toolbarSwatch;
    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getThemeColor, and the share fallback
     * passes it to AppUtils.getAppName.
     */
    int toolbarColor = -1;
    /**
     * The playlist this screen shows. Manager broadcasts replace it, onServiceConnected may swap
     * in the service's own instance, and CacheSyncTask reads it on a background thread.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of the info dialog, created in onCreateDialog(2) and searched by id in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Cached views looked up lazily; onStop and playTrackAt clear some of them so the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * One toast reused by the shuffle and repeat messages, so quick taps replace its text instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    private int savedPosition = -1 ^ (1 << 29);
    private int savedDuration = -1 ^ (1 << 29);
    /**
     * audioBound turns true in onServiceConnected, audioBindRequested as soon as bindService is
     * called. onStart binds only when both are false and onStop unbinds when either is true, so
     * the connection is bound at most once per start.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Gates for the ringtone, notification and alarm row actions (groups 1 to 3); while one is
     * false, onContextItemSelected consumes that item and does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Adds the share entry (group 4) to each row's context menu and lets group 4 build the send
     * intent.
     */
    private boolean shareEnabled = false;
    /**
     * Keeps the toolbar share item in onCreateOptionsMenu; when false the item is removed.
     */
    private boolean shareMenuVisible = false;
    /**
     * Next visibility the blink task applies to the time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; showTrackInfo
     * and the asset error path use it to switch dialogs.
     */
    private final Handler handler = new Handler();
    private CacheSource cacheSource;
    /**
     * Replaced by PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Rotation of the default display at onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 when none. Whichever of
     * onServiceConnected or updateAdapter first finds both the service and a playlist ready acts
     * on it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate goes through the manager, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 once the service and playlist are both ready; autoPlayTrack takes
     * precedence when both are set.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedForConfig;
    /**
     * The layout manager is kept so the scroll position can be saved and restored as a row index.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The reconcile task in flight; startCacheSync replaces it, and onStop cancels it and clears
     * this field.
     */
    private Podcast30769.CacheSyncTask cacheSyncTask;
    /**
     * The toolbar refresh item, or null while the menu is not built or refresh is not offered; the
     * refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu then starts it. It is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Group (1 ringtone, 2 notification, 3 alarm) and row of a ringtone request waiting on a
     * permission. Both are -1 when nothing waits, and every end of the permission chain resets
     * them to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * cacheBound and cacheBindRequested follow the same once-per-start rule as the audio pair,
     * with the cache connection.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Runs when the bind from onStart or playTrackAt connects. It reconciles this screen's
     * playlist with the service's, starts a cache reconcile, and plays any pending auto-play
     * request, since those need both the service and a playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes its service through serviceReference; the cast expects a
            // ServiceBinder that wraps an AudioService.
            Podcast30769.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast30769.this.audioBound = true;
            // With no playlist yet (the manager may still be loading), only the menu is refreshed;
            // the playlist broadcast handler attaches it later.
            if (Podcast30769.this.playlist != null && Podcast30769.this.audioService != null) {
                Playlist servicePlaylist = Podcast30769.this.audioService.getPlaylist();
                // A service playlist that has items but is a different list is left alone, so this
                // screen does not take over another list's playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds this playlist: adopt its instance
                    if (Podcast30769.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the screen and the service share
                        // one current index and playback state; the adapter is pointed at it too.
                        Podcast30769.this.playlist = servicePlaylist;
                        Podcast30769.this.audioService.playerType = 2;
                        Podcast30769.this.audioService.setActive(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) Podcast30769.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // handed to it.
                    Podcast30769.this.audioService.setPlaylist(Podcast30769.this.playlist);
                    Podcast30769.this.audioService.playerType = 2;
                    Podcast30769.this.audioService.setActive(true);
                }

                // Runs after the playlist decision above, so the reconcile sees the instance the
                // service now holds.
                Podcast30769.this.startCacheSync();
                // autoPlayTrack wins over autoPlayPending; both are cleared here so updateAdapter
                // does not start playback a second time.
                if (Podcast30769.this.autoPlayTrack >= 0) {
                    Podcast30769.this.playTrackAt(Podcast30769.this.autoPlayTrack);
                    Podcast30769.this.autoPlayTrack = -1;
                    Podcast30769.this.autoPlayPending = false;
                } else if (Podcast30769.this.autoPlayPending) {
                    Podcast30769.this.playTrackAt(0);
                    Podcast30769.this.autoPlayPending = false;
                }
            }

            // Lets onPrepareOptionsMenu recompute whether the go-to-current-track item is visible
            // now that the service is known.
            Podcast30769.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Podcast30769.this.audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Connected from onStart's bind. The service gets setCurrentFile with the shared
            // audio_cache.dat and mergeAndDeleteCache with this screen's own cache file name, the
            // same pair onStart repeats when the service is already bound.
            Podcast30769.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast30769.this.cacheBound = true;
            Podcast30769.this.cacheService.setCurrentFile("audio_cache.dat");
            Podcast30769.this.cacheService.mergeAndDeleteCache("Podcast30769_cache.dat");
            // If the service already holds this same playlist, it is marked active again.
            if (Podcast30769.this.audioService != null && Podcast30769.this.playlist != null
                    && Podcast30769.this.playlist.isSamePlaylist(Podcast30769.this.audioService.getPlaylist())) {
                Podcast30769.this.audioService.setActive(true);
            }

            // The adapter reads each row's download state from the cache service, so it gets the
            // new reference before the entries are reconciled with the playlist.
            PodcastListAdapter adapter = (PodcastListAdapter) Podcast30769.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(Podcast30769.this.cacheService);
            }

            Podcast30769.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Detaching the cache source makes rows stop asking a service that has gone away.
            Podcast30769.this.cacheBound = false;
            Podcast30769.this.cacheSource = null;
            PodcastListAdapter adapter = (PodcastListAdapter) Podcast30769.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    // Toggles the visibility of the current time label on each tick
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up by setTimeCurrentText or the
            // position broadcast.
            if (Podcast30769.this.timeCurrentView != null) {
                Podcast30769.this.timeCurrentView.setVisibility(
                        Podcast30769.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast30769.this.blinkVisible = !Podcast30769.this.blinkVisible;
            }
        }
    });

    // Updates the seek bar and reschedules itself every second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends without rescheduling when the service or seek bar is null; onStop clears
            // seekBar, so the loop stops once the screen stops.
            if (Podcast30769.this.audioService != null) {
                if (Podcast30769.this.seekBar != null) {
                    int position = Podcast30769.this.audioService.getPosition();
                    // A position of -1 goes to the seek bar unchanged but is shown as 0:00 instead
                    // of being formatted.
                    if (position != -1) {
                        Podcast30769.this.seekBar.setProgress(position);
                        Podcast30769.this.setTimeCurrentText(TimeFormatter.formatTime(position));
                    } else {
                        Podcast30769.this.seekBar.setProgress(position);
                        Podcast30769.this.setTimeCurrentText("0:00");
                    }

                    // Reschedules only while playing, so pause or stop ends the loop; the runnable
                    // must be posted again when playback restarts.
                    if (Podcast30769.this.audioService.isPlaying()) {
                        Podcast30769.this.seekBar.postDelayed(Podcast30769.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent under the caller's request code, with no
     * flags; context item 11 passes it to startDownload or as the AUTOPLAY_INTENT extra.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int i, String title, int requestId) {
        Intent intent = createPlayIntent(context, playlist, i, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds the AudioService PLAY intent for track i with player type 2, the playlist id when a
     * playlist is given, the manager's action prefix, and the title when it is non-empty. It also
     * embeds a PendingIntent that loads the saved playlist JSON through the manager, under a fresh
     * code from RequestCodes.next() so it does not reuse another pending intent's slot.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int i, String title) {
        Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", i);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30769_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }

        Intent loadIntent = Podcast30769_PlaylistManager.createLoadIntent(context, "Podcast30769_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Builds share text for one item. With a title, any of album, artist and date are joined in
     * that order inside parentheses after it, then a space and the uri; without a title only the
     * uri is used. Example: title Intro, album Live and artist Band give Intro (Live, Band)
     * followed by a space and the uri. The result goes into the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    String info = title + " (";

                    if (hasAlbum) {
                        info = info + album;
                        if (hasArtist) {
                            info = info + ", " + artist;
                        }
                        if (hasDate) {
                            // The date is parsed by DateParser and formatted for the device by
                            // DateUtils; it always comes last inside the parentheses.
                            Date parsedDate = DateParser.parse(date);
                            info = info + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }
                    } else if (hasArtist) {
                        info = info + artist;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            info = info + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        info = info + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                    }

                    title = info + ")";
                }

                if (title.length() > 0) {
                    title = title + " ";
                }

                track = title + audioItem.uri;
            } else {
                // Without a title, an item whose uri is null or empty leaves the track part empty.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    track = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Second step of the ringtone chain, reached once system settings may be written. It records
     * the request, then checks the external storage write permission. If missing, it shows a
     * rationale dialog or requests it directly, and onRequestPermissionsResult finishes the job.
     * If granted, it calls setAsRingtone with the RingtoneManager type for the group and clears
     * the pending pair.
     */
    private void saveWithPermission(int group, int position) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionItem = position;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
        // other value means it is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is the stored group, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Podcast30769.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Podcast30769.this.pendingPermissionGroup);
                                } else {
                                    Podcast30769.this.pendingPermissionGroup = -1;
                                    Podcast30769.this.pendingPermissionItem = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast30769.this.pendingPermissionGroup = -1;
                                Podcast30769.this.pendingPermissionItem = -1;
                            }
                        });
                return;
            }

            // The request code is the group (1, 2 or 3); the pending item stays set so the result
            // handler knows which row to use.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }

        // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
        // group sets nothing but still clears the pending pair.
        switch (group) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * First step when the app may not write system settings. It explains why, and on OK opens the
     * system screen for this package with request code 50, which onActivityResult checks before
     * resuming with saveWithPermission. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int group, int position) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionItem = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                            Podcast30769.this.startActivityForResult(intent, 50);
                        } else {
                            Podcast30769.this.pendingPermissionGroup = -1;
                            Podcast30769.this.pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast30769.this.pendingPermissionGroup = -1;
                        Podcast30769.this.pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Builds the two-button dialog both permission steps use. OK and Cancel share one click
     * listener, which tells them apart by its which argument; back or an outside touch goes to the
     * cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Final step of an info fetch, called from the task listeners. It clears the pending task and
     * item at once, then posts to the handler to remove the progress dialog, fill the fields,
     * reset the scroll and show the info dialog, so those dialog calls run on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        this.pendingTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast30769.this.removeDialog(3);
                    Podcast30769.this.setTrackInfo(audioItem, result);
                    Podcast30769.this.trackInfoScrollY = 0;
                    Podcast30769.this.showingTrackInfo = true;
                    Podcast30769.this.showDialog(2);
                    Podcast30769.this.hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields the info dialog shows. A result that is neither null nor the
     * DownloadResult.empty() instance (compared by identity) adds the song title, when non-empty,
     * two line separators below the item title, and a five-line block of status, current and
     * unique listeners, peak, maximum and bitrate. Otherwise only the item title is used and the
     * block is empty. Artist, album and year are always set to empty.
     */
    private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackTitle = result.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + result.getSongTitle()
                    : audioItem.title;
            shoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            this.trackTitle = audioItem.title;
            shoutcast = "";
        }

        this.trackShoutcast = shoutcast;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    /**
     * Changes only the playlist's mode, not the service's and not the saved preferences. The
     * message is shown only when non-empty; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * The mode setRepeatMode stored under "REPEAT_MODE", or OFF until one is chosen.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE,
     * which getSavedRepeatMode reads back when a new playlist arrives. commit writes synchronously
     * on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * True only when the cache service is present, the name is non-empty, and the path the service
     * gives for it exists on disk; CacheSyncTask uses it to decide pinning.
     */
    private boolean isCachedFileOnDisk(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the url is non-null and differs from the last url whose info download failed, so a
     * stream that just failed is not fetched again; null gives false.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service holds a playlist
     * that is not this screen's current one but is the same list as the new one, its current track
     * is carried over. The service's playback state is copied whenever it had a playlist, and the
     * service then always takes the new one.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist instance
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still holds the service's current
                    // item. Example: the service is on index 3, but after a refresh index 3 holds
                    // another episode; the search finds the playing episode at, say, index 4,
                    // which becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item in the service: index -1 fails isValidIndex, so the
                            // new playlist keeps its own current index.
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Reached for any non-null service playlist, including the case where its current
                // index was not carried over.
                newPlaylist.state = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Looks up the time_current view lazily and keeps it; if the view is missing the call does
     * nothing.
     */
    private void setTimeCurrentText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Each call cancels the previous task and starts a new one, which is the one onStop cancels.
     * With the default AsyncTask executor, tasks run one after another.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Opens the episode screen for a row. The index goes as TRACK_INDEX, and the playlist is
     * published through the manager's setCurrentPlaylist because only the index travels in the
     * intent. CLEAR_TOP reuses an episode screen already on the stack, and the start runs through
     * an AdLoadAction given to AdManager.showInterstitial. Negative indexes are ignored.
     */
    @Override
    public final void onEpisodeClick(int aTrackIndex) {
        if (aTrackIndex < 0)
            return;

        Intent btnView = new Intent(Podcast30769.this, Podcast30769_Episode.class);
        btnView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int trackIndex = aTrackIndex;
        btnView.putExtra("TRACK_INDEX", trackIndex);
        Podcast30769_PlaylistManager.setCurrentPlaylist(playlist);

        AndromoActivity activity = Podcast30769.this;

        AdManager.showInterstitial(activity, new AdLoadAction(activity, btnView));
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row position and its group id
     * picks the action in onContextItemSelected. An invalid position adds nothing, and with no
     * bound cache service only the header and share can appear. Remote, non-local items with no
     * cache entry get the download branch; all other items get the play branch.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position))
            return;

        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.cacheService != null) {
            boolean isCurrentTrack = true;
            // Only remote items that are not local files and have no cache entry take this branch;
            // downloaded items go to the play branch in the else.
            if (audioItem != null &&
                    audioItem.isRemote() &&
                    !audioItem.isLocalFile() &&
                    !this.cacheService.hasCacheEntry(audioItem.uri)) {

                if (Podcast30769.cacheMenuEnabled) {
                    String fromUri = audioItem.uri;
                    boolean canDownload = false;
                    if (this.cacheService != null) {
                        CacheItem.CacheState status = this.cacheService.getItemStatus(fromUri);
                        // Download (group 12) is offered unless the item is queued, downloading,
                        // downloaded or playing; download-and-play (group 11) is also withheld
                        // while streaming.
                        canDownload = status != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        if (this.cacheService.getItemStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                String fromUri = audioItem.uri;
                boolean isDownloading = false;
                if (this.cacheService != null) {
                    CacheItem.CacheState status = this.cacheService.getItemStatus(fromUri);
                    isDownloading = status == CacheItem.CacheState.DOWNLOADING;
                }
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                String streamUri = audioItem.uri;
                boolean canStream = false;
                if (this.cacheService != null) {
                    CacheItem.CacheState status = this.cacheService.getItemStatus(streamUri);
                    // Stream (group 14) is offered in fewer states than download: not while
                    // already streaming either.
                    canStream = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // The row is the current track only when the service holds this same playlist and
                // the row is its current index; when isCurrentTrack stays true, audioService is
                // therefore non-null for the calls below.
                if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        || !this.playlist.isCurrentIndex(position)) {
                    isCurrentTrack = false;
                }

                if (isCurrentTrack && this.audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getCachedSize(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        || !this.playlist.isCurrentIndex(position)) {
                    isCurrentTrack = false;
                }

                // This branch uses the state stored on the playlist instead of the service's
                // isPlaying and isPaused used in the download branch.
                AudioService.PlaybackState playerState = this.playlist.state;
                // Play is offered for every row except the current track while Playing; pause
                // needs Playing or Preparing, and stop needs any state but Stopped.
                if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioItem != null && this.cacheService.getCachedSize(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete (group 19) is offered only in this branch and only for items with a cache
                // entry.
                if (audioItem != null && this.cacheService.hasCacheEntry(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30769_activity_title);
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
        // Asks the shared checker whether the parent screen can be reached, with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
     * chain resumes at the storage permission step; otherwise the pending pair is dropped. Every
     * result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionItem != -1) {
                    saveWithPermission(this.pendingPermissionGroup, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionItem = -1;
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
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play pushes this screen's playlist to the service first, so the PLAY action starts
            // this list at its current index, or at 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Podcast", "Play", "Podcast30769");
            }

        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next are sent to it; otherwise
            // only the local playlist's current index moves and the list is redrawn, with nothing
            // played.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
            // off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist as
            // OFF; each step is saved by setRepeatMode.
            switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm all start one chain: write settings, then
                // storage permission, then setAsRingtone, with the group number carried through
                // every step.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, i);
                    } else {
                        requestWriteSettingsPermission(1, i);
                    }
                }

                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, i);
                    } else {
                        requestWriteSettingsPermission(2, i);
                    }
                }

                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, i);
                    } else {
                        requestWriteSettingsPermission(3, i);
                    }
                }

                return true;
            case 4:
                // Share builds a plain-text SEND intent from describeTrack; a missing playlist or
                // item shows an error toast instead.
                if (this.shareEnabled) {
                    int errorResId = 0;
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            // An empty description falls back to naming the app, looked up with
                            // the toolbar colour.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", msg);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (errorResId != 0) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    } else if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;
            case 5:
            default:
                return super.onContextItemSelected(menuItem);
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the fetch for pendingAudioItem.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null) {
                        this.pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    // Only remote, non-live items are downloaded. A new request code per call
                    // keeps this pending play intent from replacing another one.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = createPlayPendingIntent(this, this.playlist, i, audioItem.title, requestCode);
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            this.analyticsEventName();
                            this.getActivityTitleForAnalytics();

                            Analytics.logEvent("Podcast", "Play", "Podcast30769");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            // Plain download with no play intent attached, sent straight to the
                            // bound service or by intent with AUTOPLAY false.
                            this.cacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;
            case 13:
                // Cancel needs a bound cache service; there is no intent path for it.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            case 14:
            // Stream and play both go through playTrackAt, so the choice between streaming and
            // cached playback is left to the services.
            case 15:
                this.playTrackAt(i);

                this.analyticsEventName();
                this.getActivityTitleForAnalytics();

                Analytics.logEvent("Podcast", "Play", "Podcast30769");
                return true;
            case 16:
                // Pause and stop act only on the service's current track of this same playlist;
                // for any other row they are ignored.
                if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(i)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                return true;
            case 17:
                if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(i)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                return true;
            case 18:
                // Rewind on the playing track seeks the service to 0 and resets the cached
                // progress; on any other row only the cached progress is reset, and only with a
                // bound cache service. The list is redrawn when either happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean update = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(i)) {
                        update = true;

                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(i), 0);
                        }
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(i), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null) {
                        // Delete goes to the bound service or as a DELETE intent; the DELETED
                        // broadcast later shows a toast for uris in this playlist.
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }

                return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast30769_activity_title);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // toolbarColor starts at -1 on every new instance, so this lookup runs on each creation.
        if (this.toolbarColor == -1) {
            this.toolbarColor = AppUtils.getThemeColor(this);
        }

        boolean isAudioServiceletSeeking = false;
        if (savedInstanceState != null) {
            // isAudioServiceletSeeking ends up true when the info dialog was showing or an info
            // fetch was pending, and then selects a max age of 0 for the playlist load.
            isAudioServiceletSeeking = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isAudioServiceletSeeking;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                isAudioServiceletSeeking = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The status line is re-applied only when one was saved; otherwise the view keeps its
            // inflated text.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Auto-play extras are read only on a fresh launch, so recreation after a rotation does
        // not start playback again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            this.autoPlayPending = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is set back to false here after the extras are read, so only
        // autoPlayTrack from the intent reaches the auto-play logic.
        this.autoPlayPending = false;

        if (!Podcast30769_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast30769_track_types,
                    R.array.Podcast30769_track_files
            );

            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                // Example: a plain launch passes 86400000 ms, one day; a recreation with the info
                // dialog up or a fetch pending passes 0.
                long maxAge = (this.showingTrackInfo || isAudioServiceletSeeking) ? 0 : 86400000;

                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from four resource
                // arrays, with repeat OFF and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30769/podcast_playlist_52";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Podcast30769_track_files,
                        R.array.Podcast30769_track_titles,
                        R.array.Podcast30769_track_descriptions,
                        R.array.Podcast30769_track_types
                );
                tracks.expandMode = Playlist.ExpandMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "com.solneria.paraninewsongs.Podcast30769_Episode";
                this.playlist = tracks.build();

                this.updateAdapter();
            }
        } else {
            // The manager is already busy: on a fresh launch the flags are computed; on recreation
            // the restored values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast30769_track_types,
                        R.array.Podcast30769_track_files
                );
                this.refreshNeeded = this.playlistExpandable;
            }

            // The menu does not exist yet, so startRefreshAnimation only records the request and
            // onCreateOptionsMenu runs it.
            if (Podcast30769_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();

        // getDefaultDisplay may give null, and then displayRotation stays -1.
        if (display != null)
            this.displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(this.trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // brought back after recreation.
                                Podcast30769.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast30769.this.showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                ProgressDialog prgDialog = new ProgressDialog(this);
                prgDialog.setMessage(this.getString(R.string.getting_track_info));
                prgDialog.setIndeterminate(true);
                prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one; with no task pending it
                        // does nothing.
                        if (Podcast30769.this.pendingTask != null) {
                            Podcast30769.this.pendingTask.cancel(true);
                            Podcast30769.this.pendingTask = null;
                            Podcast30769.this.pendingAudioItem = null;
                            Podcast30769.this.removeDialog(3);
                        }
                    }
                });

                return prgDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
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

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean shouldStartActivity = false;
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // Opens the episode screen for the playlist's current index only when the service
                // holds this same playlist and an index is set; otherwise a toast says there is no
                // current track.
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast30769_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast30769_PlaylistManager.setCurrentPlaylist(this.playlist);
                        shouldStartActivity = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                shouldStartActivity = true;
                break;
            case R.id.shuffle_mode_off: {
                // Menu mode changes pass a null message, so no toast is shown.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.setShuffleMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.setShuffleMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Refresh stores the list position first, then asks the manager to expand the playlist
            // again.
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();

                this.analyticsEventName();
                this.getActivityTitleForAnalytics();

                Analytics.logEvent("Podcast", "Refresh", "Podcast30769");
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent2);
                }
                break;
            case R.id.share: {
                String msg = "";
                // While the service is active, the share text is its now-playing text, unless
                // empty or the no_track string, followed by a space and the current item's uri.
                // Example: now playing Intro with uri U gives listening_to of Intro, then a space
                // and U. Otherwise the playlist's current item is described.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    msg = this.describeTrack(audioItem);
                }

                // Nothing was found to share, so the text names the app instead.
                if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }

        if (shouldStartActivity) {
            this.startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.saveScrollPosition();
        this.retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling is skipped when the dialog is not meant to be showing or its view was never
            // created.
            if (!this.showingTrackInfo || this.trackInfoView == null)
                return;

            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title;
                if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                    title = this.getString(R.string.track_has_no_title);
                } else {
                    title = this.trackTitle;
                }

                titleTextView.setText(title);
            }

            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView propertyTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setText(this.trackArtist);
                    propertyTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setVisibility(View.GONE);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            propertyTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setText(this.trackAlbum);
                    propertyTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setVisibility(View.GONE);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            propertyTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setText(this.trackYear);
                    propertyTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setVisibility(View.GONE);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            propertyTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setText(this.trackShoutcast);
                    propertyTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setVisibility(View.GONE);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            propertyTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setText(this.trackDescription);
                    propertyTextView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, once the description text has
                    // a height to scroll within.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast30769.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (propertyTextView != null) {
                    propertyTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                AssetFileDescriptor afd;
                if (audioItem.type.isLiveStream()) {
                    // A stream whose url failed last time skips the download and shows the dialog
                    // with empty server info.
                    if (this.hasNewBadHtml(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        Downloader.DownloadListener task = new Downloader.DownloadListener() {
                            @Override
                            public final void onResult(DownloadResult info) {
                                Podcast30769.this.showTrackInfo(audioItem, info);
                            }

                            @Override
                            public final void onStatus(String url, int code) {
                                // Codes -3 and -1 mark the url as failing for later requests; any
                                // status still ends the wait with a dialog that has no server
                                // info.
                                if (code == -3 || code == -1) Podcast30769.this.lastBadHtml = url;
                                Podcast30769.this.showTrackInfo(audioItem, null);
                            }
                        };

                        Downloader downloader = new Downloader(task);
                        this.pendingTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    this.pendingAudioItem = audioItem;
                    StreamInfoTask.Listener task = new StreamInfoTask.Listener() {
                        @Override
                        public final void onFileInfoLoaded(DownloadResult info) {
                            Podcast30769.this.showTrackInfo(audioItem, info);
                        }

                        @Override
                        public final void onFileInfoLoadError(IOException e) {
                            Podcast30769.this.showTrackInfo(audioItem, null);
                        }
                    };

                    // Assets are opened under the playlist folder when one is set: folder audio
                    // and uri a.mp3 give audio/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(task);
                        this.pendingTask = assetTask;

                        try {
                            String fileName;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + audioItem.uri;
                            } else {
                                fileName = audioItem.uri;
                            }

                            afd = this.getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingAudioItem = null;
                            if (this.handler != null) {
                                Runnable ui = new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast30769.this.removeDialog(3);
                                        Podcast30769.this.setTrackInfo(audioItem, null);
                                        Podcast30769.this.trackInfoScrollY = 0;
                                        Podcast30769.this.showingTrackInfo = true;
                                        Podcast30769.this.showDialog(2);
                                    }
                                };
                                this.handler.post(ui);
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(task);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, the progress dialog is removed through the handler instead
                // of starting a task.
                Runnable ui = new Runnable() {
                    @Override
                    public final void run() {
                        Podcast30769.this.removeDialog(3);
                    }
                };
                this.handler.post(ui);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if (currentItem != null) {
            boolean enable = this.playlist != null && this.audioService != null;
            if (enable) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int trackIndex = this.playlist.getCurrentIndex();
                if (!samePlaylist || trackIndex == -1) {
                    enable = false;
                }
            }

            currentItem.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Podcast30769_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (this.pendingAudioItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackTitle);
        state.putString("TrackInfoAlbum", this.trackAlbum);
        state.putString("TrackInfoArtist", this.trackArtist);
        state.putString("TrackInfoYear", this.trackYear);
        state.putString("TrackInfoShoutcast", this.trackShoutcast);
        state.putString("TrackInfoDescription", this.trackDescription);
        state.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        state.putBoolean("NeedRefreshAction", this.refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            // The intent with the START action and player type 2 is used only to bind;
            // BIND_AUTO_CREATE creates the service when needed.
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;

            Intent intent = new Intent(
                    "com.solneria.paraninewsongs.AudioCache.action.START", null,
                    this.getApplicationContext(),
                    AudioCacheService.class
            );

            // The cache service is started as well as bound, both through the application context,
            // so onStop's unbind alone does not end it.
            this.startService(intent);
            this.bindService(
                    intent,
                    this.cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
        } else if (this.cacheBound && this.cacheService != null) {
            // Already bound from an earlier start: repeat the cache file setup that
            // onServiceConnected does.
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.mergeAndDeleteCache("Podcast30769_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop nulls the fields
        // after unregistering, so a start never registers one twice.
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast30769.AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Podcast30769.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Podcast30769.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Podcast30769.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Podcast30769_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also when the bind was only requested matches the earlier bindService call
        // even if the connection never arrived.
        if (this.audioBound || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // Must run before cacheService is nulled below, since it is given that reference.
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

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing seekBar stops the seek bar updater, and clearing trackTitleView makes
        // setStatusText look it up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchId, int swatchColor) {
        if (swatchId != -1) {
            this.toolbarSwatch = swatchId;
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
     * Records the text for onSaveInstanceState and shows it in the track_title view, looked up
     * lazily; onStop and playTrackAt drop the cached view so the next call finds it again.
     */
    private void setStatusText(String status) {
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }

    /**
     * Plays one row through the service. The playlist's current index is set first, even when no
     * item or service is available; then the playlist is handed to the service and a PLAY intent
     * with the index is started. When the cache reports a size of 0 or more for the uri, that
     * value goes along as SEEK_TO. If the service is not bound yet, the same intent also binds it
     * so onServiceConnected runs.
     */
    private void playTrackAt(int aTrackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(aTrackIndex);
        }

        PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, so an index it cannot resolve gives null and nothing is
        // played.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(aTrackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", aTrackIndex);
            if (this.cacheService != null) {
                int cachedSize = this.cacheService.getCachedSize(audioItem.uri);
                if (cachedSize >= 0) {
                    intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", cachedSize);
                }
            }

            this.startService(intent);
            // Clears the cached title view so setStatusText looks it up again.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.audioBindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last step of the ringtone chain, checked in order: external storage mounted, a playlist, a
     * valid row, not a live stream, and a phone radio for the ringtone type. Each failure shows
     * its own toast; passing all starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int id, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        } else if (this.playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        } else {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(id)) {
                audioItem = this.playlist.getItem(id);
            }

            if (audioItem == null) {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            } else {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Devices that report no phone type cannot take a ringtone, but notification
                    // and alarm sounds still go ahead.
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Names the RingtoneManager type for error toasts: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Type 3 and any other value throw IllegalArgumentException, so callers must pass one
     * of those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    private static String analyticsEventName() {
        // Lower-cases Podcast and appends _event, giving podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and
     * save it afterwards. A fresh playlist from the expander, with the same path, modes and item
     * class onCreate uses, is published first as the manager's current playlist. The refresh
     * animation runs until an EXPANDED or ERROR_EXPANDING broadcast, or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Podcast30769_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30769/podcast_playlist_52";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30769_Episode";
        Podcast30769_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30769_track_files
        );

        intent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30769_track_titles
        );

        intent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30769_track_descriptions
        );

        intent.putExtra(
                "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30769_track_types
        );

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30769_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, with this activity as context
     * and both listeners, or swaps in the playlist and, when bound, the cache source. It then
     * restores the saved scroll row and handles auto-play, which needs both the service and a
     * playlist.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PodcastListAdapter(
                        this,
                        this,
                        this,
                        this.playlist,
                        this.cacheService,
                        R.layout.podcast_list_row_podcast30769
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

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaylistActive;
                if (this.autoPlayTrack >= 0) {
                    isPlaylistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist; a service busy with this list is left as it is.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistActive)) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    // autoPlayTrack is consumed even when nothing was played, so it is tried only
                    // once.
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    isPlaylistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistActive)) {
                        this.playTrackAt(0);
                    }
                } else {
                    // No auto-play request: return early without touching autoPlayPending.
                    return;
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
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
     * Scrolls to the row saveScrollPosition stored in this activity's private preferences, or to
     * row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's state name and current index.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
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
     * True whenever the service holds this same playlist, whether or not it is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps may always write system settings, so the chain skips the settings screen
     * there.
     */
    private boolean canWriteSettings() {
        boolean writeSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        } else {
            writeSettings = true;
        }

        return writeSettings;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise leaves
     * refreshAnimating true so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean animationWaiting = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            animationWaiting = false;
        }

        this.refreshAnimating = animationWaiting;
    }

    /**
     * Collapses the action view when present and clears the pending flag either way.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist with the caller's max age; the receiver
     * below handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMilliSecond) {
        Intent intent = new Intent(
                "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast30769_PlaylistManager.class
        );

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30769_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecond);
        this.startService(intent);
    }

    /**
     * Publishes this screen's playlist as the manager's current playlist before starting SAVE,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast30769_PlaylistManager.class
        );

        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30769_playlist.json");
        Podcast30769_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; the handler reads the
     * action and changes no state.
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
     * Playback broadcasts are ignored unless the service holds this screen's playlist. State
     * changes redraw the list, position changes move the seek bar and time label, and errors put
     * their message in the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast30769.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast30769.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null, which includes every
                    // update after onStop.
                    if (Podcast30769.this.seekBar != null) {
                        int position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                        Podcast30769.this.seekBar.setProgress(position);
                        if (Podcast30769.this.timeCurrentView == null) {
                            Podcast30769.this.timeCurrentView = (TextView) Podcast30769.this.findViewById(R.id.time_current);
                        }

                        if (Podcast30769.this.timeCurrentView != null) {
                            String timecode = TimeFormatter.formatTime(position);
                            Podcast30769.this.timeCurrentView.setText(timecode);
                        }
                    }
                } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Podcast30769.this.setStatusText(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: a status change redraws the list, deleting a uri from
     * this playlist shows a toast, loading either cache file restarts the reconcile and redraws,
     * and an error shows its message when non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast30769.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String uri;
                if (!"com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) &&
                        !"com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                        uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                        if (uri != null &&
                                uri.length() > 0 &&
                                Podcast30769.this.playlist != null &&
                                Podcast30769.this.playlist.indexOfUri(uri) != -1) {
                            String msg = Podcast30769.this.getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast30769.this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                        uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                        // Both the shared and the screen's own cache file trigger a reconcile,
                        // matching the two names passed in onServiceConnected.
                        if (uri != null &&
                                (uri.equals("audio_cache.dat") ||
                                        uri.equals("Podcast30769_cache.dat"))) {
                            Podcast30769.this.startCacheSync();

                            RecyclerView.Adapter adapter = Podcast30769.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (!"com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
                        if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                            String errorMsg = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                            if (errorMsg != null && errorMsg.length() > 0) {
                                Toast.makeText(Podcast30769.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    uri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                    if (uri != null &&
                            uri.length() > 0 &&
                            Podcast30769.this.playlist != null) {
                        Podcast30769.this.playlist.indexOfUri(uri);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, set repeat to the saved mode,
     * attach it to the service and rebuild the adapter. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or holds the old one, so playback keeps following this
                // screen after the swap.
                boolean isPlaylistActive = !(Podcast30769.this.audioService == null ||
                        Podcast30769.this.audioService.getPlaylist() != null &&
                                !Podcast30769.this.audioService.getPlaylist().isSamePlaylist(Podcast30769.this.playlist));

                Playlist.RepeatMode repeatMode = Podcast30769.this.getSavedRepeatMode();
                // Shuffle comes from the old playlist when there is one, so a reload keeps the
                // current choice; repeat comes from preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast30769_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast30769.this.playlist = playlist;
                    Podcast30769.this.playlist.repeatMode = repeatMode;
                    Podcast30769.this.playlist.shuffleMode = shuffleMode;
                    Podcast30769.this.attachPlaylistToService(Podcast30769.this.playlist);
                    Podcast30769.this.updateAdapter();
                    // A freshly loaded playlist is saved straight back; only the LOADED branch
                    // does this.
                    Podcast30769.this.savePlaylist();
                    if (isPlaylistActive) {
                        Podcast30769.this.audioService.setPlaylist(Podcast30769.this.playlist);
                        Podcast30769.this.audioService.playerType = 2;
                    }

                    Podcast30769.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again by expanding.
                Podcast30769.this.expandPlaylist();
            } else if ("com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistActive = !(Podcast30769.this.audioService == null ||
                        Podcast30769.this.audioService.getPlaylist() != null &&
                                !Podcast30769.this.audioService.getPlaylist().isSamePlaylist(Podcast30769.this.playlist));

                Playlist.RepeatMode repeatMode = Podcast30769.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast30769_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast30769.this.playlist = playlist;
                    Podcast30769.this.playlist.repeatMode = repeatMode;
                    Podcast30769.this.playlist.shuffleMode = shuffleMode;
                    Podcast30769.this.attachPlaylistToService(Podcast30769.this.playlist);
                    Podcast30769.this.updateAdapter();
                    if (isPlaylistActive) {
                        Podcast30769.this.audioService.setPlaylist(Podcast30769.this.playlist);
                        Podcast30769.this.audioService.playerType = 2;
                    }

                    Podcast30769.this.supportInvalidateOptionsMenu();
                }

                // The animation stops even when the manager returned no playlist.
                Podcast30769.this.stopRefreshAnimation();
            } else if (!"com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.solneria.paraninewsongs.Podcast30769.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name PlaylistStatus does not define; of the valid
                    // statuses only ERROR_EXPANDING stops the animation.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast30769.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Reconciles the cache entries with the playlist and the current playback state
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] arg0) {
            // Walks every playlist row on a background thread and fixes cache records: pinned
            // entries lose the pin when external storage is missing or their file is gone, and
            // unpinned DOWNLOADED entries are pinned or reset to NONE. With the audio service
            // present it also downloads queued items and sets the playback state of current and
            // former tracks. It returns whether anything changed.
            Playlist playlist = Podcast30769.this.playlist;
            // A local copy of the service, since onStop clears the field while this may still run.
            AudioCacheService cacheService = Podcast30769.this.cacheService;
            boolean cacheChanged = false;
            if (playlist != null && cacheService != null) {
                boolean haveExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean isQueueWriteExternalStorage = StorageUtils.isDownloadAllowed();
                // The loops check isCancelled on each row, so cancel(true) from startCacheSync or
                // onStop ends them early.
                if (Podcast30769.this.audioService != null) {
                    boolean isCurrentPlaylist = Podcast30769.this.playlist.isSamePlaylist(Podcast30769.this.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = Podcast30769.this.audioService.getCurrentItem();
                    } else {
                        // With the service on another list, currentItem is AudioItem.empty(), so
                        // isSameAs matches no row.
                        currentItem = AudioItem.empty();
                    }

                    int numItems = Podcast30769.this.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = Podcast30769.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.isItemCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    // Example: a pinned entry whose file was removed, or no
                                    // external storage at all, loses its pin and flags a change.
                                    if (!(haveExternalStorage && Podcast30769.this.isCachedFileOnDisk(cacheService, cacheItem.fileName))) {
                                        cacheService.setItemPinned(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveExternalStorage && Podcast30769.this.isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemPinned(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only when downloads are allowed
                                // and the item is remote and not live; PLAYING or STREAMING
                                // entries that are no longer the service's current track become
                                // STOPPED.
                                if (isQueueWriteExternalStorage && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, whether or not it had a cache entry; a
                            // stopped service changes nothing here.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (Podcast30769.this.audioService.isPlaying()) {
                                    if (Podcast30769.this.audioService.isStreaming()) {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else if (Podcast30769.this.audioService.isPaused()) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only pins and downloaded states are fixed;
                    // continue skips rows that need no change, so cacheChanged is set only for
                    // real changes.
                    int numItems = Podcast30769.this.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = Podcast30769.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService.isItemCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (haveExternalStorage && Podcast30769.this.isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setItemPinned(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (haveExternalStorage && Podcast30769.this.isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemPinned(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed to Boolean and unboxed again in onPostExecute.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object arg0) {
            Boolean cacheChanged = (Boolean) arg0;
            if (!this.isCancelled() && cacheChanged && Podcast30769.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast30769.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
