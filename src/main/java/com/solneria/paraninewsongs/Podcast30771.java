/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through two bound services: an audio player service and an audio cache service.
 * The playlist is built or loaded by Podcast30771_PlaylistManager. The manager hands the result
 * back through its static current-playlist slot and local broadcasts that PlaylistManagerReceiver
 * handles, and the result is then pushed into the audio service and the list adapter. onStart
 * binds both services and registers four local receivers, and onStop saves the playlist, cancels
 * the cache sync, unbinds and unregisters in turn, so the two must stay paired. CacheSyncTask
 * reconciles cache entries with files on storage and with the player's current track in the
 * background, and the list is redrawn when anything changed. Buttons and context-menu choices
 * become service intents, and ringtone setting passes through write-settings and storage
 * permission steps that keep the pending choice in two fields.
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

/**
 * The activity is its own click listener, episode click listener and context menu populator, so
 * the PodcastListAdapter created in setupList calls back into onClick, onEpisodeClick and
 * populateContextMenu on this instance.
 */
public class Podcast30771 
    extends AndromoActivity
    implements View.OnClickListener,
               PodcastListAdapter.EpisodeClickListener,
               PodcastListAdapter.ContextMenuListener {

  /**
   * Name of the stored playlist file. The same name goes to the manager's LOAD, SAVE and EXPAND
   * requests and into the load PendingIntent built for play intents, so all of them read and write
   * one file.
   */
  private static final String PLAYLIST_FILENAME = "Podcast30771_playlist.json";

  //--------------------
  // Nested subclasses
  //--------------------

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Handles player broadcasts only while this activity's playlist is the one loaded in the audio
     * service. State changes redraw the whole list, position changes move the seek bar and
     * elapsed-time text, and errors show the message in the track title view.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // isPlaylistPlaying is false while the audio service is unbound, so every broadcast is
      // ignored until audioConnection has delivered the service.
      boolean isRightPlaylist = Podcast30771.this.isPlaylistPlaying();
      if (!isRightPlaylist) {
        return;
        }
      if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
        String stateName =
          intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
        int playerType =
          intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
        // Update the current item
        RecyclerView recycler = recyclerView;
        // notifyDataSetChanged rebinds every visible row rather than a single item, so each row
        // picks up the new player state at once.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          }
        }
      else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while there is no seek bar; the elapsed-time view is looked
        // up lazily from R.id.time_current and then kept in currentTimeView.
        if (seekBar != null) {
          int pos = intent.getIntExtra(
            "com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          if (currentTimeView == null) {
            currentTimeView =
              (TextView)findViewById(R.id.time_current);
            }
          if (currentTimeView != null) {
            // The same TimeFormatter formatting is used by progressRunnable, so broadcast-driven
            // and polled updates look alike.
            currentTimeView.setText(TimeFormatter.formatTime(pos));
            }
          }
        }
      else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        }
      else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
        }
      else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
        // A null message leaves the title as it was; setTrackTitle also stores the text in
        // statusText, which is saved and shown again after recreation.
        String statusMessage =
          intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
        if (statusMessage != null) {
          setTrackTitle(statusMessage);
          }
        }
      }
    }

  /**
   * Reacts to cache service broadcasts whatever playlist is playing: status changes redraw the
   * list, a deleted file that belongs to an item in this playlist shows a toast, and a reload of
   * either of the two cache files this activity uses restarts CacheSyncTask.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Status has changed on at least one track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          }
        }
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri =
          intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) &&
            (playlist != null)) {
          playlist.indexOfUri(fromUri);
          }
        }
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri =
          intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
        // Empty or missing URIs are ignored; indexOfUri gives -1 when the deleted file belongs to
        // no item in this playlist, and then no toast is shown.
        if ((fromUri != null) && (fromUri.length() > 0) &&
            (playlist != null)) {
          int index = playlist.indexOfUri(fromUri);
          if (index != -1) {
            // The file being removed is on a current track
            Toast.makeText(Podcast30771.this,
                           R.string.downloaded_file_deleted,
                           Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
        String filename =
          intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
        // Only the two file names passed to setCurrentFile and mergeAndDeleteCache in
        // cacheConnection start a resync; LOADED broadcasts for any other cache file are ignored.
        if ((filename != null) && 
            (filename.equals("audio_cache.dat") ||
             filename.equals("Podcast30771_cache.dat"))) {
          // Any running sync is cancelled first so only one CacheSyncTask works on the playlist at
          // a time; the cancelled one stops its loop at the next isCancelled check and skips its
          // redraw.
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
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
        }
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
        String statusMessage =
          intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
        // Empty messages are dropped so no blank toast appears.
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
          Toast.makeText(Podcast30771.this,
                         statusMessage,
                         Toast.LENGTH_LONG)
               .show();
          }
        }
      }
    }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts; neither needs
   * any action in this activity.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do here
        }
      else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do here
        }
      }
    }

  /**
   * Applies playlists published by the manager. A loaded or expanded playlist replaces the current
   * one, a failed load starts an expansion from resources, and an expansion error stops the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action)) {
        // Computed before playlist is replaced, so the check compares the service with the old
        // playlist: the service is only updated if it had no playlist or was already on this one,
        // and playback of another playlist is left alone.
        boolean updateService =
          (audioService != null) && 
          ((audioService.getPlaylist() == null) ||
           audioService.getPlaylist().isSamePlaylist(playlist));
        // Repeat mode is read back from what setRepeatMode saved on every reload, while shuffle
        // mode comes from getPlaybackMode(). Both are written onto the newly loaded instance.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        // The manager passes its result through a static slot rather than the intent; a null value
        // leaves the current playlist and list untouched.
        Playlist loadedPlaylist = Podcast30771_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Preserve certain values from the previous instance of the playlist
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist runs before setupList so the new instance already carries the
          // service's current index and playback state when the adapter binds it.
          syncServicePlaylist(playlist);
          setupList();
          // Only the loaded branch saves here; expansion requests carry SAVE_AFTER_EXPANDING in
          // getPlaylistExpanderIntent instead.
          savePlaylistFile();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            }
          // Rebuilding the options menu makes onPrepareOptionsMenu recompute whether
          // goto_current_track is visible for the new playlist.
          supportInvalidateOptionsMenu();
          }
        }
      else if ("com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                 .equals(action)) {
        // When no stored playlist could be loaded, a fresh one is built from the resource arrays
        // and expanded, which also shows the refresh spinner.
        expandPlaylist();
        }
      else if ("com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                 .equals(action)) {
        // Same steps as the loaded case, with the same before-replacement service check, but
        // without saving the file.
        boolean updateService =
          (audioService != null) && 
            ((audioService.getPlaylist() == null) ||
             audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        Playlist expandedPlaylist = Podcast30771_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          // Preserve certain values from the previous instance of the playlist
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            }
          supportInvalidateOptionsMenu();
          }
        // The spinner is stopped even when the manager published no playlist, so a refresh started
        // by expandPlaylist does not keep spinning after the result arrives.
        stopRefreshSpinner();
        }
      else if ("com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.PLAYLIST_SAVED"
                 .equals(action)) {
        }
      else if ("com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.ERROR"
                 .equals(action)) {
        // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant; of the valid statuses only ERROR_EXPANDING is acted on.
        String statusName =
          intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = 
            PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
            }
          }
        }
      }
    }

  /**
   * Walks the playlist on a background thread and corrects cache entries: pinned items whose file
   * vanished are unpinned, downloaded items are pinned or reset depending on whether the file
   * exists, queued remote non-stream items are downloaded, and playing or streaming marks are
   * moved to the track the player is really on. Returns true when anything changed so
   * onPostExecute can redraw.
   */
  final class CacheSyncTask extends AsyncTask<Void,Integer,Boolean> {
    public CacheSyncTask() {
      }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Copied into a local so that onStop nulling the field during the loop does not swap the
      // service out from under the checks.
      final AudioCacheService audioCacheService = Podcast30771.this.audioCacheService;
      boolean updated = false;
      if ((playlist != null) && (audioCacheService != null)) {
        // Without external storage every file check below counts as not found, so pinned items are
        // unpinned and downloaded items go back to NONE.
        boolean allowDelete = StorageUtils.isExternalStorageAvailable();
        boolean allowDownload = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean isSame =
            playlist.isSamePlaylist(audioService.getPlaylist());
          // isCurrent is only acted on together with isSame, so rows are marked playing or paused
          // only when this playlist is the service's playlist.
          AudioItem current = 
            isSame ? audioService.getCurrentItem() : AudioItem.empty();
          // Check all files
          int n = playlist.size();
          // The loop ends early once the task is cancelled, leaving the remaining items unchanged.
          for (int i = 0; (i < n) && !isCancelled(); ++i) {
            // Update the cache status, if needed
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(current);
              if (audioCacheService.isItemCached(uri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                // Example: a pinned item whose fileName is "a.mp3" but whose file at
                // getFilePath("a.mp3") no longer exists is unpinned, and updated becomes true.
                if (cacheItem.pinned) {
                  // This item is pinned, see if the file itself still exists
                  boolean found =
                    allowDelete &&
                    (audioCacheService != null) && 
                    (cacheItem.fileName != null) &&
                    (cacheItem.fileName.length() > 0) &&
                    (new File(audioCacheService.getFilePath(cacheItem.fileName))
                       .exists());
                  if (!found) {
                    // The cached file has been externally deleted
                    audioCacheService.setItemPinned(uri, false);
                    updated = true;
                    }
                  }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // See if the file really is still there or not
                  boolean found =
                    allowDelete &&
                    (audioCacheService != null) && 
                    (cacheItem.fileName != null) &&
                    (cacheItem.fileName.length() > 0) &&
                    (new File(audioCacheService.getFilePath(cacheItem.fileName))
                       .exists());
                  // A DOWNLOADED item whose file exists is pinned, otherwise its state goes back
                  // to NONE; either way updated is set, so the list redraws.
                  if (found) {
                    // Pin the item
                    audioCacheService.setItemPinned(uri, true);
                    }
                  else {
                    // Set the item to not being downloaded or cached
                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                  updated = true;
                  }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items are downloaded only when StorageUtils allows downloads and only if
                // they are remote and not live streams, since a stream has no finite file; a
                // PLAYING or STREAMING mark on a row that is not the service's current item is
                // stale and becomes STOPPED.
                if (allowDownload && (status == CacheItem.CacheState.QUEUED)) {
                  // Download the file - if it isn't a stream
                  if (audioItem.isRemote() && 
                      !audioItem.type.isLiveStream()) {
                    audioCacheService.downloadFile(audioItem.uri, false);
                    }
                  }
                else if (((status == CacheItem.CacheState.PLAYING) ||
                          (status == CacheItem.CacheState.STREAMING)) &&
                         (!isSame || !isCurrent)) {
                  // The item is not playing, reset the status
                  audioCacheService.setItemStatus(
                    uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                  }
                }
              // Update the current track, if appropriate
              if (isSame && isCurrent) {
                // The current row mirrors the player: STREAMING or PLAYING while playing, PAUSED
                // while paused; a stopped player leaves the row as the checks above set it.
                if (audioService.isPlaying()) {
                  AudioCacheService cacheService = audioCacheService;
                  CacheItem.CacheState itemStatus =
                    audioService.isStreaming() ? 
                      CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  cacheService.setItemStatus(uri, itemStatus);
                  updated = true;
                  }
                else if (audioService.isPaused()) {
                  audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  updated = true;
                  }
                }
              }
            }
          }
        else {
          // Without the audio service only the stored files are checked
          int n = playlist.size();
          // Same file checks as the bound case, but without touching playing states since there is
          // no player to compare with. Pinned items whose file exists and unpinned items that are
          // not DOWNLOADED are skipped, so updated only turns true on a real change.
          for (int i = 0; (i < n) && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (audioCacheService.isItemCached(uri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                boolean found =
                  allowDelete &&
                  (audioCacheService != null) && 
                  (cacheItem.fileName != null) &&
                  (cacheItem.fileName.length() > 0) &&
                  (new File(audioCacheService.getFilePath(cacheItem.fileName))
                     .exists());
                if (cacheItem.pinned) {
                  if (found) {
                    continue;
                    }
                  audioCacheService.setItemPinned(uri, false);
                  }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                    }
                  if (found) {
                    audioCacheService.setItemPinned(uri, true);
                    }
                  else {
                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                  }
                updated = true;
                }
              }
            }
          }
        }
      else if (playlist != null) {
        // No cacheService, do nothing for now
        AudioCacheService cacheService = audioCacheService;
        }
      // Stays false when the playlist or cache service is missing, so onPostExecute then does no
      // redraw.
      return updated;
      }
    @Override
    protected void onPostExecute(Boolean updated) {
      // Skips the redraw when the task was cancelled or no entry changed.
      if (!isCancelled() && updated && (recyclerView != null)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          }
        }
      }
    @Override
    protected void onCancelled() {
      }
    }

  //--------------------
  // Constants
  //--------------------

  // Dialog identifiers
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * showDialog ids. DIALOG_STREAM_INFO is the progress dialog shown while stream or file details
   * load; its onPrepareDialog branch starts the loading task, whose result opens DIALOG_TRACK_INFO
   * through showTrackInfo.
   */
  private static final int DIALOG_STREAM_INFO = 3;

  /**
   * 86400 * 1000 = 86,400,000 ms, one day, which still fits in an int. It is sent as the maximum
   * playlist age on the manager's LOAD action by onCreate and onRestart; onCreate sends 0 instead
   * while track info is being shown or awaited.
   */
  private static final int REFRESH_PLAYLIST_MILLISECS = 86400 * 1000;

  // Request code for the system write settings screen
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // Context menu groups
  private static final int CONTEXT_CATEGORY_SET_RINGTONE = 1;
  /**
   * Context menu group ids. onContextItemSelected dispatches on the group id while the item id
   * carries the list position, so every group needs a distinct value.
   */
  private static final int CONTEXT_CATEGORY_SET_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_CATEGORY_SET_ALARM = 3;
  private static final int CONTEXT_CATEGORY_SHARE = 4;
  private static final int CONTEXT_CATEGORY_TRACK_INFO = 6;
  private static final int CONTEXT_CATEGORY_DOWNLOAD_AFTER_NON_DOWNLOAD = 11;
  private static final int CONTEXT_CATEGORY_DOWNLOAD_NON_DOWNLOAD = 12;
  private static final int CONTEXT_CATEGORY_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_CATEGORY_STREAM = 14;
  private static final int CONTEXT_CATEGORY_PLAY = 15;
  private static final int CONTEXT_CATEGORY_PAUSE = 16;
  private static final int CONTEXT_CATEGORY_STOP = 17;
  private static final int CONTEXT_CATEGORY_REWIND = 18;
  private static final int CONTEXT_CATEGORY_DELETE_FILE = 19;

  //--------------------
  // Class variables
  //--------------------

  // Web download parameters
  private static boolean downloadEnabled;
  /**
   * Shared by all instances of this activity; isParentReachable asks it about the "material"
   * theme.
   */
  private static AndromoActivity.ActivityThemeChecker themeChecker =
    new AndromoActivity.ActivityThemeChecker();

  //--------------------
  // Instance variables
  //--------------------

  // Layout variables
  protected RecyclerView recyclerView;
  /**
   * Created in onCreate; restoreListPosition and saveListPosition use it to restore and store the
   * first fully visible row under "listIndex".
   */
  protected LinearLayoutManager layoutManager;
  /**
   * True while the track info dialog is open; saved across recreation and cleared by the dialog's
   * OK and cancel handlers.
   */
  boolean showingTrackInfo;
  private SeekBar seekBar;
  /**
   * Looked up lazily from R.id.time_current by the position handlers; the blink timer shows and
   * hides it.
   */
  private TextView currentTimeView;
  /**
   * Cached R.id.track_title view; cleared in playTrackAt and onStop so the next setTrackTitle
   * looks it up again.
   */
  private TextView trackTitleView;
  /**
   * Last text passed to setTrackTitle; saved as "StatusText" and shown again in onCreate.
   */
  private String statusText;

  // App parameters
  private int pendingRingtoneType = -1;
  /**
   * Together with pendingRingtoneType, holds the ringtone choice across permission dialogs and the
   * write-settings screen; -1 in either means nothing is pending, and both are reset after each
   * outcome.
   */
  private int pendingTrackIndex = -1;
  private Toast toast = null;
  private int sentinelX = -536870913;
  private int sentinelY = -536870913;
  /**
   * serviceBound is set by onServiceConnected and serviceBindRequested when bindService is called,
   * so onStart and playTrackAt do not bind twice; onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Same pair of flags for the cache service binding, set in onStart and cacheConnection and
   * cleared in onStop.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareVisible = false;
  /**
   * Written by the Downloader status callback for codes -3 and -1 and compared by isNewErrorHtml;
   * saved under "LastBad7Html".
   */
  volatile String lastErrorHtml;
  /**
   * autoPlayPending asks for track 0 and autoPlayTrack for a given index once both a playlist and
   * the audio service exist; setupList or onServiceConnected, whichever sees both first, acts on
   * them and resets them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * Set when the activity hands over state for a configuration change and cleared again in
   * onPause.
   */
  private boolean retainedForConfigChange;
  /**
   * Null when the refresh item was removed from the menu; the spinner helpers then only record the
   * request in progressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
   * spinner when it is set.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; set when the playlist is
   * expandable and saved across recreation.
   */
  private boolean refreshNeeded;
  /**
   * True when the resource track types and files allow expansion; gates saving in onStop and
   * reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * -1 means not yet fetched; onCreate fills it from AppUtils, and it is passed along when the app
   * name is used as share text.
   */
  int themeColor = -1;

  // Broadcast receiver values
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * All four receivers are registered with this process-local manager in onStart and removed in
   * onStop, so no broadcast reaches the activity while it is stopped.
   */
  private LocalBroadcastManager localBroadcastManager;

  // Track information parameters
  AudioItem trackInfoItem;
  /**
   * The running info task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Scroll offset of the info dialog, saved in onSaveInstanceState and applied again after the
   * description is set in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line listener and bitrate summary built in showTrackInfo; an empty value hides that
   * section of the dialog.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its sections and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;

  // Playlist parameters
  private Playlist playlist;

  // Service and noncurrent song parameters
  private AudioService audioService;
  /**
   * Set when the cache service connects and cleared in onStop; several context actions fall back
   * to sending intents to AudioCacheService while it is null.
   */
  private AudioCacheService audioCacheService;
  private CacheSource cacheSource;
  /**
   * Last toolbar color reported by onToolbarSwatchReady; reports of -1 are ignored.
   */
  private int toolbarColor;
  /**
   * At most one sync runs at a time: every place that starts one cancels the previous task first,
   * and onStop cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Toggled by blinkHelper on each tick to show and hide the elapsed-time view.
   */
  private boolean titleBlinkVisible = false;

  // Handler and progress timer parameters
  private final Handler uiHandler = new Handler();
  /**
   * Captured once in onCreate from the default display; stays -1 if no display is returned.
   */
  private int displayRotation = -1;   // Special invalid value

  /**
   * Reread from PodcastPreferences on every onStart.
   */
  private PlayerType preferredPlayerType = PlayerType.STREAM;

  /**
   * Each tick flips the time view between visible and invisible; the first tick hides it because
   * titleBlinkVisible starts false.
   */
  private BlinkTimer blinkHelper =
    new BlinkTimer(
      new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(
              titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
            }
          }
        });

  /**
   * Polls the player position and reposts itself every 1000 ms only while the service reports
   * playing, so it stops by itself after pause or stop and must be posted again to resume.
   */
  private Runnable progressRunnable = 
    new Runnable() {
        @Override
        public void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int currentTime = audioService.getPosition();
              // A position of -1 is still passed to the seek bar, which clamps it to its minimum,
              // and the time text shows 0:00 instead of a formatted value.
              if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                if (currentTimeView == null) {
                  currentTimeView =
                    (TextView)findViewById(R.id.time_current);
                  }
                if (currentTimeView != null) {
                  String timeText = TimeFormatter.formatTime(currentTime);
                  currentTimeView.setText(timeText);
                  }
                }
              else {
                seekBar.setProgress(currentTime);
                if (currentTimeView == null) {
                  currentTimeView =
                    (TextView)findViewById(R.id.time_current);
                  }
                if (currentTimeView != null) {
                  currentTimeView.setText("0:00");
                  }
                }
              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
                }
              }
            }
          }
      };

  /**
   * On connect, gives the service this playlist when it has none or an empty one, adopts the
   * service's instance when both are the same playlist, and leaves a different playing playlist
   * alone; then it restarts the cache sync and runs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      // The binder holds a reference to the service; if that yields null, the playlist steps below
      // are skipped but serviceBound is still set.
      audioService = (AudioService)serviceBinder.serviceReference.get();
      serviceBound = true;
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          // The service does not have a playlist
          // Install this one
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
          }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          // The service has an identical playlist
          // Use it in the place of the new one
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setActive(true);
          // Adopting the service's instance keeps index and state shared with the player; the
          // adapter is pointed at the same instance so rows follow playback.
          RecyclerView recycler = recyclerView;
          PodcastListAdapter myAdapter =
              (PodcastListAdapter)recycler.getAdapter();
          if (myAdapter != null) {
            myAdapter.setPlaylist(servicePlaylist);
            }
          }
            
        // Get the playlist updated in the cache
        if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
          }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
          }

        // An explicit track from the launching intent wins over the plain auto-play request, and
        // both are cleared so setupList does not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          }
        else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
          }
        }
      // Rebuilds the menu so goto_current_track visibility reflects the newly bound service.
      supportInvalidateOptionsMenu();
      }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only clears the flag; audioService keeps its last reference until onDestroy.
      serviceBound = false;
      }

    };

  /**
   * Makes the shared cache file current, folds this activity's own cache file into it, lets the
   * adapter read cache states and starts a sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
      cacheBound = true;
      // Read the cache state
      audioCacheService.setCurrentFile("audio_cache.dat");
      // Called with this activity's own cache file name after audio_cache.dat is made current;
      // AudioCacheServiceReceiver's LOADED handler restarts the sync for either name.
      audioCacheService.mergeAndDeleteCache("Podcast30771_cache.dat");
      // Sync the current playlist with the cache
      if ((audioService != null) && (playlist != null)) {
        Playlist playlist1 = playlist;
        Playlist playlist2 = audioService.getPlaylist();        // May be null
        // playlist2 may be null; the service is marked active only when it holds this playlist.
        if (playlist1.isSamePlaylist(playlist2)) {
          AudioService myAudioService = audioService;
          myAudioService.setActive(true);
          }
        }
      PodcastListAdapter myAdapter =
        (PodcastListAdapter)recyclerView.getAdapter();
      if (myAdapter != null) {
        myAdapter.setCacheSource(audioCacheService);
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
    public void onServiceDisconnected(ComponentName arg0) {
      // Adapter lookups stop when the cache service goes away; audioCacheService itself is kept
      // until onStop.
      cacheBound = false;
      cacheSource = null;
      RecyclerView recycler = recyclerView;
      PodcastListAdapter myAdapter =
        (PodcastListAdapter)recycler.getAdapter();
      if (myAdapter != null) {
        myAdapter.setCacheSource((CacheSource)null);
        }
      }
    };

  //--------------------
  // Broadcast Intent builders
  //--------------------

  static PendingIntent buildPlayPendingIntent(
                                              Context context,
                                              Playlist playlist,
                                              int trackIndex,
                                              String title,
                                              int requestID) {
    // Wraps the play intent as a service PendingIntent with no flags. PendingIntents that differ
    // only in extras are treated as the same, so callers pass a distinct requestID from
    // RequestCodes for each track.
    Intent intent =
      buildPlayIntent(context, playlist, trackIndex, title);
    PendingIntent pendingIntent =
      PendingIntent.getService(context, requestID, intent, 0);
    return pendingIntent;
    }

  /**
   * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist id
   * and the manager's prefs name, plus a PendingIntent that loads PLAYLIST_FILENAME through the
   * manager under PLAYLIST_LOAD_INTENT.
   */
  private static Intent buildPlayIntent(
                                        Context context,
                                        Playlist playlist, 
                                        int trackIndex,
                                        String title) {
    Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY",
                               null,
                               context,
                               AudioService.class);
    intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID",
                      playlist.id);
      }
    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                    Podcast30771_PlaylistManager.getPrefsName());
    // The title extra is only added when non-empty.
    if ((title != null) && !title.isEmpty()) {
      intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
      }

    // Create the Intent for loading the playlist
    Intent loadIntent =
      Podcast30771_PlaylistManager.buildLoadIntent(context,
                                                   PLAYLIST_FILENAME);
    // A fresh request code keeps this load PendingIntent from matching and replacing one built for
    // an earlier play intent.
    PendingIntent pendingLoadIntent =
      PendingIntent.getService(context,
                               RequestCodes.next(),
                               loadIntent,
                               0);
    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT",
                    pendingLoadIntent);

    return intent;
    }

  //--------------------
  // Utility methods
  //--------------------

  private String describeTrack(AudioItem audioItem) {
    // Builds the listening_to share text: the title with an optional bracketed artist, album and
    // formatted date, followed by the URI; without a title only the URI is used. Example: title
    // "Ep 1", artist "Ann", no album and a date give "Ep 1 (Ann, <date>) <uri>"; a null item gives
    // listening_to with an empty string.
    String trackText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.date;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        // The bracket is only added when at least one detail exists, and ", " goes only between
        // parts that are present.
        if (haveArtist || haveAlbum || haveYear) {
          StringBuilder details = new StringBuilder(title);
          details.append(" (");
          if (haveArtist) {
            details.append(artist);
            if (haveAlbum) {
              details.append(", ");
              details.append(album);
              }
            if (haveYear) {
              // The date string is parsed and reformatted as an abbreviated local date in each of
              // the three branches.
              Date yearDate = DateParser.parse(year);
              details.append(", ");
              details.append(
                DateUtils.formatDateTime(
                  this,
                  yearDate.getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                  DateUtils.FORMAT_ABBREV_ALL));
              }
            }
          else if (haveAlbum) {
            details.append(album);
            if (haveYear) {
              Date yearDate = DateParser.parse(year);
              details.append(", ");
              details.append(
                DateUtils.formatDateTime(
                  this,
                  yearDate.getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                  DateUtils.FORMAT_ABBREV_ALL));
              }
            }
          else if (haveYear) {
            Date yearDate = DateParser.parse(year);
            details.append(
              DateUtils.formatDateTime(
                this,
                yearDate.getTime(),
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL));
            }
          details.append(")");
          title = details.toString();
          }
        // Include the title
        String postTitleSeparator = (title.length() > 0) ?  " " : "";
        // And the URL
        trackText = title + postTitleSeparator + audioItem.uri;
        }
      else {
        // Without a title the text is the URI alone, or empty when the URI is also missing.
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          trackText = audioItem.uri;
          }
        }
      }
    String text = getString(R.string.listening_to, trackText);
    return text;
    }

  /**
   * True only when the service is bound and holds a playlist that isSamePlaylist matches; it says
   * nothing about whether audio is sounding.
   */
  private boolean isPlaylistPlaying() {
    // True if this playlist is the current playlist in the service
    boolean isPlaying =
      (audioService != null) && 
      (playlist != null) && 
      playlist.isSamePlaylist(audioService.getPlaylist());
    return isPlaying;
    }

  /**
   * Before a new playlist instance takes over, carries the service's current index and playback
   * state into it, then installs it in the service with player type 2.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Carry the service's current track and state over to a new playlist
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service still matches the old playlist, the index step is skipped and only the
        // state is copied; if it plays a different playlist entirely, the method returns without
        // touching the service.
        if (!servicePlaylist.matches((Object)playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
            }
          // The service's index is trusted only if it still points at the item being played;
          // otherwise the current item is looked up in the new playlist, first by item and then by
          // URI. Example: index 4 holds another item, the played item sits at 2 in the new list,
          // so index becomes 2.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(index),
                                      audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
                }
              }
            else {
              index = -1;
              }
            }
          // An index of -1 or out of range leaves the new playlist's own current index in place.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
            }
          }
        newPlaylist.state = audioService.getPlaybackState();
        }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
      }
    }

  /**
   * Hands the chosen item to SetRingtoneService with the playlist folder and the RingtoneManager
   * type after checking storage, the playlist, the index, that the item is not a live stream, and
   * that a device without telephony is not asked for a ringtone; each failed check shows a toast
   * instead.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // Set a playlist item as a ringtone
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem =
          playlist.isValidIndex(trackIndex) ? 
            playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
          if (!audioItem.type.isLiveStream()) {
            // Devices reporting PHONE_TYPE_NONE are refused only for TYPE_RINGTONE; notification
            // and alarm sounds are still set.
            if (!isCallCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG)
                   .show();
              }
            else {
              // Run an Intent to save the file as a ringtone
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra(
                "com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
              setRingtoneIntent.putExtra(
                "com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra(
                "com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setRingtoneIntent);
              }
            }
          else {
            // getRingtoneTypeName accepts only the three RingtoneManager types and throws for any
            // other value.
            String unableToSetText =
                getString(R.string.unable_to_set_live_stream, 
                          getRingtoneTypeName(ringtoneType));
            Toast.makeText(this,
                           unableToSetText,
                           Toast.LENGTH_LONG)
                 .show();
            }
          }
        else {
          Toast.makeText(this,
                          R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG)
               .show();
          }
        }
      else {
        Toast.makeText(this,
                       R.string.error_no_playlist,
                       Toast.LENGTH_LONG)
             .show();
        }
      }
    else {
      String unableToSetText =
        getString(R.string.unable_to_set_no_external_storage, 
                  getRingtoneTypeName(ringtoneType));
      Toast.makeText(this,
                     unableToSetText,
                     Toast.LENGTH_LONG)
           .show();
      }
    }

  /**
   * Starts the manager's EXPAND action and shows the refresh spinner; PlaylistManagerReceiver
   * stops it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    startService(getPlaylistExpanderIntent());
    startRefreshSpinner();
    }

  private Intent getPlaylistExpanderIntent() {
    Intent intent =
      new Intent("com.solneria.paraninewsongs.Podcast30771.PlaylistManager.action.EXPAND",
                 null,
                 getApplicationContext(),
                 Podcast30771_PlaylistManager.class);
    // The expander uses MANUAL expand mode, the current shuffle mode and repeat OFF; the receiver
    // later overwrites repeat with the saved mode.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast30771/podcast_playlist_55";
    expander.expandMode = Playlist.ExpandMode.MANUAL;
    expander.shuffleMode = getPlaybackMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName =
        "com.solneria.paraninewsongs.Podcast30771_Episode";
    // The built playlist goes to the manager through its static pending slot before the intent is
    // sent. savePlaylistFile(), goto_current_track and onEpisodeClick() use the same slot.
    Podcast30771_PlaylistManager.setCurrentPlaylist(expander.build());
    // The four resource arrays supply files, titles, descriptions and types, and the manager is
    // asked to save to PLAYLIST_FILENAME once expansion is done.
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast30771_track_files);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast30771_track_titles);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast30771_track_descriptions);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast30771_track_types);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
    return intent;
    }

  /**
   * Creates the adapter on the first call and otherwise swaps in the current playlist and cache
   * source; then restores the scroll position and starts any pending auto-play.
   */
  private void setupList() {
    if (recyclerView == null) {
      return;
      }
    if (recyclerView.getAdapter() == null) {
      // The activity is passed three times, matching that it is both a Context and both adapter
      // listener types; audioCacheService may still be null here and is set when the cache
      // connects.
      PodcastListAdapter myAdapter =
        new PodcastListAdapter(
          this, this, this, playlist, audioCacheService,
          R.layout.podcast_list_row_podcast30771);
      recyclerView.setAdapter(myAdapter);
      }
    else {
      PodcastListAdapter myAdapter =
        (PodcastListAdapter)recyclerView.getAdapter();
      if (myAdapter != null) {
        myAdapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          myAdapter.setCacheSource(audioCacheService);
          }
        }
      }
    restoreListPosition();

    // Start playlist if necessary
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        // Start any intent-specified track
        boolean isSamePlaylist =
          playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play only starts if the player is stopped, or paused on a different playlist, so a
        // track paused on this playlist is not restarted; the request is cleared either way.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(autoPlayTrack);
          }
        autoPlayTrack = -1;
        autoPlayPending = false;
        }
      else if (autoPlayPending) {
        boolean isSamePlaylist =
          playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist)) {
          // Start the first track
          playTrackAt(0);
          }
        autoPlayPending = false;
        }
      }
    }

  /**
   * Reads "listIndex" from the activity's private preferences, 0 when unset, so every setupList
   * call scrolls back to the saved row.
   */
  private void restoreListPosition() {
    // Scroll the list to the previous position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
        }
      }
    }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's state
   * name and current index; commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // Get the position of the top item in the list
      int listIndex =
        layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
        }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", 
                         playlist.state.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
            }
          ed.commit();
          }
        }
      }
    }

  /**
   * Takes the playlist's shuffle mode first, then the service's, and falls back to SEQUENTIAL only
   * when neither exists; the playlist's own value may still be null.
   */
  private Playlist.ShuffleMode getPlaybackMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      // Check the playlist for a shuffle mode
      if (playlist != null) {
        mode = playlist.shuffleMode;
        }
      else if (audioService != null) {
        // Check the audio service for a shuffle mode
        mode = audioService.getShuffleMode();
        }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    return mode;
    }

  /**
   * Only the playlist field changes; unlike setRepeatMode, the audio service and preferences are
   * not updated here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      }
    announce(announcement);
    }

  // The mode setRepeatMode stored under REPEAT_MODE, or OFF until one is chosen.
  private Playlist.RepeatMode getSavedRepeatMode() {
    // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
    // name.
    return Playlist.RepeatMode.valueOf(
      getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", MODE_PRIVATE)
        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

  /**
   * Writes the mode to the service, the playlist and preferences, so a reloaded playlist gets it
   * back through getSavedRepeatMode; the toast only appears for a non-empty announcement.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
    // (Re)set repeat mode in audio service
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
      }
    // (Re)set repeat mode in playlist
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
      }
    // (Re)set repeat mode in preferences
    SharedPreferences prefs =
      getSharedPreferences(
        "com.solneria.paraninewsongs.SoundBoardActivity", 
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
        }
      }
    if ((announcement != null) && (announcement.length() > 0)) {
      announce(announcement);
      }
    }

  /**
   * Reuses a single Toast so quick toggles replace the message instead of queueing several toasts.
   */
  private void announce(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
      if (toast != null) {
        toast.setText(text);
        toast.show();
        }
      }
    }

  private boolean isCallCapable() {
    // Returns true if the device can make voice calls or
    // if the telephony manager is not available
    TelephonyManager manager =
      (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    boolean callCapable =
      (manager == null) ||
      (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return callCapable;
    }

  /**
   * Checks only the primary external storage state.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

  /**
   * If the menu item does not exist yet, the request is kept in progressWhenReady for
   * onCreateOptionsMenu; otherwise the action view is expanded right away and the flag cleared.
   */
  private void startRefreshSpinner() {
    progressWhenReady = true;
    if (refreshMenuItem != null) {
      MenuItem item = refreshMenuItem;
      android.support.v4.view.MenuItemCompat.expandActionView(item);
      progressWhenReady = false;
      }
    }

  /**
   * Clears any deferred request too, so a menu built later does not start the spinner.
   */
  private void stopRefreshSpinner() {
    progressWhenReady = false;
    if (refreshMenuItem != null) {
      MenuItem item = refreshMenuItem;
      android.support.v4.view.MenuItemCompat.collapseActionView(item);
      }
    }

  private void refreshPlaylistFromServer(
      long maxAgeMillis) {
    // Load the playlist, refreshing it if older than the given age
    Intent intent =
      new Intent("com.solneria.paraninewsongs.Podcast30771.PlaylistManager.action.LOAD",
                 null,
                 this,
                 Podcast30771_PlaylistManager.class);
    // The maximum age travels as a long; onCreate sends one day or 0, onRestart one day.
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
    startService(intent);
    }

  private void savePlaylistFile() {
    // Save the playlist
    Intent intent =
      new Intent("com.solneria.paraninewsongs.Podcast30771.PlaylistManager.action.SAVE",
                 null,
                 this,
                 Podcast30771_PlaylistManager.class);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
    // The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
    // startService sends the SAVE action.
    Podcast30771_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    }

  /**
   * Marks position as current, installs this playlist in the service, sends the play action with
   * the index and any stored resume position, and binds if not yet bound. Nothing is sent when the
   * adapter has no item at position or the service is not bound.
   */
  private void playTrackAt(int position) {
    // Start playing at the specified position
    if (playlist != null) {
      playlist.setCurrentIndex(position);
      }
    RecyclerView recycler = recyclerView;
    PodcastListAdapter myAdapter =
      (PodcastListAdapter)recycler.getAdapter();
    AudioItem audioItem =
      (myAdapter != null) ? 
        (AudioItem)myAdapter.getItem(position) : null;
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent playIntent =
        new Intent(audioService.getPlayAction(),
                   null,
                   this,
                   audioService.getClass());
      playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", position);
      // Resume from the position stored in the cache, if any
      AudioCacheService myAudioCacheService = audioCacheService;
      if (myAudioCacheService != null) {
        // The cache's getCachedSize value is used as the seek point; a negative value adds no
        // SEEK_TO extra.
        int position0 = myAudioCacheService.getCachedSize(audioItem.uri);
        if (position0 >= 0) {
          playIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", position0);
          }
        }
      startService(playIntent);
      // Clearing the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // Binds with the play intent itself when no binding exists, so onServiceConnected fires and
      // installs the playlist.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }

  /**
   * ringtoneType here is 1, 2 or 3 from the context menu, not a RingtoneManager constant; it
   * doubles as the permission request code so onRequestPermissionsResult maps it back: 1 ringtone,
   * 2 notification, 3 alarm.
   */
  private void ensureStoragePermissionThenSetRingtone(
                                                      int ringtoneType,
                                                      int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, a dialog explains first and the request is made
      // from its OK button; cancel or dismissal clears the pending choice.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String dialogText = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener positiveListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Podcast30771.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
                default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            };
        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              }
            };
        showPermissionRationale(dialogText, positiveListener, cancelListener);
        }
      else {
        // Request the write permission
        // (the ringtone type is used as the request code)
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
        }
      }
    else {
      // The needed permission(s) have already been allowed
      switch (ringtoneType) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
        }
      // With the permission already granted the sound is set at once and the pending values are
      // cleared.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
      }
    }

  /**
   * Both buttons use the same click listener, which tells them apart by its which argument; back
   * presses and outside taps go to cancelListener.
   */
  private void showPermissionRationale(
                                       String dialogText,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    Dialog dialog =
      builder.setMessage(dialogText)
             .setPositiveButton(android.R.string.ok, positiveListener)
             .setNegativeButton(android.R.string.cancel, positiveListener)
             .setOnCancelListener(cancelListener)
             .create();
    dialog.show();
    }

  /**
   * Maps a RingtoneManager type to its display name for the error toasts in setAsRingtone.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int typeNameID = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeNameID = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameID = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeNameID = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
      }
    String typeName = getString(typeNameID);
    return typeName;
    }

  /**
   * Called from the info tasks' callbacks; posts to the UI handler, closes the progress dialog,
   * fills the trackInfo fields and opens DIALOG_TRACK_INFO. A null or empty result leaves only the
   * item's title and description.
   */
  private void showTrackInfo(final AudioItem audioItem,
                             final DownloadResult result) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(
        new Runnable() {
          @Override
          public void run() {
            // Dismiss the track information wait dialog
            removeDialog(DIALOG_STREAM_INFO);
            
            // Get the track metadata
            if ((result != null) && (result != DownloadResult.empty())) {
              String lineSeparator =
                System.getProperty("line.separator");
              // With a song title in the result, the dialog title is the item title, a blank line
              // and the song title; otherwise only the item title.
              trackInfoTitle = 
                (result.getSongTitle().length() > 0) ? 
                  (audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()) : 
                  audioItem.title;
              // One line each for online status, current and unique listeners, peak, maximum and
              // bitrate, joined with the platform line separator; a status of 0 reads as offline.
              trackInfoShoutcast = 
                getString(result.status != 0 ? 
                            R.string.metadata_status_online : R.string.metadata_status_offline) + 
                lineSeparator +
                getString(R.string.metadata_current_listeners, 
                          result.currentListeners,
                          result.uniqueListeners) + 
                lineSeparator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + 
                lineSeparator +
                getString(R.string.metadata_max_listeners, result.maxListeners) + 
                lineSeparator +
                getString(R.string.metadata_bitrate, result.bitrate);
              }
            else {
              // Fill in empty metadata
              trackInfoTitle = audioItem.title;
              trackInfoShoutcast = "";
              }
            // Artist, album and year are always cleared here, so onPrepareDialog hides those
            // sections.
            trackInfoArtist =  "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;

            trackInfoScrollY = 0;
            // Display the track information dialog
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            
            isNewErrorHtml(audioItem.uri);
            }
          });
      }
    }

  /**
   * True when the value is non-null and differs from lastErrorHtml; onPrepareDialog uses it to
   * skip the Downloader for a stream URI already recorded there.
   */
  private boolean isNewErrorHtml(String html) {
    boolean newError =
      (html != null) && !html.equals(lastErrorHtml);
    return newError;
    }

  /**
   * Below Build.VERSION_CODES.M the settings permission is granted at install time, so
   * Settings.System.canWrite is only consulted on newer versions.
   */
  private boolean canWriteSettings() {
    boolean canSet =
      ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
        Settings.System.canWrite(this) );
    return canSet;
    }

  /**
   * Shows a rationale and on OK opens the system write-settings screen for this package;
   * onActivityResult continues with the stored pending values.
   */
  private void requestWriteSettingsPermission(int ringtoneType,
                                              int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Request the permission
              Intent intent =
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              // The result is processed in onActivityResult()
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
            default:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          }
        });
    }

  private void setTrackTitle(String title) {
    // Stored before the view lookup so the text is kept even when the layout has no track_title
    // view.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
      }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
      }
    }

  /**
   * Returns "podcast_event".
   */
  private static String getAnalyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
    }

  //------------------------------------------------------------------
  // Overridden methods
  //------------------------------------------------------------------

  //--------------------
  // Normal methods
  //--------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the list, restores saved dialog and refresh state, reads an auto-play track from a
    // fresh launch intent, and either asks the manager to load the stored playlist or builds one
    // from resources at once.
    super.onCreate(savedInstanceState);

    // Set up the broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the app title
    setToolbarTitle(R.string.Podcast30771_activity_title);

    // Get the list view in the right layout
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it can
    // skip a full relayout on data changes.
    recyclerView.setHasFixedSize(true);
    // Set the row layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Prepare the theme color
    if (themeColor == -1) {  // -1 means unset
      themeColor = AppUtils.getThemeColor(this);
      }

    // Initialize values in case there is no saved instance state
    boolean waitingForResults = false;

    if (savedInstanceState != null) {
      // Restore the track information (in case the dialog is redisplayed)
      showingTrackInfo =
        savedInstanceState.getBoolean("ShowingTrackInfo");
      // An open info dialog or a pending info item counts as waiting, which later makes the load
      // use a maximum age of 0.
      waitingForResults = showingTrackInfo;
      lastErrorHtml =
        savedInstanceState.getString("LastBad7Html");
      trackInfoItem =
        (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        waitingForResults = true;
        }
      trackInfoTitle =
        savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
        savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
        savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
        savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
        savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
        savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
        savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText =
        savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
        }
      progressWhenReady =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

    // Check the Intent (if any) to see if playback should start
    Intent intent = getIntent();
    // The launch intent is only read on a fresh start, so recreation does not start playback
    // again.
    if ((intent != null) && (savedInstanceState == null)) {
      autoPlayTrack =
        intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
      }
    autoPlayPending = false;

    // Get the playlist manager state
    if (!Podcast30771_PlaylistManager.isLoadingOrExpanding(this)) {
      // Determine whether the playlist can be expanded or not
      playlistExpandable =
        Playlist.isExpandable(this,
                              R.array.Podcast30771_track_types,
                              R.array.Podcast30771_track_files);
      // Expandable playlists are loaded through the manager and arrive later through
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      if (playlistExpandable) {
        refreshNeeded = true;
        // Load the playlist
        long minAgeMillisecs =
          (!showingTrackInfo && !waitingForResults) ?
            REFRESH_PLAYLIST_MILLISECS : 0;
        refreshPlaylistFromServer(minAgeMillisecs);
        }
      else {
        // Build a playlist based only on the resources
        Playlist.PlaylistExpander expander = 
          new Playlist.PlaylistExpander(this);
        // A non-expandable playlist is built at once from the resource arrays with the same
        // settings as getPlaylistExpanderIntent, so the list shows without waiting for a
        // broadcast.
        expander.path = "Podcast30771/podcast_playlist_55";
        Playlist.PlaylistExpander resourceExpander =
          expander.withResources(this,
            R.array.Podcast30771_track_files,
            R.array.Podcast30771_track_titles,
            R.array.Podcast30771_track_descriptions,
            R.array.Podcast30771_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
        resourceExpander.shuffleMode = getPlaybackMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.itemClassName =
          "com.solneria.paraninewsongs.Podcast30771_Episode";
        playlist = resourceExpander.build();
        
        setupList();
        }
      }
    else {
      // There is saved state data
      if (savedInstanceState == null) {
        // Determine whether the playlist can be expanded or not
        playlistExpandable =
          Playlist.isExpandable(this,
                                R.array.Podcast30771_track_types,
                                R.array.Podcast30771_track_files);
        // While the manager is busy no new request is sent; the outcome arrives through
        // PlaylistManagerReceiver, and a running expansion shows the spinner.
        refreshNeeded = playlistExpandable;
        }

      // Let the user know if the playlist needs refreshing
      if (Podcast30771_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
        }
      }

    // Set the volume controls to music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set the content ad view
    LinearLayout adLayout =
      (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    // Initialize the display rotation value
    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      // The rotation is recorded once here.
      displayRotation = display.getRotation();
      }
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Builds the menu from the current flags: share is kept and shown as an action only when
    // shareVisible, and refresh is kept only when refreshNeeded, in which case a deferred spinner
    // request is honoured.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareVisible) {
      MenuItem shareItem =
        menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
    else {
      menu.removeItem(R.id.share);
      }
    if (refreshNeeded) {
      refreshMenuItem =
        menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshSpinner();
        }
      }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }
    boolean handled =
      super.onCreateOptionsMenu(inflater, menu, true);
    return handled;
    }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Return to the current track in the list
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      // Go to current track is visible only when the service holds this playlist and it has a
      // current index.
      boolean enabled =
        (playlist != null) && 
        (audioService != null) && 
        playlist.isSamePlaylist(audioService.getPlaylist()) && 
        (playlist.getCurrentIndex() != -1);
      item.setVisible(enabled);
      }
    return super.onPrepareOptionsMenu(menu);
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items not handled here, including repeat and shuffle choices made without a playlist, fall
    // through to the base class.
    boolean handled = false;
    int itemID = item.getItemId();
    switch (itemID) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          // Move to the repeat-single-track state
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          // Move to the repeat-all-tracks state
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          }
        break;
      // Shuffle choices from the menu change only the playlist field and show no toast.
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          setShuffleMode(shuffleMode, null);
          handled = true;
          }
        }
        break;
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          setShuffleMode(shuffleMode, null);
          handled = true;
          }
        }
        break;
      case R.id.goto_current_track: {
        boolean isPlaylistPlaying = false;
        int currentIndex = -1;
        if ((playlist != null) && (audioService != null)) {
          isPlaylistPlaying =
            playlist.isSamePlaylist(audioService.getPlaylist());
          currentIndex = playlist.getCurrentIndex();
          }
        if (!isPlaylistPlaying || (currentIndex == -1)) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
             .show();
          }
        else {
          // Move to the details activity for the current track
          Intent intent =
            new Intent(this, Podcast30771_Episode.class);
          // CLEAR_TOP reuses an episode activity already on the stack; the playlist goes through
          // the manager's static slot and the index through TRACK_INDEX.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast30771_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          }
        handled = true;
        }
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding because the new playlist passes through
        // setupList, which restores it.
        saveListPosition();
        expandPlaylist();

        // Send an analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Refresh", "Podcast30771");

        handled = true;
        break;
      case R.id.share: {
        // Share the current song description
        String text = "";
        // While the service is active, the share text uses its now-playing text, unless that
        // equals no_track, plus the current URI; otherwise the playlist's current item is
        // described, and an empty result falls back to the app name.
        if ((audioService != null) && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) &&
              !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
            }
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            text += (text.length() > 0 ? " " : "") + current.uri;
            }
          }
        else if ((playlist != null) &&
                 (playlist.getCurrentIndex() != -1)) {
          AudioItem audioItem = playlist.getCurrentItem();
          text = describeTrack(audioItem);
          }
        if (text.length() == 0) {
          // Use the app name as the fallback
          text = getString(R.string.listening_to, 
                           AppUtils.getAppName(this, themeColor));
          }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);

        handled = true;
        }
        break;
      case R.id.stop:
        // Stop the service
        if (audioService != null) {
          // Stop goes through the service's own stop action rather than a direct call.
          startService(
            new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
          }

        handled = true;
        break;
      case R.id.preferences:
        // Switch to the preferences activity
        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        startActivity(preferencesIntent);
        handled = true;
        break;
      default:
        break;
      }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
      }
    return handled;
    }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30771_activity_title);
    }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
    }

  @Override
  protected boolean isDetailActivity() {
    return false;
    }

  @Override
  public String[] getParentClassNamesArray() {
    // Return a list of possible parent class names
    return getResources().getStringArray(
      R.array.activity_000_classes);
    }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
    }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
    }

  /**
   * Delegates to the shared theme checker with the "material" theme name.
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
    }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this,
      (LinearLayout)findViewById(R.id.contentAdLayout));
    }

  /**
   * Saves the scroll position and playback info each time the activity leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    retainedForConfigChange = false;
    }

  @Override
  public void onResume() {
    super.onResume();

    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    }

  /**
   * Marks that the activity is being kept across a configuration change before the base class
   * builds the retained object.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
    }

  /**
   * Cancels any running info task and drops the service reference; the binding itself was already
   * released in onStop.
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
   * Saves the info dialog fields, the spinner and refresh flags and the status text under the keys
   * onCreate reads back; the scroll offset is refreshed from the view only while the dialog is
   * showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Remember if the track information dialog is displayed
    // and if so, the track information
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
    savedInstanceState.putString("LastBad7Html", lastErrorHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo",
                                  showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription",
                                 trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                  progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction",
                                  refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
    }

  /**
   * Uses the audio_main layout, which holds the recycler and contentAdLayout views that onCreate
   * looks up.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
    }

  @Override
  public void onStart() {
    // Binds the audio service, starts and binds the cache service or reloads its files if already
    // bound, then registers the four receivers; onStop undoes each step.
    super.onStart();

    preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the music service
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      // The START intent with player type 2 is only used for binding; BIND_AUTO_CREATE creates the
      // service while bound but this does not start it.
      Intent startIntent = new Intent("com.solneria.paraninewsongs.audio.action.START",
                                      null,
                                      this,
                                      AudioService.class);
      startIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
      bindService(startIntent,
                  audioConnection,
                  Context.BIND_AUTO_CREATE);
      }

    // Bind to the cache service
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent startIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START",
                                      null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
      // The service is started as well as bound
      startService(startIntent);
      // BIND_IMPORTANT raises the cache service's priority to that of this activity while the
      // binding lasts.
      bindService(startIntent, 
                  cacheConnection,
                  Context.BIND_IMPORTANT |
                  Context.BIND_AUTO_CREATE);
      }
    else if (cacheBound && (audioCacheService != null)) {
      // (Re)load the media file cache
      audioCacheService.setCurrentFile("audio_cache.dat");
      // Merge any media files lists
      audioCacheService.mergeAndDeleteCache("Podcast30771_cache.dat");
      }

    // Set up broadcast receivers
    if (audioCacheServiceReceiver == null) {
      IntentFilter signalFilter =
        new IntentFilter(
          "com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
      // CATEGORY_DEFAULT is added to every filter; broadcasts sent without categories still match
      // a filter that has one.
      signalFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, 
                                               signalFilter);
        }
      }
    if (audioServiceReceiver == null) {
      IntentFilter signalFilter =
        new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
      signalFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      signalFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
      signalFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
      signalFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
      signalFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, 
                                               signalFilter);
        }
      }
    if (setRingtoneReceiver == null) {
      IntentFilter signalFilter =
        new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
      signalFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
      signalFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, 
                                               signalFilter);
        }
      }
    if (playlistManagerReceiver == null) {
      IntentFilter signalFilter =
        new IntentFilter(
          "com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.PLAYLIST_LOADED");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.PLAYLIST_SAVED");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      signalFilter.addAction(
        "com.solneria.paraninewsongs.Podcast30771.PlaylistManager.broadcast.ERROR");
      signalFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                               signalFilter);
        }
      }
    }

  @Override
  public void onStop() {
    // Tears down in order: saves an expandable playlist unless the manager is already saving or
    // expanding, cancels the sync, unbinds the audio service, detaches the cache from the adapter,
    // saves a changed cache, unbinds the cache service and unregisters the receivers.
    super.onStop();

    // Save the playlist, if expandable
    if (playlistExpandable &&
        !Podcast30771_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
      }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
      }

    // Checking the requested flag as well releases a binding whose connection has not arrived yet.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
      }
    // Remove the cache source so lookups don't occur
    PodcastListAdapter myAdapter =
      (PodcastListAdapter)recyclerView.getAdapter();
    // The adapter loses its cache source before audioCacheService is cleared, so rows stop
    // querying the service being released.
    if (myAdapter != null) {
      myAdapter.setCacheSource((CacheSource)null);
      }
    // If the cache has been modified, save it
    AudioCacheService.saveCacheIfChanged(this, audioCacheService);
    // Unbind the cache service
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
      }

    // Unregister the broadcast receivers
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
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

    // Get rid of the external references
    trackTitleView = null;
    // trackTitleView is looked up again by setTrackTitle when needed.
    seekBar = null;

    // Collapses the spinner so it is not left expanded while the activity is stopped.
    stopRefreshSpinner();
    }

  @Override
  protected void onUserLeaveHint() {
    }
    
  //--------------------
  // Event handlers
  //--------------------

  @Override
  protected void onRestart() {
    // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
    // expansion, a SAVED status a load with a one-day maximum age, and other statuses do nothing.
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      // Refresh the playlist, if necessary
      PlaylistStatus status = 
        Podcast30771_PlaylistManager.getCurrentStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Re-expand the playlist
        expandPlaylist();
        }
      else if (status == PlaylistStatus.SAVED) {
        // See if it needs refreshing
        refreshPlaylistFromServer(REFRESH_PLAYLIST_MILLISECS);
        }
      }
    }

  /**
   * For the info dialog, fills each section and hides its heading, divider and text when the value
   * is empty. For the progress dialog, starts the task matching the item: Downloader for live
   * streams, AssetInfoTask for assets and StreamInfoTask otherwise, each reporting through
   * showTrackInfo.
   */
  @Override 
  protected void onPrepareDialog(int id, 
                                 final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && (trackInfoView != null)) {
        // Title
        TextView textView1 =
          (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView1 != null) {
          // An empty title shows track_has_no_title instead.
          textView1.setText(
            (trackInfoTitle != null) && (trackInfoTitle.length() > 0)  ? 
              trackInfoTitle : getString(R.string.track_has_no_title));
          }
        // Artist
        View heading1 =
          trackInfoView.findViewById(R.id.artist_heading);
        View divider1 =
          trackInfoView.findViewById(R.id.artist_line);
        TextView textView2 =
          (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading1 != null) {
            heading1.setVisibility(View.VISIBLE);
            }
          if (divider1 != null) {
            divider1.setVisibility(View.VISIBLE);
            }
          if (textView2 != null) {
            textView2.setText(trackInfoArtist);
            textView2.setVisibility(View.VISIBLE);
            }
          }
        else {
          if (heading1 != null) {
            heading1.setVisibility(View.GONE);
            }
          if (divider1 != null) {
            divider1.setVisibility(View.GONE);
            }
          if (textView2 != null) {
            textView2.setVisibility(View.GONE);
            }
          }
        // Album
        View heading2 =
          trackInfoView.findViewById(R.id.album_heading);
        View divider2 =
          trackInfoView.findViewById(R.id.album_line);
        TextView textView3 =
          (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading2 != null) {
            heading2.setVisibility(View.VISIBLE);
            }
          if (divider2 != null) {
            divider2.setVisibility(View.VISIBLE);
            }
          if (textView3 != null) {
            textView3.setText(trackInfoAlbum);
            textView3.setVisibility(View.VISIBLE);
            }
          }
        else {
          if (heading2 != null) {
            heading2.setVisibility(View.GONE);
            }
          if (divider2 != null) {
            divider2.setVisibility(View.GONE);
            }
          if (textView3 != null) {
            textView3.setVisibility(View.GONE);
            }
          }
        // Year
        View heading3 =
          trackInfoView.findViewById(R.id.year_heading);
        View divider3 =
          trackInfoView.findViewById(R.id.year_line);
        TextView textView4 =
          (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading3 != null) {
            heading3.setVisibility(View.VISIBLE);
            }
          if (divider3 != null) {
            divider3.setVisibility(View.VISIBLE);
            }
          if (textView4 != null) {
            textView4.setText(trackInfoYear);
            textView4.setVisibility(View.VISIBLE);
            }
          }
        else {
          if (heading3 != null) {
            heading3.setVisibility(View.GONE);
            }
          if (divider3 != null) {
            divider3.setVisibility(View.GONE);
            }
          if (textView4 != null) {
            textView4.setVisibility(View.GONE);
            }
          }
        // Shoutcast info
        View heading4 =
          trackInfoView.findViewById(R.id.shoutcast_heading);
        View divider4 =
          trackInfoView.findViewById(R.id.shoutcast_line);
        TextView textView5 =
          (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading4 != null) {
            heading4.setVisibility(View.VISIBLE);
            }
          if (divider4 != null) {
            divider4.setVisibility(View.VISIBLE);
            }
          if (textView5 != null) {
            textView5.setText(trackInfoShoutcast);
            textView5.setVisibility(View.VISIBLE);
            }
          }
        else {
          if (heading4 != null) {
            heading4.setVisibility(View.GONE);
            }
          if (divider4 != null) {
            divider4.setVisibility(View.GONE);
            }
          if (textView5 != null) {
            textView5.setVisibility(View.GONE);
            }
          }
        // Description
        View heading5 =
          trackInfoView.findViewById(R.id.description_heading);
        View divider5 =
          trackInfoView.findViewById(R.id.description_line);
        TextView textView6 =
          (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && 
            (trackInfoDescription.length() > 0)) {
          if (heading5 != null) {
            heading5.setVisibility(View.VISIBLE);
            }
          if (divider5 != null) {
            divider5.setVisibility(View.VISIBLE);
            }
          if (textView6 != null) {
            textView6.setText(trackInfoDescription);
            textView6.setVisibility(View.VISIBLE);
            // Restore the saved scroll position
            final ScrollView scrollView = 
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text is laid out;
              // ScrollView.scrollTo clamps to the current content height, so scrolling at once
              // could stop short.
              scrollView.post(
                new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            }
          }
        else {
          if (heading5 != null) {
            heading5.setVisibility(View.GONE);
            }
          if (divider5 != null) {
            divider5.setVisibility(View.GONE);
            }
          if (textView6 != null) {
            textView6.setVisibility(View.GONE);
            }
          }
        }
      }
    else if (id == DIALOG_STREAM_INFO) {
      // trackInfoItem was set by the context menu handler before showDialog was called.
      final AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // A stream URI equal to lastErrorHtml skips the Downloader and opens the dialog with
          // empty metadata.
          if (isNewErrorHtml(audioItem.uri)) {
            // Get the stream information
            trackInfoItem = audioItem;
            Downloader.DownloadListener callback =
              new Downloader.DownloadListener() {
                @Override
                public void onResult(DownloadResult result) {
                  showTrackInfo(audioItem, result);
                  }

                @Override
                public void onStatus(String url, int code) {
                  // Codes -3 and -1 record the URL in lastErrorHtml so the next request for it
                  // skips the download; every status still opens the dialog without metadata.
                  if (code == -3 || code == -1) lastErrorHtml = url;
                  showTrackInfo(audioItem, null);
                  }
                };
            Downloader task = new Downloader(callback);
            trackInfoTask = task;
            task.execute(audioItem.uri);
            return;
            }
          showTrackInfo(audioItem, DownloadResult.empty());
          return;
          }

        trackInfoItem = audioItem;
        StreamInfoTask.Listener callback =
          new StreamInfoTask.Listener() {
            @Override
            public void onFileInfoLoaded(DownloadResult result) {
              showTrackInfo(audioItem, result);
              }

            @Override
            public void onFileInfoLoadError(IOException e) {
              showTrackInfo(audioItem, null);
              }
            };
        if (audioItem.isAsset()) {
          // Get the track information from the asset
          AssetInfoTask task = new AssetInfoTask(callback);
          trackInfoTask = task;
          try {
            // Put the full asset path together
            String audioUri = audioItem.uri;
            String playlistFolder = (playlist != null) ? playlist.folder : null;
            // Example: folder "a" and uri "b.mp3" give "a/b.mp3"; a null or empty folder leaves
            // the uri as it is.
            String assetPath =
              (playlistFolder != null) && !"".equals(playlistFolder) ? 
                (playlistFolder + "/" + audioUri) : audioUri;
            task.execute(getAssets().openFd(assetPath));
            return;
            }
          catch (IOException ioe) {
            // If the asset cannot be opened, the task is dropped and the dialog opens with empty
            // data on a later turn of the UI thread.
            ioe.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    // Display the default track information
                    showTrackInfo(audioItem, DownloadResult.empty());
                    }
                  });
              }
            return;
            }
          }

        // Launch a task to get the data
        StreamInfoTask task = new StreamInfoTask(callback);
        trackInfoTask = task;
        task.execute(audioItem.uri);
        return;
        }
      // Without an item to describe, the progress dialog removes itself.
      if (uiHandler != null) {
        uiHandler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_STREAM_INFO);
              }
            });
        }
      }
    }

  /**
   * DIALOG_TRACK_INFO inflates trackInfoView, which onPrepareDialog fills, and both OK and cancel
   * clear showingTrackInfo. DIALOG_STREAM_INFO is an indeterminate progress dialog whose cancel
   * stops the running task.
   */
  @Override 
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:   // The track information
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView =
          inflater.inflate(R.layout.audio_track_info, null);
        dialog = 
          new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Podcast30771.this.showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  Podcast30771.this.showingTrackInfo = false;
                  }
                })
            .create();
        break;

      case DIALOG_STREAM_INFO:    // Getting stream information
        ProgressDialog p = new ProgressDialog(this);
        dialog = p;
        p.setMessage(
          getString(R.string.getting_track_info));
        p.setIndeterminate(true);
        p.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancel the task
              if (trackInfoTask != null) {
                // Cancelling the progress dialog cancels the task, forgets the item and removes
                // the managed dialog.
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(DIALOG_STREAM_INFO);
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
  protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    // -1 is treated as no color.
    if (color != -1) {
      toolbarColor = color;
      }
    }

  //--------------------
  // Interface methods
  //--------------------

  @Override
  public void onClick(View view) {
    // Routes the player controls: play, pause and stop go straight to the service; prev and next
    // go to the service only when it holds this playlist and otherwise move the playlist's index
    // locally; shuffle and repeat toggle modes with a toast.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play installs this playlist first, so it takes over the service even if another
          // playlist was loaded.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent =
            new Intent(audioService.getPlayAction(), 
                       null, 
                       this, 
                       audioService.getClass());
          int currentIndex = 
            playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", currentIndex);
          playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
          startService(playIntent);

          // Send an analytics event
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast30771");
          }
        }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent =
            new Intent(audioService.getPauseAction(), 
                       null, 
                       this, 
                       audioService.getClass());
          startService(pauseIntent);
          }
        }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent =
            new Intent(audioService.getStopAction(), 
                       null, 
                       this, 
                       audioService.getClass());
          startService(stopIntent);
          }
        }
      else if (id == R.id.prev) {
        if (isPlaylistPlaying()) {
          // Tell the service to play the preceding track
          Intent previousIntent =
            new Intent(audioService.getPreviousAction(), 
                       null, 
                       this, 
                       audioService.getClass());
          startService(previousIntent);
          }
        else if (playlist != null) {
          // Move the playlist to the preceding track
          playlist.previous();
          // A locally moved index is only shown by redrawing the list; nothing starts playing.
          RecyclerView recycler = recyclerView;
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            }
          }
        else {
          Toast.makeText(this,
                          R.string.error_no_playlist,
                          Toast.LENGTH_LONG)
               .show();
          }
        }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          // Tell the service to play the following track
          Intent nextIntent =
            new Intent(audioService.getNextAction(), 
                       null, 
                       this, 
                       audioService.getClass());
          startService(nextIntent);
          }
        else if (playlist != null) {
          // Move the playlist to the following track
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView recycler = recyclerView;
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            }
          }
        else {
          Toast.makeText(this,
                          R.string.error_no_playlist,
                          Toast.LENGTH_LONG)
               .show();
          }
        }
      else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL switches to
        // SHUFFLE, each with its own toast.
        if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          String announcement =
            getString(R.string.audio_shuffle_is_on);
          setShuffleMode(shuffleMode, announcement);
          }
        else {
          Playlist.ShuffleMode shuffleMode =
            Playlist.ShuffleMode.SEQUENTIAL;
          String announcement =
            getString(R.string.audio_shuffle_is_off);
          setShuffleMode(shuffleMode, announcement);
          }
        }
      else if (id == R.id.indicator_repeat) {
        // Switch repeat state
        Playlist.RepeatMode repeatMode =
          ((playlist != null) && (playlist.repeatMode != null)) ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
        String announcement;
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
        // counts as OFF, so the first tap then selects ONE_TRACK.
        switch (repeatMode) {
          case OFF:
            // Move to the repeat-single-track state
            announcement =
              getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, announcement);
            break;
          case ONE_TRACK:
            // Move to the repeat-all-tracks state
            announcement =
              getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, announcement);
            break;
          case ALL_TRACKS:
            // Leave the repeat-all-tracks state
            announcement = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, announcement);
            break;
          default:
            break;
          }
        }
      }
    }

  /**
   * Builds per-row options from the cache and player states; each item uses the row position as
   * its id and a CONTEXT_CATEGORY value as its group, which onContextItemSelected decodes.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int position) {
    // Return if there is no appropriate context
    if ((playlist == null) || !playlist.isValidIndex(position)) {
      return;
      }

    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      // Set the context menu title
      menu.setHeaderTitle(audioItem.title);
      }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

    // Only Share can be offered while the cache service is unbound.
    if (audioCacheService != null) {
      // Remote, non-local items without a cache entry get the download and stream options;
      // download choices also depend on the static downloadEnabled flag and on the item not being
      // queued, downloading, downloaded or playing. Other items get play controls and delete.
      if ((audioItem != null) &&
          audioItem.isRemote() &&
          !audioItem.isLocalFile() &&
          !audioCacheService.hasCacheEntry(audioItem.uri)) {
        // The download options are available if the file is not
        // being downloaded and not already downloaded
        if (Podcast30771.downloadEnabled) { 
          String audioUri = audioItem.uri;
          boolean isAvailable = false;
          if (audioCacheService != null) {
            CacheItem.CacheState audioStatus =
              audioCacheService.getItemStatus(audioUri);
            isAvailable = 
              (audioStatus != CacheItem.CacheState.QUEUED) && 
              (audioStatus != CacheItem.CacheState.DOWNLOADING) && 
              (audioStatus != CacheItem.CacheState.DOWNLOADED) &&
              (audioStatus != CacheItem.CacheState.PLAYING);
            }
          if (isAvailable) {
            // Download it and play it if it's not already streaming
            if (audioCacheService.getItemStatus(audioItem.uri) != 
                  CacheItem.CacheState.STREAMING) {
              menu.add(CONTEXT_CATEGORY_DOWNLOAD_AFTER_NON_DOWNLOAD, 
                       position, 
                       0, 
                       R.string.audio_context_menu_download_and_play);
              }
            // Download it in the background
            menu.add(CONTEXT_CATEGORY_DOWNLOAD_NON_DOWNLOAD, 
                     position, 
                     0, 
                     R.string.audio_context_menu_download);
            }
          }
        String audioUri = audioItem.uri;
        boolean isDownloading = 
          (audioCacheService != null) && 
          (audioCacheService.getItemStatus(audioUri) == CacheItem.CacheState.DOWNLOADING);
        if (isDownloading) {
          menu.add(CONTEXT_CATEGORY_CANCEL_DOWNLOAD, 
                   position, 
                   0, 
                   R.string.audio_context_menu_cancel_download);
          }
        String audioUri2 = audioItem.uri;
        boolean canStream = false;
        if (audioCacheService != null) {
          CacheItem.CacheState audioStatus =
            audioCacheService.getItemStatus(audioUri2);
          // Example: status NONE or STOPPED offers Stream, while STREAMING, DOWNLOADING,
          // DOWNLOADED or PLAYING hide it.
          canStream = 
            (audioStatus != CacheItem.CacheState.STREAMING) &&
            (audioStatus != CacheItem.CacheState.DOWNLOADING) &&
            (audioStatus != CacheItem.CacheState.DOWNLOADED) &&
            (audioStatus != CacheItem.CacheState.PLAYING);
          }
        if (canStream) {
          // Stream it
          menu.add(CONTEXT_CATEGORY_STREAM, 
                   position, 
                   0, 
                   R.string.audio_context_menu_stream);
          }
        // isCurrent needs the service to hold this playlist with position as its current index.
        boolean isCurrent =
          (audioService != null) && 
          playlist.isSamePlaylist(audioService.getPlaylist()) && 
          playlist.isCurrentIndex(position);
        if (isCurrent && audioService.isPlaying()) {
          menu.add(CONTEXT_CATEGORY_PAUSE, 
                   position, 
                   0, 
                   R.string.audio_context_menu_pause);
          }
        if (isCurrent && 
            (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(CONTEXT_CATEGORY_STOP, 
                   position, 
                   0, 
                   R.string.audio_context_menu_stop);
          // Rewind is offered for the current track only once playback has moved past position 0.
          if ((audioService != null) && (audioService.getPosition() > 0)) {
            menu.add(CONTEXT_CATEGORY_REWIND, 
                     position,
                     0,
                     R.string.audio_context_menu_rewind);
            }
          }
        else if (audioCacheService.getCachedSize(audioItem.uri) > 0) {
          // A stored position can be reset to the beginning
          menu.add(CONTEXT_CATEGORY_REWIND, 
                   position, 
                   0, 
                   R.string.audio_context_menu_rewind);
          }
        }
      else {
        boolean isCurrent =
          (audioService != null) && 
          playlist.isSamePlaylist(audioService.getPlaylist()) && 
          playlist.isCurrentIndex(position);
        // These controls read the playlist's own state, which syncServicePlaylist copies from the
        // service.
        AudioService.PlaybackState playbackState = playlist.state;
        // Play is offered unless this row is current and playing; below, Pause appears while
        // playing or preparing and Stop unless stopped.
        if (!isCurrent ||
            (playbackState != AudioService.PlaybackState.Playing)) {
          menu.add(CONTEXT_CATEGORY_PLAY, 
                   position, 
                   0, 
                   R.string.audio_context_menu_play);
          }

        if (isCurrent) {
          if ((playbackState == AudioService.PlaybackState.Playing) ||
              (playbackState == AudioService.PlaybackState.Preparing)) {
            menu.add(CONTEXT_CATEGORY_PAUSE, 
                     position, 
                     0, 
                     R.string.audio_context_menu_pause);
            }
          if (playbackState != AudioService.PlaybackState.Stopped) {
            menu.add(CONTEXT_CATEGORY_STOP, 
                     position, 
                     0, 
                     R.string.audio_context_menu_stop);
            }
          if ((audioService != null) && (audioService.getPosition() > 0)) {
            menu.add(CONTEXT_CATEGORY_REWIND,
                     position,
                     0,
                     R.string.audio_context_menu_rewind);
            }
          }
        else if ((audioItem != null) && (audioCacheService.getCachedSize(audioItem.uri) > 0)) {
          // A stored position can be reset to the beginning
          menu.add(CONTEXT_CATEGORY_REWIND,
                   position,
                   0,
                   R.string.audio_context_menu_rewind);
          }
          
        // Delete any downloaded file
        if ((audioItem != null) &&
            audioCacheService.hasCacheEntry(audioItem.uri)) {
          menu.add(CONTEXT_CATEGORY_DELETE_FILE, 
                   position, 
                   0, 
                   R.string.audio_context_menu_delete);
          }
        }
      }
    
    // Set up the Share option
    if (shareEnabled) {
      // Share is added whenever shareEnabled is set, whatever the cache state.
      menu.add(CONTEXT_CATEGORY_SHARE, 
               position, 
               0, 
               R.string.audio_context_menu_share);
      }
    }

  @Override
  public void onEpisodeClick(int adapterPosition) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
    // ignored.
    if (adapterPosition < 0) {
      return;
    }
    // Go to the detailed episode's activity
    Intent episodeIntent =
      new Intent(this, Podcast30771_Episode.class);
    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    episodeIntent.putExtra("TRACK_INDEX", adapterPosition);
    // The playlist goes through the manager's static slot, and the intent is handed to
    // AdManager.showInterstitial wrapped in an AdLoadAction.
    Podcast30771_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.showInterstitial(
      this, new AdLoadAction(this, episodeIntent));
    }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the row position and the group id the action; an id of -1 is not one of
    // this menu's items and goes to the base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
      }
    int groupID = item.getGroupId();
    switch (groupID) {
      case CONTEXT_CATEGORY_TRACK_INFO:
        // Get stream information
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(DIALOG_STREAM_INFO);
            }
          }
        break;
      case CONTEXT_CATEGORY_SET_RINGTONE:
        if (ringtoneEnabled) {
          // Ringtone actions first need write-settings access and then the storage permission; the
          // numbers 1 to 3 select ringtone, notification or alarm.
          if (canWriteSettings()) {
            ensureStoragePermissionThenSetRingtone(1, position);
            }
          else {
            requestWriteSettingsPermission(1, position);
            }
          }
        break;
      case CONTEXT_CATEGORY_SET_NOTIFICATION_SOUND:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermissionThenSetRingtone(2, position);
            }
          else {
            requestWriteSettingsPermission(2, position);
            }
          }
        break;
      case CONTEXT_CATEGORY_SET_ALARM:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermissionThenSetRingtone(3, position);
            }
          else {
            requestWriteSettingsPermission(3, position);
            }
          }
        break;
      case CONTEXT_CATEGORY_SHARE:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = describeTrack(audioItem);
              if (text.length() == 0) {
                // Use the app name as the fallback
                text = getString(R.string.listening_to, 
                                 AppUtils.getAppName(this, themeColor));
                }
  
              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              intent = shareIntent;
              }
            else {
              Toast.makeText(this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG)
                   .show();
              }
            }
          else {
            Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                 .show();
            }
    
          if (intent != null) {
            startActivity(intent);
            }
          }
        break;
      case CONTEXT_CATEGORY_DOWNLOAD_AFTER_NON_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) &&
              audioItem.isRemote() && 
              !audioItem.type.isLiveStream()) {
            // Download and play: the download carries a PendingIntent that plays this track, with
            // autoplay set, sent through the bound service or through a DOWNLOAD intent when
            // unbound.
            int requestID = RequestCodes.next();
            PendingIntent pendingIntent = 
              buildPlayPendingIntent(
                this, playlist, position, audioItem.title, requestID);
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(
                  audioItem.uri, false, true, pendingIntent);
                }
              else {
                Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", 
                                           null, 
                                           getApplicationContext(), 
                                           AudioCacheService.class);
                intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", 
                                audioItem.uri);
                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                // Specify the play Intent to launch
                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                startService(intent);
                }
              // Send an analytics event
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Podcast", "Play", "Podcast30771");
              }
            else {
              Toast.makeText(this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG)
                   .show();
              }
            }
          }
        break;
      case CONTEXT_CATEGORY_DOWNLOAD_NON_DOWNLOAD:
        // Download the file in the background
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) &&
              audioItem.isRemote() && 
              !audioItem.type.isLiveStream()) {
            // Background download without autoplay, with the same bound-service or intent
            // fallback.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri, false);
              }
            else {
              Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", 
                                         null, 
                                         getApplicationContext(), 
                                         AudioCacheService.class);
              intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", 
                              audioItem.uri);
              intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
              startService(intent);
              }
            }
          }
        break;
      case CONTEXT_CATEGORY_CANCEL_DOWNLOAD:
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            }
          }
        break;
      case CONTEXT_CATEGORY_STREAM:
      // Stream and Play both just play the row; playTrackAt adds any stored resume position.
      case CONTEXT_CATEGORY_PLAY:
        // Play the file
        playTrackAt(position);
        // Send an analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast30771");
        break;
      case CONTEXT_CATEGORY_PAUSE:
        // Pause the service if it is playing the file
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && 
            playlist.isCurrentIndex(position)) {
          // Pause and Stop only act when the row is still the current track of the playing
          // playlist, since the menu may have been built before playback moved on.
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent serviceIntent = new Intent(audioService.getPauseAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass());
          startService(serviceIntent);
          }
        break;
      case CONTEXT_CATEGORY_STOP:
        // Stop the service if it is playing the file
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && 
            playlist.isCurrentIndex(position)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent serviceIntent = new Intent(audioService.getStopAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass());
          startService(serviceIntent);
          }
        break;
      case CONTEXT_CATEGORY_REWIND:
        // Rewind the file
        if ((audioService != null) && (playlist != null)) {
          // Rewinding the current track seeks the player to 0 and clears its stored progress; for
          // another row only the stored progress is cleared. The list is redrawn when either
          // happened.
          boolean changed = false;
          boolean isPlaying =
            playlist.isSamePlaylist(audioService.getPlaylist()) && 
            playlist.isCurrentIndex(position);
          if (isPlaying) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
              }
            changed = true;
            }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
            }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              }
            }
          }
        break;
      case CONTEXT_CATEGORY_DELETE_FILE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              // Deletion goes through the bound service or a DELETE intent; the resulting DELETED
              // broadcast shows a toast if the file belonged to this playlist.
              audioCacheService.deleteFile(audioItem.uri);
              }
            else {
              Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", 
                                         null, 
                                         getApplicationContext(), 
                                         AudioCacheService.class);
              intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", 
                              audioItem.uri);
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

  @Override 
  public void onRequestPermissionsResult(int requestCode, 
                                         String permissions[], 
                                         int[] grantResults) {
    // Request codes 1 to 3 are the ringtone choices passed by
    // ensureStoragePermissionThenSetRingtone; an empty result array means the request was
    // cancelled and nothing is set. Pending values are cleared for every code.
    switch (requestCode) {
      case 1: {
        // If the request is canceled, the result arrays are empty
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;
      case 2: {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;
      case 3: {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, 
                                         permissions,
                                         grantResults);
        break;
      }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
    }

  @Override
  public void onActivityResult(int requestCode, 
                               int resultCode, 
                               Intent returnedIntent) {
    // Returning from the write-settings screen re-checks access rather than relying on resultCode,
    // then continues to the storage permission step with the saved choice.
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
            ensureStoragePermissionThenSetRingtone(pendingRingtoneType, 
                                                   pendingTrackIndex);
            }
          }
        else {
          // The user refused to allow the required permission
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          }
        break;
      default:
        break;
      }
    super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

}
