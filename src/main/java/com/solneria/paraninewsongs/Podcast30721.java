/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting through bound and started services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers; onStop may save an expandable playlist, cancels the
 * cache sync task, unbinds both services and unregisters the receivers. The playlist is either
 * built from resource arrays at once in onCreate, or arrives later through PlaylistManagerReceiver
 * after Podcast30721_PlaylistManager loads or expands it; attachPlaylist and updateAdapter then
 * hand it to the service and the adapter. Both service connections start a CacheSyncTask that
 * reconciles each track's cache state with the files on disk and with what the service is playing.
 * Track info, permission prompts and context-menu actions are routed through numbered dialogs,
 * request codes and menu group ids that must stay in step between the methods that create and the
 * methods that handle them.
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
import android.content.res.Resources;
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
 * Implements the player-button click listener and the adapter's episode-click and context-menu
 * callbacks, which is why updateAdapter passes this activity to the PodcastListAdapter constructor
 * three times.
 */
public class Podcast30721 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" theme.
     */
    private static AndromoActivity.ActivityThemeChecker navigationChecker = new AndromoActivity.ActivityThemeChecker();
    /**
     * Gates the download-and-play and download-only items that populateContextMenu offers for
     * remote, uncached episodes.
     */
    private static boolean downloadEnabled;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it from
     * AppUtils.getThemeColor only while it is still -1, and the share fallbacks pass it to
     * AppUtils.getAppName.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) is up. It is kept in the saved instance state, and
     * when restored it makes onCreate ask for a playlist load with a maximum age of 0 instead of
     * 24 hours.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The episode whose info the progress dialog (id 3) is fetching; onPrepareDialog reads it to
     * start the fetch, and onSaveInstanceState keeps it so a recreated activity restarts the same
     * fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the info dialog's description; captured from the live view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The last live-stream URL whose info fetch reported status -3 or -1. isNewBadHtml compares
     * against it so that URL is not fetched again; it survives recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one CacheSyncTask is kept here: startCacheSync cancels the previous one before
     * starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list shown by the adapter. It can be replaced by the service's own copy in
     * audioConnection, or by a freshly loaded or expanded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheSource currentSource;
    private AudioCacheService cacheService;
    /**
     * cacheBindRequested is set before bindService returns so a second onStart does not bind
     * twice; cacheBound is set only in the connection callback. onStop clears both together.
     */
    private boolean cacheBindRequested, cacheBound;
    private AudioService audioService;
    /**
     * Set only by audioConnection once the service is connected; onStop and onServiceDisconnected
     * clear it.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is called, before the connection arrives, so onStart and playTrack do
     * not issue duplicate binds and onStop knows an unbind is owed.
     */
    private boolean audioBindRequested = false;
    /**
     * A refresh spin requested before the refresh menu item existed; onCreateOptionsMenu replays
     * it, and it is kept across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; expandable playlists set it, since only
     * they can be re-expanded from the network.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Whether the playlist is built by the playlist manager (load or expand) rather than directly
     * from resources; onRestart and onStop act only for expandable lists.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available; both
     * audioConnection and updateAdapter consume it.
     */
    private boolean startPlaybackPending;
    private View trackInfoView;
    private TextView titleView;
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 for
     * none. It wins over startPlaybackPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the toolbar swatch background whenever onToolbarSwatchReady reports one other than -1.
     */
    private int toolbarColor;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index saved while a permission
     * dialog or the write-settings screen is up, so the action can resume afterwards; -1 means
     * nothing is pending. Both are reset to -1 once the action runs or is declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused so rapid shuffle or repeat toggles replace the visible text instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913, savedDuration = -536870913;
    // Context menu options enabled for this list
    private boolean ringtoneNeedsWrite = false;
    private boolean notificationNeedsWrite = false;
    private boolean alarmNeedsWrite = false;
    /**
     * shareEnabled gates the per-episode share item (group 4) in both populateContextMenu and
     * onContextItemSelected; shareMenuAvailable decides whether the options-menu share action is
     * kept.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuAvailable = false;
    /**
     * Toggled on each blink so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it change dialogs on
     * the main thread even when a fetch listener calls back from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    // The display rotation when the activity was created
    private int displayRotation = -1;


    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Unwraps the service from the binder's reference and reconciles playlists. If the service
        // already holds a non-empty list that is the same as ours, the activity adopts the
        // service's object so the current index and state match playback; if the service holds
        // nothing, it is given ours. A different non-empty service list is left untouched.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The reference may give null, which the check below tolerates by skipping all
            // playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already holds this list, so use its copy with the current state
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Player type 2 matches the PLAYER_TYPE extra every play intent in this
                        // class carries.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no list or an empty one, so this activity's list becomes the
                    // service's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Restarted now that the service is known, so the sync can take its branch that
                // compares tracks with what the service is playing.
                startCacheSync();

                // A launch-requested track wins over the generic start request, and both are
                // cleared so playback starts once; for example an "AutoPlayTrack" extra of 3 plays
                // track 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag drops here; the service fields are cleared in onStop and
            // onDestroy.
            audioBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the service at the shared cache file and folds this list's own cache file into
        // it, reactivates the service if it plays this list, gives the adapter the cache source
        // for per-row download state, and starts a cache sync. onStart repeats the two file calls
        // when the service is already bound.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Podcast30721_cache.dat");

            // Only when the service's list is the same as this one is it marked active; another
            // screen's playback is left alone.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(cacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The adapter's source is dropped on disconnect so rows stop reading a service that is
            // gone.
            cacheBound = false;
            currentSource = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource((CacheSource) null);
        }
    };


    // Blinks the current time display
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        // Each run flips the time view's visibility and the flag; the view may still be null
        // because setCurrentTime looks it up lazily.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    // Updates the seek bar and the current time while the service is playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position into the seek bar and time label. It stops when the service
        // is gone or when onStop has cleared seekBar.
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null) return;

            int seekPosition = audioService.getPosition();
            // A position of -1 means no position: the bar is set to -1, which a ProgressBar clamps
            // to its minimum, and the label shows "0:00".
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(Podcast30721.this, TimeFormatter.formatTime(seekPosition));
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(Podcast30721.this, "0:00");
            }

            // Reschedules itself every second only while the service is playing; once playback
            // stops the chain ends and progressUpdater must be posted again to restart updates.
            if (audioService.isPlaying())
            {
                // Still playing, so repeat in 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh request code, since
     * with flags 0 Android returns an existing PendingIntent whose request code and intent match,
     * keeping its old extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, final Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }


    /**
     * Packs everything the service needs to start a track without this activity: the index, player
     * type 2, the playlist id when there is a list, the playlist manager's action prefix, an
     * optional title, and a nested PendingIntent that asks the playlist manager to load the saved
     * JSON list.
     */
    private static Intent buildPlayIntent(Context context, final Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast30721_PlaylistManager.getActionPrefix());
        // The title extra is left out for null or empty titles.
        if (title != null && !title.isEmpty()) intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        Intent loadIntent = Podcast30721_PlaylistManager.createLoadIntent(context, "Podcast30721_playlist.json");
        // The nested load intent gets its own request code from RequestCodes.next so it does not
        // collide with the outer play PendingIntent.
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }


    /**
     * Builds "title (album, artist, date) uri" and formats it into the listening_to string. Fields
     * present are joined with ", " in that order; for example title "Ep 5", artist "Ann", a date
     * and no album give "Ep 5 (Ann, <short date>) <uri>". An item without a title contributes only
     * its uri, or an empty string when that is empty; a null item contributes an empty string.
     */
    private String describeItem(final AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            result = item.title;
            if (result != null && result.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String date = item.date;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate)
                {
                    result = result + " (";
                    if (hasAlbum)
                    {
                        result = result + album;
                        if (hasArtist) result = result + ", " + artist;
                        if (hasDate)
                        {
                            // Dates go through DateParser and are formatted with the abbreviated
                            // date-only flags, so the time of day is not shown.
                            final Date dt = DateParser.parse(date);
                            result = result + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        result = result + artist;
                        if (hasDate)
                        {
                            final Date dt = DateParser.parse(date);
                            result = result + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    }
                    else
                    {
                        if (hasDate)
                        {
                            final Date dt = DateParser.parse(date);
                            result = result + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    result = result + ")";
                }

                // The title is non-empty on this path, so a space always separates the description
                // from the uri.
                if (result.length() > 0) result = result + " ";
                result = result + item.uri;
            }
            else
            {
                // With no title the shared text is just the uri.
                result = item.uri;
                if (result == null || result.length() == 0) result = "";
            }
        }

        return getString(R.string.listening_to, result);
    }


    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE first. The request code doubles as the
     * permission request code, so onRequestPermissionsResult can map it back to the same sound
     * type when the grant arrives.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // Save this info in case we show the permission dialog, so the code can resume after the
        // user responds
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale appears only when the system reports an earlier denial; OK re-requests
            // with the saved code, while Cancel, any other button or dismissing the dialog clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // User has denied this permission: explain why it is needed with a dialog, then
                // try requesting it again
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast30721.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            else
            {
                // First request: the outcome arrives in onRequestPermissionsResult, which reads
                // the track from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // Permission is already granted, so set the sound now
        switch (requestCode)
        {
            // Request codes map to ringtone types 1→1, 2→2 and 3→4; getRingtoneTypeName accepts
            // only 1, 2 and 4, so this mapping must stay in step with it and with
            // onRequestPermissionsResult.
            case 1:
                setRingtone(trackIndex, 1);
                break;

            case 2:
                setRingtone(trackIndex, 2);
                break;

            case 3:
                setRingtone(trackIndex, 4);
                break;

            default:
                break;
        }

        // The synchronous path is done, so nothing remains pending.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Asks Podcast30721_PlaylistManager to load the saved JSON playlist with the given maximum
     * age; 86400000 ms is 24 hours. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.action.LOAD", null, this, Podcast30721_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30721_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Ends an info fetch: the task fields are cleared at once, then on the main thread the
     * progress dialog (3) is swapped for the info dialog (2) filled by applyTrackInfo.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler == null) return;
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // removeDialog rather than dismiss, so the managed progress dialog is not restored
                // if the activity is recreated.
                removeDialog(3);
                applyTrackInfo(Podcast30721.this, item, result);
                // New info always opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }


    /**
     * The mode setRepeatMode stored under REPEAT_MODE, or OFF until one is chosen.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
        // name; the only writer here is setRepeatMode, which stores mode.name().
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }


    /**
     * Changes only the playlist object, unlike setRepeatMode, which also updates the service and a
     * preference. Without a playlist it does nothing, toast included.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString)
    {
        if (playlist == null) return;
        playlist.shuffleMode = mode;

        if (toastString != null && toastString.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastString);
            toast.show();
        }
    }


    /**
     * Sends the mode to the service and the playlist and stores it under REPEAT_MODE, which
     * getSavedRepeatMode reads whenever a new playlist arrives. commit writes synchronously. The
     * options menu passes null text, so its changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            if (toastString != null && toastString.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }


    /**
     * Fills the text fields that onPrepareDialog shows in dialog 2. With a result, the stream's
     * song title goes below the episode title after a blank line, for example "Morning show",
     * blank line, "Track A", and five status lines follow: online or offline by a non-zero status,
     * current and unique listeners, peak, maximum and bitrate. Without one only the title remains.
     * Artist, album and year are always blanked, so their sections hide.
     */
    private static void applyTrackInfo(Podcast30721 podcast, AudioItem item, DownloadResult result)
    {
        String extraInfo;

        // A null result gives the title-only form, as does the value DownloadResult.empty()
        // returns when it is the same object.
        if (result != null && result != DownloadResult.empty())
        {
            final String newline = System.getProperty("line.separator");
            podcast.trackTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
            extraInfo = podcast.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    podcast.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                    podcast.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                    podcast.getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                    podcast.getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            podcast.trackTitle = item.title;
            extraInfo = "";
        }

        podcast.trackShoutcast = extraInfo;

        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackDescription = item.description;
    }


    private static String analyticsEvent()
    {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }


    /**
     * Before Android 6.0 (API 23) changing system sounds needs no special access; from then on
     * Settings.System.canWrite reports whether the user granted it.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }


    /**
     * Opens the episode screen for a row; negative indexes are ignored. CLEAR_TOP brings an
     * existing episode screen in the task forward. The playlist is handed over through the
     * manager's static slot rather than the intent, and the launch is given to AdLoadAction behind
     * AdManager.showInterstitial.
     */
    @Override
    public void onEpisodeClick(int trackIndex)
    {
        if (trackIndex < 0) return;

        final Intent intent = new Intent(this, Podcast30721_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        // Hand the current playlist to the playlist manager for the episode screen
        Podcast30721_PlaylistManager.setLoadedPlaylist(playlist);

        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
    }


    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the track index, which onContextItemSelected reads back: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     * Without a cache service only the header and share appear.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index)
    {
        final boolean validTrack = playlist != null && playlist.isValidIndex(index);

        if (validTrack)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null)
            {
                boolean currentEpisode;

                // Remote, not a local file and not in the cache: this branch offers streaming and
                // downloading; cached or local items take the play branch below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasCacheEntry(item.uri))
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheState cacheState = cacheService.getItemStatus(item.uri);
                        // A download can start only when the item is not already queued,
                        // downloading, downloaded or playing.
                        final boolean canCache = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        if (canCache)
                        {
                            // Download-and-play is left out while the item streams, since it is
                            // already playing.
                            if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    final boolean canCancel = cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel) menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheState cacheState = cacheService.getItemStatus(item.uri);
                    final boolean canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    if (canStream) menu.add(14, index, 0, R.string.audio_context_menu_stream);

                    // The current episode means the service holds a list the same as this one and
                    // the row is that list's current index; a null service counts as not current.
                    currentEpisode = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    currentEpisode = currentEpisode && playlist.isCurrentIndex(index);

                    // currentEpisode is true only with a non-null service, so audioService is safe
                    // to call here.
                    final boolean canPause = currentEpisode && audioService.isPlaying();
                    if (canPause) menu.add(16, index, 0, R.string.audio_context_menu_pause);

                    final boolean canStop = currentEpisode && (audioService.isPlaying() || audioService.isPaused());
                    if (canStop)
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        boolean canRewind = audioService != null && audioService.getPosition() > 0;
                        if (canRewind)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // A cached item can still be rewound when it isn't playing
                        final boolean canRewind = cacheService.getCachedSize(item.uri) > 0;
                        if (canRewind) menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Play is offered unless this row is the current episode and the list's own
                    // state says Playing; this branch reads playlist.state, while the streaming
                    // branch asks the service.
                    currentEpisode = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    currentEpisode = currentEpisode && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState epState = playlist.state;
                    if (!currentEpisode || epState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (currentEpisode)
                    {
                        // Pause is offered while playing or still preparing.
                        final boolean canPause = epState == AudioService.PlaybackState.Playing || epState == AudioService.PlaybackState.Preparing;
                        if (canPause) menu.add(16, index, 0, R.string.audio_context_menu_pause);

                        // Stop is offered for the current episode in any state except Stopped.
                        if (epState != AudioService.PlaybackState.Stopped) menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        boolean canRewind = audioService != null && audioService.getPosition() > 0;
                        if (canRewind)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // If not the current playlist, rewind can still be done on cached items
                        boolean canRewind = item != null && cacheService.getCachedSize(item.uri) > 0;
                        if (canRewind)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete only makes sense for an item with a cache entry.
                    if (item != null && cacheService.hasCacheEntry(item.uri)) menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            } // cacheService != null

            // Share does not depend on the cache service, so it can appear even when the cache
            // branches above added nothing.
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30721_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        final Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    /**
     * Delegates to the shared checker with the theme name "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettingsThenSet.
     * Access is re-checked with canWriteSettings rather than read from resultCode; when granted,
     * the saved sound action resumes, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // If the user enabled it and we have the info for resuming the operation,
                    // resuming now
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    {
                        // Resumes into the storage-permission step, which may prompt again before
                        // the sound is set.
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Handles the player buttons. Play, pause and stop go to the service as started-service
     * intents; previous and next go to the service only when it holds this list, otherwise they
     * just move the local cursor; shuffle and repeat cycle modes with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets this list first, then is told to play its current index, or 0
                // when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                analyticsEvent();
                getActivityTitleForAnalytics();
                // Logs a "Play" event under category "Podcast" with label "Podcast30721", the same
                // event context-menu playback logs.
                Analytics.logEvent("Podcast", "Play", "Podcast30721");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list, it moves and plays; otherwise only the local
            // cursor moves and the rows redraw, nothing starts playing.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist the advance came from the user rather than from a
                // track ending.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL is switched to SEQUENTIAL; getShuffleMode falls back
            // to the service's mode or SEQUENTIAL when there is no list.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            String toast = null;
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a list it starts from OFF, and
            // setRepeatMode still stores ONE_TRACK in the preference and sends it to the service.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toast = getString(R.string.repeating_current_song);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toast = getString(R.string.repeat_is_off);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toast = getString(R.string.repeating_all_songs);
                    break;
            }

            setRepeatMode(mode, toast);
        }
    }


    /**
     * The item id is the track index set in populateContextMenu, and -1 goes to the base class.
     * Groups 1–3 set sounds after write-settings access (asking for it first when missing), 6
     * opens the progress dialog that fetches track info, 4 shares, 11–19 mirror the menu built in
     * populateContextMenu. Returning true marks the selection as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int whichEpisode = item.getItemId();
        if (whichEpisode == -1) return super.onContextItemSelected(item);

        Intent intent;

        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneNeedsWrite)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, whichEpisode);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, whichEpisode);
                    }
                }
                break;

            case 2:
                if (notificationNeedsWrite)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, whichEpisode);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, whichEpisode);
                    }
                }
                break;

            case 3:
                if (alarmNeedsWrite)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, whichEpisode);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, whichEpisode);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(whichEpisode);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                        // trackInfoItem.
                        showDialog(3);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    intent = null;

                    if (playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    AudioItem entrySelected = playlist.getItem(whichEpisode);
                    if (entrySelected == null)
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }

                    String msg;

                    String selectedEntryDesc = describeItem(entrySelected);
                    final boolean ok = selectedEntryDesc.length() > 0;
                    // describeItem returns listening_to formatted text, and the app name is the
                    // fallback when that text is empty.
                    String themeName = ok ? selectedEntryDesc : AppUtils.getAppName(this, themeColor);
                    msg = ok ? selectedEntryDesc : getString(R.string.listening_to, themeName);

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);

                    if (intent != null) startActivity(intent);
                }
                break;

            // Download then play: nothing happens for a missing, local or live-stream item, though
            // true is still returned to consume the menu event. The play PendingIntent is handed
            // to the cache service, directly when bound or through a DOWNLOAD intent with autoplay
            // extras otherwise.
            case 11:
                AudioItem downloadItem = null;
                if (playlist != null) downloadItem = playlist.getItem(whichEpisode);
                if (downloadItem == null || !downloadItem.isRemote() || downloadItem.type.isLiveStream()) return true;
                int requestCode = RequestCodes.next();
                PendingIntent intent2 = buildPlayPendingIntent(this, playlist, whichEpisode, downloadItem.title, requestCode);
                if (intent2 == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // The bound path passes the PendingIntent to startDownload; the unbound path
                // carries it as the AUTOPLAY_INTENT extra.
                if (cacheService != null)
                {
                    // This one will play in callback
                    cacheService.startDownload(downloadItem.uri, false, true, intent2);
                }
                else
                {
                    // This one will play in callback
                    intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", downloadItem.uri);
                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", intent2);
                    startService(intent);
                }
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast30721");
                break;

            // Download only, with the same item checks as download-and-play and autoplay off.
            case 12:
                AudioItem queuedItem = null;
                if (playlist != null) queuedItem = playlist.getItem(whichEpisode);
                if (queuedItem == null || !queuedItem.isRemote() || queuedItem.type.isLiveStream()) return true;
                if (cacheService != null)
                {
                    cacheService.downloadFile(queuedItem.uri, false);
                }
                else
                {
                    intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", queuedItem.uri);
                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            // Cancelling needs the bound service; without it the choice does nothing.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(whichEpisode);
                    if (cancelItem != null)
                    {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            // Stream and play share one path; playTrack adds a SEEK_TO extra from the cache
            // service.
            case 14:
            case 15:
                playTrack(whichEpisode);
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast30721");
                break;

            // Pause and stop act only when the chosen row is the current track of this list in the
            // service, so a stale menu cannot pause another screen's playback.
            case 16:
                boolean isPlayingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                isPlayingThisPlaylist = isPlayingThisPlaylist && playlist.isCurrentIndex(whichEpisode);
                if (isPlayingThisPlaylist)
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                isPlayingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(whichEpisode);
                if (isPlayingThisPlaylist)
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind seeks the service to 0 when this row is playing and resets the cache's stored
            // progress for the item, so its next play starts from the beginning; a row that is not
            // playing only has the stored progress reset.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updateAdapter = false;
                    isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlayingThisPlaylist = isPlayingThisPlaylist && playlist.isCurrentIndex(whichEpisode);
                    if (isPlayingThisPlaylist)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(whichEpisode), 0);
                        }
                        updateAdapter = true;
                    }
                    else
                    {
                        // Can still rewind a cached item even if the playlist is not active
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(whichEpisode), 0);
                            updateAdapter = true;
                        }
                    }

                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the item's cached file through the bound service, or with a DELETE intent
            // when unbound; the DELETED broadcast later shows a toast.
            case 19:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(whichEpisode);
                    if (deleteItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(deleteItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    // Called when activity is first created; if there is a saved state, it's passed in state
    // variable, otherwise it's null
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the list and restores dialog and refresh state before deciding how the playlist
        // is obtained, since that decision reads showingTrackInfo and restoringState.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30721_activity_title);

        // Initialize recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so it can skip remeasuring on content
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        boolean restoringState = false;

        if (themeColor == -1)
        {
            themeColor = AppUtils.getThemeColor(this);
        }

        // If the activity is being recreated, restore the track info and list state
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringState is true when the info dialog was showing or a fetch was in flight;
            // either forces a playlist load with maximum age 0.
            restoringState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringState = restoringState || trackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status line is shown again in the title view.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not restart the
        // track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Load the playlist in the background if it is expandable, otherwise build it from the
        // resources right away
        if (!Podcast30721_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the manager is idle, expandable lists ask for the saved JSON (age 0 when
            // restoring the info dialog, else 24 hours) and show the refresh action. Other lists
            // are built right away from the four resource arrays with MANUAL expansion, repeat OFF
            // and shuffle from getShuffleMode, which is SEQUENTIAL here because no playlist or
            // service exists yet.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30721_track_types, R.array.Podcast30721_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylistIfStale(showingTrackInfo || restoringState ? 0 : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30721/podcast_playlist_6";
                expander = expander.withResources(this, R.array.Podcast30721_track_files, R.array.Podcast30721_track_titles, R.array.Podcast30721_track_descriptions, R.array.Podcast30721_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.solneria.paraninewsongs.Podcast30721_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        }
        else
        {
            // Only a fresh start rereads whether the playlist is expandable
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, expandability is read again and
                // decides whether refresh is shown; a recreated activity keeps the value restored
                // from its state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30721_track_types, R.array.Podcast30721_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If a playlist is currently being expanded, show the refresh progress
            boolean expanding = Podcast30721_PlaylistManager.isExpanding(this);
            // The spin is deferred through refreshSpinning if the menu is not built yet.
            if (expanding) startRefreshSpin();
        }


        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read only when a default display is available.
        if (display != null) displayRotation = display.getRotation();

    }


    /**
     * Dialog 2 shows track info around trackInfoView, which onPrepareDialog fills; its OK button
     * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the fetch and drops the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a fetch is running; once showTrackInfo has
                        // cleared the task it has already removed the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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


    /**
     * The share action is pinned with an icon only when shareMenuAvailable, otherwise removed. The
     * refresh item is kept only when refreshNeeded, stored for the spin helpers, and a spin
     * deferred earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuAvailable)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshSpin();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Loads the banner again into the same container once the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }


    /**
     * Cancels any info fetch so its callback cannot post into a destroyed activity; the services
     * were already unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * Any case leaving result false falls through to the base class handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        Intent intent;

        switch (item.getItemId())
        {
            // Opens the playing episode when the service holds this list with a current index, the
            // same check onPrepareOptionsMenu uses to show this item; it starts directly, without
            // the interstitial used by onEpisodeClick.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    boolean similarList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (similarList && trackIndex != -1)
                    {
                        intent = new Intent(this, Podcast30721_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast30721_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can restore it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast30721");
                break;

            // Menu repeat choices need a list and pass no toast text; without a list the event
            // goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // mode is declared in the switch scope, so the next case reuses it without a
                // declaration.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) setShuffleMode(mode, null);
                else result = false;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) setShuffleMode(mode, null);
                else result = false;
                break;

            // Prefers the service's now-playing text plus the current item's uri when the service
            // is active, skipping the no_track placeholder; otherwise describes the list's current
            // item; if all of that is empty, shares the app name.
            case R.id.share:
                String msg = "";

                if (audioService != null && audioService.isActive())
                {
                    final String groupName = audioService.getNowPlayingText();
                    if (groupName != null && groupName.length() > 0
                            && !groupName.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, groupName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = describeItem(playlist.getCurrentItem());
                }

                final boolean msgBlank = msg.length() == 0;
                if (msgBlank)
                {
                    String themeName = AppUtils.getAppName(this, themeColor);
                    msg = getString(R.string.listening_to, themeName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;


            default:
                result = false;
                break;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }


    /**
     * Saves the list position and playlist state every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }


    /**
     * Dialog 2 fills each section from the track fields, hiding its heading, divider and text when
     * the field is empty. Dialog 3 starts the info fetch for trackInfoItem, which after recreation
     * was restored from the saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(trackArtist);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleView != null) titleView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(trackAlbum);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleView != null) titleView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(trackYear);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleView != null) titleView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(trackShoutcast);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleView != null) titleView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(trackDescription);
                            titleView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when a description is shown,
                            // since only then does the scroll view have content to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // This needs to wait for UI to update
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleView != null) titleView.setVisibility(View.GONE);
                    }
                }
                break;

            // Live streams are fetched with Downloader unless the URL is the last bad one, in
            // which case empty info shows at once. Files use AssetInfoTask for assets and
            // StreamInfoTask otherwise. Every path ends in showTrackInfo, which removes this
            // dialog.
            case 3:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            trackInfoItem = audioItem;
                            Downloader.DownloadListener streamListener = new Downloader.DownloadListener()
                            {
                                @Override
                                public void onResult(DownloadResult result)
                                {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onStatus(String url, int code)
                                {
                                    // Status -3 or -1 records the URL as bad; any status report
                                    // then ends the fetch with a null result.
                                    if (code == -3 || code == -1) lastBadHtml = url;
                                    onResult(null);
                                }
                            };
                            Downloader task = new Downloader(streamListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        StreamInfoTask.Listener fileListener = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onFileInfoLoaded(DownloadResult result)
                            {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onFileInfoLoadError(IOException e)
                            {
                                // A read error still shows the dialog, with title-only info.
                                onFileInfoLoaded(null);
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(fileListener);
                            trackInfoTask = task;
                            try
                            {
                                String filename = audioItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when it is set: folder
                                // "Podcast30721" and uri "ep1.mp3" give "Podcast30721/ep1.mp3"; a
                                // null or empty folder uses the uri alone.
                                filename = path != null && !"".equals(path) ? path + "/" + filename : filename;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the fields are cleared and
                                // empty info is shown instead of leaving the spinner up.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(fileListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, removal is posted so it runs after this prepare call
                    // has returned.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }


    /**
     * "Go to current track" is visible only when the service holds a list the same as this one and
     * that list has a current index; the fields are copied to locals so both checks see the same
     * objects.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null)
        {
            boolean currentPlaying = false;
            Playlist currentList = playlist;
            AudioService service = audioService;

            if (currentList != null && service != null)
            {
                final boolean similarList = currentList.isSamePlaylist(service.getPlaylist());
                final int trackIndex = currentList.getCurrentIndex();
                if (similarList && trackIndex != -1) currentPlaying = true;
            }

            gotoCurrentItem.setVisible(currentPlaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Maps request codes to sound types exactly as setRingtoneWithPermission does (3 becomes alarm
     * type 4). A denial does nothing, and the pending request is cleared in every case, including
     * codes this activity does not handle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int trackIndex = -1;

        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    /**
     * For expandable lists, a return to this screen re-expands when the manager's status is
     * EXPANDED, or reloads the saved list when it is older than 24 hours if the status is SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Podcast30721_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Marks the coming stop and destroy as part of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * trackInfoItem is saved only while a fetch is in flight, which makes onCreate treat the
     * restart as restoring and onPrepareDialog start the fetch again. The scroll offset is read
     * from the live view only while the info dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the services and registers the receivers that onStop releases. The request and bound
     * flags prevent duplicate binds when onStart runs again before a connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBindRequested)
        {
            // The START action and player type 2 travel with the bind intent to the audio service.
            audioBindRequested = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the audio cache service, or reload its cache files if already bound
        if (!cacheBound && !cacheBindRequested)
        {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's visibility.
            cacheBindRequested = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (cacheBound && cacheService != null)
        {
            // When still bound from before, the cache files are merged again as on first
            // connection.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Podcast30721_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears it, so registrations stay paired across start and stop.
        if (cacheReceiver == null)
        {
            // Listen for audio cache events
            IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null)
        {
            // Listen for audio service state, position, track and error events
            IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Listen for ringtone/notification/alarm set or error
            IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Listen for playlist loaded/saved/expanded or error
            IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }


    /**
     * When the list is expandable and the manager is neither saving nor expanding, the list is
     * saved so a later load can use it. The order matters: the adapter loses its cache source
     * before the cache is saved and the service unbound, and the view references are cleared so
     * they are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast30721_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || audioBindRequested)
        {
            // Unbinding also happens when the bind was only requested, because bindService
            // registered the connection even if it never connected.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheSource((CacheSource) null);
        // Saves the cache state through the static helper while cacheService still refers to the
        // bound service; it is cleared just below.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }


        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }


    /**
     * A swatch of -1 is ignored and the previous toolbar color kept.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyColor)
    {
        if (bgColor != -1) toolbarColor = bgColor;
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Stores the text in statusText so onSaveInstanceState keeps it and onCreate shows it again.
     */
    private void setTrackTitle(String title)
    {
        // The title view is set to null in onStop() so it must be found here
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }


    /**
     * Sets the list's current index first so the adapter and the service agree, then starts the
     * service with a play intent. It needs an adapter item and the service; otherwise only the
     * index moves. The value getCachedSize returns for the item is passed as SEEK_TO when it is
     * not negative.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null)
            {
                int seekTo = cacheService.getCachedSize(item.uri);
                if (seekTo >= 0) intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekTo);
            }

            startService(intent);
            // Cleared so setTrackTitle finds the view again.
            titleView = null;

            // If the connection has dropped, rebinding uses the same play intent.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Checks, in order: mounted external storage, a valid item, not a live stream, and for
     * ringtones (type 1) a telephony device. SetRingtoneService then does the work and reports
     * back by broadcast. Each failure shows a toast naming the sound type.
     */
    private void setRingtone(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem aItem = null;
            if (playlist.isValidIndex(index))
                aItem = playlist.getItem(index);
            if (aItem != null)
            {
                if (aItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && type == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", aItem);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Accepts only types 1, 2 and 4 and throws for anything else, so every caller must pass a
     * mapped type.
     */
    private String getRingtoneTypeName(int type)
    {
        int msgId;
        switch (type)
        {
            case 1:
                msgId = R.string.ringtone;
                break;

            case 2:
                msgId = R.string.notification_sound;
                break;

            case 4:
                msgId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }


    /**
     * Seeds the manager's static slot with an empty list carrying the same path, modes and episode
     * class as onCreate uses, then asks the manager to expand from the four resource array ids and
     * save the result to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Podcast30721_PlaylistManager.class);
        Playlist.PlaylistExpander parser = new Playlist.PlaylistExpander(this);
        parser.path = "Podcast30721/podcast_playlist_6";
        parser.expandMode = Playlist.ExpandMode.MANUAL;
        parser.shuffleMode = getShuffleMode();
        parser.repeatMode = Playlist.RepeatMode.OFF;
        parser.itemClassName = "com.solneria.paraninewsongs.Podcast30721_Episode";
        Podcast30721_PlaylistManager.setLoadedPlaylist(parser.build());
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30721_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30721_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30721_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30721_track_types);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30721_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }


    /**
     * First call creates the adapter with this activity as three listeners and the row layout;
     * later calls swap in the playlist and cache source. The saved scroll position is then
     * restored. Playback starts only when the service is stopped, or paused on a different list,
     * so a paused episode of this list is not restarted.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;


        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PodcastListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast30721
            ));
        }
        else
        {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null) adapter.setCacheSource(cacheService);
            }
        }

        restoreScrollPosition();


        if (playlist != null && audioService != null)
        {
            // Start the track requested by the launching intent, or the first track if
            // playback should start
            if (autoPlayTrack >= 0)
            {
                boolean similarList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !similarList))
                {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed even when the service's state skips playing it.
                autoPlayTrack = -1;
            }
            else if (startPlaybackPending)
            {
                boolean similarList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !similarList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Neither request is pending, so no flags need clearing.
                return;
            }

            startPlaybackPending = false;
        }
    }


    /**
     * Prefers the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }


    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * False for a null URL or one equal to lastBadHtml, so only URLs not already known to fail are
     * fetched.
     */
    private boolean isNewBadHtml(final String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * True only with a cache service, a non-empty name and the file present at the service's
     * cache path. It touches the disk, and CacheSyncTask calls it off the main thread with the
     * service it read once.
     */
    private static boolean isFileCached(final AudioCacheService service, final String cachePath)
    {
        // The service resolves the cache file name to a path before the existence check.
        return service != null && cachePath != null && cachePath.length() > 0 && new File(service.getFilePath(cachePath)).exists();
    }


    /**
     * Each call cancels the task in cacheTask and starts a new one, which onStop cancels.
     */
    private static void startCacheSync(Podcast30721 podcast)
    {
        if (podcast.cacheTask != null) podcast.cacheTask.cancel(true);
        podcast.cacheTask = podcast.new CacheSyncTask();
        if (podcast.cacheTask != null) podcast.cacheTask.execute();
    }


    private void startCacheSync()
    {
        startCacheSync(this);
    }


    /**
     * Saves the pending request, then explains why write-settings access is needed; OK opens the
     * system screen for this package with request code 50, which onActivityResult resumes, and
     * Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * The playlist travels through the manager's static slot; the intent carries only the SAVE
     * action and the JSON file name.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.action.SAVE", null, this, Podcast30721_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30721_playlist.json");
        Podcast30721_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    /**
     * Hands a new list to the service while keeping its place. When the service list is not the
     * same list as the new one, nothing is handed over. Otherwise the service list's current index
     * is used if it still points at the playing item; else the playing item is looked up in the
     * new list by item, then by uri. The playback state is copied in every case where the service
     * had a list.
     */
    private static void attachPlaylist(Podcast30721 podcast, Playlist playlist)
    {
        if (podcast.audioService == null || playlist == null) return;
        final Playlist currentPlaylist = podcast.audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            // Carry the current track and playback state over from the service's playlist
            Playlist.prepare();
            // Callers have already stored the new list in podcast.playlist, so this compares the
            // service's list with the new one.
            if (!currentPlaylist.matches((Object) podcast.playlist))
            {
                if (!currentPlaylist.isSamePlaylist(playlist)) return;
                int trackIndex = currentPlaylist.getCurrentIndex();
                if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), podcast.audioService.getCurrentItem()))
                {
                    AudioItem oldItem = podcast.audioService.getCurrentItem();
                    if (oldItem != null)
                    {
                        trackIndex = playlist.indexOf(oldItem);
                        if (trackIndex == -1) trackIndex = playlist.indexOfUri(oldItem.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }
                // An index not found in the new list (-1) leaves its current index unchanged.
                if (playlist.isValidIndex(trackIndex)) playlist.setCurrentIndex(trackIndex);
            }
            playlist.state = podcast.audioService.getPlaybackState();
        }
        podcast.audioService.setPlaylist(playlist);
        podcast.audioService.playerType = 2;
    }


    /**
     * Scrolls to the first fully visible row saved by saveScrollPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreScrollPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }


    /**
     * Finds the time view lazily on first use and keeps it for later updates.
     */
    private static void setCurrentTime(Podcast30721 podcast, String formatted)
    {
        if (podcast.currentTimeView == null)
            podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
        if (podcast.currentTimeView != null)
        {
            podcast.currentTimeView.setText(formatted);
        }
    }


    private void saveScrollPosition()
    {
        // Remember the list position and the playlist state
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list, so row 0 is stored.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        // The playlist's state and current index are stored next to the list
                        // position in the activity's private preferences.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only mounts do not count.
     */
    private static boolean isExternalStorageMounted()
    {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * True when the service holds a list the same as this one, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * The same listener handles both buttons, so each caller switches on the button id.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Expanding the refresh action view shows the progress indicator. Before the menu exists the
     * request is recorded in refreshSpinning, which onCreateOptionsMenu replays.
     */
    private void startRefreshSpin()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            // Start it once the refresh action exists
            refreshSpinning = true;
        }
    }


    /**
     * The flag is cleared even without a menu item, so a deferred spin will not start later.
     */
    private void stopRefreshSpin()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // Listens for ringtone/notification/alarm being set
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Walks every track off the main thread and reports whether any cache entry changed, so
     * onPostExecute redraws only when needed. With the audio service it also resumes queued
     * downloads, stops stale playing or streaming marks and sets the current track's state;
     * without it, it only reconciles pinned and downloaded entries with the files on disk.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {

            // hasDownloadDir comes from external storage availability and gates the file-existence
            // checks; hasCacheDir comes from whether downloads are allowed and gates resuming
            // queued downloads.
            boolean hasDownloadDir = false;
            boolean hasCacheDir = false;

            boolean dataSetChanged = false;
            // The service is read once, so the whole run uses the same reference even if onStop
            // clears the field meanwhile.
            final AudioCacheService cacheService = Podcast30721.this.cacheService;
            if (playlist == null || cacheService == null) return dataSetChanged;

            hasDownloadDir = StorageUtils.isExternalStorageAvailable();
            hasCacheDir = StorageUtils.isDownloadAllowed();

            if (audioService != null)
            {
                boolean isCurrentItem;
                AudioItem currentItem;

                isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service holds another list, AudioItem.empty() stands in as the current
                // item so no track here matches.
                currentItem = isCurrentItem ? audioService.getCurrentItem() : AudioItem.empty();

                // Reconcile statuses of the tracks in the playlist with the cached status
                final int trackCount = playlist.size();
                for (int i = 0; i < trackCount; ++i)
                {
                    // Checked per track so a cancel from startCacheSync or onStop ends the walk
                    // promptly.
                    if (isCancelled()) break;
                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    final String path = item.uri;

                    final boolean matchingCurrentTrack = item.isSameAs(currentItem);

                    if (cacheService.isItemCached(path))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(path);
                        // A pinned entry whose file is gone, or whose storage is unavailable, is
                        // unpinned; for example, a downloaded episode deleted outside the app
                        // loses its pin on the next sync.
                        if (cacheItem.pinned)
                        {
                            final boolean cacheIsEnabled = hasDownloadDir;
                            boolean isCached = cacheIsEnabled;
                            if (isCached)
                            {
                                isCached = isFileCached(cacheService, cacheItem.fileName);
                            }
                            final boolean hasBeenDeleted = !isCached;
                            if (hasBeenDeleted)
                            {
                                cacheService.setItemPinned(path, false);
                                dataSetChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            final boolean cacheIsEnabled = hasDownloadDir;
                            boolean isCached = cacheIsEnabled;
                            if (isCached)
                            {
                                isCached = isFileCached(cacheService, cacheItem.fileName);
                            }
                            final boolean cacheFileExists = isCached;
                            if (cacheFileExists)
                            {
                                cacheService.setItemPinned(path, true);
                            }
                            else
                            {
                                cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                            }
                            dataSetChanged = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;
                        // Queued entries restart downloading only when downloads are allowed, and
                        // only for remote items that are not live streams.
                        final boolean canResume = hasCacheDir && state == CacheItem.CacheState.QUEUED;
                        if (canResume)
                        {
                            if (item.isRemote() && !item.type.isLiveStream())
                            {
                                cacheService.downloadFile(item.uri, false); // Will get status changed broadcast
                            }
                        }
                        else
                        {
                            // Mark this as stopped if it has a state that implies we're playing
                            // something, but we really aren't playing it in the service
                            final boolean isStopped = !matchingCurrentTrack || !isCurrentItem;
                            // PLAYING or STREAMING on a track that is not the service's current
                            // item of this list is stale, so it becomes STOPPED.
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && isStopped)
                            {
                                cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                dataSetChanged = true;
                            }
                        } // canResume/else
                    } // contains(path)

                    // Since one of the statuses is based on whether it's currently playing,
                    // update that here
                    if (matchingCurrentTrack && isCurrentItem)
                    {
                        // The current track is marked STREAMING or PLAYING from the service's
                        // streaming flag, or PAUSED when paused; any other service state leaves
                        // its entry unchanged.
                        final boolean isPlaying = audioService.isPlaying();
                        if (isPlaying)
                        {
                            final boolean isStreaming = audioService.isStreaming();
                            if (isStreaming)
                            {
                                cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                            }
                            dataSetChanged = true;
                        }
                        else
                        {
                            final boolean isPaused = audioService.isPaused();
                            if (isPaused)
                            {
                                cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                dataSetChanged = true;
                            }
                        }
                    }
                } // for each path
            }
            else
            {
                // Audio service not bound yet, so only check whether the files exist on disk
                final int trackCount = playlist.size();
                // The same pin and downloaded checks as above, without the playback-state updates
                // that need the service.
                for (int i = 0; i < trackCount; ++i)
                {
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    final String path = item.uri;

                    if (cacheService.isItemCached(path))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(path);
                        if (cacheItem.pinned)
                        {
                            final boolean cacheIsEnabled = hasDownloadDir;
                            boolean isCached = cacheIsEnabled;
                            if (isCached)
                            {
                                isCached = isFileCached(cacheService, cacheItem.fileName);
                            }
                            final boolean hasBeenDeleted = !isCached;
                            if (hasBeenDeleted)
                            {
                                cacheService.setItemPinned(path, false);
                                dataSetChanged = true;
                            }
                        }
                        else
                        {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                final boolean cacheIsEnabled = hasDownloadDir;
                                boolean isCached = cacheIsEnabled;
                                if (isCached)
                                {
                                    isCached = isFileCached(cacheService, cacheItem.fileName);
                                }
                                final boolean cacheFileExists = isCached;
                                if (cacheFileExists)
                                {
                                    cacheService.setItemPinned(path, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                        } // else !cacheItem.pinned
                    }
                }
            }

            return dataSetChanged;
        }


        @Override
        protected void onCancelled()
        {

        }


        @Override
        protected void onPostExecute(Boolean dataSetChanged)
        {
            // A cancelled task never touches the list, since a newer sync or onStop has replaced
            // it.
            if (isCancelled()) return;
            if (dataSetChanged && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    } // CacheSyncTask


    /**
     * STATUS_CHANGE redraws the rows. DELETED toasts only when the uri belongs to this list.
     * LOADED for either cache file this screen uses restarts the sync and redraws. ERROR toasts a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromPath = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromPath);
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromPath = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && playlist != null)
                {
                    final int trackIndex = playlist.indexOfUri(fromPath);
                    if (trackIndex != -1)
                    {
                        Toast.makeText(Podcast30721.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30721_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast30721.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Ignores every broadcast unless the service holds this list. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and time label when a bar exists, and ERROR shows the
     * message through setTrackTitle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);

                RecyclerView recycler = recyclerView;
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(Podcast30721.this, TimeFormatter.formatTime(position));
                }
            }
            else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    } // class AudioServiceReceiver


    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's list with the saved repeat mode
     * and the current shuffle mode, attach it to the service and refresh the adapter; loaded lists
     * are saved back and expanded ones stop the spinner. PLAYLIST_NOT_LOADED starts an expand, and
     * an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PlaylistStatus status;
            Playlist playlist;
            String action = intent.getAction();
            boolean playing;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;

            if ("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if audio is currently playing from this list, so the service gets the new
                // playlist too
                playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast30721.this.playlist));

                // Every newly received list takes the repeat mode kept in the preference.
                repeat = getSavedRepeatMode();

                // Read before the field is replaced, so the old list's shuffle mode carries over
                // to the new one.
                shuffle = getShuffleMode();

                playlist = Podcast30721_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Podcast30721.this.playlist = playlist;
                    Podcast30721.this.playlist.repeatMode = repeat;
                    Podcast30721.this.playlist.shuffleMode = shuffle;
                    attachPlaylist(Podcast30721.this, Podcast30721.this.playlist);
                    Podcast30721.this.updateAdapter();
                    // The loaded list is written back through the manager so its saved copy
                    // reflects the modes and state set here.
                    savePlaylist();

                    // Only when the service was idle or playing this list does it receive the new
                    // object.
                    if (playing)
                    {
                        audioService.setPlaylist(Podcast30721.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if audio is currently playing from this list, so the service gets the new
                // playlist too
                playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast30721.this.playlist));

                repeat = getSavedRepeatMode();

                shuffle = getShuffleMode();

                playlist = Podcast30721_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Podcast30721.this.playlist = playlist;
                    Podcast30721.this.playlist.repeatMode = repeat;
                    Podcast30721.this.playlist.shuffleMode = shuffle;
                    attachPlaylist(Podcast30721.this, Podcast30721.this.playlist);
                    Podcast30721.this.updateAdapter();

                    if (playing)
                    {
                        audioService.setPlaylist(Podcast30721.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshSpin();
            }
            else if ("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist saved, nothing to do
            }
            else if ("com.solneria.paraninewsongs.Podcast30721.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus value.
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
