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

/**
 * Podcast activity: lists the episodes of the playlist and controls their playback,
 * downloading and sharing.
 */
public class Podcast30737 extends AndromoActivity
        implements View.OnClickListener,
        PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ContextMenuListener {

    /** Analytics event name built from the activity type. */
    private static String analyticsEventName() {
        // Lower-casing "Podcast" gives "podcast", so the result is the fixed string
        // "podcast_event"; it takes no input and cannot vary between calls.
        return "Podcast".toLowerCase() + "_event";
    }

    /** True if the download options are offered in the context menu. */
    private static boolean canDownload;

    /** Helper deciding whether the parent activity is reachable. */
    private static AndromoActivity.ActivityThemeChecker parentChecker =
            new AndromoActivity.ActivityThemeChecker();

    /** Value passed to the app name lookup used in share texts. */
    int themeColor = -1;

    /** Key for the saved list position. */
    private static final String KEY_LIST_INDEX = "listIndex";
    /** Key for the saved player state. */
    private static final String KEY_PLAYER_STATE = "playerState";
    /** Key for the saved current track. */
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for the track info dialog state. onSaveInstanceState writes each one and
     * onCreate reads it back under the same key, so renaming a key on only one side silently loses
     * that value across rotation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    /**
     * Carries lastBadHtml across recreation, so a live stream that already returned no metadata is
     * not fetched again by the progress dialog after a rotation.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    /**
     * Stores refreshAnimating, so a refresh spinner that was running before recreation is started
     * again once onCreateOptionsMenu finds the refresh item.
     */
    private final static String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    /**
     * Stores needRefreshAction; onCreateOptionsMenu removes the refresh item when it is false, so
     * losing it would hide or wrongly show Refresh after rotation.
     */
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Restored in onCreate because onStop and onRestart both branch on playlistExpandable to
     * decide whether the playlist file is saved or reloaded.
     */
    private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Lets the last error text shown in the track title view survive recreation; onCreate passes
     * it straight back to setStatusText.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /** The list of all items in this activity. */
    private Playlist playlist;

    /** The playlist item to play when the service is connected, -1 if none. */
    private int autoPlayTrack = -1;

    /**
     * Set in onCreate; onStart registers all four receivers with it and onStop unregisters them,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** The cache source used by the adapter. */
    private CacheSource cacheSource;

    /** True if an item can be set as ringtone. */
    private boolean canSetRingtone = false;

    /** True if an item can be set as notification sound. */
    private boolean canSetNotification = false;

    /** True if an item can be set as alarm sound. */
    private boolean canSetAlarm = false;

    /** The bound service. */
    private AudioService audioService;

    /** The bound cache service. */
    private AudioCacheService audioCacheService;

    /** The local broadcast receiver. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The cache service local broadcast receiver. */
    private AudioCacheServiceReceiver cacheReceiver;

    /** The ringtone service local broadcast receiver. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The playlist manager local broadcast receiver. */
    private PlaylistManagerReceiver playlistReceiver;

    /** The RecyclerView widget for the list. */
    protected RecyclerView recyclerView;

    /** The layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The task that syncs the downloaded state of files with the cache. */
    private CacheSyncTask cacheSyncTask;

    /** The type of audio player. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The track info dialog view. */
    private View logView;

    /** Refresh MenuItem. */
    private MenuItem refreshMenuItem;

    /** Should the Refresh icon be animating? */
    private boolean refreshAnimating;

    /** Indicates there is a Refresh action on the overflow menu. */
    private boolean needRefreshAction;

    /** True if the playlist is loaded from a json file and can be refreshed. */
    private boolean playlistExpandable;

    /** If true, we're in the process of retaining our state for a configuration change. */
    private boolean retainingConfig;

    /** True if the first track should be played once the playlist is set up. */
    private boolean playFirstOnLoad;

    /** The Toast used to show messages. */
    private Toast toast = null;

    /** Sentinel share position value. */
    private static final int INVALID_SHARE_POSITION = -536870913;

    /** Primary share position. */
    private int sharePositionPrimary = INVALID_SHARE_POSITION;

    /** Secondary share position. */
    private int sharePositionSecondary = INVALID_SHARE_POSITION;

    /** True if the service is bound. */
    private boolean serviceBound = false;

    /** True while binding to the service. */
    private boolean serviceBinding = false;

    /** True if the cache service is bound. */
    private boolean cacheBound;

    /** True while binding to the cache service. */
    private boolean cacheBinding;

    /** Flag indicating if sharing setting is currently on. */
    private boolean shareEnabled = false;

    /** Flag indicating if sharing option should be on the main menu. */
    private boolean shareMenuVisible = false;

    /** The last URL that returned no Shoutcast metadata. */
    volatile String lastBadHtml;

    /** The status text. */
    private String statusText;

    /** A TextView to show stopped/playing status. */
    private TextView trackTitleView;

    /** A TextView to show the time. */
    private TextView timeCurrentView;

    /** Flag that indicates the blinking part of the text is visible. */
    private boolean titleBlinkVisible = false;

    /** The seekbar used to show track progress during playback. */
    private SeekBar seekBar;

    /** The toolbar swatch color. */
    private int toolbarColor;

    /** Main thread handler. */
    private final Handler handler = new Handler();

    /** Blinks the current time view. */
    private BlinkTimer titleBlinkTask = new BlinkTimer(
            new Runnable() {
                // Each tick flips the time view between visible and invisible: the view takes the
                // current flag value, then the flag is negated, so successive runs alternate.
                @Override
                public final void run() {
                    // Until setTimeText has looked up the time view there is nothing to blink, and
                    // the flag is not toggled either.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(titleBlinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );

    /** The display rotation at creation. */
    private int displayRotation = -1;

    /** The pending ringtone request type, -1 if none. */
    private int pendingRequestType = -1;

    /** The pending item index for setting ringtone, -1 if none. */
    private int pendingItemIndex = -1;

    /** The audioItem whose track info we want. */
    AudioItem pendingTrack;

    /** The track info task. */
    TrackInfoTask loadTask;

    /** True if showing track info dialog. */
    boolean showingTrackInfo;

    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;

    /** Track info dialog's title. */
    String trackInfoTitle;

    /** Track info dialog's album. */
    String trackInfoAlbum;

    /** Track info dialog's artist. */
    String trackInfoArtist;

    /** Track info dialog's year. */
    String trackInfoYear;

    /** Track info dialog's shoutcast metadata. */
    String trackInfoShoutcast;

    /** Track info dialog's description. */
    String trackInfoDescription;

    /** The connection to the AudioService. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the reference held by the binder; the checks below
            // also cover it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Nothing is synced until both the playlist and the service exist; when the playlist
            // is still loading, PlaylistManagerReceiver does this work once it arrives.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it is the same playlist, so
                // the list shows the service's current index and state; a different playlist that
                // the service holds is left alone and not replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each setPlaylist hand-off in this class is followed by setting
                        // playerType to 2, and the intents built in buildPlayIntent and onStart
                        // carry the same value as an extra.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final PodcastListAdapter adapter =
                                (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this activity's
                    // playlist so that later play commands have something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cache sync needs the service to know the current item; it also runs when the
                // cache service connects, so whichever connection finishes last gives the complete
                // result.
                startCacheSync();

                // A track requested through the launch intent or saved state takes precedence over
                // playing the first track; both requests are cleared so playback starts only once
                // per request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service state is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays set until onDestroy
            // drops it.
            serviceBound = false;
        }
    };

    /** The connection to the AudioCacheService. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cache service instance is taken from the binder's reference and becomes the
            // adapter's cache source below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Makes the shared cache file current and folds this activity's own cache file into
            // it, deleting the latter; onStart repeats the same two calls when the service is
            // already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30737_cache.dat");

            // The audio service is marked active only when it is playing this activity's playlist;
            // otherwise its activity flag is left untouched.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter may not exist yet if the playlist is still loading; setupRecyclerAdapter
            // passes the cache service to the adapter in that case.
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // After a disconnect the adapter loses its cache source, but audioCacheService itself
            // keeps the old reference until onStop clears it.
            cacheBound = false;
            cacheSource = null;
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /** Updates the seek bar and time text while playing. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing without a service or a seek bar, so the loop only runs while both are
            // set.
            if (audioService != null) {
                if (seekBar != null) {
                    final int current = audioService.getPosition();
                    // A position of -1 means no position is available: the bar is set to -1 and
                    // the time shows "0:00" instead of a formatted time.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setTimeText(TimeFormatter.formatTime(current));
                    } else {
                        seekBar.setProgress(current);
                        setTimeText("0:00");
                    }
                    // Reposts itself every 1000 ms only while the service is playing, so the loop
                    // ends by itself on pause or stop and has to be posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast30737.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Request codes must differ between calls, because with flags 0 an equal intent under the same
     * request code returns the existing PendingIntent with its old extras, such as an earlier
     * track index; the caller passes RequestCodes.next().
     */
    static PendingIntent getPlayPendingIntent(final Context context, final Playlist playlist,
        final int trackIndex, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent aimed at AudioService, carrying the track index, player type 2 and,
     * when known, the playlist id and title.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist,
                                          final int trackIndex, final String title) {
        final Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }
        // The playlist manager's action prefix and a PendingIntent that loads this screen's
        // playlist json travel with the play command; the load PendingIntent uses its own fresh
        // request code.
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30737_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-empty title, so receivers see it as absent
        // rather than empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }

        final Intent loadIntent = Podcast30737_PlaylistManager.buildLoadIntent(
                context, "Podcast30737_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Describe track, returning a string describing the given AudioItem.
     */
    private String describeTrack(final AudioItem track) {
        // Builds "title (album, artist, date) uri", adding each bracketed part only when it is
        // non-empty. Example: title "Ep 1", no album, artist "A" and a date give "Ep 1 (A, <short
        // date>) <uri>".
        String description = "";
        if (track != null) {
            final String trackTitle = track.title;
            // Without a title no bracketed part is built; the description is just the uri, or
            // stays empty when the uri is empty too.
            if (trackTitle != null && trackTitle.length() > 0) {
                description = trackTitle;
                final String album = track.album;
                final String artist = track.artist;
                final String dateString = track.date;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = dateString != null && dateString.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasDate) {
                            // The date string is parsed and shown with FORMAT_SHOW_DATE and
                            // FORMAT_ABBREV_ALL, giving an abbreviated date with no time of day.
                            final Date date = DateParser.parse(dateString);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // Without an album the artist leads the bracket and a date follows after a
                        // comma; with only a date, the date stands alone inside the brackets.
                        if (hasArtist) {
                            description += artist;
                            if (hasDate) {
                                final Date date = DateParser.parse(dateString);
                                description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasDate) {
                            final Date date = DateParser.parse(dateString);
                            description += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    description += ")";
                }
                // The title is non-empty here, so a space always separates the text before it from
                // the uri.
                if (description.length() > 0) {
                    description += " ";
                }
                description += track.uri;
            } else {
                final String path = track.uri;
                if (path != null && path.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // The assembled text is formatted into the listening_to resource string before being
        // returned.
        final String listeningTo = getString(R.string.listening_to, description);
        return listeningTo;
    }

    /**
     * Set ringtone after getting write permissions from user.
     */
    private void setRingtoneWithPermission(final int requestType, final int ringtoneItemIndex) {
        // The request is stored first so that onRequestPermissionsResult, onActivityResult or the
        // dialog listeners can act on it or clear it later.
        pendingRequestType = requestType;
        pendingItemIndex = ringtoneItemIndex;
        // With storage permission already granted the sound is set at once; otherwise the
        // permission is requested with requestType as the request code, which
        // onRequestPermissionsResult maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK requests the permission using the stored type as the request
                                // code; Cancel, any other button value or dismissing the dialog
                                // clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast30737.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                // No rationale is needed, so the system permission prompt appears directly and the
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm sound; any other value sets
            // nothing, but the pending request is still cleared below.
            switch (requestType) {
                case 1:
                    setRingtoneForItem(ringtoneItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(ringtoneItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(ringtoneItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /** Asks the playlist manager to load the playlist file if older than maxAge. */
    private void startPlaylistLoad(long maxAge) {
        // maxAge is in milliseconds. onCreate passes 86400000 (24 hours), or 0 when the track info
        // dialog is being restored; onRestart passes 86400000. PlaylistManagerReceiver reacts to
        // the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
        final Intent intent = new Intent(
                "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.action.LOAD", null, this,
                Podcast30737_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                "Podcast30737_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Clears the pending task and shows the track info dialog on the main thread. */
    private void showTrackInfo(final AudioItem trackInfoAudioItem, final DownloadResult result) {
        // Clearing these first means the progress dialog's cancel listener has no task left to
        // cancel, and onSaveInstanceState no longer records the track as still loading.
        loadTask = null;
        pendingTrack = null;

        if (handler != null) {
            // Posting to the main handler lets task callbacks call this from any thread, because
            // dialog work belongs on the main thread.
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Removes the progress dialog 3 so that info dialog 2 replaces it
                            // rather than stacking on top.
                            removeDialog(3);
                            String shoutcastMetadata;
                            // Metadata text is built unless the result is null or is
                            // DownloadResult.empty() compared by reference; in either of those
                            // cases only the item title is shown.
                            if (result != null && result != DownloadResult.empty()) {
                                final String lineSeparator = System.getProperty("line.separator");
                                // A song title is placed two line breaks below the item title.
                                // Example: title "Live" and song "Tune" give "Live", a blank line,
                                // then "Tune".
                                if (result.getSongTitle().length() > 0) {
                                    trackInfoTitle = trackInfoAudioItem.title +
                                            lineSeparator +
                                            lineSeparator +
                                            result.getSongTitle();
                                } else {
                                    trackInfoTitle = trackInfoAudioItem.title;
                                }
                                final StringBuilder sb = new StringBuilder();
                                // A status of 0 reads as offline and any other value as online.
                                final String statusText = getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                                sb.append(statusText);
                                sb.append(lineSeparator);
                                final String currentListenersText = getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners);
                                sb.append(currentListenersText);
                                sb.append(lineSeparator);
                                final String peakListenersText = getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners);
                                sb.append(peakListenersText);
                                sb.append(lineSeparator);
                                final String maxListenersText = getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners);
                                sb.append(maxListenersText);
                                sb.append(lineSeparator);
                                final String bitrateText = getString(R.string.metadata_bitrate,
                                        result.bitrate);
                                sb.append(bitrateText);
                                // Five lines result, in this order: status, current and unique
                                // listeners, peak, maximum and bitrate, joined by the platform
                                // line separator.
                                shoutcastMetadata = sb.toString();
                            } else {
                                trackInfoTitle = trackInfoAudioItem.title;
                                shoutcastMetadata = "";
                            }
                            trackInfoShoutcast = shoutcastMetadata;
                            // Artist, album and year are reset to empty, so onPrepareDialog hides
                            // those sections; only title, metadata and description can be filled
                            // from this path.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = trackInfoAudioItem.description;
                            // A new dialog starts scrolled to the top; onSaveInstanceState records
                            // the real offset only while the dialog is showing.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog(2) leads to onPrepareDialog, which reads the fields set
                            // above, so they must be assigned before this call.
                            showDialog(2);

                            differsFromLastBad(trackInfoAudioItem.uri);
                        }
                    }
            );
        }
    }

    /** Set repeat mode for loaded playlist, service, preferences file. */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        // The mode is applied in three places (service, loaded playlist and preferences), so
        // getSavedRepeatMode can apply it again to a playlist that is loaded later.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The preferences file has a fixed name separate from this activity's own getPreferences
        // file, which saveListState uses for the list position.
        final SharedPreferences prefs = getSharedPreferences(
                "com.solneria.paraninewsongs.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                // commit writes synchronously, so the mode is on disk before a playlist broadcast
                // can read it back.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            // One Toast is created lazily and reused, so repeated taps replace its text instead of
            // queuing a toast for every change.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Shows a confirmation dialog with the given message and listeners.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener that tells them apart by its which argument; a
        // back press or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** The repeat mode setRepeatMode stored last, or OFF when none is stored. */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final String modeName = getSharedPreferences(
                "com.solneria.paraninewsongs.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        // Without a stored name the mode is OFF; a stored name that matches no RepeatMode constant
        // makes valueOf throw IllegalArgumentException.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /** Set shuffle mode for loaded playlist, which the service shares when it plays it. */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        // Only the activity's playlist object changes; the service sees the new mode when it holds
        // that same object.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // A new Toast is made on every call, unlike setRepeatMode's reused one; a null text shows
        // no toast at all.
        if (toastText != null) {
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /** True if the cached file with the given name exists. */
    private boolean cachedFileExists(final AudioCacheService audioCacheService, final String fileName) {
        // A null service or a null or empty name gives false before any path is asked for, so no
        // File is built for those cases.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Return true if the given url is different from the last one that returned
     * no metadata.
     */
    private boolean differsFromLastBad(String url) {
        // A null url is never treated as different, so the caller skips the network fetch for it.
        // Example: lastBadHtml null and url "x" gives true.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Show settings panel to have user change the write settings permission for app. */
    private void setRingtoneWithWriteSettings(final int requestType, final int ringtoneItemIndex) {
        // Stored so that onActivityResult with code 50 can resume the same request after the user
        // returns from the settings screen.
        pendingRequestType = requestType;
        pendingItemIndex = ringtoneItemIndex;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system page for this package's write-settings
                                // permission; request code 50 is the value onActivityResult checks
                                // for.
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Keeps the service's position when the new playlist is the one it is playing,
     * then hands the new playlist to the service.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; when the service holds no playlist,
        // the new one is handed over without any position carried across.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist matches the activity's current playlist, no index is
                // copied. A service playlist that is a different list altogether makes the method
                // return without handing the new playlist to the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when its item equals the
                    // service's current item; otherwise that item is looked up in the new
                    // playlist, first as an item and then by its uri.
                    int playlistPosition = servicePlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                        final AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            playlistPosition = newPlaylist.indexOf(serviceTrack);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including the
                // case where the lists matched and no index was moved.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Shows the given status text in the track title view. */
    private void setStatusText(final String text) {
        // The text is stored so onSaveInstanceState can keep it; the view is looked up lazily
        // because playTrackAt and onStop clear trackTitleView.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Start playing the selected track.
     */
    private void playTrackAt(final int index) {
        // The playlist's index moves before the item is read from the adapter, so it changes even
        // when nothing ends up playing below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) :
                null;
        // Play needs both an adapter item and a bound service; the service first receives this
        // playlist and is marked active.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", index);
            // A cached size of 0 or more is sent as the SEEK_TO position, so playback resumes from
            // the recorded progress; a negative value sends no seek. Rewind (group 18) resets that
            // value with setItemProgress(uri, 0).
            if (audioCacheService != null) {
                final int progress = audioCacheService.getCachedSize(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", progress);
                }
            }
            // Starting the service, not only binding it, lets playback continue after onStop
            // unbinds.
            startService(intent);
            // Cleared so the next setStatusText call looks the view up again.
            trackTitleView = null;
            // Binds only when the service is not already bound, using the same play intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the item at the given index as ringtone, notification or alarm sound.
     */
    private void setRingtoneForItem(final int index, final int soundType) {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and a phone for the ringtone type; the first failed check shows a long toast and
        // stops.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item == null) {
                    final Toast toast = Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    );
                    toast.show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    final String targetName = ringtoneTypeLabel(soundType);
                    final String message = getString(R.string.unable_to_set_live_stream, targetName);
                    final Toast toast = Toast.makeText(
                        this,
                        message,
                        Toast.LENGTH_LONG
                    );
                    toast.show();
                    return;
                }
                // Notification and alarm sounds are allowed on devices with no phone; only the
                // ringtone type is refused there.
                if (!hasTelephony()) {
                    if (soundType == RingtoneManager.TYPE_RINGTONE) {
                        final Toast toast = Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        );
                        toast.show();
                        return;
                    }
                }
                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type as extras; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                // broadcasts.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                startService(intent);
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String soundTypeLabel = ringtoneTypeLabel(soundType);
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel);
            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers must pass only the three types handled here.
     */
    private String ringtoneTypeLabel(final int soundType) {
        final String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /** Asks the playlist manager to expand the playlist from the resources. */
    private void expandPlaylist() {
        // A playlist carrying this screen's path, modes and item class is built and stored in the
        // manager's static holder before the service starts. The intent carries only the resource
        // array ids, and SAVE_AFTER_EXPANDING asks for the json file to be written afterwards.
        final Intent intent = new Intent(
                "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30737_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30737/podcast_playlist_20";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        // Repeat mode starts OFF here; when PLAYLIST_EXPANDED arrives, PlaylistManagerReceiver
        // applies the saved repeat mode to the playlist.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30737_Episode";
        Podcast30737_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30737_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30737_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30737_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30737_track_types);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                "Podcast30737_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status is received.
        startRefreshAnimation();
    }

    /** Sets up or updates the list adapter and starts any pending playback. */
    private void setupRecyclerAdapter() {
        // Nothing can be shown before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click, episode and context-menu
        // listener; later calls swap in the new playlist and, if connected, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast30737));
        } else {
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Scrolls to the position saveListState stored, so a reloaded list keeps its place.
        restoreListPosition();
        // Pending playback starts only when both playlist and service exist; otherwise the service
        // connection callback handles the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist (&&
                // binds tighter than ||), so a paused track of this playlist is not replaced.
                // Example: paused here gives false, stopped gives true.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when playback was not started, so it does not fire
                // later.
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnLoad) {
                    return;
                }
                final boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Gets the shuffle mode; if it's undefined, returns the default shuffle mode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Prefers the playlist's mode, then the service's, then SEQUENTIAL; with a playlist
        // present its mode is returned even when that mode is null.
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

    /** Restore scroll position. */
    private void restoreListPosition() {
        // Reads the index written by saveListState from this activity's own preferences,
        // defaulting to 0.
        final SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /** Shows the given text in the current time view. */
    private void setTimeText(final String text) {
        // The view is looked up on demand because nothing else sets timeCurrentView in this class.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /** Saves the index of the first item displayed by the list. */
    private void saveListState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION, as when no row is fully visible, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        // The player state name and the playlist's current index are written
                        // alongside the scroll position.
                        editor.putString(KEY_PLAYER_STATE,
                                playlist.state.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the service is bound and playing this activity's playlist.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Return TRUE if user can write system settings. */
    private boolean canWriteSystemSettings() {
        // Before Android 6.0 (M) there is no runtime grant for writing system settings, so the
        // answer is true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Starts a new cache sync task. */
    private void startCacheSync() {
        // A new task is created on every call, and the one before it is cancelled.
        if (cacheSyncTask != null) {
            // cancel(true) allows an interrupt, and the task's loops also stop at their next
            // isCancelled() check.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /** True if the device has a phone, or its type can't be determined. */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE blocks
        // setting a ringtone.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Starts the refresh animation, or remembers to start it once the menu exists. */
    private void startRefreshAnimation() {
        // Without the menu item the flag stays true, and onCreateOptionsMenu calls this again once
        // it has found the item.
        boolean pending;
        if (refreshMenuItem != null) {
            // The animation is the item's action view, expanded here and collapsed in
            // stopRefreshAnimation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Clears the flag even without a menu item, so a later menu rebuild does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /** Asks the playlist manager to save the playlist file. */
    private void savePlaylistFile() {
        // The playlist goes through the manager's static holder rather than the intent, so it must
        // be set before the service starts.
        final Intent intent = new Intent(
                "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.action.SAVE", null,
                this, Podcast30737_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                "Podcast30737_playlist.json");
        Podcast30737_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /** Opens the episode detail for the given track. */
    @Override
    public final void onEpisodeClick(final int index) {
        // Negative indexes are ignored and open nothing.
        if (index < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast30737_Episode.class);
        // CLEAR_TOP removes any activities above an existing episode screen instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen's playlist is handed over through the manager's static holder rather
        // than the intent.
        Podcast30737_PlaylistManager.setLoadedPlaylist(playlist);
        // The screen opens through the ad manager's interstitial step, with the intent wrapped in
        // an AdLoadAction.
        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
    }

    /**
     * Create context menu when long item clicked.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int dataIndex) {
        // Each added item's group id is the action and its item id is the playlist index;
        // onContextItemSelected switches on the group. Invalid indexes add nothing.
        if (playlist != null && playlist.isValidIndex(dataIndex)) {
            final AudioItem track = playlist.getItem(dataIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the share item can be added.
            if (audioCacheService != null) {
                boolean isCurrent = true;
                // Remote items with no cache entry get the download and stream branch; local files
                // and cached items get the play and delete branch below.
                if (track != null && track.isRemote() && !track.isLocalFile()
                        && !audioCacheService.hasCacheEntry(track.uri)) {
                    // canDownload is a static flag read here; the download entries are added only
                    // while it is true.
                    if (canDownload) {
                        final CacheItem.CacheState itemStatus;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; the assignment inside the condition reads the
                        // status once for the remaining tests.
                        final boolean canDownloadItem = audioCacheService != null
                                && (itemStatus = audioCacheService.getItemStatus(track.uri))
                                        != CacheItem.CacheState.QUEUED
                                && itemStatus != CacheItem.CacheState.DOWNLOADING
                                && itemStatus != CacheItem.CacheState.DOWNLOADED
                                && itemStatus != CacheItem.CacheState.PLAYING;
                        if (canDownloadItem) {
                            // Download-and-play is hidden while the item streams, but plain
                            // download is still offered.
                            if (audioCacheService.getItemStatus(track.uri)
                                    != CacheItem.CacheState.STREAMING) {
                                menu.add(11, dataIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, dataIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel download appears only while the cache reports the item as
                    // downloading.
                    if (audioCacheService != null
                            && audioCacheService.getItemStatus(track.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, dataIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the item already streams, downloads, is
                    // downloaded or plays.
                    final boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getItemStatus(track.uri))
                                    != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, dataIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service plays this playlist and this row
                    // is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(dataIndex)) {
                        isCurrent = false;
                    }
                    // isCurrent can be true only with a non-null service, so audioService is safe
                    // to call in these conditions.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, dataIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the current track once its position is past 0, and for
                    // any other track once its cached size is above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, dataIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, dataIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCachedSize(track.uri) > 0) {
                        menu.add(18, dataIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(dataIndex)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's stored state rather than asking the service
                    // for its state.
                    final AudioService.PlaybackState state = playlist.state;
                    // Play shows for any non-current row, or for the current row when it is not
                    // Playing; pause needs Playing or Preparing, and stop needs anything but
                    // Stopped.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, dataIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, dataIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, dataIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, dataIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (track != null && audioCacheService.getCachedSize(track.uri) > 0) {
                        menu.add(18, dataIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items with a cache entry.
                    if (track != null && audioCacheService.hasCacheEntry(track.uri)) {
                        menu.add(19, dataIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row while sharing is on, whether or not a cache service
            // is bound.
            if (shareEnabled) {
                menu.add(4, dataIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30737_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same literal is the first argument to each Analytics.logEvent call in this class.
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a resource array rather than being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared static checker with the theme name
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the return from the write-settings screen; once writing is allowed, the
        // stored request continues through the storage permission step, and otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // Both pending values must still be set, because the settings dialog's cancel
                // paths reset them to -1.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle click events.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play command, so Play switches it
                    // to this list at the playlist's current index, or index 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast30737");
                }
            } else if (id == R.id.pause) {
                // Pause and stop send their actions to the service without checking which playlist
                // it holds.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it is playing this playlist;
                // otherwise only the playlist's own index moves and the list redraws.
                if (isServiceOnThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                if (isServiceOnThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                // Toggles the shuffle mode: SEQUENTIAL becomes SHUFFLE, and anything else,
                // including a null mode, becomes SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    final String modeOn = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, modeOn);
                } else {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    final String modeOff = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, modeOff);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast; a null playlist or mode counts as OFF.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                        final String modeSingle = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, modeSingle);
                        break;
                    }

                    case ONE_TRACK: {
                        final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                        final String modeAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, modeAll);
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist index set in populateContextMenu; -1 goes straight to the
        // base class.
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            // Group 6 shows progress dialog 3, whose onPrepareDialog starts fetching info for
            // pendingTrack.
            if (groupId == 6) {
                // Show details
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
            } else {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        // Each sound type needs its own flag; when system settings cannot be
                        // written the user is first sent to the settings screen, and otherwise the
                        // storage permission step runs.
                        if (canSetRingtone) {
                            if (canWriteSystemSettings()) {
                                setRingtoneWithPermission(1, itemId);
                            } else {
                                setRingtoneWithWriteSettings(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (canSetNotification) {
                            if (canWriteSystemSettings()) {
                                setRingtoneWithPermission(2, itemId);
                            } else {
                                setRingtoneWithWriteSettings(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSystemSettings()) {
                                setRingtoneWithPermission(3, itemId);
                            } else {
                                setRingtoneWithWriteSettings(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int errorMessageId;
                            if (playlist != null) {
                                final AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String listeningTo = describeTrack(track);
                                    // An empty description falls back to the listening_to text
                                    // built from the app name.
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, themeColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                } else {
                                    errorMessageId = R.string.error_could_not_get_selected_item;
                                    final Toast toast = Toast.makeText(this, errorMessageId,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } else {
                                errorMessageId = R.string.error_no_playlist;
                                final Toast toast = Toast.makeText(this, errorMessageId,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Download and play, for remote non-live items only. A fresh request code per
                    // call keeps the PendingIntents for different tracks from replacing each
                    // other.
                    case 11: {
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final PendingIntent playPendingIntent = getPlayPendingIntent(
                                        this, playlist, itemId, track.title, requestCode);
                                if (playPendingIntent != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY and the play
                                    // PendingIntent starts the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(
                                                track.uri, false, true, playPendingIntent);
                                    } else {
                                        final Intent startIntent = new Intent(
                                                "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        startIntent.putExtra(
                                                "com.solneria.paraninewsongs.extra.FROM_URI", track.uri);
                                        startIntent.putExtra(
                                                "com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                        startIntent.putExtra(
                                                "com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(startIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast30737");
                                } else {
                                    final Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                        break;
                    }
                    // Plain download, for remote non-live items, with autoplay off on both the
                    // bound and the intent path.
                    case 12:
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                            "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(track.uri, false);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    // Stream and play both just play the track; playTrackAt adds the seek offset
                    // from the cache.
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast30737");
                        break;
                    // Pause and stop act only when this row is the service's current track on this
                    // playlist; the service is marked active before the command is sent.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            final Intent startIntent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(startIntent);
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            final Intent startIntent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(startIntent);
                        }
                        break;
                    // For the current track the service seeks to 0 and its cached progress is
                    // reset; any other track only gets its cached progress reset. The list then
                    // redraws to show it.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean isListDirty = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            playlist.getUri(itemId), 0);
                                }
                                isListDirty = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getUri(itemId), 0);
                                isListDirty = true;
                            }
                            if (isListDirty) {
                                final RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the downloaded file, through the bound service or a DELETE intent
                    // that starts it.
                    case 19:
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                            "com.solneria.paraninewsongs.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.solneria.paraninewsongs.extra.FROM_URI", track.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteFile(track.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            // Every known group consumes the selection, including groups whose conditions failed
            // and did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the activity, sets up the list and loads or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30737_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor starts at -1 on each new instance, so this lookup runs on every creation.
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info fields and the refresh flags so the dialogs and the spinner come
        // back after rotation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            // A saved pendingTrack means info was still loading, which counts as restoring, so the
            // playlist load below uses a max age of 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            // A saved autoPlay request that was not yet used survives recreation.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for. A recreated screen keeps its own request instead.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Playing the first track on load is turned off for every creation.
        playFirstOnLoad = false;

        // When the manager is not already loading, an expandable playlist is loaded from its json
        // file; otherwise it is built at once from the four resource arrays.
        if (!Podcast30737_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30737_track_types,
                    R.array.Podcast30737_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms (24 hours) normally, and 0 while the track info dialog is
                // being restored, which forces a reload of the file.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously with the same path, modes and item class
                // that expandPlaylist uses.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30737/podcast_playlist_20";
                final Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Podcast30737_track_files,
                        R.array.Podcast30737_track_titles,
                        R.array.Podcast30737_track_descriptions,
                        R.array.Podcast30737_track_types);
                tracks.expandMode = Playlist.ExpandMode.MANUAL;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "com.solneria.paraninewsongs.Podcast30737_Episode";
                playlist = tracks.build();
                setupRecyclerAdapter();
            }
        } else {
            // The playlist is loading or expanding; the receivers will pick it up.
            if (savedInstanceState == null) {
                // A fresh start while the manager is busy still works out expandability; a
                // recreated activity keeps its restored flags.
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast30737_track_types,
                            R.array.Podcast30737_track_files);
            }
            // An expansion already in progress restarts the spinner, or marks it pending until the
            // menu exists.
            if (Podcast30737_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation into displayRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called to create dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog, filled in by onPrepareDialog; dialog 3 is the
        // progress dialog, whose fetch also starts in onPrepareDialog.
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // logView is kept so onPrepareDialog and onSaveInstanceState can find the dialog's
                // child views.
                logView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(logView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // OK and cancel both clear the showing flag, so the dialog is not
                                // restored after the next rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running info task, clears the pending track and removes the
                // dialog, so a later request builds it again.
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (loadTask != null) {
                                    loadTask.cancel(true);
                                    loadTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progress;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu and adjusts the share and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is pinned to the toolbar with an icon only when shareMenuVisible is true;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item only when a refresh action exists; otherwise the
        // item is removed and the reference is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed begins animating now.
            if (refreshAnimating) {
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
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the track info task and drops the service reference.
     */
    @Override
    public void onDestroy() {
        // The info task is cancelled with interruption allowed, and its reference is dropped.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingTrack = null;

        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            // Opens the episode screen for the service's current track only when the service plays
            // this playlist and an index is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                boolean isServicePlaylist = false;
                int index = -1;
                if (playlist != null && audioService != null) {
                    isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }
                if (isServicePlaylist && index != -1) {
                    final Intent intent = new Intent(this, Podcast30737_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast30737_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                } else {
                    final Toast toast = Toast.makeText(
                            this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String sharedText = "";
                // With an active service the text is its now-playing text, unless that equals the
                // no_track string, followed by the current item's uri; otherwise the playlist's
                // current item is described.
                if (audioService != null && audioService.isActive()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += current.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        sharedText = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Nothing to describe falls back to a listening_to text built from the app name.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);

                handled = true;
                break;
            }

            // The scroll position is saved before re-expanding, so the rebuilt list can return to
            // the same row.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast30737");
                handled = true;
                break;
            }

            // The repeat and shuffle items act only with a loaded playlist; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, null);
                    handled = true;
                }
                break;
            }

            // The toolbar stop is handled even with no service bound.
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list state when the activity goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the screen goes to the background.
        saveListState();
        // Reset here; onRetainCustomNonConfigurationInstance sets it back to true for a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Prepare the Dialog just before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, metadata, description) shows its heading, divider and
        // text only when its field is non-empty, and otherwise hides all three with GONE.
        if (id == 2) {
            if (showingTrackInfo && logView != null) {
                final TextView titleText = (TextView) logView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null &&
                                      trackInfoTitle.length() > 0 ?
                                      trackInfoTitle :
                                      getString(R.string.track_has_no_title));
                }

                // Artist
                final View artistHeading = logView.findViewById(R.id.artist_heading);
                final View artistLine = logView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) logView.findViewById(R.id.artist_text);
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
                final View albumHeading = logView.findViewById(R.id.album_heading);
                final View albumLine = logView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) logView.findViewById(R.id.album_text);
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
                final View yearHeading = logView.findViewById(R.id.year_heading);
                final View yearLine = logView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) logView.findViewById(R.id.year_text);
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

                // ShoutCast Metadata
                final View metadataHeading = logView.findViewById(R.id.shoutcast_heading);
                final View metadataLine = logView.findViewById(R.id.shoutcast_line);
                final TextView metadataText = (TextView) logView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.VISIBLE);
                    }
                    if (metadataLine != null) {
                        metadataLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataText != null) {
                        metadataText.setText(trackInfoShoutcast);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.GONE);
                    }
                    if (metadataLine != null) {
                        metadataLine.setVisibility(View.GONE);
                    }
                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }
                }

                // Description
                final View descHeading = logView.findViewById(R.id.description_heading);
                final View descLine = logView.findViewById(R.id.description_line);
                final TextView descText = (TextView) logView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the restored offset
                        // can take effect.
                        final ScrollView scrollView = (ScrollView) logView.findViewById(
                                            R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info fetch for pendingTrack each time it is prepared.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams are queried for metadata unless the same uri failed before; a
                // known-bad uri goes straight to an empty result.
                if (track.type.isLiveStream()) {
                    if (differsFromLastBad(track.uri)) {
                        pendingTrack = track;
                        final Downloader.DownloadListener callback = new Downloader.
                                DownloadListener() {
                            @Override
                            public final void onResult(final DownloadResult result) {
                                showTrackInfo(track, result);
                            }

                            @Override
                            public final void onStatus(final String badHtml, final int code) {
                                // Only codes -3 and -1 keep the returned HTML, as Podcast30737$15
                                // does; the failure is then told by Podcast30737ErrorRunnable.
                                if (code == -3 || code == -1)
                                    lastBadHtml = badHtml;
                                // The error runnable runs after every status callback, whichever
                                // code arrives.
                                new Podcast30737ErrorRunnable(Podcast30737.this).run();
                            }
                        };
                        // The task is stored in loadTask so that cancelling the dialog or
                        // destroying the activity can cancel it.
                        final Downloader downloader = new Downloader(callback);
                        loadTask = downloader;
                        downloader.execute(new String[] { track.uri });
                        return;
                    }
                    showTrackInfo(track, DownloadResult.empty());
                    return;
                }
                // Other tracks go through the file info tasks: assets are opened from the app's
                // assets, and any other uri is passed as a string.
                pendingTrack = track;
                final StreamInfoTask.Listener callback = new StreamInfoTask.
                        Listener() {
                    @Override
                    public final void onFileInfoLoaded(final DownloadResult result) {
                        showTrackInfo(track, result);
                    }

                    @Override
                    public final void onFileInfoLoadError(final IOException e) {
                        showTrackInfo(track, DownloadResult.empty());
                    }
                };
                if (track.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    loadTask = assetTask;
                    try {
                        String path;
                        final String fromUri = track.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // A set folder prefixes the asset name. Example: folder "pod" and uri
                        // "a.mp3" give "pod/a.mp3"; a null or empty folder uses the uri alone.
                        if (folder == null || "".equals(folder)) {
                            path = fromUri;
                        } else {
                            path = folder + "/" + fromUri;
                        }
                        final AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[] { fd });
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        loadTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(track,
                                                    DownloadResult.empty());
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }
                final StreamInfoTask streamTask = new StreamInfoTask(callback);
                loadTask = streamTask;
                streamTask.execute(new String[] { track.uri });
                return;
            }
            // With no pending track the progress dialog is simply removed.
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        }
                );
            }
        }
    }

    /**
     * Shows the "go to current track" item only while the service plays this playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackItem != null) {
            boolean isServicePlaylist = false;
            int index = -1;
            if (playlist != null && audioService != null) {
                isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            }
            gotoTrackItem.setVisible(isServicePlaylist && index != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setRingtoneWithPermission; a denied or
        // empty result sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, including codes passed on to the base
        // class.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reloads or re-expands an expandable playlist when returning to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: status EXPANDED runs the expansion again, and
        // SAVED reloads the file when it is older than 24 hours.
        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Podcast30737_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Retain state for screen rotation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change, not a final exit, is under way.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves activity state to bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingTrack is saved only while info is loading, so onCreate can tell that the fetch
        // needs restarting.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate uses 0.
        if (showingTrackInfo) {
            if (logView != null) {
                final View scrollView = logView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_KEY, refreshAnimating);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        // Saved so that a recreated screen keeps an unused autoPlay request instead of reading the
        // launch intent again.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Connects to the audio and cache services and registers the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the default play mode from the podcast preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag prevents a second bind before the connection callback has run.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The audio service is only bound here, not started; playTrackAt and the play commands
            // start it.
            final Intent startIntent = new Intent(
                    "com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is both started and bound, with BIND_IMPORTANT added to the flags.
            final Intent startIntent = new Intent(
                    "com.solneria.paraninewsongs.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30737_cache.dat");
        }

        // Each receiver is registered only when absent, and onStop unregisters it and sets it to
        // null, so registration and unregistration stay paired.
        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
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

        // Audio service broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone service results: success and error.
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Saves the playlist, unbinds the services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Podcast30737_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled because it reads the service fields that are cleared below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Matching the bound or binding state with one unbind keeps each bind call from onStart
        // paired with exactly one unbind.
        if (serviceBound || serviceBinding) {
            // Unbinding when bound or binding keeps the call matched with the bind in onStart.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops its cache source before the cache service is unbound.
        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // Cache state is saved while the service reference is still set, before it is cleared
        // below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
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

        // The views are dropped, so they are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        // Stops any spinner; a refresh still running restarts it from the saved flag only after
        // recreation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no color was found, so toolbarColor keeps its previous value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout supplies the recycler, track_title, time_current and
        // contentAdLayout views looked up in this class.
        setContentView(R.layout.audio_main);
    }

    /**
     * Ringtone receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Playlist manager receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The handling of loaded and expanded playlists differs only in that a loaded playlist
            // is saved straight back and an expansion stops the spinner.
            if ("com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when a service is bound and it
                // either has no playlist or its playlist is the same as the old one.
                final boolean isServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat mode and the current shuffle mode are read before the
                // replacement, so the new playlist keeps the user's modes.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist newPlaylist = Podcast30737_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter update, so the list shows the index carried
                    // over from the service.
                    syncPlaylistWithService(playlist);
                    setupRecyclerAdapter();
                    // A freshly loaded playlist is written back to the file right away.
                    savePlaylistFile();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No playlist file yet; expand it from the resources.
                expandPlaylist();
            } else if ("com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean isServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist newPlaylist = Podcast30737_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupRecyclerAdapter();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Expansion started the spinner; it stops here whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if (!"com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.solneria.paraninewsongs.Podcast30737.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts read the status; a SAVED broadcast does nothing.
                final String statusName = intent.getStringExtra(
                        "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Main audio cache receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Any cache status change redraws every row.
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                // The deletion toast appears only for uris that belong to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    final Toast toast = Toast.makeText(
                            Podcast30737.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                // A load of either the shared cache file or this activity's cache file starts a
                // new sync and redraws the list.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30737_cache.dat"))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors show their message as a long toast, unless the message is empty.
                final String errorMessage = intent.getStringExtra(
                        "com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Toast toast = Toast.makeText(Podcast30737.this, errorMessage,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Main audio service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every audio broadcast is ignored unless the service is playing this playlist.
            if (!isServiceOnThisPlaylist()) {
                return;
            }
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text only while a seek bar is
                // attached.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            } else if (!"com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                // Errors replace the track title text and are kept for saving.
                final String msg = intent.getStringExtra(
                        "com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /** Syncs the cache state of the playlist items with the files and the player. */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(final Object[] inputParams) {
            // The outer field is read once into a local, so the whole run works on one service
            // reference even if onStop clears the field meanwhile.
            final AudioCacheService audioCacheService = Podcast30737.this.audioCacheService;
            boolean setCacheItem = false;
            if (playlist != null && audioCacheService != null) {
                // keepDownloads depends on external storage being available; autoDownload decides
                // whether queued items start downloading.
                final boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
                final boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so isSameAs matches no row.
                    final boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentAudioItem = isServicePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int len = playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.isItemCached(uri)) {
                                final CacheItem item = audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    // Unpin unless downloads are kept and the file still exists.
                                    if (!(keepDownloads && cachedFileExists(audioCacheService, item.fileName))) {
                                        audioCacheService.setItemPinned(uri, false);
                                        setCacheItem = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && cachedFileExists(audioCacheService, item.fileName)) {
                                        audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    setCacheItem = true;
                                }

                                final CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when downloads are allowed,
                                // and only for remote non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        // Start the queued download.
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    setCacheItem = true;
                                }
                            }

                            // Restore the state of the item the service is on.
                            if (isServicePlaylist && isCurrentItem) {
                                final CacheItem.CacheState serviceState;
                                // The current row takes STREAMING, PLAYING or PAUSED from the
                                // service; a service that is neither playing nor paused leaves the
                                // row as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        serviceState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        serviceState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    serviceState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, serviceState);
                                setCacheItem = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and downloaded states are reconciled.
                    final int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (audioCacheService.isItemCached(uri)) {
                                final CacheItem item = audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if (keepDownloads && cachedFileExists(audioCacheService, item.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && cachedFileExists(audioCacheService, item.fileName)) {
                                        audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any cached item that reaches this line counts as changed, which
                                // triggers a redraw.
                                setCacheItem = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cacheService = audioCacheService;
            }
            // The Boolean tells onPostExecute whether any cache item changed.
            return setCacheItem;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean setCacheItem = (Boolean) result;
            // The list redraws only when something changed, the task was not cancelled and the
            // list view still exists.
            if (!isCancelled() && setCacheItem && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
