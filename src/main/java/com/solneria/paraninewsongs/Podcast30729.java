/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and a bound AudioCacheService, keeping this activity's Playlist in step with the one the audio
 * service holds. The playlist is either built directly from resource arrays or, when expandable,
 * loaded or expanded by Podcast30729_PlaylistManager, whose broadcasts swap in the new playlist
 * and refresh the adapter. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it in a fixed order. A CacheSyncTask reconciles each item's
 * cache state after every connection or cache load. Context-menu group ids select download,
 * stream, playback, delete, share, ringtone and track-info actions; ringtone requests pass through
 * write-settings and storage permission steps that carry pendingRequestCode and pendingTrackIndex
 * between callbacks.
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
 * Serves as the transport-button click handler and as the adapter's episode-click and context-menu
 * listener. refreshAdapter hands this same instance to PodcastListAdapter in all three roles.
 */
public class Podcast30729 extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener
{
  /**
   * Every use of this view's adapter casts it to PodcastListAdapter, so any other adapter type
   * would fail on those casts.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * When true and no explicit autoplay index is set, the first track is played once, either when
   * the audio service connects or in refreshAdapter, and the flag is then cleared. onCreate resets
   * it to false.
   */
  private boolean autoPlayPending;
  /**
   * Last text passed to setTrackTitle. It is saved in the instance state so a recreated activity
   * can show the same title again.
   */
  private String statusText;
  /**
   * True when the playlist comes from the playlist manager service rather than being built inline.
   * It decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Records a request to expand the refresh action view that arrived before the options menu
   * existed. onCreateOptionsMenu replays the request, and the value survives recreation through
   * the instance state.
   */
  private boolean refreshInProgress;
  /**
   * Refresh menu item captured in onCreateOptionsMenu. It is null whenever the menu has not been
   * built yet or refresh is hidden.
   */
  private MenuItem refreshMenuItem;
  /**
   * Keeps the refresh item in the options menu. It is set only for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * The two bind flags are kept separately so that onStart does not bind a second time while a
   * bind is still pending, and so that onStop unbinds even if onServiceConnected has not run yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioService audioService;
  /**
   * Adopts or seeds the service's playlist on connection, then restarts the cache sync and
   * performs any pending autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder exposes the service through its serviceReference field. The cast assumes this
      // connection is only bound to AudioService.
      Podcast30729.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Podcast30729.this.serviceBound = true;
      if ((Podcast30729.this.playlist != null) && (Podcast30729.this.audioService != null))
      {
        Playlist servicePlaylist = Podcast30729.this.audioService.getPlaylist();
        // A service already holding a non-empty playlist wins only when it is this same playlist,
        // so its current index and state carry over. When that playlist is a different one,
        // neither side is replaced. When the service has no playlist or an empty one, the
        // activity's playlist is pushed to it instead.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Podcast30729.this.playlist.isSamePlaylist(servicePlaylist))
          {
            // From here on the activity and the adapter share the service's Playlist object, so
            // index changes made by either side are seen by both.
            Podcast30729.this.playlist = servicePlaylist;
            Podcast30729.this.audioService.playerType = 2;
            Podcast30729.this.audioService.setActive(true);
            PodcastListAdapter adapter = (PodcastListAdapter)Podcast30729.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Podcast30729.this.audioService.setPlaylist(Podcast30729.this.playlist);
          Podcast30729.this.audioService.playerType = 2;
          Podcast30729.this.audioService.setActive(true);
        }
        // Restarts the sync because the active item is only known once the service is present.
        // Cancelling the previous task first keeps two syncs from writing states at the same time.
        if (Podcast30729.this.cacheSyncTask != null)
          Podcast30729.this.cacheSyncTask.cancel(true);
        Podcast30729.this.cacheSyncTask = new CacheSyncTask();
        if (Podcast30729.this.cacheSyncTask != null)
          Podcast30729.this.cacheSyncTask.execute(new Void[0]);
        // An explicit index from the launching intent takes precedence over autoPlayPending. Both
        // are cleared afterwards, so the autoplay happens only once.
        if (Podcast30729.this.autoPlayTrackIndex >= 0)
        {
          Podcast30729.this.playTrackAt(Podcast30729.this.autoPlayTrackIndex);
          Podcast30729.this.autoPlayTrackIndex = -1;
          Podcast30729.this.autoPlayPending = false;
        }
        else if (Podcast30729.this.autoPlayPending)
        {
          Podcast30729.this.playTrackAt(0);
          Podcast30729.this.autoPlayPending = false;
        }
      }
      // Re-prepares the menu so that the goto-current-track item's visibility reflects the newly
      // bound service.
      Podcast30729.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. The audioService reference stays set until onDestroy.
      Podcast30729.this.serviceBound = false;
    }
  };
  private AudioServiceReceiver audioServiceReceiver;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  /**
   * Connection to the cache service. It selects the shared cache file, attaches the cache to the
   * adapter and starts a cache sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast30729.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Podcast30729.this.cacheBound = true;
      // Points the service at the shared cache file, then folds this activity's own cache file
      // into it.
      Podcast30729.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Podcast30729.this.audioCacheService.mergeAndDeleteCache("Podcast30729_cache.dat");
      // Marks the audio service active only when it is playing this activity's playlist.
      if ((Podcast30729.this.audioService != null) && (Podcast30729.this.playlist != null)
              && (Podcast30729.this.playlist.isSamePlaylist(Podcast30729.this.audioService.getPlaylist())))
        Podcast30729.this.audioService.setActive(true);
      PodcastListAdapter adapter = (PodcastListAdapter)Podcast30729.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheSource(Podcast30729.this.audioCacheService);
      // Same cancel-then-restart pattern as in the audio connection; whichever connection arrives
      // second starts the sync that runs with both services present.
      if (Podcast30729.this.cacheSyncTask != null)
        Podcast30729.this.cacheSyncTask.cancel(true);
      Podcast30729.this.cacheSyncTask = new CacheSyncTask();
      if (Podcast30729.this.cacheSyncTask != null)
        Podcast30729.this.cacheSyncTask.execute(new Void[0]);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast30729.this.cacheBound = false;
      // Drops the cache reference from the adapter so rows stop reading a disconnected service.
      Podcast30729.this.pendingSource = null;
      PodcastListAdapter adapter = (PodcastListAdapter)Podcast30729.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheSource((CacheSource)null);
    }
  };
  private CacheSyncTask cacheSyncTask;
  private CacheSource pendingSource;
  private Playlist playlist;
  private TextView titleTextView;
  private TextView elapsedTextView;
  private SeekBar positionSeekBar;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean stoppedByRetain;
  /**
   * -1 means not read yet; onCreate fills it from the theme. It is also passed to
   * AppUtils.getAppName when share text is built.
   */
  int themeColor = -1;
  private int toolbarColor;
  /**
   * True while the track-info dialog (id 2) is showing. onCreate then loads the playlist with max
   * age 0, and onPrepareDialog fills the dialog only while it is true.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info text. It is saved with the instance state and reapplied after
   * the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by showTrackInfo, copied into dialog 2 by onPrepareDialog
   * and kept across recreation through the instance state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details dialog 3 is fetching. A non-null value restored in onCreate makes the
   * playlist load with max age 0.
   */
  AudioItem pendingAudioItem;
  /**
   * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * URL of the last live stream whose status callback reported code -3 or -1. isNewHtml refuses to
   * fetch that URL again.
   */
  volatile String lastBadHtml;
  /**
   * Pending ringtone request: 1 for ringtone, 2 for notification, 3 for alarm, with -1 meaning
   * none. It is kept with pendingTrackIndex across the permission dialogs and callbacks.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int initialSeekMarker = -536870913;
  private int initialPositionMarker = -536870913;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Static flag that gates the download entries in the context menu.
   */
  private static boolean downloadEnabled;
  /**
   * Gates the share entry in the context menu and the share action in onContextItemSelected.
   */
  private boolean shareEnabled = false;
  /**
   * When true the share item is shown as an action; otherwise it is removed from the options menu.
   */
  private boolean shareMenuVisible = false;
  /**
   * Current phase of the blink; blinkTimer flips it on every tick.
   */
  private boolean infoToggleState = false;
  // Toggles the visibility of the elapsed time text on each tick.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast30729.this.elapsedTextView != null)
      {
        // The view is shown on one tick and hidden on the next. When the view is missing, the
        // phase does not flip.
        if (Podcast30729.this.infoToggleState)
          Podcast30729.this.elapsedTextView.setVisibility(0);
        else
          Podcast30729.this.elapsedTextView.setVisibility(4);
        Podcast30729.this.infoToggleState = !Podcast30729.this.infoToggleState;
      }
    }
  });
  // Updates the seek bar and elapsed time once a second while playing.
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast30729.this.audioService != null)
      {
        if (Podcast30729.this.positionSeekBar != null)
        {
          int position = Podcast30729.this.audioService.getPosition();
          // A position of -1 means the service has none. The bar is still set to that value and
          // the label reads 0:00.
          if (position != -1)
          {
            Podcast30729.this.positionSeekBar.setProgress(position);
            Podcast30729.this.setElapsedTime(TimeFormatter.formatTime(position));
          }
          else
          {
            Podcast30729.this.positionSeekBar.setProgress(position);
            Podcast30729.this.setElapsedTime("0:00");
          }
          // Reposts itself every 1000 ms only while playing. Once playback pauses or stops the
          // loop ends, so it must be posted again to restart.
          if (Podcast30729.this.audioService.isPlaying())
            Podcast30729.this.positionSeekBar.postDelayed(Podcast30729.this.progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Handler used to post dialog changes and showTrackInfo's work to run later rather than inside
   * the current callback.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Static helper created in the static initializer; isParentReachable relies on it.
   */
  private static AndromoActivity.ActivityThemeChecker menuHelper;
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation. -1
   * means no autoplay.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Builds the long-press menu for one row. Each entry's item id is the row position and its group
   * id is the action that onContextItemSelected switches on.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int position)
  {
    if (this.playlist == null)
      return;
    // Invalid positions get an empty menu, not even a header.
    if (this.playlist.isValidIndex(position))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Every entry except share needs the cache service, because each choice depends on the
      // item's cache state.
      if (this.audioCacheService != null)
      {
        // Remote items that are neither local files nor cached get download and stream entries.
        // Every other item goes to the play-control branch below.
        if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!this.audioCacheService.hasCacheEntry(item.uri)))
        {
          if (downloadEnabled)
          {
            CacheItem.CacheState downloadStatus = this.audioCacheService.getItemStatus(item.uri);
            // Download is offered only when the item is not already queued, downloading,
            // downloaded or playing; for example, a NONE or STOPPED state allows it.
            boolean allowDownload = (downloadStatus != CacheItem.CacheState.QUEUED) && (downloadStatus != CacheItem.CacheState.DOWNLOADING)
                    && (downloadStatus != CacheItem.CacheState.DOWNLOADED) && (downloadStatus != CacheItem.CacheState.PLAYING);
            if (allowDownload)
            {
              // Download-and-play is hidden while the item is streaming, but plain download is
              // still offered.
              if (this.audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING)
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          boolean allowCancel = this.audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
          if (allowCancel)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          CacheItem.CacheState streamStatus = this.audioCacheService.getItemStatus(item.uri);
          // Streaming is offered only from states in which nothing is already playing or fetching
          // the item.
          boolean allowStreaming = (streamStatus != CacheItem.CacheState.STREAMING) && (streamStatus != CacheItem.CacheState.DOWNLOADING)
                  && (streamStatus != CacheItem.CacheState.DOWNLOADED) && (streamStatus != CacheItem.CacheState.PLAYING);
          if (allowStreaming)
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          // The item counts as current only when the service holds this same playlist and the
          // playlist's current index is this row.
          boolean isCurrentItem = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                  && (this.playlist.isCurrentIndex(position));
          if ((isCurrentItem) && (this.audioService.isPlaying()))
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          // Stop appears only for the current item while it is playing or paused, and rewind
          // appears only when the position is past 0. A non-current item with cached progress gets
          // rewind alone.
          if ((isCurrentItem) && (this.audioService.isPlaying() || this.audioService.isPaused()))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getPosition() > 0))
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.audioCacheService.getCachedSize(item.uri) > 0)
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        else {
          boolean isCurrentItem = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                  && (this.playlist.isCurrentIndex(position));
          // This branch reads the playlist's own state instead of asking the service.
          AudioService.PlaybackState stoppedState = this.playlist.state;
          // Play is offered unless this row is the current track and is already playing.
          if ((!isCurrentItem) || (stoppedState != AudioService.PlaybackState.Playing))
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          if (isCurrentItem)
          {
            if ((stoppedState == AudioService.PlaybackState.Playing) || (stoppedState == AudioService.PlaybackState.Preparing))
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            // Stop appears for the current item in every state except Stopped.
            if (stoppedState != AudioService.PlaybackState.Stopped)
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getPosition() > 0))
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else if ((item != null) && (this.audioCacheService.getCachedSize(item.uri) > 0))
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only when the cache holds an entry for the URI.
          if ((item != null) && (this.audioCacheService.hasCacheEntry(item.uri)))
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
      // Share is offered even when the cache service is not bound.
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Wraps the play intent as a service PendingIntent. Distinct request codes keep separate
   * downloads from sharing, and so overwriting, one PendingIntent.
   */
  static PendingIntent createPendingIntent(Context context, Playlist playlist, int position, String alternativeTitle, int requestCode)
  {
    Intent serviceIntent = createPlayIntent(context, playlist, position, alternativeTitle);
    return PendingIntent.getService(context, requestCode, serviceIntent, 0);
  }

  /**
   * Builds the PLAY intent sent to AudioService for a track index, with player type 2 and the
   * playlist manager's action prefix. It also carries a second PendingIntent that loads
   * Podcast30729_playlist.json through the playlist manager.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int position, String alternativeTitle)
  {
    Intent playIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", position);
    playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
    // The playlist id is added only when a playlist is given.
    if (playlist != null)
      playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
    playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast30729_PlaylistManager.getActionPrefix());
    // The title extra is added only when it is non-empty.
    if ((alternativeTitle != null) && (!alternativeTitle.isEmpty()))
      playIntent.putExtra("com.solneria.paraninewsongs.extra.TITLE", alternativeTitle);
    Intent loadPlaylistIntent = Podcast30729_PlaylistManager.createLoadIntent(context, "Podcast30729_playlist.json");
    // Takes a fresh request code so this load PendingIntent does not replace one created for an
    // earlier call.
    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
    playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
    return playIntent;
  }

  /**
   * Returns the listening_to string filled with a track summary. For example, title "Ep 1" with
   * artist "Ann", no album and a date gives "Ep 1 (Ann, <formatted date>) <uri>". A track without
   * a title contributes only its URI, and a null track contributes an empty string.
   */
  private String buildShareText(AudioItem track)
  {
    String text = "";
    if (track != null)
    {
      String title = track.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = track.artist;
        String album = track.album;
        String year = track.date;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The bracketed part is added only when at least one of artist, album or date is
        // non-empty. Later fields are joined with ", ".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          title = title + " (";
          if (hasArtist)
          {
            title = title + artist;
            if (hasAlbum)
              title = title + ", " + album;
            if (hasYear)
            {
              Date yearDate = DateParser.parse(year);
              title = title + ", " + DateUtils.formatDateTime(this, yearDate.getTime(), 524304);
            }
          }
          else if (hasAlbum)
          {
            title = title + album;
            if (hasYear)
            {
              Date yearDate = DateParser.parse(year);
              title = title + ", " + DateUtils.formatDateTime(this, yearDate.getTime(), 524304);
            }
          }
          else if (hasYear)
          {
            Date yearDate = DateParser.parse(year);
            title = title + DateUtils.formatDateTime(this, yearDate.getTime(), 524304);
          }
          title = title + ")";
        }
        if (title.length() > 0)
          title = title + " ";
        title = title + track.uri;
        text = title;
      }
      else
      {
        String uri = track.uri;
        if ((uri != null) && (uri.length() > 0))
          text = track.uri;
      }
    }
    String shareText = getString(R.string.listening_to, new Object[] { text });
    return shareText;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id holds the row position set in populateContextMenu; -1 is passed on to the
    // superclass.
    int pos = item.getItemId();
    if (pos != -1)
    {
      Intent serviceIntent;
      AudioItem selectedTrack;
      switch (item.getGroupId())
      {
        // Stream and play use the same path, since playTrackAt lets the service decide between
        // cache and network.
        case 14:
        case 15:
          playTrackAt(pos);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast30729");
          break;
        // Download-and-play: a PendingIntent built with a fresh request code is handed to the
        // cache service, which uses it as the autoplay intent. Live streams are skipped.
        case 11:
          if (this.playlist != null)
          {
            selectedTrack = this.playlist.getItem(pos);
            if ((selectedTrack != null) && (selectedTrack.isRemote()) && (!selectedTrack.type.isLiveStream()))
            {
              int requestCode = RequestCodes.next();
              PendingIntent pendingIntent = createPendingIntent(this, this.playlist, pos, selectedTrack.title, requestCode);
              if (pendingIntent != null)
              {
                // With the cache bound the download starts directly; otherwise a DOWNLOAD intent
                // with the same URI and autoplay extras starts the cache service.
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.startDownload(selectedTrack.uri, false, true, pendingIntent);
                }
                else
                {
                  serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", selectedTrack.uri);
                  serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(serviceIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast30729");
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
              }
            }
          }
          break;
        // Plain download follows the same route as group 11 but without the autoplay intent.
        case 12:
          if (this.playlist != null)
          {
            selectedTrack = this.playlist.getItem(pos);
            if ((selectedTrack != null) && (selectedTrack.isRemote()) && (!selectedTrack.type.isLiveStream()))
            {
              if (this.audioCacheService == null)
              {
                serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", selectedTrack.uri);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
              else
              {
                this.audioCacheService.downloadFile(selectedTrack.uri, false);
              }
            }
          }
          break;
        // Cancelling a download needs a bound cache service; otherwise nothing happens.
        case 13:
          if ((this.playlist != null) && (this.audioCacheService != null))
          {
            selectedTrack = this.playlist.getItem(pos);
            if (selectedTrack != null)
              this.audioCacheService.cancelDownload(selectedTrack.uri);
          }
          break;
        // Pause is sent only when the row is the service's current track in this playlist. The
        // pause action is delivered with startService, not through the binder.
        case 16:
          if ((this.audioService != null) && (this.playlist != null)
                  && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos)))
          {
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case 17:
          if ((this.audioService != null) && (this.playlist != null)
                  && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos)))
          {
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(serviceIntent);
          }
          break;
        // Rewind on the current track seeks the player to 0 and resets saved progress. On any
        // other track only the cached progress is reset. The list is redrawn only if something
        // changed.
        case 18:
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean stateChanged = false;
            if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos)))
            {
              this.audioService.playerType = 2;
              this.audioService.setActive(true);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null)
                this.audioCacheService.setItemProgress(this.playlist.getUri(pos), 0);
              stateChanged = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.setItemProgress(this.playlist.getUri(pos), 0);
              stateChanged = true;
            }
            if (stateChanged)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        // Delete goes straight to a bound cache service, or through a DELETE intent that starts
        // it.
        case 19:
          if (this.playlist != null)
          {
            selectedTrack = this.playlist.getItem(pos);
            if (selectedTrack != null)
              if (this.audioCacheService == null)
              {
                serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", selectedTrack.uri);
                startService(serviceIntent);
              }
              else {
                this.audioCacheService.deleteFile(selectedTrack.uri);
              }
          }
          break;
        // Groups 3, 2 and 1 set the alarm, notification or ringtone sound. The group number
        // doubles as the request code, so the permission callbacks can tell the three apart.
        case 3:
          if (this.alarmAllowed)
            if (canWriteSettings())
              setRingtoneWithPermission(3, pos);
            else
              requestWriteSettingsPermission(3, pos);
          break;
        case 2:
          if (this.notificationAllowed)
            if (canWriteSettings())
              setRingtoneWithPermission(2, pos);
            else
              requestWriteSettingsPermission(2, pos);
          break;
        case 1:
          if (this.ringtoneAllowed)
            if (canWriteSettings())
              setRingtoneWithPermission(1, pos);
            else
              requestWriteSettingsPermission(1, pos);
          break;
        // Stores the item and opens progress dialog 3. onPrepareDialog then starts the info fetch
        // for this item.
        case 6:
          if (this.playlist != null)
          {
            selectedTrack = this.playlist.getItem(pos);
            if (selectedTrack != null)
            {
              this.pendingAudioItem = selectedTrack;
              showDialog(3);
            }
          }
          break;
        // Shares the selected track's summary as plain text. The app name is used when the text
        // comes out empty.
        case 4:
          if (this.shareEnabled)
          {
            String shareText = "";
            serviceIntent = null;
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(pos);
              if (track != null)
              {
                shareText = buildShareText(track);
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) });
                serviceIntent = new Intent("android.intent.action.SEND");
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            if (serviceIntent != null)
              startActivity(serviceIntent);
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * When returning to an expandable playlist, re-expands it if the manager last expanded it, or
   * reloads the saved file if the last status was saved.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Podcast30729_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED) {
        // 86,400,000 ms is one day, the maximum age passed for the saved playlist file.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast30729_activity_title);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Reads the theme color only once, while the field still holds -1.
    if (this.themeColor == -1)
      this.themeColor = AppUtils.getThemeColor(this);
    boolean preparingState = false;
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key must match the one written in onSaveInstanceState exactly, misspelling included,
      // or the value is lost on recreation.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingAudioItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingAudioItem != null) {
        preparingState = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Launch extras are read only on first creation, so a rotation does not replay the autoplay.
    Intent intent = getIntent();
    if ((intent != null) && (savedInstanceState == null))
    {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is idle, an expandable playlist is loaded asynchronously; otherwise the
    // playlist is built here from resource arrays and shown at once.
    if (!Podcast30729_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30729_track_types, R.array.Podcast30729_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        long maxAge = 86400000L;
        // A track-info dialog that is open or being prepared makes the load pass 0 instead of one
        // day as the maximum age.
        if ((this.showingTrackInfo) || (preparingState)) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30729/podcast_playlist_14";
        expander = expander.withResources(this, R.array.Podcast30729_track_files, R.array.Podcast30729_track_titles,
                R.array.Podcast30729_track_descriptions, R.array.Podcast30729_track_types);
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30729_Episode";
        this.playlist = expander.build();
        refreshAdapter();
      }
    }
    else
    {
      // While the manager is busy only the flags are set, and the refresh progress is shown until
      // its broadcast arrives.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30729_track_types, R.array.Podcast30729_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }
      if (Podcast30729_PlaylistManager.isLoadingOrExpanding(this))
        showRefreshAction();
    }
    setVolumeControlStream(3);
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, layout);
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.lastRotation = display.getRotation();
  }

  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible. Player state and
   * current track are stored as well when a playlist exists.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null)
          if (this.playlist != null)
          {
            ed.putInt("listIndex", listIndex);
            ed.putString("playerState", this.playlist.state.name());
            ed.putInt("currentTrack", this.playlist.getCurrentIndex());
            // commit writes synchronously, so the values are on disk before the activity goes on
            // pausing.
            ed.commit();
          }
          else
          {
            ed.putInt("listIndex", listIndex);
            ed.commit();
          }
      }
    }
  }

  /**
   * True only when the service holds this same playlist. The audio receiver and the prev/next
   * buttons use it to decide whether to forward commands to the service.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Skipped when the manager is already saving or expanding, so two writes of the same file do
    // not overlap.
    if ((this.playlistExpandable) && (!Podcast30729_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinds even if only the bind request was made, matching the flags set in onStart.
    if ((this.serviceBound) || (this.serviceBindRequested))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    // Detaches the cache from the adapter before the service reference is dropped below.
    PodcastListAdapter adapter = (PodcastListAdapter)this.recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheSource((CacheSource)null);
    // Must run before audioCacheService is set to null, or cache changes made while bound are not
    // saved.
    AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
    if ((this.cacheBound) || (this.cacheBindRequested))
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.audioCacheService = null;
    }
    if (this.cacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Views are looked up again lazily; setTrackTitle finds the title view when it is next needed.
    this.titleTextView = null;
    this.positionSeekBar = null;
    hideRefreshAction();
  }


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingAudioItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is showing;
    // otherwise the last stored offset is saved.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View theScrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (theScrollView != null)
      {
        this.trackInfoScrollY = theScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the audio service, starts and binds the cache service, and registers the four local
   * receivers. Every step checks a flag or null field, so repeated onStart calls do not
   * double-bind or double-register.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioConnection, 1);
    }
    if ((!this.cacheBound) && (!this.cacheBindRequested))
    {
      this.cacheBindRequested = true;
      Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started before it is bound, so by Android's started-service rules it
      // keeps running after onStop unbinds it.
      startService(intent);
      bindService(intent, this.cacheConnection, 65);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
      this.audioCacheService.setCurrentFile("audio_cache.dat");
      this.audioCacheService.mergeAndDeleteCache("Podcast30729_cache.dat");
    }
    // Each receiver is created only when its field is null; onStop unregisters it and nulls the
    // field again.
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
      filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
      filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
        this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
      filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
      filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
      filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
  }

  /**
   * Dialog 2 shows track info and dialog 3 shows progress while the info is fetched. Other ids go
   * to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog detailDialog = null;
    switch (id)
    {
      case 2:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its text
        // and scroll views.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        detailDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            Podcast30729.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Podcast30729.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling progress stops the fetch and removes the dialog so it is built fresh next
        // time. Nothing happens if no task is pending.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (Podcast30729.this.pendingTask != null)
            {
              Podcast30729.this.pendingTask.cancel(true);
              Podcast30729.this.pendingTask = null;
              Podcast30729.this.pendingAudioItem = null;
              Podcast30729.this.removeDialog(3);
            }
          }
        });
        detailDialog = progress;
        break;
      default:
        detailDialog = super.onCreateDialog(id);
    }
    return detailDialog;
  }

  /**
   * For dialog 2, fills the title and shows each optional section only when its value is
   * non-empty. For dialog 3, starts the fetch that feeds showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    View fileLengthHeading;
    View fileLengthLine;
    if (id == 2)
    {
      // The dialog is left untouched unless it is meant to be showing and its view exists.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (textView != null)
      {
        // A null or empty title shows the no-title text instead.
        String titleText = getString(R.string.track_has_no_title);
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          titleText = this.trackInfoTitle;
        textView.setText(titleText);
      }
      fileLengthHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      fileLengthLine = this.trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      // Heading, divider and text of a section are shown or hidden together. Sections with an
      // empty value are collapsed entirely rather than showing an empty row.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(0);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(0);
        if (textView != null)
        {
          textView.setText(this.trackInfoArtist);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(8);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(8);
        if (textView != null)
          textView.setVisibility(8);
      }
      fileLengthHeading = this.trackInfoView.findViewById(R.id.album_heading);
      fileLengthLine = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(0);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(0);
        if (textView != null)
        {
          textView.setText(this.trackInfoAlbum);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(8);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(8);
        if (textView != null)
          textView.setVisibility(8);
      }
      fileLengthHeading = this.trackInfoView.findViewById(R.id.year_heading);
      fileLengthLine = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(0);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(0);
        if (textView != null)
        {
          textView.setText(this.trackInfoYear);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(8);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(8);
        if (textView != null)
          textView.setVisibility(8);
      }
      fileLengthHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      fileLengthLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(0);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(0);
        if (textView != null)
        {
          textView.setText(this.trackInfoShoutcast);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(8);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(8);
        if (textView != null)
          textView.setVisibility(8);
      }
      fileLengthHeading = this.trackInfoView.findViewById(R.id.description_heading);
      fileLengthLine = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(0);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(0);
        if (textView != null)
        {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(0);
          // Posting the scroll lets it run after the text is laid out; scrolling earlier would be
          // clamped to the old content height.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, Podcast30729.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (fileLengthHeading != null)
          fileLengthHeading.setVisibility(8);
        if (fileLengthLine != null)
          fileLengthLine.setVisibility(8);
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem pendingItem = this.pendingAudioItem;
      if (pendingItem != null)
      {
        // Live streams query their server through Downloader. Other items read file metadata, from
        // assets or from the URI.
        if (pendingItem.type.isLiveStream())
        {
          // A stream URL that failed last time is not fetched again; empty info is shown at once.
          if (isNewHtml(pendingItem.uri))
          {
            this.pendingAudioItem = pendingItem;
            Downloader.DownloadListener streamListener = new Downloader.DownloadListener()
            {
              @Override
              public void onResult(DownloadResult result)
              {
                Podcast30729.this.showTrackInfo(pendingItem, result);
              }

              @Override
              public void onStatus(String url, int code)
              {
                // Codes -3 and -1 mark the URL as bad. Every status callback then completes the
                // dialog with a null result.
                if ((code == -3) || (code == -1)) lastBadHtml = url;
                onResult(null);
              }
            };
            Downloader du = new Downloader(streamListener);
            this.pendingTask = du;
            du.execute(new String[] { pendingItem.uri });
          }
          else
          {
            showTrackInfo(pendingItem, DownloadResult.empty());
          }
        }
        else
        {
          this.pendingAudioItem = pendingItem;
          StreamInfoTask.Listener fileListener = new StreamInfoTask.Listener()
          {
            @Override
            public void onFileInfoLoaded(DownloadResult result)
            {
              Podcast30729.this.showTrackInfo(pendingItem, result);
            }

            @Override
            public void onFileInfoLoadError(IOException e)
            {
              onFileInfoLoaded(null);
            }
          };

          // Asset items are opened from the playlist's folder when one is set; for example, folder
          // "a" and URI "b.mp3" give "a/b.mp3".
          if (pendingItem.isAsset())
          {
            AssetInfoTask aid = new AssetInfoTask(fileListener);
            this.pendingTask = aid;
            try
            {
              String baseUri = pendingItem.uri;
              String folder = (this.playlist != null) ? this.playlist.folder : null;
              if ((folder != null) && (!"".equals(folder)))
                baseUri = folder + "/" + baseUri;
              // openFd can throw; the catch below then clears the pending state and shows empty
              // info.
              aid.execute(new AssetFileDescriptor[] { getAssets().openFd(baseUri) });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              this.pendingTask = null;
              this.pendingAudioItem = null;
              if (this.uiHandler != null)
                this.uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    Podcast30729.this.showTrackInfo(pendingItem, DownloadResult.empty());
                  }
                });
            }
          }
          else
          {
            StreamInfoTask aid2 = new StreamInfoTask(fileListener);
            this.pendingTask = aid2;
            aid2.execute(new String[] { pendingItem.uri });
          }
        }
      }
      else if (this.uiHandler != null)
        this.uiHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Podcast30729.this.removeDialog(3);
            Podcast30729.this.pendingTask = null;
            Podcast30729.this.pendingAudioItem = null;
          }
        });
    }
  }

  /**
   * Clears the pending fetch at once, then on the UI handler replaces dialog 3 with dialog 2
   * holding the item's details.
   */
  private void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    this.pendingTask = null;
    this.pendingAudioItem = null;
    if (this.uiHandler != null)
      this.uiHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Podcast30729.this.removeDialog(3);
        // A real result appends the live song title after a blank line and builds five status
        // lines. For example, status 1, 5 current and 3 unique listeners, peak 9, max 100 and
        // bitrate 128 give an online line followed by those counts.
        if ((result != null) && (result != DownloadResult.empty()))
        {
          String lineSeparator = System.getProperty("line.separator");
          if (result.getSongTitle().length() > 0)
            Podcast30729.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
          else
            Podcast30729.this.trackInfoTitle = item.title;
          Podcast30729.this.trackInfoShoutcast = Podcast30729.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                  + lineSeparator + Podcast30729.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) })
                  + lineSeparator + Podcast30729.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) })
                  + lineSeparator + Podcast30729.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) })
                  + lineSeparator + Podcast30729.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
        }
        else
        {
          Podcast30729.this.trackInfoTitle = item.title;
          Podcast30729.this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so dialog 2 hides those sections.
        Podcast30729.this.trackInfoArtist = "";
        Podcast30729.this.trackInfoAlbum = "";
        Podcast30729.this.trackInfoYear = "";
        Podcast30729.this.trackInfoDescription = item.description;
        Podcast30729.this.trackInfoScrollY = 0;
        Podcast30729.this.showingTrackInfo = true;
        Podcast30729.this.showDialog(2);
        Podcast30729.this.setTrackTitle(item.uri);
      }
    });
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // The same click listener serves both OK and Cancel. Callers tell the two apart by the which
    // argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Returns false for a null URL or for the URL stored in lastBadHtml.
   */
  private boolean isNewHtml(String html)
  {
    boolean isnew = html != null;
    if ((isnew) && (html.equals(this.lastBadHtml)))
      isnew = false;
    return isnew;
  }

  /**
   * Stores the pending request, then asks for confirmation. Confirming opens the system
   * write-settings screen with request code 50, and onActivityResult resumes from there. Any other
   * button or a cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int pos)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = pos;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
            Podcast30729.this.startActivityForResult(intent, 50);
            break;
          default:
            Podcast30729.this.pendingRequestCode = -1;
            Podcast30729.this.pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Podcast30729.this.pendingRequestCode = -1;
        Podcast30729.this.pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Always returns "podcast_event".
   */
  private static String getAnalyticsEventName()
  {
    String name = "Podcast".toLowerCase();
    name = name + "_event";
    return name;
  }

  /**
   * Applies the mode to the service and the playlist and persists it under REPEAT_MODE. A toast is
   * shown only when a message is given, and one Toast instance is reused so quick taps replace the
   * text instead of queueing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Before API 23 write-settings access is granted with the app, so the check applies only from 23
   * on.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23)
      canWrite = Settings.System.canWrite(this);
    return canWrite;
  }

  /**
   * Looks the view up lazily because onStop and playTrackAt null the field.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleTextView == null)
      this.titleTextView = ((TextView)findViewById(R.id.track_title));
    if (this.titleTextView != null)
      this.titleTextView.setText(title);
  }

  private void setElapsedTime(String time)
  {
    if (this.elapsedTextView == null)
      this.elapsedTextView = ((TextView)findViewById(R.id.time_current));
    if (this.elapsedTextView != null)
      this.elapsedTextView.setText(time);
  }

  /**
   * Sets the playlist index, then reads the item from the adapter. Without an item or a bound
   * service nothing more happens.
   */
  private void playTrackAt(int position)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(position);
    AudioItem item = null;
    PodcastListAdapter adapter = (PodcastListAdapter)this.recyclerView.getAdapter();
    if (adapter != null)
      item = (AudioItem)adapter.getItem(position);
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", position);
      // When the cache service is bound, its cached size for the URI, if 0 or more, is sent as the
      // SEEK_TO extra.
      if (this.audioCacheService != null)
      {
        int cachePosition = this.audioCacheService.getCachedSize(item.uri);
        if (cachePosition >= 0)
          playIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", cachePosition);
      }
      startService(playIntent);
      this.titleTextView = null;
      // Binds if not already bound, so the connection logic runs once the service is up.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(playIntent, this.audioConnection, 1);
      }
    }
  }

  /**
   * Sets the sound once storage write permission is granted. The request code maps to a ringtone
   * type: 1 to 1, 2 to 2 and 3 to 4, so an alarm request sets type 4.
   */
  private void setRingtoneWithPermission(int requestCode, int pos)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = pos;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When a rationale should be shown, confirming requests the permission with the stored
      // request code; otherwise the permission is requested straight away.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case -1:
                ActivityCompat.requestPermissions(Podcast30729.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast30729.this.pendingRequestCode);
                break;
              default:
                Podcast30729.this.pendingRequestCode = -1;
                Podcast30729.this.pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Podcast30729.this.pendingRequestCode = -1;
            Podcast30729.this.pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(message, clickListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
        case 1:
          setAsRingtone(pos, 1);
          break;
        case 2:
          setAsRingtone(pos, 2);
          break;
        case 3:
          setAsRingtone(pos, 4);
      }
      // The pending request is cleared only on this path. On the other paths the permission and
      // dialog callbacks clear it.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Checks in order that storage is mounted, a playlist exists, the item is valid and not a live
   * stream, and that a ringtone can be set on this device. The first failing check shows its
   * toast; otherwise SetRingtoneService receives the item, folder and type.
   */
  private void setAsRingtone(int pos, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(pos))
          item = this.playlist.getItem(pos);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), 1).show();
          }
          else
          {
            // Type 1 on a device without telephony is refused; the other two types are allowed on
            // such devices.
            boolean isWifiOnly = (!hasTelephony()) && (ringtoneType == 1);
            if (isWifiOnly)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), 1).show();
    }
  }

  /**
   * Maps types 1, 2 and 4 to their display names. Any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int typeStr = 0;
    switch (ringtoneType)
    {
      case 1:
        typeStr = R.string.ringtone;
        break;
      case 2:
        typeStr = R.string.notification_sound;
        break;
      case 4:
        typeStr = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    String typeName = getString(typeStr);
    return typeName;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Repeat and shuffle choices need a playlist to be handled. Refresh, stop, share, preferences
   * and goto-current-track always count as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (this.playlist != null)
        {
          this.playlist.shuffleMode = shuffleMode;
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (this.playlist != null)
        {
          this.playlist.shuffleMode = shuffleMode;
          handled = true;
        }
        break;
      }
      // Saves the list position first so the refreshed list can scroll back to it.
      case R.id.refresh:
        handled = true;
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Refresh", "Podcast30729");
        break;
      case R.id.stop:
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share:
      {
        String shareText = "";
        // While the service is active, the share text is its now-playing text, unless that is the
        // no-track placeholder, followed by the current URI. Otherwise the playlist's current item
        // is summarized.
        if ((this.audioService != null) && (this.audioService.isActive()))
        {
          String title = this.audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
            shareText = getString(R.string.listening_to, new Object[] { title });
          AudioItem track = this.audioService.getCurrentItem();
          if (track != null)
          {
            if (shareText.length() > 0)
              shareText = shareText + " ";
            shareText = shareText + track.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          AudioItem track = this.playlist.getCurrentItem();
          shareText = buildShareText(track);
        }
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) });
        Intent sharingIntent = new Intent("android.intent.action.SEND");
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(sharingIntent);
        handled = true;
        break;
      }
      case R.id.preferences:
      {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;
      }
      // Opens the episode screen for the current track only when the service holds this playlist
      // and an index is set; otherwise a toast reports that no track is current.
      case R.id.goto_current_track:
      {
        boolean opened = false;
        if ((this.playlist != null) && (this.audioService != null))
        {
          boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          int trackIndex = this.playlist.getCurrentIndex();
          if ((isCurrentTrack) && (trackIndex != -1))
          {
            Intent intent = new Intent(this, Podcast30729_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast30729_PlaylistManager.setLastPlaylist(this.playlist);
            startActivity(intent);
            opened = true;
          }
        }
        if (!opened)
          Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      }
      default:
        break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }

  /**
   * Reads the repeat mode stored by setRepeatMode. A missing or unknown name gives OFF.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
    SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0);
    String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
    if (name != null)
    {
      try
      {
        mode = Playlist.RepeatMode.valueOf(name);
      }
      catch (IllegalArgumentException e)
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
      if (this.playlist != null)
      {
        shuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        shuffleMode = this.audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    return shuffleMode;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.stoppedByRetain = false;
  }

  /**
   * Asks the manager to load the saved file if it is newer than maxAgeMillis. The result arrives
   * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.action.LOAD", null, this, Podcast30729_PlaylistManager.class);
    loadIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30729_playlist.json");
    loadIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.action.SAVE", null, this, Podcast30729_PlaylistManager.class);
    saveIntent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30729_playlist.json");
    // The manager reads the playlist from its static last-playlist slot, so that slot must be set
    // before the service is started.
    Podcast30729_PlaylistManager.setLastPlaylist(this.playlist);
    startService(saveIntent);
  }

  /**
   * Ignores negative positions. Otherwise the playlist is put into the shared slot and the episode
   * screen opens after an interstitial ad.
   */
  @Override
  public final void onEpisodeClick(int position)
  {
    if (position < 0)
      return;
    Intent intent = new Intent(this, Podcast30729_Episode.class);
    intent.addFlags(67108864);
    intent.putExtra("TRACK_INDEX", position);
    Podcast30729_PlaylistManager.setLastPlaylist(this.playlist);
    AdLoadAction loadAction = new AdLoadAction(this, intent);
    AdManager.showInterstitial(this, loadAction);
  }

  /**
   * Puts a playlist built without resource arrays into the shared slot, then has the manager
   * expand the arrays and save the result. PLAYLIST_EXPANDED or ERROR later hides the refresh
   * progress.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast30729_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast30729/podcast_playlist_14";
    expander.expandMode = Playlist.ExpandMode.MANUAL;
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    expander.shuffleMode = shuffleMode;
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "com.solneria.paraninewsongs.Podcast30729_Episode";
    Podcast30729_PlaylistManager.setLastPlaylist(expander.build());

    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30729_track_files);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30729_track_titles);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30729_track_descriptions);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30729_track_types);
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30729_playlist.json");
    intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshAction();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.stoppedByRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Creates the adapter once and afterwards only swaps in the playlist and cache. It then restores
   * the scroll position and runs any pending autoplay.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null)
    {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast30729);

      this.recyclerView.setAdapter(adapter);
    } else {
      PodcastListAdapter adapter = (PodcastListAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null)
          adapter.setCacheSource(this.audioCacheService);
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean audioServiceIsCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Autoplay starts only when the service is stopped, or paused on another playlist. For
        // example, paused on this playlist means no autoplay, though the index is still cleared.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!audioServiceIsCurrentPlaylist)))
          playTrackAt(this.autoPlayTrackIndex);
        this.autoPlayTrackIndex = -1;
        this.autoPlayPending = false;
      }
      else if (this.autoPlayPending)
      {
        boolean audioServiceIsCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!audioServiceIsCurrentPlaylist)))
        {
          int startTrackIndex = 0;
          playTrackAt(startTrackIndex);
        }
        this.autoPlayPending = false;
      }
  }

  // Shows the progress action now, or remembers to show it once the menu exists.
  private void showRefreshAction() {
    boolean startLater;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      startLater = false;
    }
    else
    {
      startLater = true;
    }
    // True means the expand is still owed and onCreateOptionsMenu will perform it.
    this.refreshInProgress = startLater;
  }

  private void hideRefreshAction() {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.refreshInProgress = false;
  }

  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * The share item becomes an action when shareMenuVisible is set and is removed otherwise.
   * Refresh is kept only when refreshNeeded is set, and a pending refresh progress is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshInProgress)
        showRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Goto-current-track is visible only when the service plays this playlist and a current index
    // exists.
    MenuItem currentItem = menu.findItem(R.id.goto_current_track);
    if (currentItem != null)
    {
      boolean visible = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int trackIndex = this.playlist.getCurrentIndex();
        if ((isCurrentTrack) && (trackIndex != -1))
          visible = true;
      }
      currentItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onClick(View v)
  {
    // Prev and next without a playlist, and shuffle, show their text as a toast here.
    String text = null;
    if (v != null)
    {
      int id = v.getId();
      if ((id == R.id.play) && (this.audioService != null))
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Plays the playlist's current index, or index 0 when there is no playlist.
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast30729");
      }
      else if ((id == R.id.pause) && (this.audioService != null))
      {
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      else if ((id == R.id.stop) && (this.audioService != null))
      {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      else if (id == R.id.prev)
      {
        // Forwards to the service when it plays this playlist; otherwise it only moves this
        // playlist's index and redraws the list.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          text = getString(R.string.error_no_playlist);
          Toast.makeText(this, text, 1).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          text = getString(R.string.error_no_playlist);
          Toast.makeText(this, text, 1).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE. The change and its toast apply only when a
        // playlist exists.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          mode = Playlist.ShuffleMode.SHUFFLE;
          text = getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          text = getString(R.string.audio_shuffle_is_off);
        }
        if (this.playlist != null)
        {
          this.playlist.shuffleMode = mode;
          Toast.makeText(this, text, 0).show();
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        if ((this.playlist != null) && (this.playlist.repeatMode != null))
          mode = this.playlist.repeatMode;

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
        switch (mode)
        {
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

  // Hands the loaded playlist to the service, keeping the track the service is on.
  void setLastPlaylistInline(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // When the service's playlist is not the one this activity held but is the same playlist
        // as the new one, the current track is carried over. A service playlist that is a
        // different playlist altogether makes the method return without handing anything over.
        Playlist.prepare();
        if (!servicePlaylist.matches((Object)this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept if it still points at the service's current item;
          // otherwise the item is searched for in the new list, by item and then by URI.
          if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }
        // The new playlist takes the service's playback state, so menus and rows show the real
        // state.
        newPlaylist.state = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the static helper with the "material" key.
    return menuHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, layout);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast30729_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
  {
    // -1 means no swatch color, and the stored toolbar color is kept.
    if (swatchColor != -1)
      this.toolbarColor = swatchColor;
  }

  /**
   * Request codes 1 to 3 are the ringtone codes, and 3 sets type 4. Only a first result of 0,
   * granted, sets the sound. The pending request is cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0)
          if (grantResults[0] == 0)
            setAsRingtone(this.pendingTrackIndex, 1);
        break;
      case 2:
        if (grantResults.length > 0)
          if (grantResults[0] == 0)
            setAsRingtone(this.pendingTrackIndex, 2);
        break;
      case 3:
        if (grantResults.length > 0)
          if (grantResults[0] == 0)
            setAsRingtone(this.pendingTrackIndex, 4);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 returns from the write-settings screen. When access is now granted, the stored
    // request is retried; otherwise it is dropped.
    if (requestCode == 50)
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as having telephony; phone type 0 counts as none.
    boolean hasTelephony = (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
    return hasTelephony;
  }

  /**
   * Cancels any running info fetch and drops the service reference before the superclass tears the
   * activity down.
   */
  @Override
  public void onDestroy()
  {
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingAudioItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  static {
    menuHelper = new AndromoActivity.ActivityThemeChecker();
  }

  // Brings the cache states of the playlist's items in line with the stored files and the player.
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    public CacheSyncTask() {
    }

    /**
     * Walks the playlist in the background, stopping early when cancelled. It returns true when
     * any cache state changed, so onPostExecute can redraw the list.
     */
    @Override
    protected final Boolean doInBackground(Void[] params) {
      boolean listChanged = false;
      AudioCacheService cacheService = Podcast30729.this.audioCacheService;
      if ((Podcast30729.this.playlist != null) && (cacheService != null))
      {
        boolean removeFromIndex = StorageUtils.isExternalStorageAvailable();
        boolean autoDownload = StorageUtils.isDownloadAllowed();
        if (Podcast30729.this.audioService != null)
        {
          boolean audioServiceIsCurrentPlaylist = Podcast30729.this.playlist.isSamePlaylist(Podcast30729.this.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() is used as the active item.
          AudioItem activeItem = audioServiceIsCurrentPlaylist ? Podcast30729.this.audioService.getCurrentItem() : AudioItem.empty();
          int max = Podcast30729.this.playlist.size();
          for (int i = 0; (i < max) && (!isCancelled()); i++) {
            AudioItem item = Podcast30729.this.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isActiveItem = item.isSameAs(activeItem);
              if (cacheService.isItemCached(uri))
              {
                boolean fileExists;
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.pinned)
                {
                  fileExists = false;
                  // A pinned item stays pinned only if external storage is available and its
                  // non-empty file name exists on disk; otherwise it is unpinned.
                  if ((removeFromIndex) && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists()))
                    fileExists = true;
                  if (!fileExists)
                  {
                    cacheService.setItemPinned(uri, false);
                    listChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  fileExists = false;
                  if ((removeFromIndex) && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists()))
                    fileExists = true;
                  if (fileExists)
                  {
                    cacheService.setItemPinned(uri, true);
                  }
                  else
                  {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  listChanged = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // When auto-download is allowed, queued remote items that are not live streams are
                // downloaded.
                if ((autoDownload) && (status == CacheItem.CacheState.QUEUED))
                {
                  if (item.isRemote()) {
                    if (!item.type.isLiveStream())
                    {
                      cacheService.downloadFile(item.uri, false);
                    }
                  }
                }
                else
                {
                  // PLAYING or STREAMING is left over on items the service is not playing, and
                  // those are set to STOPPED.
                  if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (
                    (!audioServiceIsCurrentPlaylist) || (!isActiveItem))) {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    listChanged = true;
                  }
                }
              }
              // The active item takes the service's live state: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if ((audioServiceIsCurrentPlaylist) && (isActiveItem))
              {
                AudioCacheService acs = cacheService;
                if (Podcast30729.this.audioService.isPlaying())
                {
                  if (Podcast30729.this.audioService.isStreaming()) {
                    acs.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                    acs.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  listChanged = true;
                }
                else if (Podcast30729.this.audioService.isPaused())
                {
                  acs.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  listChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without an audio service, only the pin and downloaded checks run; playing states are
          // left alone.
          int max = Podcast30729.this.playlist.size();
          for (int i = 0; (i < max) && (!isCancelled()); i++) {
            AudioItem item = Podcast30729.this.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.isItemCached(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.pinned)
                {
                  boolean fileExists = false;
                  if ((removeFromIndex) && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists()))
                    fileExists = true;
                  if (!fileExists)
                  {
                    cacheService.setItemPinned(uri, false);
                    listChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileExists = false;
                  if ((removeFromIndex) && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists()))
                    fileExists = true;
                  if (fileExists)
                  {
                    cacheService.setItemPinned(uri, true);
                  }
                  else
                  {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  listChanged = true;
                }
              }
            }
          }
        }
      }
      return Boolean.valueOf(listChanged);
    }

    @Override
    protected final void onPostExecute(Boolean listChanged) {
      // The list is redrawn only for an uncancelled run that changed something.
      if ((!isCancelled()) && (listChanged.booleanValue()) && (Podcast30729.this.recyclerView != null))
      {
        RecyclerView.Adapter adapter = Podcast30729.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Receives the ringtone service's result broadcasts registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action));
      else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action));
    }
  }

  /**
   * Reacts to the playlist manager's broadcasts by swapping in the loaded or expanded playlist,
   * starting an expand when nothing could be loaded, and hiding the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether the service follows this activity is decided before the playlist is replaced; a
        // service with no playlist counts as following.
        boolean audioServiceIsCurrentPlaylist = false;
        if (Podcast30729.this.audioService != null)
        {
          if (Podcast30729.this.audioService.getPlaylist() != null)
            audioServiceIsCurrentPlaylist = Podcast30729.this.audioService.getPlaylist().isSamePlaylist(Podcast30729.this.playlist);
          else
            audioServiceIsCurrentPlaylist = true;
        }
        Playlist.RepeatMode repeatMode = Podcast30729.this.getSavedRepeatMode();
        Playlist.ShuffleMode shuffleOption = Podcast30729.this.getShuffleMode();
        Playlist newPlaylist = Podcast30729_PlaylistManager.getLastPlaylist();
        if (newPlaylist != null)
        {
          Podcast30729.this.playlist = newPlaylist;
          // The new playlist takes the saved repeat mode and the current shuffle mode, because the
          // stored list does not decide them.
          Podcast30729.this.playlist.repeatMode = repeatMode;
          Podcast30729.this.playlist.shuffleMode = shuffleOption;
          Podcast30729.this.setLastPlaylistInline(Podcast30729.this.playlist);
          Podcast30729.this.refreshAdapter();
          // The loaded playlist is saved again right away.
          Podcast30729.this.savePlaylist();
          if (audioServiceIsCurrentPlaylist)
          {
            Podcast30729.this.audioService.setPlaylist(Podcast30729.this.playlist);
            Podcast30729.this.audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
        Podcast30729.this.expandPlaylist();
      }
      else if ("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean audioServiceIsCurrentPlaylist = false;
        if (Podcast30729.this.audioService != null)
        {
          if (Podcast30729.this.audioService.getPlaylist() != null)
            audioServiceIsCurrentPlaylist = Podcast30729.this.audioService.getPlaylist().isSamePlaylist(Podcast30729.this.playlist);
          else
            audioServiceIsCurrentPlaylist = true;
        }
        Playlist.RepeatMode repeatMode = Podcast30729.this.getSavedRepeatMode();
        Playlist.ShuffleMode shuffleOption = Podcast30729.this.getShuffleMode();
        Playlist newPlaylist = Podcast30729_PlaylistManager.getLastPlaylist();
        if (newPlaylist != null)
        {
          Podcast30729.this.playlist = newPlaylist;
          Podcast30729.this.playlist.repeatMode = repeatMode;
          Podcast30729.this.playlist.shuffleMode = shuffleOption;
          Podcast30729.this.setLastPlaylistInline(Podcast30729.this.playlist);
          Podcast30729.this.refreshAdapter();
          // Unlike the loaded case, no save is started here, since expandPlaylist already asked
          // the manager to save after expanding.
          if (audioServiceIsCurrentPlaylist)
          {
            Podcast30729.this.audioService.setPlaylist(Podcast30729.this.playlist);
            Podcast30729.this.audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        Podcast30729.this.hideRefreshAction();
      }
      else if ("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));
      else if ("com.solneria.paraninewsongs.Podcast30729.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String errorState = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
        if (errorState != null)
          switch (PlaylistStatus.valueOf(errorState))
          {
            case ERROR_EXPANDING:
              Podcast30729.this.hideRefreshAction();
              break;
            default:
              break;
          }
      }
    }
  }

  /**
   * Keeps the list and the cache sync in step with cache service broadcasts and shows their errors
   * and deletions as toasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast30729.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if (("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (Podcast30729.this.playlist != null))
          Podcast30729.this.playlist.indexOfUri(fromUri);
      }
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
        // The deletion toast appears only for URIs in this playlist.
        if ((fromUri != null) && (fromUri.length() > 0) && (Podcast30729.this.playlist != null) && (Podcast30729.this.playlist.indexOfUri(fromUri) != -1))
        {
          Toast.makeText(Podcast30729.this, R.string.downloaded_file_deleted, 1).show();
        }
      }
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
        // Only loads of the shared cache file or this activity's own file restart the sync and
        // redraw the list.
        if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast30729_cache.dat"))))
        {
          if (Podcast30729.this.cacheSyncTask != null)
            Podcast30729.this.cacheSyncTask.cancel(true);
          Podcast30729.this.cacheSyncTask = new Podcast30729.CacheSyncTask();
          if (Podcast30729.this.cacheSyncTask != null)
            Podcast30729.this.cacheSyncTask.execute(new Void[0]);
          RecyclerView.Adapter adapter = Podcast30729.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action));
      else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
        if ((errorMessage != null) && (errorMessage.length() > 0))
          Toast.makeText(Podcast30729.this, errorMessage, 1).show();
      }
    }
  }

  /**
   * Updates the list, seek bar and title from player broadcasts, but only while the service plays
   * this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Podcast30729.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
        intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Podcast30729.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Podcast30729.this.positionSeekBar != null)
        {
          // A missing SEEK_POSITION extra is read as 0. The label view is looked up lazily, like
          // in setElapsedTime.
          int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
          Podcast30729.this.positionSeekBar.setProgress(seekPosition);
          String positionString = TimeFormatter.formatTime(seekPosition);
          if (Podcast30729.this.elapsedTextView == null)
            Podcast30729.this.elapsedTextView = ((TextView)Podcast30729.this.findViewById(R.id.time_current));
          if (Podcast30729.this.elapsedTextView != null)
            Podcast30729.this.elapsedTextView.setText(positionString);
        }
      }
      else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action));
      else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action));
      else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
        // A player error replaces the track title text and is kept in statusText.
        if (errorMessage != null)
          Podcast30729.this.setTrackTitle(errorMessage);
      }
    }
  }
}
