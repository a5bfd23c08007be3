/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloading and ringtone
 * setting for them through bound and started services. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers. onStop saves, unbinds and
 * unregisters them, so the service fields are normally non-null only between those two calls. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved by
 * Podcast30630_PlaylistManager, which hands its result back through a static current playlist plus
 * a broadcast that PlaylistManagerReceiver copies into the shared playlist field. CacheStatusTask
 * reconciles per-episode cache state in the background, and dialog 3 fetches track details that
 * dialog 2 then displays.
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
 * The activity listens to its own transport buttons through onClick, and to the list adapter for
 * row taps and context menus. The adapter is built in refreshAdapter with this instance passed as
 * both of its listeners.
 */
public class Podcast30630 extends AndromoActivity implements
        View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

    /**
     * Static and false unless set elsewhere. populateContextMenu offers the two download entries
     * only when it is true; the stream, cancel, pause, stop, rewind and delete entries do not
     * depend on it.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent activity is reachable
     * under the "material" theme name.
     */
    private static AndromoActivity.ActivityThemeChecker reachabilityChecker = new AndromoActivity.ActivityThemeChecker();
    // Interface to the audio service
    private AudioService audioService = null;
    // whether audioService is bound
    private boolean audioBound = false;
    /**
     * Set before bindService is called, so a second onStart that runs before onServiceConnected
     * arrives does not bind again. onStop unbinds when either this or audioBound is set, then
     * clears both.
     */
    private boolean audioBindRequested = false;
    /**
     * Assigned in cacheConnection and set back to null only in onStop after unbinding.
     * CacheStatusTask copies it into a local variable on its background thread, so a later change
     * here does not affect a loop already running.
     */
    private AudioCacheService audioCacheService = null;
    /**
     * The four receivers below are created and registered in onStart only when their field is
     * null, and are unregistered and nulled in onStop. The null check keeps a receiver from being
     * registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recent task, so onStop and startCacheStatusTask can cancel it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * -1 means not fetched yet. onCreate fills it from AppUtils.getThemeColor, and share texts
     * pass it to AppUtils.getAppName as their fallback.
     */
    int themeColor = -1;
    /**
     * Written by onToolbarSwatchReady only when the swatch supplies a title color other than -1.
     */
    private int toolbarColor;
    /**
     * A ringtone request waiting for a permission. It holds the request code 1, 2 or 3, or -1 for
     * none, and is cleared after every grant, denial or cancel so a stale request is not replayed.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode. onRequestPermissionsResult and
     * onActivityResult read it once the user answers.
     */
    private int pendingTrack = -1;
    /**
     * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read by
     * onSaveInstanceState to keep the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so repeated shuffle or repeat taps replace the visible message
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    private int initialFlagsA = -536870913;
    private int initialFlagsB = -536870913;
    /**
     * Same bind bookkeeping as audioBound and audioBindRequested, applied to the cache service
     * connection.
     */
    private boolean audioCacheBound = false;
    private boolean audioCacheBindRequested = false;
    /**
     * The ringtone, notification and alarm flags gate context menu groups 1, 2 and 3 in
     * onContextItemSelected. Each is false unless set elsewhere.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the per-episode share entry (group 4) in the context menu and its handling.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper. Task callbacks use it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. refreshAdapter or onServiceConnected consume it and reset it to -1, so
     * autoplay happens at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's playlist and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service instance. A null result is tolerated by the checks that follow.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();
            audioBound = true;
            isSeekBarEnabled();
            // Three cases arise. A service with no list receives ours. A service holding the same
            // playlist has its instance adopted here, so the rows show its current index and
            // state. A service playing some other list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist legacyPlaylist = audioService.getPlaylist();
                if (legacyPlaylist == null || legacyPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                } else if (playlist.isSamePlaylist(legacyPlaylist)) {
                    // From here on the activity and the service share one Playlist object, so
                    // index changes made by the service show up in the list without copying.
                    playlist = legacyPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                    isCacheEnabled();
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(legacyPlaylist);
                    }
                }
                isCacheEnabled();
                // Rerun the cache reconciliation now that audioService is available, because only
                // then can the task mark the current episode as playing, streaming or paused.
                startCacheStatusTask();
                // An explicit track takes precedence over autoPlayFirst, and both are cleared so
                // autoplay runs once. Unlike refreshAdapter, this path plays without checking
                // whether the service is already busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so goto_current_track can appear now that the
            // service's current index can be checked.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the cache at its data file and hands
     * the service to the adapter as the per-row cache source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference.get();
            audioCacheBound = true;
            // Selects the shared cache file and merges the per-activity cache file into it.
            // onStart repeats this pair when the service is already bound, so both paths leave the
            // cache in the same state.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService
                    .mergeAndDeleteCache("Podcast30630_cache.dat");
            isCacheEnabled();
            // The service is flagged active only when it is playing this very playlist, so another
            // list's playback is not affected.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            // The cache state is reconciled again now that the cache is available. The task
            // returns without changes while audioCacheService is null.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // The adapter's source is cleared so rows stop reading a disconnected cache. The
            // audioCacheService field itself is cleared only in onStop.
            cacheSource = null;
            isCacheEnabled();
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible, and does nothing while
     * the view has not been found. blinkVisible carries the phase from one run to the next.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's playback position into the seek bar and time label. A position of -1
     * shows "0:00". The runnable reposts itself every 1000 ms while the service reports playing,
     * and stops rescheduling once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String currentTimeStr = formatTime(seekPosition);
                    setCurrentTimeText(currentTimeStr);
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }
            isSeekBarEnabled();
        }
    };
    private boolean blinkVisible = false;

    /**
     * The request code must differ between calls: PendingIntents that share a request code and an
     * intent-equal Intent are merged, and extras such as the track index do not count toward that
     * equality. Case 11 in onContextItemSelected passes a fresh RequestCodes.next() value for that
     * reason.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackNum, String trackName, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackNum, trackName), 0);
    }

    /**
     * Builds a PLAY command for AudioService that carries the track index, player type 2, the
     * playlist id when one is known, the playlist manager's action prefix and a non-empty title.
     * It also nests a PendingIntent that loads the saved playlist JSON through the playlist
     * manager. Each call takes a new request code for that nested intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackNum, String trackName) {
        Intent serviceIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);
        serviceIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackNum);
        serviceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            serviceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast30630_PlaylistManager.getActionPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            serviceIntent.putExtra("com.solneria.paraninewsongs.extra.TITLE", trackName);
        }
        Intent loadIntent = Podcast30630_PlaylistManager.createLoadIntent(context, "Podcast30630_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        serviceIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return serviceIntent;
    }

    /**
     * Builds the share text for an episode: the title, then album, artist and formatted date in
     * parentheses, then the URI. For example, title "Ep1", album "Show", artist "Host" and no date
     * give "Ep1 (Show, Host) " followed by the URI. Without a title only the URI is used, and a
     * null item gives "". The description is then always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description;
        String titleAlbumArtistAndYear;
        if ((item != null) && ((item.title != null) && (item.title.length() > 0))) {
            titleAlbumArtistAndYear = item.title;
            String album = item.album;
            String artist = item.artist;
            String date = item.date;
            boolean hasAlbum;
            if ((album != null) && (album.length() > 0)) {
                hasAlbum = true;
            } else {
                hasAlbum = false;
            }
            boolean hasArtist;
            if ((artist != null) && (artist.length() > 0)) {
                hasArtist = true;
            } else {
                hasArtist = false;
            }
            boolean hasDate;
            if ((date != null) && (date.length() > 0)) {
                hasDate = true;
            } else {
                hasDate = false;
            }
            // The parentheses are added only when at least one of album, artist or date is
            // present. The joining commas appear only between parts that exist, so an item with
            // just a date gets "Title (date)".
            if (hasAlbum || hasArtist || hasDate) {
                titleAlbumArtistAndYear += " (";
                if (hasAlbum) {
                    titleAlbumArtistAndYear = titleAlbumArtistAndYear + album;
                    if (hasArtist) {
                        titleAlbumArtistAndYear =
                                titleAlbumArtistAndYear + ", " + artist;
                    }
                    if (hasDate) {
                        // DateParser turns the stored date text into a Date, and DateUtils formats
                        // it as an abbreviated date in the device locale, with no time shown.
                        Date parsedDate = DateParser.parse(date);
                        titleAlbumArtistAndYear =
                                titleAlbumArtistAndYear + ", "
                                        + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    titleAlbumArtistAndYear += artist;
                    if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        titleAlbumArtistAndYear =
                                titleAlbumArtistAndYear + ", "
                                        + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    Date parsedDate = DateParser.parse(date);
                    titleAlbumArtistAndYear =
                            titleAlbumArtistAndYear +
                                    DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                titleAlbumArtistAndYear += ")";
            }
            // The title is non-empty here, so a single space always separates the metadata from
            // the URI.
            if (titleAlbumArtistAndYear.length() > 0) {
                titleAlbumArtistAndYear += " ";
            }

            description = titleAlbumArtistAndYear + item.uri;
        } else if ((item != null) &&
                ((item.uri != null) && (item.uri.length() > 0))) {
            description = item.uri;
        } else {
            description = "";
        }
        // The variable is reused for the final localized result; callers receive the listening_to
        // text, not the bare description.
        titleAlbumArtistAndYear = getString(R.string.listening_to, description);
        return titleAlbumArtistAndYear;
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE before calling setRingtone. If the
     * permission is missing, it either shows a rationale or asks directly, and
     * onRequestPermissionsResult finishes the job using pendingTrack. If the permission is already
     * granted, it maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and clears the
     * pending state.
     */
    private void setRingtoneWhenPermitted(int requestCode, int trackNum) {
        pendingRequestCode = requestCode;
        pendingTrack = trackNum;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRationale) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionRationale(permissionRequest, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog answer arrives later, so the request code is read
                                // back from the field rather than the method parameter.
                                // onRequestPermissionsResult receives that code.
                                ActivityCompat.requestPermissions(Podcast30630.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request code 3 maps to ringtone type 4, which ringtoneTypeLabel names the alarm
            // sound; codes 1 and 2 pass through unchanged. Any other code does nothing and simply
            // clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtone(trackNum, 1);
                    break;
                case 2:
                    setRingtone(trackNum, 2);
                    break;
                case 3:
                    setRingtone(trackNum, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, accepting it only if it
     * is younger than maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED broadcast,
     * or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver rebuild the list with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.action.LOAD", null, this, Podcast30630_PlaylistManager.class);
        serviceIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30630_playlist.json");
        serviceIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Completion path for the live-stream lookup. It drops the task references at once, then on
     * the main thread replaces progress dialog 3 with info dialog 2 filled from the result. The
     * scroll offset is reset to 0 so a new lookup starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog rather than just hiding
                    // it, so the next showDialog(3) recreates it and onPrepareDialog starts a new
                    // lookup.
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Changes only the in-memory playlist's mode. Unlike setRepeatMode, it neither informs the
     * service nor stores the mode in preferences. Without a playlist nothing changes and no toast
     * appears. A null or empty message, as sent from the options menu, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist == null) {
            return;
        }
        playlist.shuffleMode = newShuffleMode;
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(toastMessage);
            this.toast.show();
        }
    }

    /**
     * Applies the mode to the service and the playlist if present, then stores its enum name under
     * "REPEAT_MODE" so getDefaultRepeatMode restores it for later loaded playlists. commit writes
     * the preference synchronously before any toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toastMessage);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Fills the fields shown by dialog 2. For a real stream result, the title becomes the episode
     * title and the song title separated by two line separators, for example "Radio", blank line,
     * "Song A". A five-line status block lists online state, listeners, peak, maximum and bitrate.
     * Otherwise the title is the episode title and the status block is empty. Artist, album and
     * year are always cleared, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        if ((result != null) &&
                (result != DownloadResult.empty())) {
            String newLine = System.getProperty("line.separator");
            String infoTitle = "";
            if (result.getSongTitle().length() > 0) {
                infoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            trackInfoTitle = infoTitle;
            // A nonzero status selects the online text; zero selects offline.
            String status = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String curListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
            String shoutcast = status + newLine +
                    curListeners + newLine +
                    peakListeners + newLine +
                    maxListeners + newLine +
                    bitRate;
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        String description = item.description;
        trackInfoDescription = description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument. Dismissing
     * with back or outside the dialog goes to cancelListener instead, so callers clear their
     * pending request in both places.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog =
                dialogBuilder
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        alertDialog.show();
    }

    // Always off in this build
    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * False without a cache service or with an empty location. CacheStatusTask passes its own
     * copy of the service and then treats the download as missing.
     */
    private boolean isCachedOnDisk(AudioCacheService audioCacheService, String location) {
        boolean cachedOnDisk = false;
        if (audioCacheService != null && location != null
                && location.length() > 0) {
            String path = audioCacheService.getFilePath(location);
            File cacheFile = new File(path);
            cachedOnDisk = cacheFile.exists();
        }
        return cachedOnDisk;
    }

    /**
     * Returns false for null and for the URI stored in lastBadHtml, which is the stream whose
     * status page last failed to load. onPrepareDialog uses a false result to skip another
     * download attempt for that stream.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        boolean isNew = !(html.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Converts a service position into display text; the time unit is whatever AudioService
     * reports and TimeFormatter expects.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatDuration(position);
    }

    /**
     * Used on API levels where changing ringtones requires the write-settings grant. After the
     * rationale, OK opens the system screen for this package with request code 50.
     * onActivityResult then checks the grant again and resumes setRingtoneWhenPermitted with the
     * stored request and track. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackNum) {
        pendingRequestCode = requestCode;
        pendingTrack = trackNum;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionRationale(permissionRequest, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service's position.
     * If the service's list differs from this screen's list but is the same playlist as
     * newPlaylist, the current index is carried over. The index comes from the service list when
     * it points at the service's current item, and otherwise from a lookup of that item by object
     * and then by URI. The playback state is copied in every case. A service playing an unrelated
     * list returns early and is left alone.
     */
    private void syncWithAudioService(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.prepare();
                    boolean comparesToCurrent = serviceList.matches((Object) playlist);
                    if (!comparesToCurrent) {
                        if (!serviceList.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int trackIndex = serviceList.getCurrentIndex();
                        // Example: if the service list's current index is -1, or its item there
                        // differs from what the service is actually playing, the playing item is
                        // searched in newPlaylist instead; finding it at index 2 makes 2 the new
                        // current index.
                        if (trackIndex == -1
                                || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = newPlaylist.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // An index of -1, or one outside newPlaylist, leaves newPlaylist's own
                        // current index unchanged.
                        if (newPlaylist.isValidIndex(trackIndex)) {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    newPlaylist.state = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, and looks the title view
     * up lazily. playTrack and onStop null the view so it is found again after the layout changes.
     */
    private void setTitleText(String newText) {
        statusText = newText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newText);
        }
    }

    // Always off in this build
    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    /**
     * Starts the episode at this position through the bound service. It sets the playlist index,
     * hands the playlist to the service, marks the service active and sends its PLAY action with
     * the track index. Nothing plays when the adapter has no item there or audioService is null,
     * although the playlist index is still moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    // The cache service keeps a per-URI progress value, which the rewind entry
                    // resets to 0 through setItemProgress. Any value of 0 or more is passed as the
                    // point to seek to, so a partly heard episode resumes where it stopped.
                    int cachedSize = audioCacheService.getCachedSize(item.uri);
                    if (cachedSize >= 0) {
                        intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", cachedSize);
                    }
                }
                startService(intent);
                titleView = null;
                // The play intent doubles as the bind intent when the activity is not yet bound,
                // and audioBindRequested keeps onStart from binding a second time.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, 1);
                }
            }
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream and, for ringtones only, that the device
     * has telephony. Each failure shows a long toast and stops. On success SetRingtoneService
     * receives the item, the playlist folder and the type; its outcome is broadcast back.
     */
    private void setRingtone(int trackNum, int ringtoneType) {
        if (!isStorageMounted()) {
            String typeStr = ringtoneTypeLabel(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            String errorMessage = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackNum)) {
            selectedItem = playlist.getItem(trackNum);
        }
        if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
                String typeStr = ringtoneTypeLabel(ringtoneType);
                String errorMessage = getString(R.string.unable_to_set_live_stream, typeStr);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony()) {
                // Only type 1, the ringtone, needs a phone radio. Notification and alarm sounds
                // are still allowed on devices without telephony.
                if (ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
            serviceIntent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
        } else {
            String errorMessage = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    // Always on in this build
    private static boolean isCacheEnabled() {
        return true;
    }

    // setRepeatMode keeps the chosen mode in this preference; OFF until one is chosen.
    private Playlist.RepeatMode getDefaultRepeatMode() {
        // A stored name that matches no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Accepts only ringtone types 1, 2 and 4 and returns the localized name used in error toasts.
     * Any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int typeResourceId;
        switch (ringtoneType) {
            case 1:
                typeResourceId = R.string.ringtone;
                break;
            case 2:
                typeResourceId = R.string.notification_sound;
                break;
            case 4:
                typeResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeResourceId);
    }

    // Always off in this build
    private static boolean isHeaderEnabled() {
        return false;
    }

    /**
     * Lower-casing "Podcast" and appending "_event" gives "podcast_event".
     */
    private static String getEventName() {
        String prefix = "Podcast";
        String suffix = "_event";
        return prefix.toLowerCase() + suffix;
    }

    /**
     * Rebuilds the playlist from its source through the playlist manager service. The default list
     * is stored in the manager's static slot before the EXPAND intent is sent, because the service
     * reads it from there. The intent carries the resource array ids, the JSON filename and the
     * flag asking the manager to save after expanding. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30630_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast30630/podcast_playlist_5";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.solneria.paraninewsongs.Podcast30630_Episode";
        Playlist defaultPlaylist = builder.build();
        Podcast30630_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30630_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30630_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30630_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30630_track_types);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30630_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, passing this activity as both of its listeners, and
     * otherwise swaps in the current playlist and cache. The saved scroll row is restored
     * afterwards. A pending autoplay runs only when the service is stopped, or is paused on a
     * different playlist, so ongoing playback is not interrupted. autoPlayTrack is cleared even
     * when it is skipped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30630);
            recyclerView.setAdapter(adapter);
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No autoplay is pending, so autoPlayFirst is already false and needs no reset.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Precedence is the playlist's own mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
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
     * Reads back the "listIndex" row that savePlaybackState stores in this activity's private
     * preferences, defaulting to the top row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Finds the time_current view lazily on first use and skips the update while the layout has no
     * such view.
     */
    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's state name and current
     * index. It is called from onPause and before a manual refresh, so restoreScrollPosition can
     * return to the same row afterwards. Without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is completely visible, such as with an empty list or a row
            // taller than the screen, and 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String stateName = playlist.state.name();
                        editor.putString("playerState", stateName);
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     * The previous and next buttons use it to decide between commanding the service and moving the
     * index locally, and AudioServiceReceiver uses it to ignore other lists.
     */
    private boolean isPlaylistPlaying() {
        boolean playlistPlaying = false;
        if (audioService != null && playlist != null) {
            playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playlistPlaying;
    }

    /**
     * Before API 23 (M) no separate grant exists, so the answer is always true. From M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A new task runs on each call after the previous one is cancelled, and the field keeps only
     * the latest so onStop can cancel it.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise only PHONE_TYPE_NONE means
     * the device has no phone radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true;
        } else {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }
        return hasTelephony;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Before that the request is stored in
     * startProgressWhenReady, and onCreateOptionsMenu expands the item once it has found it.
     */
    private void showRefreshProgress() {
        boolean canStartProgresWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat
                    .expandActionView(refreshItem);
        } else {
            canStartProgresWhenReady = true;
        }
        startProgressWhenReady = canStartProgresWhenReady;
    }

    /**
     * Collapses the spinner when the item exists and cancels any deferred request, so a later menu
     * rebuild does not show it again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat
                    .collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is placed in the manager's static slot before SAVE is sent, because the service
     * reads it from there. The reply is a PLAYLIST_SAVED broadcast, which the receiver does not
     * act on.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.action.SAVE", null, this, Podcast30630_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30630_playlist.json");
        Podcast30630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Negative positions are ignored. The episode screen gets the index through the intent and the
     * playlist through the manager's static slot, and CLEAR_TOP reuses an existing copy of that
     * screen. The launch is wrapped in AdLoadAction and goes through AdManager.showInterstitial.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30630_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30630_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoadAction action = new AdLoadAction(this, intent);
        AdManager.showInterstitial(this, action);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            // This branch covers remote episodes with no cache entry yet; local files and cached
            // episodes fall to the else branch further down.
            if (item != null && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.hasCacheEntry(item.uri)) {
                if (downloadsEnabled) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getItemStatus(item.uri);
                        // Download is offered unless the episode is already queued, downloading,
                        // downloaded or playing. Download-and-play is also withheld while it is
                        // streaming, leaving a plain download.
                        if (status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        }
                    }
                    if (canDownload) {
                        if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(
                                    11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(
                                12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getItemStatus(item.uri);
                    if (status == CacheItem.CacheState.DOWNLOADING) {
                        isDownloading = true;
                    }
                }
                if (isDownloading) {
                    menu.add(
                            13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getItemStatus(item.uri);
                    // Streaming is offered only when the episode is not already streaming,
                    // downloading, downloaded or playing.
                    if (status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    menu.add(
                            14, position, 0,
                            R.string.audio_context_menu_stream);
                }
                // For uncached episodes the pause, stop and rewind choices follow the service's
                // live state. The else branch below reads the playlist's stored state instead.
                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (isCurrentTrack
                        && audioService.isPlaying()) {
                    menu.add(
                            16, position, 0,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                            17, position, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null
                            && audioService.getPosition() > 0) {
                        menu.add(18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    String location = item.uri;
                    int cachedPosition = audioCacheService
                            .getCachedSize(location);
                    if (cachedPosition > 0) {
                        menu.add(18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Example: the current episode is paused, so its state is not Playing. The menu
                // then offers play and stop, and rewind too when the service position is above 0,
                // but not pause. Any other episode gets play, plus rewind if it has stored
                // progress.
                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                AudioService.PlaybackState state = playlist.state;
                if (!isCurrentTrack
                        || state != AudioService.PlaybackState.Playing) {
                    menu.add(
                            15, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(
                                16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(
                                17, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null
                            && audioService.getPosition() > 0) {
                        menu.add(18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (item != null) {
                    String location = item.uri;
                    int cachedPosition = audioCacheService
                            .getCachedSize(location);
                    if (cachedPosition > 0) {
                        menu.add(18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for episodes with a cache entry; remote ones without an
                // entry took the first branch.
                if (item != null && audioCacheService.hasCacheEntry(item.uri)) {
                    menu.add(
                            19, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(
                    4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast30630_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Podcast";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent chain comes from the activity_000_classes string array resource.
        String[] parentClasses =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean activity = false;
        return activity;
    }

    /**
     * Delegates to the shared static checker using the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        boolean isReachable = reachabilityChecker.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now exists and a request is pending, the ringtone flow resumes; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    setRingtoneWhenPermitted(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop need a bound service. Previous and next
     * command the service when it holds this playlist, and otherwise only move the playlist's own
     * index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent = null;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is told to start at index 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast30630");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
            // or null mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    String messageText = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, messageText);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    messageText = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, messageText);
                    break;
                case OFF:
                default:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    messageText = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, messageText);
                    break;
            }
            return;
        }
    }

    /**
     * Decodes entries built by populateContextMenu, where the item id is the row position and the
     * group id the action. Id -1 and unknown groups go to the superclass. Every listed group
     * returns true, even when a feature flag stops it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        boolean isLegacyPlaylist = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 4:
                if (shareEnabled) {
                    String text = null;
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            if (intent != null) {
                                startActivity(intent);
                            }
                        } else {
                            text = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 14:
            case 15:
                // Stream and play share one path; playTrack picks up any stored progress as the
                // point to resume from.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast30630");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    isLegacyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only when the chosen row is the current index of the list
                    // the service is playing, so selecting another episode's entry cannot pause
                    // unrelated playback.
                    if (isLegacyPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    isLegacyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isLegacyPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind seeks the service to 0 when the row is the current one and also resets the
            // cached progress. For any other row only the stored progress is reset, which needs
            // the cache service. The rows are redrawn only when something changed.
            case 18:
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    isLegacyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isLegacyPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(id), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(id), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Download and play: a fresh request code keeps each play PendingIntent distinct. With
            // the cache bound, startDownload receives the intent directly. Otherwise a DOWNLOAD
            // intent carries the URI, AUTOPLAY true and the same PendingIntent. Live streams and
            // local items are skipped because there is no file to fetch.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast30630");
                        }
                    }
                }
                break;
            // Download only: like download and play, but with AUTOPLAY false and no PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.solneria.paraninewsongs.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling requires the bound cache service; unlike download and delete there is no
            // intent fallback, so nothing happens while it is unbound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.solneria.paraninewsongs.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Remembers the item and opens progress dialog 3; onPrepareDialog for that dialog
            // starts the actual lookup.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 double as ringtone request codes. Without the write-settings grant the
            // user is first sent to the system screen, and onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    boolean writeSettings = canWriteSettings();
                    if (writeSettings) {
                        setRingtoneWhenPermitted(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    boolean writeSettings = canWriteSettings();
                    if (writeSettings) {
                        setRingtoneWhenPermitted(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    boolean writeSettings = canWriteSettings();
                    if (writeSettings) {
                        setRingtoneWhenPermitted(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores the track-info and menu flags, reads any autoplay request and obtains the playlist.
     * When the manager is not already loading, expandable playlists are loaded from the saved JSON
     * and others are built synchronously from resource arrays and shown at once. When a load is in
     * progress, for example after a rotation, only the flags are recomputed and the spinner is
     * restored if expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30630_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }
        boolean restoreTrackInfo;
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A lookup that was running when the state was saved also counts as track info to
                // restore, which later makes the saved playlist load with a max age of 0.
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState
                    .getString("StatusText");
            if (statusText != null) {
                // Puts the last status or error text back on the title view after recreation.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Podcast30630_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30630_track_types,
                    R.array.Podcast30630_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86,400,000 ms is 24 hours, so a fresh start accepts a saved playlist up to a day
                // old. While track info is being restored, 0 is passed instead.
                long maxAge = !showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast30630/podcast_playlist_5";
                builder = builder.withResources(this,
                        R.array.Podcast30630_track_files,
                        R.array.Podcast30630_track_titles,
                        R.array.Podcast30630_track_descriptions,
                        R.array.Podcast30630_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.solneria.paraninewsongs.Podcast30630_Episode";
                // The playlist is built from resources here, so there is no manager round trip and
                // no broadcast; refreshAdapter displays it directly.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the saved instance state already restored these flags, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30630_track_types, R.array.Podcast30630_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Podcast30630_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows the fields filled by applyTrackInfo or the lookup callbacks; both OK and
     * cancel clear showingTrackInfo so it is not restored later. Dialog 3 is the indeterminate
     * progress shown during a lookup. Cancelling it cancels the task and removes the dialog, so
     * the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog alertDialog =
                        dialogBuilder
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                dialog = alertDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item stays only when shareMenuVisible and is then pinned to the action bar with an
     * icon. The refresh item stays only when needsRefresh, and is kept in refreshItem so the
     * spinner can be expanded, including a request deferred earlier by showRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int drawable = R.drawable.ic_share_black_24dp;
                    item.setIcon(drawable);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    /**
     * A running lookup is cancelled so its callback does not try to show dialogs on a destroyed
     * activity.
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
     * Returns true for handled items. Shuffle and repeat items with no playlist fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Despite its name, this flag decides the return value for every branch that breaks. It
        // turns false only when a shuffle or repeat item arrives with no playlist, which sends the
        // item on to the superclass.
        boolean repeatModeChanged = true;
        Intent intent = null;

        switch (item.getItemId()) {
            // Opens the episode screen at the service's current index when the service is playing
            // this playlist. Otherwise it shows the no_current_track toast and still reports the
            // item as handled.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean isLegacyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isLegacyPlaylist && index != -1) {
                        intent = new Intent(this, Podcast30630_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast30630_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                int messageId = R.string.no_current_track;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll row is saved first, so the expanded list can restore it when the
                // adapter is refreshed.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast30630");
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // While the service is active, the text is the listening_to phrase around its
            // now-playing text, skipped when that equals the no_track string, followed by the
            // current URI. Otherwise the playlist's current episode is described. If both give
            // nothing, the app name is used.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.isActive()) {
                    String playerState = audioService.getNowPlayingText();
                    if ((playerState != null) && (playerState.length() > 0)
                            && !playerState.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playerState);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        String location = currentAudioItem.uri;
                        text += location;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(item.getItemId() == R.id.shuffle_mode_on
                            ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                } else {
                    repeatModeChanged = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    repeatModeChanged = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    repeatModeChanged = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    repeatModeChanged = false;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        //noinspection SimplifiableIfStatement
        if (repeatModeChanged) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Each pause records the scroll row and playback state, so restoreScrollPosition can
        // return there.
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * For dialog 2, each section's heading, divider and text are shown only when the value is
     * non-empty and hidden with GONE otherwise; the title falls back to track_has_no_title. For
     * dialog 3, the lookup for trackInfoItem starts here: live streams read the stream status
     * page, assets go through AssetInfoTask and everything else through StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            String noTitle = getString(R.string.track_has_no_title);
                            title = noTitle;
                        }
                        titleTextView.setText(title);
                    }
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        String value = trackInfoArtist;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(value);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        String value = trackInfoAlbum;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(value);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        final String value = trackInfoYear;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(value);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        String value = trackInfoShoutcast;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(value);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        String value = trackInfoDescription;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(value);
                            valueTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; scrolling earlier would have no height to work with.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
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
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) { // Shoutcast DNAS
                    // A stream whose status page failed last time skips the download and shows the
                    // basic details at once.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, DownloadResult.empty());
                    } else {
                        trackInfoItem = item;
                        // A status callback is treated like a failed download. A null result
                        // records the URI in lastBadHtml, so the next request for this stream
                        // skips the network.
                        Downloader.DownloadListener callbacks = new Downloader.DownloadListener() {
                            @Override
                            public void onStatus(String url, int code) {
                                onResult(null);
                            }

                            @Override
                            public void onResult(DownloadResult result) {
                                // remember the stream whose status page could not be read
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        Downloader downloader = new Downloader(callbacks);
                        trackInfoTask = downloader;
                        String[] urls = {item.uri};
                        downloader.execute(urls);
                    }
                } else {
                    trackInfoItem = item;
                    // For files, the lookup callbacks fill the dialog fields directly. A load
                    // error keeps the episode title and leaves album, artist and year empty, and
                    // the status block is always empty.
                    StreamInfoTask.Listener callbacks = new StreamInfoTask.Listener() {
                        @Override
                        public void onFileInfoLoaded(DownloadResult info) {
                            onTrackInfoReady(info.songTitle, info.album, info.artist, info.year);
                        }

                        @Override
                        public void onFileInfoLoadError(IOException e) {
                            onTrackInfoReady(null, "", "", "");
                        }

                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(
                                callbacks);
                        trackInfoTask = assetInfoTask;
                        try {
                            String location = item.uri;
                            // Assets sit under the playlist folder when it is non-empty: folder
                            // "f" and URI "a.mp3" open "f/a.mp3". A null or empty folder opens the
                            // URI as given.
                            String type = playlist != null ? playlist.folder : null;
                            if (type != null) {
                                boolean hasType = !"".equals(type);
                                if (hasType) {
                                    location = type + "/" + location;
                                }
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(
                                    location);
                            assetInfoTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // fall back to the basic track details
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        applyTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                callbacks);
                        trackInfoTask = streamInfoTask;
                        String[] urls = {item.uri};
                        streamInfoTask.execute(urls);
                    }
                }
            } else {
                // With no item to look up, for example after the lookup was already cleared, the
                // progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service holds this playlist and it has a current
        // index other than -1, matching the check in onOptionsItemSelected.
        MenuItem gotoCurrentMenuItem = menu
                .findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            boolean enableGotoCurrentMenuItem = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isLegacyPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isLegacyPlaylist) {
                    enableGotoCurrentMenuItem = (index != -1);
                }
            }
            gotoCurrentMenuItem.setVisible(enableGotoCurrentMenuItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and, when the first permission
     * was granted, sets the ringtone for the stored pendingTrack. The pending request is cleared
     * for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Only expandable playlists are refreshed here. A manager status of EXPANDED re-runs
     * expansion, and SAVED reloads the saved file with the same 24-hour limit used on a fresh
     * start.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast30630_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Set when the activity is being recreated with retained state, and cleared again in
        // onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, the lookup in progress, the last failed stream and the menu
     * flags under the keys onCreate reads. The dialog's scroll offset is read from the live view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The audio service is only bound, and the START action with player type 2 travels in the bind
     * intent. The cache service is started and then bound with BIND_IMPORTANT, so it keeps running
     * after onStop unbinds. If it is already bound, the cache files are re-selected as on connect.
     * The receivers are registered with LocalBroadcastManager, so only broadcasts from within this
     * app's process reach them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent(
                    "com.solneria.paraninewsongs.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService
                    .mergeAndDeleteCache("Podcast30630_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            filter.addAction(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            filter.addAction(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                    "com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the status task and unbinds
     * the audio service. The adapter is detached from the cache before the cache is saved and
     * unbound. The receivers are unregistered, cached views are cleared and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast30630_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // This runs before the unbind below nulls audioCacheService, because it needs the service
        // instance to save.
        AudioCacheService.saveCacheIfChanged(this,
                audioCacheService);
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBgColor) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isStorageMounted() {
        boolean mounted = false;
        String externalState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        if ("mounted".equals(externalState)) {
            mounted = true;
        }
        return mounted;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu when the refresh action is kept and null when it is removed;
     * showRefreshProgress and hideRefreshProgress act on it.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made before the menu existed, applied by onCreateOptionsMenu and kept
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; it keeps the refresh action in the options menu.
     */
    private boolean needsRefresh;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand.
     * onRestart and onStop consult it before reloading or saving.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    private boolean configRetained;
    /**
     * True while info dialog 2 should be on screen; it is saved so a recreated activity knows the
     * dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The list shown and played. It is shared with the service when the service holds the same
     * playlist, and replaced by PlaylistManagerReceiver when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private String statusText;
    private TextView titleView;

    /**
     * The trackInfo fields hold what dialog 2 displays. They are written by applyTrackInfo or the
     * lookup callbacks, read by onPrepareDialog, and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up; non-null only between choosing track info and
     * the lookup finishing or being cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the stream whose status page last failed. It is volatile because the download
     * callback writes it and the main thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * Reacts to cache broadcasts. Status changes redraw the rows. A deletion shows a toast only
     * for URIs in this playlist. A load of either cache file reruns the status task and redraws.
     * Errors show their message as a long toast.
     */
    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED"
                    .equals(action) ||
                    "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast30630.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen uses trigger a refresh; loads of any
                    // other cache file are ignored.
                    boolean update = filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast30630_cache.dat");
                    if (update) {
                        startCacheStatusTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                return;
            }

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast30630.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
                return;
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
     * Every broadcast is ignored unless the service holds this playlist, so another list's
     * playback does not touch these rows. State changes redraw the rows, position changes move the
     * seek bar and time label when a seek bar exists, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLegacyPlaylist = isPlaylistPlaying();
            if (!isLegacyPlaylist) {
                return;
            }

            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = formatTime(seekPosition);
                    setCurrentTimeText(time);
                    return;
                }
                isSeekBarEnabled();
                return;
            }

            if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                return;
            }

            if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTitleText(error);
                }
                return;
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the current one, keeps the
     * stored repeat mode and current shuffle mode, and is synced to the service. It also goes to
     * the service when the service had no list or the same one. PLAYLIST_NOT_LOADED falls back to
     * expanding, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isLegacyPlaylist = false;
                if (audioService != null) {
                    Playlist legacyPlaylist = audioService.getPlaylist();
                    // This runs before the playlist field is replaced, so the service is compared
                    // with the old list; afterwards the comparison would be against the new one.
                    isLegacyPlaylist = ((legacyPlaylist == null) || (legacyPlaylist.isSamePlaylist(playlist)));
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before the swap as well, so the user's shuffle choice carries over from the
                // old list to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Loaded playlists take the repeat mode kept in the preference, not the one
                    // saved with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(playlist);
                    refreshAdapter();
                    // A loaded list is saved again right away. Expanded lists skip this because
                    // the EXPAND request already asked the manager to save.
                    savePlaylist();
                    if (isLegacyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isHeaderEnabled();
                    isSeekBarEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            if ("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isLegacyPlaylist = false;
                if (audioService != null) {
                    Playlist legacyPlaylist = audioService.getPlaylist();
                    isLegacyPlaylist = ((legacyPlaylist == null) || (legacyPlaylist.isSamePlaylist(playlist)));
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);
                    refreshAdapter();
                    if (isLegacyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }

            if ("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.solneria.paraninewsongs.Podcast30630.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");

                PlaylistStatus status = null;
                if (statusString != null) {
                    // A status name that matches no PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    status = PlaylistStatus.valueOf(statusString);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Background pass started by startCacheStatusTask whenever the services or the cache change.
     * It reads the shared playlist and service fields from a worker thread, and onPostExecute
     * redraws the list when anything changed.
     */
    final class CacheStatusTask extends
            AsyncTask<Object, Void, Object> {

        public CacheStatusTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles every cache entry of this playlist with the files on disk and with the audio
         * service, on a background thread. It returns Boolean true when any status or downloaded
         * flag changed. When StorageUtils.isExternalStorageAvailable() is false, verifyDownloads is false,
         * so every entry marked downloaded counts as missing and loses that mark.
         */
        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed = false;
            AudioItem playlistItem = null;
            AudioItem audioServiceItem = null;
            // Local copies keep one service instance for the whole loop, even if onStop nulls the
            // fields on the main thread in the meantime.
            AudioCacheService audioCacheService = Podcast30630.this.audioCacheService;
            AudioService audioService = Podcast30630.this.audioService;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean verifyDownloads = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if ((audioService != null)) {
                    boolean isLegacyPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (isLegacyPlaylist) {
                        audioServiceItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, the comparison item becomes
                        // AudioItem.empty() instead of the service's current item.
                        audioServiceItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String location = playlistItem.uri;
                        boolean itemIsCurrentAudioItem =
                                playlistItem.isSameAs(audioServiceItem);
                        boolean hasCacheItem =
                                audioCacheService.isItemCached(location);
                        if (hasCacheItem) {
                            CacheItem cacheItem =
                                    audioCacheService.getCacheItem(location);
                            // A pinned entry whose file is gone loses its pin. An unpinned
                            // DOWNLOADED entry is reset to NONE when its file is missing and
                            // pinned when present, and both outcomes count as a change.
                            if (cacheItem.pinned) {
                                boolean isDownloadExisting =
                                        verifyDownloads && isCachedOnDisk(audioCacheService, cacheItem.fileName);
                                if (!isDownloadExisting) {
                                    audioCacheService.setItemPinned(location, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloadExisting =
                                        verifyDownloads && isCachedOnDisk(audioCacheService, cacheItem.fileName);
                                if (!isDownloadExisting) {
                                    audioCacheService.setItemStatus(location,
                                            CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setItemPinned(location, true);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads are re-queued only while StorageUtils.isDownloadAllowed()
                            // allows it, and only for remote items that are not live streams,
                            // since live streams have no file to fetch.
                            if (canDownload &&
                                    (status == CacheItem.CacheState.QUEUED)) {
                                boolean audioItemIsStream = playlistItem.isRemote() &&
                                        !(playlistItem.type.isLiveStream());
                                if (audioItemIsStream) {
                                    audioCacheService.downloadFile(
                                            playlistItem.uri, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING) || ((status == CacheItem.CacheState.STREAMING))) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this playlist is set to STOPPED,
                                // clearing stale marks left by earlier playback.
                                boolean stopDownload =
                                        (!isLegacyPlaylist) || (!itemIsCurrentAudioItem);
                                if (stopDownload) {
                                    audioCacheService.setItemStatus(
                                            location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item then takes its live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. Any other state leaves its
                        // mark unchanged.
                        if (isLegacyPlaylist) {
                            if (itemIsCurrentAudioItem) {
                                boolean isPlaying =
                                        audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming =
                                            audioService.isStreaming();
                                    if (isStreaming) {
                                        audioCacheService.setItemStatus(
                                                location,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(
                                                location,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    boolean isPaused =
                                            audioService.isPaused();
                                    if (isPaused) {
                                        audioCacheService.setItemStatus(
                                                location,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the files on disk are checked; the playing
                    // marks are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String location = playlistItem.uri;
                        boolean hasCacheItem =
                                audioCacheService.isItemCached(location);
                        if (hasCacheItem) {
                            CacheItem cacheItem =
                                    audioCacheService.getCacheItem(location);
                            if (cacheItem.pinned) {
                                boolean isDownloadExisting =
                                        verifyDownloads && isCachedOnDisk(audioCacheService, cacheItem.fileName);
                                if (!isDownloadExisting) {
                                    audioCacheService.setItemPinned(location, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloadExisting =
                                        verifyDownloads && isCachedOnDisk(audioCacheService, cacheItem.fileName);
                                if (!isDownloadExisting) {
                                    audioCacheService.setItemStatus(location,
                                            CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setItemPinned(location, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            Boolean result = Boolean.valueOf(changed);
            return result;
        }

        @Override
        protected final void onPostExecute(Object arg0) {
            Boolean changed = (Boolean) arg0;

            // A cancelled task leaves the list alone, and an unchanged result skips the full
            // redraw.
            if ((!isCancelled()) && (changed)) {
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
