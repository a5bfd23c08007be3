/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action of each incoming intent, and reports each outcome as a local broadcast.
 * Every step records a PlaylistStatus in a volatile field and in private shared preferences, so
 * other components can query progress through the static readStatus, isLoading, isExpanding and
 * isSaving helpers. The playlist that was loaded or expanded is kept in a static field that all
 * instances share. Expand works from that field, so a load must succeed first, and save writes
 * whatever the field holds. Cancel requests act in onStartCommand, without waiting behind queued
 * work, and set flags that the worker checks after each step.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30758_PlaylistManager extends IntentService
{
   /**
    * Prefix for the actions this service sends out as broadcasts. Request actions use the separate
    * stem below, and both begin with the string that getActionPrefix returns.
    */
   private static final String BROADCAST_ACTION_STEM = "com.solneria.paraninewsongs.Podcast30758.PlaylistManager.broadcast.";

   private static final String ACTION_STEM = "com.solneria.paraninewsongs.Podcast30758.PlaylistManager.action.";

   public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_STEM + "PLAYLIST_LOADED";

   public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_STEM + "PLAYLIST_SAVED";

   public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_STEM + "PLAYLIST_NOT_LOADED";

   public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_STEM + "PLAYLIST_EXPANDED";

   public static final String ACTION_CANCEL = ACTION_STEM + "CANCEL";

   public static final String ACTION_EXPAND = ACTION_STEM + "EXPAND";

   public static final String ACTION_LOAD = ACTION_STEM + "LOAD";

   public static final String ACTION_SAVE = ACTION_STEM + "SAVE";

   public static final String ACTION_ERROR = BROADCAST_ACTION_STEM + "ERROR";

   public static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";

   public static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";

   public static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";

   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Carries the PlaylistStatus name, so a receiver can rebuild the value with
    * PlaylistStatus.valueOf.
    */
   public static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";

   /**
    * Zero or a negative value turns off the staleness check. When the extra is absent, a load uses
    * one day.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Name of the preferences file shared by writeStatus and the static readers.
    */
   static final String READ_WRITE_PREFS_ID = "com.solneria.paraninewsongs.Podcast30758.PlaylistManager";

   private static final String WRITE_STATUS_KEY = "STATUS";

   /**
    * Static, so it outlives a single service instance and is what expand and save read.
    */
   private static Playlist currentPlaylist;

   private LocalBroadcastManager broadcaster;

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
    * state while the worker thread uses it.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;

   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Once set by a cancel request, it stays true for the life of this instance.
    */
   private volatile boolean cancelled;

   /**
    * Included in error and not-loaded broadcasts, so it must be set before they are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Podcast30758_PlaylistManager()
   {
      super("Podcast30758_PlaylistManager");
   }


   /**
    * Builds an explicit load intent. Passing 0 replaces the one-day default, so the file is
    * accepted whatever its timestamp.
    */
   static Intent createLoadIntent(Context currentContext, String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, currentContext,
         Podcast30758_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      
      // no max age
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }


   /**
    * Returns null when the file is stale, missing, unreadable or empty, or when the loader was
    * cancelled or failed. After a cancel the status is left as the caller set it; a failed load
    * sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, final long maxAgeMilliseconds)
   {
      Playlist playlist = null;

      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // no need for synchronization, this method is called from
            // within a single thread synchronously
            final long now = System.currentTimeMillis();
            // The time is taken before the load, so a timestamp written during the load gives a
            // negative age.
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled()
               && !playlistLoader.hasFailed())
            {
               final long age = now - playlistLoader.timestamp;
               // Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before
               // now, the age exceeds the maximum, so the result is STALE and null. A timestamp
               // later than now is also treated as stale. With a maximum of 0 the check is
               // skipped.
               if (maxAgeMilliseconds > 0L
                  && (age < 0L || age > maxAgeMilliseconds))
               {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }

               // load the playlist
               playlist = playlistLoader.read(this);

               // the playlist is possibly null at this point
               setStatus(PlaylistStatus.FRESH);

               // AudioService is told even when read returns null.
               AudioService.onPlaylistLoaded(playlist); // this might be null
            }
            else if (playlistLoader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (final FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so this handler must come first
            // to record NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (final IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }


   /**
    * Returns UNKNOWN when the key was never written. The stored name must match a constant,
    * because valueOf throws IllegalArgumentException otherwise; writeStatus stores name() for that
    * reason.
    */
   static PlaylistStatus readStatus(ContextWrapper currentContext)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs = currentContext.getSharedPreferences(
         READ_WRITE_PREFS_ID, Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains(WRITE_STATUS_KEY))
      {
         playlistStatus = PlaylistStatus.valueOf(prefs.getString(
            WRITE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }

      return playlistStatus;
   }

   /**
    * Shared prefix of both the request and the broadcast action stems, so a receiver can match
    * every action of this service by prefix.
    */
   public static String getActionPrefix()
   {
      return "com.solneria.paraninewsongs.Podcast30758.PlaylistManager.";
   }


   static void setCurrentPlaylist(Playlist currentPlaylist)
   {
      Podcast30758_PlaylistManager.currentPlaylist = currentPlaylist;
   }


   /**
    * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
    * broadcast. On success the early return keeps that error path from running.
    */
   private void savePlaylist(Playlist currentPlaylist, final String filename)
   {
      if (currentPlaylist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);

         playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);

         if (playlistLoader == null)
         {
            return;
         }

         try
         {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
         catch (final IOException e)
         {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }


   // the status is kept in memory and persisted to the shared preferences
   private void setStatus(final PlaylistStatus newStatus)
   {
      status = newStatus;
      // Writing on every change lets other components see the current step through readStatus.
      writeStatus(WRITE_STATUS_KEY, newStatus);
   }


   private void broadcastPlaylistSaved(final String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }


   private void writeStatus(final String key, final PlaylistStatus playlistStatus)
   {
      final SharedPreferences prefs = getSharedPreferences(READ_WRITE_PREFS_ID,
         Context.MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor prefsEdit = prefs.edit();

         if (prefsEdit != null)
         {
            prefsEdit.putString(key, playlistStatus.name());
            // commit writes synchronously, so a reader in another component sees the new status as
            // soon as this returns.
            prefsEdit.commit();
         }
      }
   }


   /**
    * Reports the current status field, and every caller sets the status just before calling this.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcaster.sendBroadcast(intent);
   }


   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }


   static boolean isExpanding(ContextWrapper currentContext)
   {
      final PlaylistStatus fileStatus = readStatus(currentContext);
      return fileStatus == PlaylistStatus.EXPANDING;
   }


   static boolean isLoading(ContextWrapper currentContext)
   {
      final PlaylistStatus fileStatus = readStatus(currentContext);
      // EXPANDING counts as loading here and as saving in isSaving.
      return fileStatus == PlaylistStatus.LOADING
         || fileStatus == PlaylistStatus.EXPANDING;
   }


   static boolean isSaving(ContextWrapper currentContext)
   {
      final PlaylistStatus fileStatus = readStatus(currentContext);
      return fileStatus == PlaylistStatus.SAVING
         || fileStatus == PlaylistStatus.EXPANDING;
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcaster = LocalBroadcastManager
         .getInstance(this);
   }


   @Override
   public void onDestroy()
   {
      // A loader in use while the status is SAVING is not cancelled.
      if (status != PlaylistStatus.SAVING
         && playlistLoader != null
         && (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (playlistExpander != null
         && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }


   /**
    * Runs on the worker thread, one intent at a time, in arrival order.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            // LOADING is recorded before the filename is checked, so readers see activity at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // default max age of the playlist is one day's worth
            // of milliseconds
            final long maxAgeMilliseconds = intent.getLongExtra(
               EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

            if (filename != null && !"".equals(filename))
            {
               // createLoadIntent passes 0, so that path never yields STALE. An intent without the
               // extra gets 86,400,000 ms.
               final Playlist _playlist = loadPlaylist(filename, maxAgeMilliseconds);

               // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, whether
               // or not a playlist was read.
               if (!cancelled
                  && !(playlistLoader != null && playlistLoader.isCancelled())
                  && !(playlistExpander != null && playlistExpander.isCancelled()))
               {
                  if (_playlist != null)
                  {
                     if (_playlist != null)
                     {
                        final Intent _intent = new Intent();
                        _intent.setAction(ACTION_PLAYLIST_LOADED);
                        _intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        setCurrentPlaylist(_playlist);

                        _intent.putExtra(EXTRA_FILENAME, filename);
                        _intent.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
                        broadcaster.sendBroadcast(_intent);
                     }

                     return;
                  }
                  else
                  {
                     // The status tells receivers why nothing was loaded, for example STALE,
                     // NOT_FOUND, ERROR_LOADING, or FRESH when read returned null.
                     final Intent _intent = new Intent();
                     _intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                     _intent.addCategory(Intent.CATEGORY_DEFAULT);
                     _intent.putExtra(EXTRA_STATUS, status.name());
                     _intent.putExtra(EXTRA_FILENAME, filename);
                     broadcaster.sendBroadcast(_intent);
                     return;
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }
            }
            else
            {
               // A missing or empty filename is reported as a loading error without touching the
               // file system.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null)
            {
               final String oldPlaylistId = currentPlaylist.id;
               // All four resource ids must be supplied. An absent extra yields 0, which
               // getStringArray rejects with Resources.NotFoundException.
               final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

               final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

               final int descriptionsResourceId = intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID, 0);

               final int trackTypesResourceId = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);

               final String filename = intent.getStringExtra(EXTRA_FILENAME);

               // A null filename passes this test, but savePlaylist then rejects it with
               // ERROR_SAVING.
               final boolean savePlaylist = !"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist playlist = null;

               if (!cancelled)
               {
                  if (currentPlaylist != null)
                  {
                     final Resources resources = getResources();
                     if (resources != null)
                     {
                        // The expander keeps the current id, title and metadata, and appends the
                        // tracks from the four resource arrays. build yields the new playlist.
                        playlistExpander = new Playlist.PlaylistExpander(
                        currentPlaylist.id, currentPlaylist.title);

                        if (playlistExpander != null)
                        {
                           final String[] files = resources
                              .getStringArray(filesResourceId);

                           final String[] titles = resources
                              .getStringArray(titlesResourceId);

                           final String[] descriptions = resources
                              .getStringArray(descriptionsResourceId);

                           final String[] trackTypes = resources
                              .getStringArray(trackTypesResourceId);

                           playlistExpander.description = currentPlaylist.description;
                           playlistExpander.imageUrl = currentPlaylist.imageUrl;
                           playlistExpander.author = currentPlaylist.author;
                           playlistExpander.link = currentPlaylist.link;
                           playlist = playlistExpander.addTracks(files, titles,
                           descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               else
               {
                  // The playlist stays null here, and the final not-cancelled test keeps
                  // ERROR_EXPANDING from being reported on top of this.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);

               }

               // Catches a cancel that arrived during addTracks or build, and reports it with the
               // id captured before expansion.
               if (playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylistId);
                  return;
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before the broadcast goes out.
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null)
                  {
                     final Intent _intent = new Intent();
                     _intent.setAction(ACTION_PLAYLIST_EXPANDED);
                     _intent.addCategory(Intent.CATEGORY_DEFAULT);

                     setCurrentPlaylist(playlist);
                     _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                     broadcaster.sendBroadcast(_intent);
                  }

                  // The status then moves from EXPANDED to SAVING, and on to SAVED or
                  // ERROR_SAVING.
                  if (savePlaylist)
                  {
                     savePlaylist(playlist, filename);
                     return;
                  }
               }
               else if (!cancelled)
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, oldPlaylistId);
               }
            }
            else
            {
               // Nothing to expand: a successful load must come before expand.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when they
            // are not.
            setStatus(PlaylistStatus.SAVING);

            final Playlist currentPlaylist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }


   /**
    * Runs on the main thread even while the worker is busy, so a cancel takes effect during a load
    * or expansion. The intent is still passed to super, which queues it for onHandleIntent, where
    * it is ignored.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags,
      final int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (playlistLoader != null)
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }

            stopSelf();
         }

      }

      return super.onStartCommand(intent, flags, startId);
   }
}
