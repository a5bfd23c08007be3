/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * delete, rewind and share it, by binding to AudioService for playback and to AudioCacheService
 * for downloads and stored positions. The displayed episode is trackIndex within playlist, taken
 * from the saved state, the launching intent's TRACK_INDEX or the audio service's own playlist.
 * loadTrack fills the views and then reconciles the buttons, status text and menus with both
 * services. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of it, so service references are null outside the started state and each use checks
 * them. Broadcasts then drive the status text, seek bar, download progress and menu visibility,
 * each filtered by comparing its URI with getCurrentUri.
 */
package com.solneria.paraninewsongs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast30628_Episode extends AndromoActivity
{
   /**
    * Gates the download entries of the context menu and, in onPrepareOptionsMenu, the download,
    * cancel and delete items; while it is false onPrepareOptionsMenu hides all three items.
    */
   private static boolean downloadsEnabled;

   /**
    * Static, so one checker serves every instance of this activity; isParentReachable asks it
    * about the "material" theme.
    */
   private static AndromoActivity.ActivityThemeChecker activityThemeChecker = new AndromoActivity.ActivityThemeChecker();

   /**
    * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; loadTrack turns it
    * into the podcast name for its analytics event.
    */
   int podcastId = -1;
   /**
    * Index of the displayed episode in playlist, -1 while none is shown; only loadTrack changes
    * it, and only to an index the playlist has an item for, and onSaveInstanceState stores it
    * under "Track".
    */
   private int trackIndex = -1;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * Either the shared playlist of Podcast30628_PlaylistManager or, once the audio service reports
    * the same playlist, the service's own instance, so both sides read the same current index.
    */
   private Playlist playlist;

   /**
    * While false, onCreateOptionsMenu removes the share item from the inflated menu.
    */
   private boolean shareEnabled = false;

   /**
    * Set in onCreateOptionsMenu and null before the menu exists, which is why updateMenuItems,
    * updateGotoCurrentItem and onPrepareOptionsMenu test each one before touching it.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;

   /**
    * Looked up lazily by the methods that use them; onStop clears statusView and seekBar so that
    * they are found again after the next start.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   private TextView statusView;
   private ProgressBar downloadProgress;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * Set from the binder in onServiceConnected and cleared in onStop and onServiceDisconnected;
    * every method that uses it checks for null first because playback calls can arrive before the
    * bind completes.
    */
   private AudioService audioService;
   private boolean audioServiceConnected;                   // if the audio service is connected
   private boolean audioBindRequested;                      // if a bind to the audio service was already requested
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;

   /**
    * Replaced in onStart by PodcastPreferences.getDefaultPlayMode; the play button and the context
    * menu play entry pass it to playEpisode, while the stream entry passes STREAM directly.
    */
   private PlayerType playMode = PlayerType.STREAM;

   /**
    * Holds cache states and stored seek positions per URI; it is null before onServiceConnected
    * and after onStop, and then download actions fall back to intents for the service.
    */
   private AudioCacheService audioCacheService;              // the audio cache service instance
   private boolean cacheServiceConnected;                    // if the audio cache service is connected
   private boolean cacheServiceBindRequested;                // if a bind to the audio cache service was already requested
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   /**
    * Flipped by the blink runnable on each tick, so the current time alternates between visible
    * and invisible while playback is paused.
    */
   private boolean blinkVisible;

   /**
    * Created with the no-argument constructor, so it posts to the thread that builds the activity;
    * the DELETED handler uses it to restore the real status 4500 ms later.
    */
   private final Handler handler = new Handler();

   /**
    * Tint for the play and pause icons and colour of the time, status, track and date texts;
    * applyControlColor replaces it once a toolbar or swatch colour is known.
    */
   private int controlColor = 0xDFFFFFFF;
   /**
    * Background colour from the toolbar swatch, applied to the controls and the episode header in
    * onToolbarSwatchReady.
    */
   private int toolbarColor;

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast30628_activity_title);
   }

   // get activity type for analytics
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
   }

   // indicate if the parent activity of this activity is reachable
   @Override
   protected boolean isParentReachable()
   {
      // Parent navigation is offered only when the shared theme checker reports the "material"
      // theme reachable for this activity.
      return activityThemeChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
     return true;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_episode_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   // create activity
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Builds the playback controls, wires the buttons and resolves which podcast this is; the
      // playlist and the first track are normally loaded later, in onStart, once the shared
      // playlist is fetched.
      super.onCreate(savedInstanceState);

      // get the local broadcast manager
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast30628_activity_title);

      // inflate the playback controls
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      // The controls live in a ViewStub; when inflation yields no view the stub is hidden so no
      // empty space stays in the layout.
      if (viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.episode_controls);
         // -1 is View.NO_ID, so the inflated controls keep the ids declared in episode_controls
         // instead of taking a new one from the stub.
         viewStub.setInflatedId(-1);
         if (viewStub.inflate() == null)
         {
            // failed to inflate the controls, hide viewStub
            viewStub.setVisibility(View.GONE);
         }
      }
      // Each view is looked up only if not cached yet, and each listener and context menu
      // registration is skipped when the layout lacks that view.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(playClickListener);
       // Registering the buttons for a context menu makes a long press open onCreateContextMenu
       // with the episode actions.
       registerForContextMenu(playButton);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(pauseClickListener);
       registerForContextMenu(pauseButton);
      }
      if (buttonsView == null)
      {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null)
      {
        registerForContextMenu(buttonsView);
    }

      // The podcast index is resolved from this activity's class name once; podcastId keeps -1
      // only until this lookup runs.
      if (podcastId == -1)
      {
         // determine which podcast this activity is based on
         podcastId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30628");
      }

      // The restored trackIndex is what onStart later passes to loadTrack; a Bundle without the
      // key yields 0 from getInt.
      if (savedInstanceState != null)
      {
         // restore instance state
         trackIndex = savedInstanceState.getInt("Track");

         if ((playlist != null) && (trackIndex != -1))
         {
            loadTrack(trackIndex);
         }
      }

      if ((playlist != null) && (trackIndex == -1))
      {
         // load track from intent
            Intent intent = getIntent();
            if (intent != null)
            {
               int track = intent.getIntExtra("TRACK_INDEX", -1);

               playlist = Podcast30628_PlaylistManager.getSharedPlaylist();
               loadTrack(track);
            }
      }

      // load ad
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // While this activity is in front, the hardware volume keys change the music stream that the
      // audio service plays on.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 asks applyControlColor to take the text colour from the toolbar theme;
      // onToolbarSwatchReady may later override it with a swatch colour.
      applyControlColor(-1);
   }

   /**
    * -1 is a sentinel meaning "derive from the toolbar theme"; if that theme attribute resolves to
    * 0, controlColor keeps its previous value. Because the ARGB value of opaque white (0xFFFFFFFF)
    * is also -1, that colour can't be requested directly and is routed to the theme lookup
    * instead.
    */
   private void applyControlColor(int colorARGB)
   {
      // set text color according to toolbar text color (if available) or control color (-1)
      if (colorARGB == -1)
      {
         // set text color according to toolbar text color (if available)
         int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0)
         {
            colorARGB = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            controlColor = colorARGB;
         }
      }
      else
      {
         // use the specified control color
         controlColor = colorARGB;
      }
      // SRC_IN keeps the icon's shape and replaces its pixels with controlColor, so both icons
      // take the same tint as the texts below.
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(controlColor);
      }
      textView = (TextView) findViewById(R.id.status_text);
      if (textView != null)
      {
         textView.setTextColor(controlColor);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(controlColor);
      }
      textView = (TextView) findViewById(R.id.track_text);
      if (textView != null)
      {
         textView.setTextColor(controlColor);
      }
      textView = (TextView) findViewById(R.id.date_text);
      if (textView != null)
      {
         textView.setTextColor(controlColor);
      }
   }

   /**
    * The base activity calls this once a toolbar colour swatch is known; -1 for the details colour
    * leaves the backgrounds untouched, and -1 for the title colour falls back to the toolbar theme
    * in applyControlColor.
    */
   @Override
   protected void onToolbarSwatchReady(int textColorDetails, int textColorTitle)
   {
      if (textColorDetails != -1)
      {
         toolbarColor = textColorDetails;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null)
      {
            linearLayout.setBackgroundColor(toolbarColor);
      }
      linearLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (linearLayout != null)
      {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }
      // Runs even when no details colour came, so the icons and texts are re-tinted either way.
      applyControlColor(textColorTitle);
   }

   /**
    * Adds the entry only when the menu doesn't already contain that id, so an id reached through
    * more than one path shows once.
    */
   private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResourceId)
   {
      // add item to context menu but don't duplicate items
      if (contextMenu.findItem(itemId) == null)
      {
         contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleResourceId);
      }
   }

   // create context menu with playback and download options
   @Override
   public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      // Entries appear only with the cache service bound and a playlist present; otherwise the
      // menu gets just its header. Three cases follow: a remote track not yet in the cache gets
      // download, cancel, stream, pause and stop entries; a track without a bound audio service
      // gets play; any other track gets play, pause and stop depending on the service state.
      super.onCreateContextMenu(contextMenu, v, menuInfo);
      if (contextMenu == null)
      {
         return;
      }

      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

      // Example: a remote uncached episode that the service is playing shows stream only if its
      // cache state is outside the excluded set, plus pause and stop.
      if ((audioCacheService != null) && (playlist != null))
      {
         AudioItem track = playlist.getItem(trackIndex);
         if ((track != null) && (track.isRemote()) && (!audioCacheService.hasCacheEntry(getCurrentUri())))
         {
            // show download and download / play menu options
            if ((downloadsEnabled) && (isDownloadable(getCurrentUri())))
            {
               addMenuItem(contextMenu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
               addMenuItem(contextMenu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri()))
            {
               addMenuItem(contextMenu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String uri = getCurrentUri();
            CacheItem.CacheState status;
            boolean streamingOrStreamed;
            // Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED; for example NONE or QUEUED show it, DOWNLOADING hides
            // it.
            streamingOrStreamed = (audioCacheService != null);
            if (streamingOrStreamed)
            {
               status = audioCacheService.getItemStatus(uri);
               streamingOrStreamed = ((status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED));
            }
            if (streamingOrStreamed)
            {
               // show stream menu option
               addMenuItem(contextMenu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
            }

            // show pause menu item only if the audio service is playing the current track
            if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
            {
               addMenuItem(contextMenu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }

            // show stop menu item only if the audio service is playing or paused
            if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
            {
               addMenuItem(contextMenu, MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
         }
         else if (audioService == null)
         {
            // add play item only if the audio service is not playing or the service is playing
            // this file
            if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
            {
               // Reached only while audioService is null, where isCurrentTrackPlaying is false, so
               // the negation short-circuits and isPlaying is not called on the null service; play
               // is added in every case here.
               addMenuItem(contextMenu, MENU_ID_PLAY, R.string.audio_context_menu_play);
            }
         }
         else
         {
            // add play item only if the audio service is not playing or the service is playing
            // this file
            if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
            {
               // Local, cached or otherwise non-downloadable tracks with a bound service: play
               // appears unless the service is playing this very track, and pause or stop only
               // when it is on this track.
               addMenuItem(contextMenu, MENU_ID_PLAY, R.string.audio_context_menu_play);
            }

            // show pause menu item only if the audio service is playing the current track
            if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
            {
               addMenuItem(contextMenu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }

            // show stop menu item only if the audio service is playing or paused
            if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
            {
               addMenuItem(contextMenu, MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
         }

         // Rewind is offered only once the seek bar has moved past 0.
         if ((seekBar != null) && (seekBar.getProgress() > 0))
         {
            addMenuItem(contextMenu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
         }

         // Delete is offered whenever the cache has an entry for this URI, whichever branch ran
         // above.
         if (audioCacheService.hasCacheEntry(getCurrentUri()))
         {
            addMenuItem(contextMenu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
         }
      }
   }

   // handle item selection in context menu
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
      // Cases that return true finish here; the cases that break out of the switch
      // (download-and-play with a track, stream and play) fall through to the analytics event
      // below.
      switch (menuItem.getItemId())
      {
         case MENU_ID_DOWNLOAD_AND_PLAY:
         {
            // download and play audio file
            if (playlist != null)
            {
               AudioItem track = playlist.getItem(trackIndex);
               if (track != null)
               {
                  // set play back to be notified after download completes
                  int requestCode = RequestCodes.next();
                  // A fresh request code from RequestCodes.next keeps this PendingIntent distinct
                  // from earlier ones, which Android would otherwise treat as the same intent; the
                  // cache service fires it when the download completes.
                  PendingIntent pendingPlayIntent = Podcast30628.createPendingPlayIntent(this, playlist, trackIndex, track.title, requestCode);
                  if (audioCacheService != null)
                  {
                     // download audio file
                     audioCacheService.startDownload(getCurrentUri(), false, true, pendingPlayIntent);
                  }
                  else
                  {
                     // start intent to download and play file
                     Intent downloadPlayIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     // Without a bound cache service the same request goes as a DOWNLOAD intent
                     // with AUTOPLAY true and the pending play intent; startService creates the
                     // service if it isn't running.
                     downloadPlayIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
                     downloadPlayIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                     downloadPlayIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                     startService(downloadPlayIntent);
                  }
                  // Breaking instead of returning logs the "Play" analytics event; with no track
                  // or no playlist the case returns without logging.
                  break;
               }
            }
            return true;
         }

         // Streams regardless of the default play mode, so a remote episode plays without
         // downloading it first.
         case MENU_ID_STREAM:
         {
            // stream audio file
            playEpisode(PlayerType.STREAM);
            break;
         }

         case MENU_ID_CANCEL_DOWNLOAD:
         {
            // cancel download
            if (audioCacheService != null)
            {
               audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;
         }

         // Pausing is ignored unless the service is on this playlist and this track, so pausing
         // another episode from here is impossible.
         case MENU_ID_PAUSE:
         {
            // pause playback of current episode
            if (isCurrentTrackPlaying())
            {
               pausePlayback();
            }
            return true;
         }

         // Deletion is reported back as a DELETED broadcast, which AudioCacheServiceReceiver turns
         // into the status text and toast.
         case MENU_ID_DELETE:
         {
            // delete file
            if (audioCacheService != null)
            {
               // delete file directly
               audioCacheService.deleteFile(getCurrentUri());
            }
            else
            {
               Intent stopIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               stopIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
               startService(stopIntent);
            }
            return true;
         }

      // Unlike playEpisode's download, this passes false as the second argument of downloadFile
      // and AUTOPLAY false in the fallback intent, so nothing starts playing when the file
      // arrives.
      case MENU_ID_DOWNLOAD:
      {
            // download audio file
            if (audioCacheService != null)
            {
               // download file directly
               audioCacheService.downloadFile(getCurrentUri(), false);
            }
            else
            {
               // start intent to download file
               Intent downloadIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
               downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
         return true;
      }

         case MENU_ID_PLAY:
         {
            // start playing current episode
            playEpisode(playMode);
         break;
      }

     // Requires only that the service holds this playlist; the stored progress reset targets the
     // playlist's current item, and the seek bar and time text reset only if that current track is
     // the one on screen.
     case MENU_ID_REWIND:
     {
         // reset player to beginning of track
       if (isPlaylistPlaying())
         {
            // The service seeks to position 0 of whatever track it is on within this playlist.
            audioService.seekTo(0);
            if ((audioCacheService != null) && (playlist != null))
            {
              AudioItem track = playlist.getCurrentItem();
              if (track != null)
              {
                 audioCacheService.setItemProgress(track.uri, 0);
              }
         }
            if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
         }
         return true;
     }

      // The STOP intent goes to the service only when it holds this playlist, so another podcast's
      // playback keeps running.
      case MENU_ID_STOP:
      {
         // stop playback of current episode
            if (isPlaylistPlaying())
            {
               // stop playlist
               Intent stopIntent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(stopIntent);
            }
         return true;
      }

      // Ids not listed here, such as ones added by the base class, are left to AndromoActivity.
      default:
         {
         // unsupported
            return super.onContextItemSelected(menuItem);
       }
      }

      // log event in analytics
      getActivityTitleForAnalytics();
      // Logged only for the play, stream and download-and-play actions that break out of the
      // switch above.
      Analytics.logEvent("Podcast Episode", "Play", "Podcast30628");

      // event handled
    return true;
    }

   /**
    * Inflates the episode options menu and keeps references to the items whose visibility later
    * depends on the cache and audio service states.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // inflate menu from resource file
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

      // Cached so updateGotoCurrentItem and onPrepareOptionsMenu can toggle it without searching
      // the menu each time.
      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      // With sharing enabled the share item is pinned to the action bar with its own icon;
      // otherwise it is removed from the menu entirely.
      if (shareEnabled)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
      }
      }
      else
      {
         // remove share item
         menu.removeItem(R.id.share);
      }

      // The inflater and menu go to the base class's three-argument overload, which produces the
      // return value.
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      // load ad
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   // handle selection of menu items

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      Intent intent;

      switch (menuItem.getItemId())
      {
            // Jumps the display to the playlist's current track; without one, a toast tells apart
            // "no current track" from "no playlist".
            case R.id.goto_current_track:
              {
                   // go to current track
               String status;
                int track;
                // getCurrentIndex returns -1 when the playlist has no current track, which routes
                // to the toast instead of loadTrack.
                if ((playlist != null) && ((track = playlist.getCurrentIndex()) != -1))
                {
                    loadTrack(track);
                }
                else
                {
                    if (playlist != null)
                    {
                       status = getString(R.string.no_current_track);
                    }
                    else
                    {
                       status = getString(R.string.error_no_playlist);
                   }

                   Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                }
                return true;
             }

            case R.id.stop:
            {
                // stop playback
               if (isPlaylistPlaying())
               {
                  intent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                  startService(intent);
               }
                return true;
            }

            // Same steps as the context menu rewind: seek the service to 0, clear the stored
            // progress of the current item, and reset the bar only if the displayed track is the
            // playing one.
            case R.id.rewind:
            {
                // reset to beginning of track
               if (isPlaylistPlaying())
               {
                  audioService.seekTo(0);
                  if ((audioCacheService != null) && (playlist != null))
                  {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null)
                    {
                       audioCacheService.setItemProgress(track.uri, 0);
                    }
               }
                  if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
                  {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
               return true;
            }

            // Same as the context menu download entry: direct call when bound, otherwise a
            // DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
            {
                // download audio file
               if (audioCacheService != null)
               {
                  // download file directly
                  audioCacheService.downloadFile(getCurrentUri(), false);
               }
               else
               {
                  // start intent to download file
                  Intent downloadIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
                  downloadIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                  startService(downloadIntent);
               }
               return true;
            }

            case R.id.cancel_download:
            {
                // cancel download
               if (audioCacheService != null)
               {
                  audioCacheService.cancelDownload(getCurrentUri());
               }
               return true;
            }

            case R.id.delete:
            {
                // delete file
               if (audioCacheService != null)
               {
                  // delete file directly
                  audioCacheService.deleteFile(getCurrentUri());
               }
               else
               {
                  Intent stopIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  stopIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentUri());
                  startService(stopIntent);
               }
               return true;
            }

            case R.id.preferences:
            {
                // show preferences activity
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return true;
            }

         // Builds the text "title (details) uri" for a plain-text ACTION_SEND, where details are
         // artist, album and an abbreviated date in that order, each added only if present.
         // Example: title T, artist A, no album and a date formatted as D give "T (A, D) U"; with
         // album L but no artist it is "T (L, D) U".
         case R.id.share:
         {
            // share item
               String media = getTitle().toString();

            String title = "";
            String artist;
            String album;
            String date;
               if (playlist != null)
               {
                  AudioItem currentTrack = playlist.getItem(trackIndex);
                  if (currentTrack != null)
                  {
                     title = currentTrack.title;
                     artist = currentTrack.artist;
                     album = currentTrack.album;
                     date = currentTrack.date;
                     // An empty string counts as absent just like null, so a blank artist, album
                     // or date adds nothing.
                     boolean haveArtist = ((artist != null) && (artist.length() > 0));
                     boolean haveAlbum = ((album != null) && (album.length() > 0));
                     boolean haveDate = ((date != null) && (date.length() > 0));
                     // The parenthesis is opened only when at least one detail exists; a date that
                     // DateParser can't parse is skipped.
                     if (haveArtist || haveAlbum || haveDate)
                     {
                        title += " (";
                        if (haveArtist)
                        {
                           title += artist;
                           if (haveAlbum)
                           {
                              title += ", " + album;
                           }
                           if (haveDate)
                           {
                                Date datetime = DateParser.parse(date);
                                if (datetime != null)
                                {
                                   title += ", " + DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                              }
                           }
                        else if ((!haveArtist) && (haveAlbum))
                        {
                           title += album;
                           if (haveDate)
                           {
                              Date datetime = DateParser.parse(date);
                              if (datetime != null)
                              {
                                 title += ", " + DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              }
                           }
                        }
                        else if (haveDate)
                        {
                            Date datetime = DateParser.parse(date);
                            if (datetime != null)
                            {
                                title += DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                           }
                        title += ")";
                     }
                     // The track URI goes after a space, so the shared text carries a link to the
                     // episode itself.
                     title += " ";
                     title += currentTrack.uri;
                  }
                  media = title;
               }

            intent = new Intent(Intent.ACTION_SEND);

            // set mime type
            intent.setType("text/plain");

            // The listening_to resource wraps the media string, which is the activity title when
            // no playlist is loaded.
            String shareMessage = getString(R.string.listening_to, media);

            // add extras
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

               // share item
               startActivity(intent);

            return true;
         }

         default:
            {
                // other menu item was selected, do not handle here
                return super.onOptionsItemSelected(menuItem);
            }
        }
   }

   // prepare menu for display
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // show / hide goto current track menu item depending if current track is different
      if (gotoCurrentTrackItem != null)
      {
          // The go-to item shows only when the service holds this playlist, the playlist has a
          // current track and it differs from the displayed one; with no playlist or service it is
          // hidden.
          if ((playlist != null) && (audioService != null))
          {
          boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          gotoCurrentTrackItem.setVisible(playlistSame && (currentIndex != -1) && (currentIndex != trackIndex));
      }
      else
      {
          gotoCurrentTrackItem.setVisible(false);
       }
        }

      // Example: a remote episode with no cache entry and state NONE shows download, one
      // DOWNLOADING shows cancel, and one in the cache shows only delete.
      if ((downloadsEnabled) && (audioCacheService != null) && (playlist != null))
      {
       String uri = getCurrentUri();

       AudioItem track = playlist.getItem(trackIndex);
       boolean isDownloadable = ((track != null) && (track.isRemote()) && (!audioCacheService.hasCacheEntry(uri)));

       if (downloadItem != null)
       {
          // download is available only if not already downloaded / downloading etc
          downloadItem.setVisible((isDownloadable) && (isDownloadable(uri)));
       }
       if (cancelDownloadItem != null)
       {
          // cancel download is only available if file is queued or downloading
          cancelDownloadItem.setVisible((isDownloadable) && (isQueuedOrDownloading(uri)));
       }
       if (deleteItem != null)
       {
          // delete is only available if the episode is in the cache
          deleteItem.setVisible((track != null) && (audioCacheService.hasCacheEntry(getCurrentUri())));
          }
       }
      else
       {
          if (downloadItem != null)
          {
          downloadItem.setVisible(false);
      }

          if (cancelDownloadItem != null)
          {
          cancelDownloadItem.setVisible(false);
       }

          if (deleteItem != null)
          {
          deleteItem.setVisible(false);
          }
       }

      return super.onPrepareOptionsMenu(menu);
   }

   // called just after the activity has been created or after the onStop() method has been invoked
   @Override
   public void onStart()
   {
      // Loads the playlist and track, reads the play mode, binds both services if not already
      // bound or pending, and registers the three receivers; onStop reverses each step, so both
      // methods must stay paired.
      super.onStart();

      // The shared playlist is fetched only if none is held, so a playlist taken over from the
      // service in onServiceConnected survives a stop and restart.
      if (playlist == null)
      {
            playlist = Podcast30628_PlaylistManager.getSharedPlaylist();
      }

      // A restored or previously shown trackIndex wins over the intent; the intent's TRACK_INDEX
      // is used only when nothing is displayed yet, and -1 there loads nothing.
      if (playlist != null)
      {
       if (trackIndex != -1)
       {
          loadTrack(trackIndex);
       }
       else
       {
              Intent intent = getIntent();
              if (intent != null)
              {
              int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
              if (trackIndex != -1)
              {
                 loadTrack(trackIndex);
             }
           }
        }
      }

      // Read on every start, so a preference changed in PodcastPreferences applies when the user
      // returns.
      playMode = PodcastPreferences.getDefaultPlayMode(this);

      Intent intent;
      // audioBindRequested blocks a second bind while the first is still pending, because
      // onServiceConnected may arrive after this method returns.
      if ((!audioServiceConnected) && (!audioBindRequested))
      {
         // bind to the audio service
         audioBindRequested = true;
         intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
         // BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE extra carries the same
         // value 2 that the receivers and onServiceConnected test for.
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Starting the cache service before binding keeps it running after onStop unbinds, so
      // downloads continue while the activity is stopped.
      if ((!cacheServiceConnected) && (!cacheServiceBindRequested))
      {
         // binding to audio cache service was not yet requested, bind to the audio cache service
         cacheServiceBindRequested = true;
         intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
       startService(intent);
       bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheServiceConnected)
    {
       // already connected, set the cache files again
       if (audioCacheService != null)
       {
          // keep using download cache file
          audioCacheService.setCurrentFile("audio_cache.dat");
          // The same two calls, in the same order, as the cache service's onServiceConnected, so
          // an already connected service gets the same cache file setup.
          audioCacheService.mergeAndDeleteCache("Podcast30628_cache.dat");
       }
    }

      // Each receiver is created and registered only when its field is null; onStop unregisters
      // and nulls it, so one start registers each receiver once.
      if (audioServiceReceiver == null)
      {
         // create and register the broadcast receiver to receive status updates from the audio service
         IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
         filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
         filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
         filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (fileDownloaderReceiver == null)
      {
         // create and register the broadcast receiver to receive status updates from the file downloader
         IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
       filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null)
         {
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
         }
      }

      if (audioCacheServiceReceiver == null)
      {
         // create and register the broadcast receiver to receive status updates from the audio cache service
         IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
         filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
         filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
         filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (audioCacheServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
         }
      }

      // Before the audio service connects, this only refreshes the seek bar reference; the
      // connection callback calls it again once the service is set.
      updateSeekBar();
   }

  @Override
   public void onPause()
   {
      super.onPause();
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

   // invoked before activity may be killed so that it can save its state
  @Override
   public void onSaveInstanceState(Bundle savedInstance)
   {
      super.onSaveInstanceState(savedInstance);

      // trackIndex is saved even when -1, and onCreate restores it for onStart to reload.
      savedInstance.putInt("Track", trackIndex);
   }

  @Override
   public void onStop()
  {
      // The cache is saved before the unbinding below, while audioCacheService still refers to the
      // bound service.
      super.onStop();

      // save cache if needed
      AudioCacheService.saveCacheIfChanged(this, audioCacheService);

      // A pending bind also registered the connection, so unbinding is needed even if
      // onServiceConnected never ran; both flags are cleared so onStart binds again.
      if ((audioServiceConnected) || (audioBindRequested))
      {
         // unbind from the audio service and release resources
         unbindService(audioServiceConnection);
         audioServiceConnected = false;
         audioBindRequested = false;
         audioService = null;
      }

      // Same rule for the cache service: unbind whenever a bind was requested, then clear the
      // reference so no callback uses a service that is no longer bound.
      if ((cacheServiceConnected) || (cacheServiceBindRequested))
      {
         // unbind from the audio cache service and release resources
         unbindService(audioCacheServiceConnection);
         cacheServiceConnected = false;
         cacheServiceBindRequested = false;
         audioCacheService = null;
      }

      // Unregistering while stopped means broadcasts sent in the meantime are missed; onStart,
      // loadTrack and the connection callbacks rebuild the display from the services instead.
      if (audioServiceReceiver != null)
      {
         // unregister status updates from the audio service
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (fileDownloaderReceiver != null)
      {
         // unregister status updates from the file download service
         localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }

      if (audioCacheServiceReceiver != null)
      {
         // unregister status updates from the audio cache service
         localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // stop blinking; onServiceConnected starts it again if the track is still paused
      if (blinkHandler != null)
      {
         blinkHandler.stop();
      }
      if (currentTimeView != null)
      {
         currentTimeView.setVisibility(View.VISIBLE);
      }

      // Dropping these makes setStatusText, getSeekBar and updateSeekBar look the views up again
      // after the next start; the other cached views stay.
      statusView = null;
      seekBar = null;
       }

   // activity is about to be destroyed
   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   // called when the user presses the back button
  @Override
   public void onBackPressed()
   {
      // finish activity
      finish();

      super.onBackPressed();
    }

   @Override
   protected boolean isDetailActivity()
   {
      return true;
    }

   @Override
  public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   // handle a new intent for this activity
    @Override
   public void onNewIntent(Intent intent)
   {
      // Delivered when the activity is already running and receives a new launch intent, such as a
      // tap on a playback notification.
      if (intent != null)
      {
         // setIntent makes later getIntent calls, including the one in onStart, see the new
         // TRACK_INDEX.
         setIntent(intent);

         Playlist sharedPlaylist = Podcast30628_PlaylistManager.getSharedPlaylist();
         if (sharedPlaylist != null)
         {
            playlist = sharedPlaylist;
         }

         // A missing TRACK_INDEX gives -1, which keeps the episode that is already displayed.
         int track = intent.getIntExtra("TRACK_INDEX", -1);
         if (track != -1)
         {
            loadTrack(track);
         }
      }
    }

   /**
    * Receives the audio service's state, position, track and error broadcasts and updates the
    * controls only when the broadcast concerns the episode on screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         String state;
         int playerType;

         if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action))
         {
            // song state changed
            state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
            playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
            AudioItem nowPlayingItem = (AudioItem) intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");
            // The state applies only for player type 2, when the playlist's current track is the
            // displayed one and the broadcast item matches it; any other state broadcast resets
            // this screen to idle.
            if ((playerType == 2) && (playlist != null) && (nowPlayingItem != null) && (playlist.getCurrentIndex() == trackIndex) && (nowPlayingItem.isSameAs(playlist.getCurrentItem())))
            {
               // valueOf throws for a missing or unknown state name, so the STATE extra must be a
               // PlaybackState constant name.
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

               // update status of currently playing track
               updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

               if (playbackState == AudioService.PlaybackState.Playing)
               {
                  updateSeekBar();
                  stopBlink();
                  // resolveCacheState lets a cache state such as DOWNLOADED or STREAMING show
                  // instead of plain PLAYING, which is used only when the cache reports NONE.
                  setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
               }
               else if (playbackState == AudioService.PlaybackState.Paused)
               {
                  // Paused is the only state that makes the current time blink. The other states
                  // call stopBlink, which stops the timer and leaves the time steadily visible.
                  startBlink();
                  setStatusText(CacheItem.CacheState.PAUSED);
               }
               else if (playbackState == AudioService.PlaybackState.Stopped)
               {
                  resetSeekBar();
                  stopBlink();
                  setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
               }
               else if (playbackState == AudioService.PlaybackState.Preparing)
               {
                  stopBlink();

                  // show buffering state for tracks that are not in the cache
                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(trackIndex);
                     // "Buffering" appears only for remote tracks without a cache entry, or any
                     // remote track while the cache service is unbound.
                     if ((item != null) && ((item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.hasCacheEntry(item.uri)))))
                     {
                        setStatusMessage(getString(R.string.buffering));
                     }
                  }
                  // Returning here skips updateGotoCurrentItem, which runs only for Playing.
                  return;
               }

               if (playbackState == AudioService.PlaybackState.Playing)
               {
                  updateGotoCurrentItem();
               }
            }
            else
            {
               // another track is playing, reset seek bar and buttons
               resetSeekBar();
               updatePlayPauseButtons(false);
               stopBlink();
            }
         }
         else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action))
         {
            // file position changed
            String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
            // POSITION_CHANGED names its file in the FILE extra; only the displayed episode
            // updates the bar, the time text and the stored position.
            if (isCurrentFile(filename))
            {
               int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.formatTime(seekPosition));
               }

               // Storing the position lets restoreSeekProgress and playEpisode resume from it
               // later, even after the activity is recreated.
               if (audioCacheService != null)
               {
                 audioCacheService.setItemProgress(filename, seekPosition);
               }
            }
         }
         else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // episode metadata changed
         }
         else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action))
         {
            // current track changed
            int newTrackIndex = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
            // Follows the service to its new track only when it plays this playlist, so another
            // podcast's track changes don't switch the display.
            if ((newTrackIndex != trackIndex) && (isPlaylistPlaying()))
            {
               loadTrack(newTrackIndex);
            }
         }
         else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action))
         {
            // The error status is shown only while the audio service is bound.
            if (audioService != null)
            {
               setStatusText(CacheItem.CacheState.ERROR);
            }
         }
      }
  }

   /**
    * Receives the file downloader's progress, cancel and error broadcasts and applies them only
    * when FROM_URI equals the displayed episode's URI.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      // handle broadcast intents from the file downloader
      @Override
    public void onReceive(Context context, Intent intent)
       {
         long downloadedBytes;
         long fileSize;
         String message;

         String action = intent.getAction();

         if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
            // A null or empty URI never matches, even while no track is shown.
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
            {
               // file is still downloading
               downloadedBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0L);
               fileSize = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0L);
               // With a known size the progress bar is determinate; example: 5 of 10 units keeps
               // it visible, and once the scaled downloaded value reaches the scaled size it is
               // hidden.
               if (fileSize > 0L)
               {
                  message = TimeFormatter.formatProgress(context, downloadedBytes, fileSize, context.getString(R.string.downloading_x_of_y_bytesize));
                  setStatusMessage(message);
                  int scaledDownloadedBytes = TimeFormatter.toProgressValue(downloadedBytes);
                  int scaledFileSize = TimeFormatter.toProgressValue(fileSize);
                  if (downloadProgress == null)
                  {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }
                  if (downloadProgress != null)
                  {
                     downloadProgress.setMax(scaledFileSize);
                     downloadProgress.setProgress(scaledDownloadedBytes);
                     // Both byte counts go through TimeFormatter.toProgressValue first, because
                     // the progress bar takes int values while the counts are long.
                     downloadProgress.setVisibility(scaledDownloadedBytes < scaledFileSize ? View.VISIBLE : View.GONE);
                  }
               }
               else
               {
                  // With an unknown size (0) only the downloaded amount is shown as text and the
                  // progress bar is left as it is.
                  message = TimeFormatter.formatProgress(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
                  setStatusMessage(message);
               }
               // Progress broadcasts also refresh the menu, so download and cancel items match the
               // changing cache state.
               updateMenuItems();
            }
         }
         else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
            // A cancelled download of this episode shows CANCELLED and hides the progress bar.
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
            {
               setStatusText(CacheItem.CacheState.CANCELLED);

               hideDownloadProgress();

               updateMenuItems();
            }
         }
         else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
            {
               String error = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
               // A non-empty error text from the downloader is shown inside error_message;
               // otherwise the generic ERROR label is used.
               if ((error != null) && (error.length() > 0))
               {
                  message = context.getString(R.string.error_message, error);
                  setStatusMessage(message);
               }
               else
               {
                  setStatusText(CacheItem.CacheState.ERROR);
               }
               hideDownloadProgress();
               updateMenuItems();
            }
         }
      }
   }

   /**
    * Receives the audio cache service's broadcasts about loading, downloading, completion,
    * deletion, cancellation, errors and status changes, filtered by the displayed episode's URI
    * except for LOADED.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      // handle broadcast intents from the audio cache service
      @Override
    public void onReceive(Context context, Intent intent)
       {
         String fromUri;

         String action = intent.getAction();
         String status;
         String message;

         if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
            // LOADED carries a cache file name; only the two cache files this activity uses
            // trigger a menu refresh.
            if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast30628_cache.dat"))))
            {
               updateMenuItems();
            }
         }
         else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            // file is currently being downloaded
            fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
            {
               updateMenuItems();
            }
         }
         else if (("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
         {
            // file has been downloaded
            fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
            // DOWNLOADED and ALREADY_IN_CACHE get the same handling: hide progress, refresh the
            // menu and show DOWNLOADED.
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
            {
               hideDownloadProgress();
               updateMenuItems();

               setStatusText(CacheItem.CacheState.DOWNLOADED);

               // mark item as downloaded in the audio cache service
               if ((audioCacheService != null) && (playlist != null))
               {
                  // When the audio service is on this track, its position is stored with the
                  // DOWNLOADED state. A position of -1, or another track, stores only the state.
                  int position = -1;
                  // position stays -1 unless the service is on this playlist and track; then the
                  // live position is stored with the DOWNLOADED state, and a position of -1 leaves
                  // only the state to be stored.
                  if (isCurrentTrackPlaying())
                  {
                     position = audioService.getPosition();
                  }
                  if (position != -1)
                  {
                  audioCacheService.setItemProgressStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                  }
                  else
                  {
                     audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                  }
               }
            }
         }
         else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action))
         {
            // file was deleted
            fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
            {
               // The deleted message shows at once; the delayed runnable below replaces it with
               // the real state.
               message = context.getString(R.string.status_deleted);
               setStatusMessage(message);

               // After 4500 ms the status shows PLAYING or PAUSED from the audio service, or
               // otherwise the cache state of the then-displayed URI, and the menu is refreshed.
               if (handler != null)
               {
                  handler.postDelayed(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        // display actual status after 4.5 seconds
                        if (audioService != null)
                        {
                           if (audioService.isPlaying())
                           {
                              setStatusText(CacheItem.CacheState.PLAYING);
                           }
                           else if (audioService.isPaused())
                           {
                              setStatusText(CacheItem.CacheState.PAUSED);
                           }
                           else if (audioCacheService != null)
                           {
                              setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                           }
                        }
                        else if (audioCacheService != null)
                        {
                           setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                        }
                        updateMenuItems();
                     }
                  }, 4500L);
               }

               // The toast is anchored to the activity rather than the receiver's context.
               Toast.makeText(Podcast30628_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         }
         else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action))
         {
            // download cancelled
            fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
            {
               setStatusText(CacheItem.CacheState.CANCELLED);
               updateMenuItems();
            }
         }
         else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action))
         {
            // download error
            fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
            {
               String error = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
               if ((error != null) && (error.length() > 0))
               {
                  message = context.getString(R.string.error_message, error);
                  setStatusMessage(message);
               }
               else
               {
                  setStatusText(CacheItem.CacheState.ERROR);
               }
               updateMenuItems();
            }
         }
         else if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            // status change for file
            String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
            if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri())))
            {
               status = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
               if (status != null)
               {
                  // valueOf throws for a status that isn't a CacheState constant name, so the
                  // STATUS extra must carry one.
                  CacheItem.CacheState downloadStatus = CacheItem.CacheState.valueOf(status);
                  setStatusText(downloadStatus);

                  updateMenuItems();
               }
            }
         }
      }
   }

   /**
    * Plays the displayed episode in the default play mode and logs the same "Play" event as the
    * context menu.
    */
   final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         playEpisode(playMode);

         // log event in analytics
         getActivityTitleForAnalytics();
         Analytics.logEvent("Podcast Episode", "Play", "Podcast30628");
      }
   }

   /**
    * Pauses only when the service is on the displayed episode, as pausePlayback checks.
    */
   final class PauseClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         pausePlayback();
      }
   }

   // service connection to audio service
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // audio service connected
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         // If the binder's reference yields no service, the connection isn't marked and
         // audioService stays null, so onStart won't rebind until onStop clears the request flag.
         if (audioService == null)
         {
            return;
         }

         audioServiceConnected = true;
         updateSeekBar();

         // With a playlist of its own the activity adopts the service's playlist when both are the
         // same, hands its playlist to an idle service, and leaves a busy service alone. Example:
         // service paused on another podcast, so nothing is replaced; service stopped on another
         // podcast, so it receives this playlist.
         if (playlist != null)
         {
            // assign saved playlist to audio service if different
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty or missing service playlist is always replaced with this one.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               // check if the same playlist
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // use the playlist of the audio service
                  playlist = servicePlaylist;
               }
               else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) && (servicePlaylist.state != AudioService.PlaybackState.Playing) && (servicePlaylist.state != AudioService.PlaybackState.Paused))
               {
                  // set the audio playlist if the audio service is not playing, preparing or paused
                  audioService.setPlaylist(playlist);
                  // Player type 2 is the value the STATE_CHANGED handler and the adoption check
                  // below test for.
                  audioService.playerType = 2;
               }
            }
            else
            {
               // set the audio playlist
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }

          // Rebuilding the options menu lets onPrepareOptionsMenu re-evaluate the go-to item with
          // the service now available.
          supportInvalidateOptionsMenu();

         // let the current time blink if the current track is paused
         if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
         {
            AudioItem audioItem = playlist.getCurrentItem();
            if ((audioItem != null) && (audioItem.isSameAs(audioService.getCurrentItem())))
            {
               startBlink();
            }
         }
            return;
         }

         // use the playlist of the audio service if it belongs to this activity
         Playlist servicePlaylist = audioService.getPlaylist();
         // Without a playlist, the service's playlist is adopted only if it is non-empty, has
         // player type 2 and names this activity by class or by activity name; its current track
         // is then displayed.
         if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
         {
            String activityClassName = getClass().getName();
            // The match accepts the exact class name, or any class name containing the playlist's
            // activityName.
            if ((activityClassName.equals(servicePlaylist.activityClassName)) || (activityClassName.contains(servicePlaylist.activityName)))
            {
               playlist = servicePlaylist;
               loadTrack(playlist.getCurrentIndex());
            }
         }
      }

       @Override
      public void onServiceDisconnected(ComponentName className)
       {
         // Only the flags and the reference are cleared; audioBindRequested stays true, so onStop
         // still unbinds the connection.
         audioServiceConnected = false;
         audioService = null;
      }
   };

   // stop the blink timer and show the current time
   private void stopBlink()
   {
      // The timer is stopped only when the current time view exists, and the view is left visible
      // so a blink doesn't end with the time hidden.
      if ((blinkHandler != null) && (currentTimeView != null))
      {
         blinkHandler.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // start the blink timer for the current time
   private void startBlink()
   {
      // BlinkTimer runs blinkHandler's runnable, which toggles the current time's visibility on
      // each tick.
      if (blinkHandler != null)
      {
         blinkHandler.start();
      }
   }

   // update seek bar with current playlist status
   private void updateSeekBar()
   {
      // Re-finds the seek bar on every call, then shows either the service's live position and
      // duration when it has this track prepared, or the position stored in the cache otherwise.
      // It also installs the drag listener and sets the play and pause buttons, all only once the
      // audio service is bound.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if ((seekBar != null) && (audioService != null))
      {
       // if the audio service has the same podcast and the current episode, update the seek bar
         boolean isSamePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
       boolean isSamePlaylistAndCurrentTrack = ((isSamePlaylist) && (audioService.currentTrackIndex == trackIndex));
       // Live values are used only when the service is prepared and on this playlist at this track
       // index.
       if ((audioService.isPrepared()) && (isSamePlaylistAndCurrentTrack))
         {
            String time;

            // Max is the service's duration, so progress and max share the unit of the service
            // positions.
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0)
            {
               seekBar.setProgress(position);
               time = TimeFormatter.formatTime(position);
            }
            else
            {
               seekBar.setProgress(0);
               time = "0:00";
            }
            setCurrentTime(time);
            int duration = audioService.getDuration();
            if (duration > 0)
            {
               time = TimeFormatter.formatTime(duration);
            }
            else
            {
               time = "0:00";
            }
            setTotalTime(time);

            if (audioService.isPlaying())
            {
               // While playing, progressUpdater takes over and refreshes the bar every 1000 ms.
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
         else
         {
            // playlist has not finished loading or is not the same playlist
            AudioItem track;
            if (playlist != null)
            {
               track = playlist.getItem(trackIndex);
            }
            else
            {
               track = null;
            }
            // Otherwise the bar shows the cached position for this track; without a cache service
            // or track it goes to 0 and the time text is left as it is.
            if ((audioCacheService != null) && (track != null))
            {
               int cachedSeconds = audioCacheService.getCachedSize(track.uri);
               String time;
               if (cachedSeconds > 0)
               {
                  seekBar.setProgress(cachedSeconds);
                  time = TimeFormatter.formatTime(cachedSeconds);
               }
               else
               {
                  seekBar.setProgress(0);
                  time = "0:00";
               }
               setCurrentTime(time);
            }
            else
            {
               seekBar.setProgress(0);
            }
         }

         // listener for position updates
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
           {
             @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
              {
                  // Only user drags act; programmatic setProgress calls come with fromUser false
                  // and don't seek or store anything.
                  if ((fromUser) && (audioService != null))
                  {
                     // determine if the same podcast and track is playing as the track that the user selected
                     boolean isSamePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                  boolean isSamePlaylistAndCurrentTrack = ((isSamePlaylist) && (audioService.currentTrackIndex == trackIndex));
                  if (isSamePlaylistAndCurrentTrack)
                     {
                        // The service seeks only when it plays the displayed episode; for any
                        // other episode the dragged position is just displayed and stored.
                        audioService.seekTo(progress);
                     }
                     // update display
                     setCurrentTime(TimeFormatter.formatTime(progress));

                     // Storing the dragged position lets playEpisode start this episode there
                     // later, since getSeekPosition reads the bar.
                     if (audioCacheService != null)
                     {
                        audioCacheService.setItemProgress(getCurrentUri(), progress);
                     }
                  }
               }

               @Override
             public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
             public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });
         // The pause button shows only when the service is playing this exact track.
         updatePlayPauseButtons((audioService.isPlaying()) && (isSamePlaylistAndCurrentTrack));
       }
    }

   // hide download progress bar
    private void hideDownloadProgress()

   {
      // Looked up lazily like the other views; a layout without the progress bar makes this a
      // no-op.
      if (downloadProgress == null)
      {
         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
      }
      if (downloadProgress != null)
      {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   // clears the seekbar and sets it to 0:00
   private void resetSeekBar()
   {
      // Used when playback stops or another track plays: bar to 0 and time text to "0:00".
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   // status updater for seek bar
    private Runnable progressUpdater = new Runnable()

   {
        @Override
      public void run()
      {
         // Runs while the service is playing or paused and moves the bar only for the displayed
         // track; it reposts itself every 1000 ms only while playing, so a pause or stop ends the
         // chain until updateSeekBar starts it again.
         if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())))
         {
            // the audio service is playing or paused, determine if the same podcast and track is playing as the track that the user selected
            boolean isSamePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
            boolean isSamePlaylistAndCurrentTrack = ((isSamePlaylist) && (audioService.currentTrackIndex == trackIndex));
            if (isSamePlaylistAndCurrentTrack)
            {
               int position = audioService.getPosition();
               if (position > 0)
                  {
            seekBar.setProgress(position);
                     setCurrentTime(TimeFormatter.formatTime(position));
                  }
               else
                  {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
            // set progress again in a second
            if (audioService.isPlaying())
               {
                  // refresh at an interval of 1 second
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
   };

    // update status text based on cache state of file
    private void setStatusText(CacheItem.CacheState downloadStatus)
   {
      if (statusView == null)
      {
         statusView = (TextView) findViewById(R.id.status_text);
      }
      if (statusView != null)
      {
         // STOPPED and READY clear the text; every other state shows its label from
         // CacheState.getLabel.
         if ((downloadStatus != CacheItem.CacheState.STOPPED) && (downloadStatus != CacheItem.CacheState.READY))
         {
            statusView.setText(downloadStatus.getLabel(this));
         }
         else
         {
            // no text
            statusView.setText("");
         }
      }
   }

   private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback)
   {
      // An unbound cache service or a NONE state falls back to the given state.
      CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getItemStatus(uri) : CacheItem.CacheState.NONE;
      // Example: the cache reports DOWNLOADED while playing, so DOWNLOADED shows; it reports NONE,
      // so the given fallback such as PLAYING shows.
      if (status == CacheItem.CacheState.NONE)
      {
         return fallback;
      }
      return status;
   }

   // update status text
   private void setStatusMessage(String message)
   {
      if (statusView == null)
      {
         statusView = (TextView) findViewById(R.id.status_text);
      }
      if (statusView != null)
      {
         statusView.setText(message);
      }
   }

   // blink current time
   private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()

   {
        @Override
      public void run()
        {
            // Each tick shows the time if blinkVisible was true and hides it otherwise, then flips
            // the flag, so consecutive ticks alternate.
            if (currentTimeView != null)
            {
               currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
               blinkVisible = !blinkVisible;
            }
         }
   });

   // check if the currently displayed file is the same as the specified file
   private boolean isCurrentFile(String filename)
   {
      // A null or empty name never matches, so an empty URI can't match while no track is shown.
      return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri())));
   }

   private CacheItem.CacheState getCacheState(String fromUri)
   {
      CacheItem.CacheState cacheState;
      // NONE stands for "unknown" when the cache service isn't bound.
      if (audioCacheService != null)
      {
         cacheState = audioCacheService.getItemStatus(fromUri);
      }
      else
      {
         cacheState = CacheItem.CacheState.NONE;
      }
      return cacheState;
   }

   // service connection to audio cache service
   private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // audio cache service connected
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         // The flag is set before the null check, so even a null service counts as connected until
         // onStop or a disconnect clears it.
         cacheServiceConnected = true;
         if (audioCacheService != null)
         {
            // load the current download cache file
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The same cache file setup as in onStart, done here for a fresh connection.
            audioCacheService.mergeAndDeleteCache("Podcast30628_cache.dat");

          if (playlist != null)
          {
             AudioItem item = playlist.getItem(trackIndex);
             if (item != null)
             {
               updateStatusFor(item.uri);

               // The stored position is shown only if the audio service isn't on this playlist and
               // track; when it is, updateSeekBar shows the live position instead.
               if ((audioService == null) || ((!playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.currentTrackIndex != trackIndex)))
               {
                  // show seekbar position if not currently playing the same file
                  restoreSeekProgress(item.uri);
               }
             }
            // update the menu based on whether the item has been downloaded
            updateMenuItems();
          }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheServiceConnected = false;
         audioCacheService = null;
      }
    };

    private void restoreSeekProgress(String uri)
   {
      // Only a stored position above 0 moves the bar, so 0 leaves whatever it shows.
      if (audioCacheService != null)
      {
            int cachedSeconds = audioCacheService.getCachedSize(uri);
            if ((cachedSeconds > 0) && (getSeekBar() != null))
            {
               seekBar.setProgress(cachedSeconds);

               String time = TimeFormatter.formatTime(cachedSeconds);
               setCurrentTime(time);
         }
      }
   }

   private void updateStatusFor(String filename)
   {
      if (audioCacheService != null)
      {
         CacheItem.CacheState status = audioCacheService.getItemStatus(filename);
         setStatusText(status);
      }
   }

   // update visibility of the download menu items
    private void updateMenuItems()
   {
      // Menu visibility is compared before setting and the menu is invalidated only when something
      // changed, so repeated broadcasts don't rebuild it each time.
      boolean needsMenuRedraw = false;

      if ((audioCacheService != null) && (playlist != null))
      {
         String fromUri = getCurrentUri();
         AudioItem track = playlist.getItem(trackIndex);
         boolean isDownloadable = ((track != null) && (track.isRemote()) && (!audioCacheService.hasCacheEntry(fromUri)));

         if (downloadItem != null)
         {
            boolean visible = downloadItem.isVisible();
            boolean newVisibility = (isDownloadable) && (isDownloadable(fromUri));
            // Download shows for remote tracks without a cache entry whose state allows a new
            // download.
            if (visible != newVisibility)
            {
               downloadItem.setVisible(newVisibility);
               needsMenuRedraw = true;
            }
         }

         if (cancelDownloadItem != null)
         {
            boolean visible = cancelDownloadItem.isVisible();
            // Unlike onPrepareOptionsMenu, the cancel item here shows only for DOWNLOADING, not
            // for QUEUED.
            boolean newVisibility = (isDownloadable) && (isDownloading(fromUri));
            if (visible != newVisibility)
            {
               cancelDownloadItem.setVisible(newVisibility);
               needsMenuRedraw = true;
            }
         }
         if (deleteItem != null)
         {
            boolean visible = deleteItem.isVisible();
            boolean newVisibility = (track != null) && (audioCacheService.hasCacheEntry(getCurrentUri()));
            if (visible != newVisibility)
            {
               deleteItem.setVisible(newVisibility);
               needsMenuRedraw = true;
            }
         }
      }
      else
      {
         if (downloadItem != null)
         {
            if (downloadItem.isVisible())
            {
               downloadItem.setVisible(false);
               needsMenuRedraw = true;
            }
         }
         if (cancelDownloadItem != null)
         {
            if (cancelDownloadItem.isVisible())
            {
               cancelDownloadItem.setVisible(false);
               needsMenuRedraw = true;
            }
         }
         if (deleteItem != null)
         {
            if (deleteItem.isVisible())
            {
               deleteItem.setVisible(false);
               needsMenuRedraw = true;
            }
         }
      }

      // supportInvalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which
      // recomputes the item visibilities with its own rules.
      if (needsMenuRedraw)
      {
         // force menu redraw
         supportInvalidateOptionsMenu();
      }
    }

   // retrieve URI of the currently displayed track, or empty string
   private String getCurrentUri()
   {
      // Returns "" when there is no playlist or no item at trackIndex, which the URI comparisons
      // then treat as no match.
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
         {
            return item.uri;
         }
      }
      return "";
   }

    // indicates if the current audioService playlist is the same as the currently selected podcast
    private boolean isPlaylistPlaying()
   {
       // True when the service holds this playlist, whether it is playing, paused or stopped.
       return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

   // check if the audio service has the same playlist and track as currently selected
   private boolean isCurrentTrackPlaying()
   {
      // Stricter than isPlaylistPlaying: the service must also be at the displayed track index.
      return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
   }

   // checks if selected track is also the current track
    private boolean isCurrentTrack()
   {
      // Uses the playlist's own current index rather than the service's, so it needs no bound
      // service.
      return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
   }

   // update total time to play episode
   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   // update value of played seconds
   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   // start playing the current episode
    private void playEpisode(PlayerType playerType)

   {
      // Needs a playlist and a valid trackIndex; otherwise nothing happens. Local and asset items
      // play at once, remote non-live items play from the cache, stream, or start a download by
      // play mode, and live streams match no branch here. The status set here is provisional until
      // the service's state broadcast replaces it.
      if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
      {
            // The playlist is handed to the service first, so the TRACK_INDEX in the PLAY intent
            // refers into this playlist.
            if (audioService != null)
            {
                // set the audio playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
             }

         AudioItem item = playlist.getItem(trackIndex);
            if (item == null)
            {
                return;
            }

         // Local files and assets don't need the cache service; the start position is the seek
         // bar's position, also stored as the item's progress.
         if ((item.isLocalFile()) || (item.isAsset()))
         {
      // start playing track with specified index
            Intent playIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

            // seek to previously saved position
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
            {
               audioCacheService.setItemProgress(item.uri, seekPosition);
            }

            setStatusText(CacheItem.CacheState.PLAYING);

            startAudioService(playIntent);
         }
         else if ((!item.isLiveStream()) && (item.isRemote()))
         {
            if (audioCacheService != null)
            {
               // A cached episode plays from the cache; its status reads STREAMING only if the
               // service is already streaming this file.
               if (audioCacheService.hasCacheEntry(item.uri))
               {
                  // downloaded file exists, play from there
                  Intent playIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                  playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                  // seek to previously saved position
                  int seekPosition = getSeekPosition();
                  playIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
                  audioCacheService.setItemProgress(item.uri, seekPosition);

                  // Example: the service is streaming this URI when the download finishes, so
                  // STREAMING stays on screen until the next state broadcast.
                  if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()))
                  {
                     setStatusText(CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                     setStatusText(CacheItem.CacheState.PLAYING);
                  }

                  startAudioService(playIntent);
               }
               else if (playerType == PlayerType.STREAM)
               {
                  // stream the track with specified index
                  Intent playIntent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                  playIntent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);

                  // seek to previously saved position
                  int seekPosition = getSeekPosition();
                  playIntent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
                  audioCacheService.setItemProgress(item.uri, seekPosition);

                  if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingLocal()))
                  {
                     setStatusText(CacheItem.CacheState.PLAYING);
                  }
                  else
                  {
                     setStatusText(CacheItem.CacheState.STREAMING);
                  }

                  startAudioService(playIntent);
               }
               else if (isDownloadable(item.uri))
               {
                  String uri = item.uri;
                  if ((uri != null) && (uri.length() > 0))
                  {
                     // Downloads need external storage; the seek position is stored first so
                     // playback after the download resumes there.
                     if (StorageUtils.isExternalStorageAvailable())
                     {
                        // remember current seek position
                        audioCacheService.setItemProgress(item.uri, getSeekPosition());

                        // start download of episode
                        boolean result = audioCacheService.downloadFile(uri, true);
                        // A false result from downloadFile means the download didn't start,
                        // reported with a toast.
                        if (!result)
                        {
                           // error while downloading episode
                           Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                     }
                     else
                     {
                        // show message that external storage is not available
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
            else
            {
               // A remote episode can't be played without the cache service, because both cache
               // lookup and download go through it.
               Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
         }
       }
   }

   // starts an Android service
   private void startAudioService(Intent audioIntent)
   {
      // start the service
      startService(audioIntent);

      // If not bound yet the same play intent is used for binding, so status broadcasts and
      // service calls become available; if bound, the seek bar is refreshed right away.
      if (!audioServiceConnected)
      {
         // bind to the audio service to receive status updates
         audioBindRequested = true;
         bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
      // service is already connected, update service
         updateSeekBar();
      }
   }

   // retrieve seekbar position
    private int getSeekPosition()
   {
      // 0 when the layout has no seek bar, so playback then starts from the beginning.
      if (getSeekBar() != null)
      {
         return seekBar.getProgress();
      }
      else
      {
         return 0;
      }
   }

   // pause playback
    private void pausePlayback()
   {
      // Acts only when the service is on the displayed episode; PAUSED is stored in the cache
      // before the PAUSE intent, so the cache state is set before the service reports it.
      if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)))
      {
         // update paused status in cache
         if (audioCacheService != null)
         {
            audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
         }

         // pause current playlist
         Intent pauseIntent = new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(pauseIntent);
      }
   }

   // indicates if a download of the file can be started
   private boolean isDownloadable(String fromUri)
   {
      if (audioCacheService == null)
      {
         // no cache service available
         return false;
      }
      // Example: NONE, CANCELLED, ERROR, PAUSED or STREAMING allow a download; QUEUED,
      // DOWNLOADING, DOWNLOADED or PLAYING don't.
      CacheItem.CacheState downloadStatus = audioCacheService.getItemStatus(fromUri);
      // This checks the cache state of a URI, unlike AudioItem.isRemote, which is a property
      // of the item. It returns false while the cache service is unbound.
      return ((downloadStatus != CacheItem.CacheState.QUEUED) && (downloadStatus != CacheItem.CacheState.DOWNLOADING) && (downloadStatus != CacheItem.CacheState.DOWNLOADED) && (downloadStatus != CacheItem.CacheState.PLAYING));
   }

   // indicates if the file is queued or currently downloading
   private boolean isQueuedOrDownloading(String fromUri)
   {
      if (audioCacheService == null)
      {
         // no cache service available
         return false;
      }
      CacheItem.CacheState downloadStatus = audioCacheService.getItemStatus(fromUri);
      // Both states count, so a download still waiting in the queue can also be cancelled.
      return ((downloadStatus == CacheItem.CacheState.QUEUED) || (downloadStatus == CacheItem.CacheState.DOWNLOADING));
   }

   // indicates if the file is currently downloading
    private boolean isDownloading(String fromUri)

   {
      if (audioCacheService == null)
      {
         // no cache service available
         return false;
      }
      CacheItem.CacheState downloadStatus = audioCacheService.getItemStatus(fromUri);
      // Only DOWNLOADING counts; updateMenuItems uses this for the cancel item.
      return (downloadStatus == CacheItem.CacheState.DOWNLOADING);
   }

   // display the track with the specified index
   private void loadTrack(int track)
   {
      String text;

      // Shows the item at the given index and makes it the displayed track; an index with no item
      // leaves trackIndex and all views unchanged. After filling title, position, date and
      // description it refreshes status, progress, seek bar, menus and button state, in that
      // order.
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(track);
         if (item != null)
         {
            // Set before any view update, because getCurrentUri and the helpers called below read
            // trackIndex.
            trackIndex = track;

            String title = item.title;
            String description = item.description;
            String date = item.date;
            if ((date != null) && (date.length() > 0))
            {
                Date datetime = DateParser.parse(date);
                Date now = new Date();
                if (datetime != null)
                {
                   // A parsable date becomes a relative span with abbreviated month, counted in
                   // minutes; an unparsable one is shown as the raw string.
                   date = DateUtils.getRelativeTimeSpanString(datetime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else
                {
                   date = item.date;
                }
             }
            else
            {
               date = "";
            }

            TextView textView = (TextView) findViewById(R.id.title_text);
            if (textView != null)
            {
               // display entry
               textView.setText(title);
            }

            // display track location (e.g. 2 of 10)
            textView = (TextView) findViewById(R.id.track_text);
            if ((trackIndex != -1) && (playlist != null))
            {
               // x_of_y shows a 1-based position; example: index 1 in a playlist of 10 reads as "2
               // of 10".
               text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
               if (textView != null)
               {
                  textView.setText(text);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            // display date
            textView = (TextView) findViewById(R.id.date_text);
            if ((date != null) && (date.length() > 0))
               {
               if (textView != null)
                  {
                     textView.setText(date);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
               }
            }

            // display description
            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null)
            {
               // A missing description is replaced by the no_description text instead of leaving
               // the view empty.
               if (description == null)
               {
                  description = getString(R.string.no_description);
               }
               textView.setText(description);
            }

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artist = (TextView) findViewById(R.id.artist_text);
            if ("".length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artist != null)
               {
                  artist.setText("");
                  artist.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artist != null)
               {
                  artist.setVisibility(View.GONE);
               }
            }

            // Shows the cache state only while the cache service is bound; otherwise the previous
            // status text stays.
            updateStatusFor(item.uri);

            // The progress bar stays visible only for an episode that is downloading, so switching
            // tracks hides another episode's progress.
            if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
            {
               hideDownloadProgress();
            }

            // A duration above 0 sets the total time and a seek bar max scaled by 1000; example:
            // duration 90 gives a max of 90000.
            if (item.duration > 0)
            {
               setTotalTime(TimeFormatter.formatDuration(item.duration));
               if (getSeekBar() != null)
               {
                  // The max is set before restoreSeekProgress below, since a progress bar clamps
                  // its progress to the current max.
                  seekBar.setMax(item.duration * 1000);
               }
            }

            // show saved seek bar position
            restoreSeekProgress(item.uri);

            // Menu state depends on the new trackIndex, so both refreshes run after it is set.
            updateGotoCurrentItem();
            updateMenuItems();

            // Syncing last lets the service's live state override the cached status and position
            // shown above.
            syncWithService();

            // log event in analytics
            getActivityTitleForAnalytics();
            String podcastName = AppUtils.getActivityName(this, podcastId);
            // Logs a "Show Track" event with the podcast's activity name and the episode title on
            // each track loaded.
            Analytics.logEvent("Podcast (" + podcastName + ")", "Show Track", title);
         }
      }
   }

    private void updateGotoCurrentItem()
    {
      if (gotoCurrentTrackItem != null)
      {
         boolean goToVisible = gotoCurrentTrackItem.isVisible();
         // Visible only with a bound service, a displayed track, the service on this playlist and
         // the playlist's current track being another one.
         boolean goToVisibleNew = ((audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack()));
         if (goToVisible != goToVisibleNew)
         {
            gotoCurrentTrackItem.setVisible(goToVisibleNew);

            // force menu redraw
            supportInvalidateOptionsMenu();
         }
      }
    }

   // synchronize display with audio service
   private void syncWithService()
   {
      // Aligns buttons, blink and status with the service's state for the displayed track, and
      // shows the idle buttons when the service is on another track.
      if (audioService != null)
      {
         // the service is on another track: this one shows as idle
         if (!isCurrentTrackPlaying())
         {
            updatePlayPauseButtons(false);
            stopBlink();
            return;
         }

         // The pause button appears only while the service is playing this track.
         updatePlayPauseButtons(audioService.isPlaying());

         CacheItem.CacheState fileStatus;
         // Playing and Stopped choose the status through resolveCacheState, Paused shows PAUSED,
         // Preparing may show "buffering", and any other state leaves the status untouched.
         AudioService.PlaybackState playbackState = audioService.getPlaybackState();
         if (playbackState == AudioService.PlaybackState.Playing)
         {
            updateSeekBar();
            stopBlink();

            String fromUri = getCurrentUri();
            fileStatus = resolveCacheState(fromUri, CacheItem.CacheState.PLAYING);
         }
         else if (playbackState == AudioService.PlaybackState.Paused)
         {
            startBlink();
            fileStatus = CacheItem.CacheState.PAUSED;
         }
         else if (playbackState == AudioService.PlaybackState.Stopped)
         {
            resetSeekBar();
            stopBlink();
            String fromUri = getCurrentUri();
            fileStatus = resolveCacheState(fromUri, CacheItem.CacheState.STOPPED);
         }
         else if (playbackState == AudioService.PlaybackState.Preparing)
         {
            stopBlink();

            // show buffering state for tracks that are not in the cache
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackIndex);
               if ((item != null) && ((item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.hasCacheEntry(item.uri)))))
               {
                  setStatusMessage(getString(R.string.buffering));
               }
            }
            // track is being buffered
            return;
         }
         else
         {
            return;
         }

         // Reached only for Playing, Paused and Stopped; the other states returned above.
         setStatusText(fileStatus);
      }
   }

   /**
    * Shows play or pause, never both, and points the surrounding buttons view at the matching
    * listener so a tap there does the same as the visible button.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (buttonsView == null)
      {
         buttonsView = findViewById(R.id.buttons);
      }
       if (buttonsView != null)
       {
          // tapping the buttons view pauses during playback and plays otherwise
       buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
      }

      // hide the play / pause button during playback
      if (playButton != null)
      {
       // During playback only pause is visible; otherwise only play is.
       playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null)
      {
       pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Item ids of the context menu, shared by addMenuItem and onContextItemSelected.
    */
   private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_ID_DOWNLOAD = 12;
   private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
   private static final int MENU_ID_STREAM = 14;
   private static final int MENU_ID_PLAY = 15;
   private static final int MENU_ID_PAUSE = 16;
   private static final int MENU_ID_STOP = 17;
   private static final int MENU_ID_REWIND = 18;
   private static final int MENU_ID_DELETE = 19;

   /**
    * Single instances reused whenever updatePlayPauseButtons swaps the buttons view's listener.
    */
   private final PlayClickListener playClickListener = new PlayClickListener();
   private final PauseClickListener pauseClickListener = new PauseClickListener();

  private SeekBar getSeekBar()

  {
      // Looked up again after onStop clears the field; returns null if the layout has no seek bar.
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      return seekBar;
   }

}
