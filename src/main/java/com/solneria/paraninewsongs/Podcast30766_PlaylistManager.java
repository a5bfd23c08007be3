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

/**
 * An {@link IntentService} subclass for loading, expanding and saving a
 * playlist in a background thread and saving status information about
 * these tasks. Low-level indications of status are managed using
 * <code>PlaylistStatus</code> constants kept in shared preferences.
 * High-level requests and notifications are managed using broadcasts
 * sent through a <code>LocalBroadcastManager</code>.
 */
public class Podcast30766_PlaylistManager extends IntentService {

  /**
   * An intent action for loading a playlist.
   */
  private static final String ACTION_LOAD = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.action.LOAD";
  /**
   * An intent action for saving a playlist.
   */
  private static final String ACTION_SAVE = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.action.SAVE";
  /**
   * An intent action for expanding a playlist.
   */
  private static final String ACTION_EXPAND = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.action.EXPAND";
  /**
   * An intent action for canceling the playlist processing task.
   */
  private static final String ACTION_CANCEL = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.action.CANCEL";
  /**
   * An intent action for broadcasting a notifcation when the playlist
   * has been loaded. The intent will include extra information about
   * the <code>Playlist</code> loaded.
   * <p>
   * This action must be filtered with one or more of the following intent
   * categories for the message (and hence the broadcast receiver) to be
   * delivered:
   * <ul>
   * <li><code>Intent.CATEGORY_DEFAULT</code></li>
   * </ul>
   */
  static final String BROADCAST_PLAYLIST_LOADED = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * An intent action for broadcasting a notifcation when the playlist
   * has been expanded. The intent will include extra information about
   * the <code>Playlist</code> loaded.
   * <p>
   * This action must be filtered with one or more of the following intent
   * categories for the message (and hence the broadcast receiver) to be
   * delivered:
   * <ul>
   * <li><code>Intent.CATEGORY_DEFAULT</code></li>
   * </ul>
   */
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * An intent action for broadcasting a notifcation when the playlist
   * cannot be loaded.
   * <p>
   * This action must be filtered with one or more of the following intent
   * categories for the message (and hence the broadcast receiver) to be
   * delivered:
   * <ul>
   * <li><code>Intent.CATEGORY_DEFAULT</code></li>
   * </ul>
   */
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * An intent action for broadcasting a notifcation when the playlist
   * has been saved.
   * <p>
   * This action must be filtered with one or more of the following intent
   * categories for the message (and hence the broadcast receiver) to be
   * delivered:
   * <ul>
   * <li><code>Intent.CATEGORY_DEFAULT</code></li>
   * </ul>
   */
  static final String BROADCAST_PLAYLIST_SAVED = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * An intent action for broadcasting a notifcation when an error occurs.
   * <p>
   * This action must be filtered with one or more of the following intent
   * categories for the message (and hence the broadcast receiver) to be
   * delivered:
   * <ul>
   * <li><code>Intent.CATEGORY_DEFAULT</code></li>
   * </ul>
   */
  static final String BROADCAST_ERROR = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.broadcast.ERROR";
  /**
   * The resource name for the playlist file.
   */
  private static final String EXTRA_FILENAME = "com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME";
  /**
   * The playlist identifier for an expanded playlist.
   */
  private static final String EXTRA_PLAYLIST_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * The status of the playlist loading task.
   */
  private static final String EXTRA_STATUS = "com.solneria.paraninewsongs.PlaylistManager.extra.STATUS";
  /**
   * The maximum age of a playlist cache file in milliseconds.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * An identifier for the playlist file's resource ID, to be used when expanding.
   */
  private static final String EXTRA_FILES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID";
  /**
   * An identifier for the playlist titles resource ID, to be used when expanding.
   */
  private static final String EXTRA_TITLES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID";
  /**
   * An identifier for the playlist descriptions resource ID, to be used when expanding.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /**
   * An identifier for the playlist track types resource ID, to be used when expanding.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * An identifier which can be used to indicate that a playlist being expanded
   * should be saved upon completion.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * The name of the shared preferences holding the processing status.
   */
  private static final String PREFS_NAME = "com.solneria.paraninewsongs.Podcast30766.PlaylistManager";
  /**
   * A <code>PlaylistLoader</code> instance for loading or saving a playlist.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * A <code>PlaylistExpander</code> instance for expanding a playlist.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * The current loading task status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set to <code>true</code> to indicate that any remaining playlist processing
   * should be cancelled. This flag is set by invoking the <code>CANCEL</code> action.
   */
  private volatile boolean cancelled;
  /**
   * A cached playlist which can be accessed easily. It is not saved or persisted
   * in any way, but will exist while this class is loaded.
   */
  private static Playlist lastPlaylist;
  /**
   * A <code>LocalBroadcastManager</code> instance.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Constructs a new instance of this class. Calls <code>android.app.IntentService(name)</code>,
   * with a name for the worker thread.
   */
  public Podcast30766_PlaylistManager()
  {
    // The name labels the IntentService worker thread, on which onHandleIntent runs one request at
    // a time.
    super("Podcast30766_PlaylistManager");
  }

  /**
   * Creates an intent which loads a playlist regardless of its age.
   * @param context the current application context
   * @param audioResourceID the playlist file name
   * @return an intent for starting this service
   */
  static Intent newLoadIntent(Context context, String audioResourceID)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30766_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, audioResourceID);
    // A maximum age of 0 turns off the age check in loadPlaylist, so any existing cache file is
    // used. Without this extra, onHandleIntent would apply its one-day default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Indicates whether a loading task for this playlist manager is or has been in progress.
   * @param context the current application context
   * @return <code>true</code> if the playlist manager is loading, other <code>false</code>
   */
  static boolean isLoading(ContextWrapper context)
  {
    // This reads the persisted status, not the live field, so it reflects the last state written
    // by any service instance, even one that has since stopped.
    PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING);
  }

  /**
   * Indicates whether a playlist was last known to be expanding.
   * @param context the current application context
   * @return <code>true</code> if the playlist manager was expanding, other <code>false</code>
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates whether a save task for this playlist manager was last known to be in progress.
   * @param context the current application context
   * @return <code>true</code> if the playlist manager was saving, other <code>false</code>
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING);
  }

  /**
   * Saves playlist processing status information to shared preferences. If the status
   * cannot be saved, no data will be written.
   * @param type the preference key
   * @param value a value for the preference
   */
  private void saveStatus(String type, PlaylistStatus value)
  {
    // Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null)
      {
        editor.putString(type, value.name());
        // commit() writes synchronously on the calling thread, so readStatus elsewhere sees the
        // new value once this returns.
        editor.commit();
      }
    }
  }

  /**
   * Reads the current playlist processing status.
   * @param context the current application context
   * @return a <code>PlaylistStatus</code> value
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // A missing key yields UNKNOWN, as before any request has ever run.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

    if (settings != null && settings.contains("STATUS"))
    {
      String statusText = settings.getString("STATUS",
        PlaylistStatus.UNKNOWN.name());
      // The stored text must match a constant name exactly; saveStatus only ever writes name()
      // values.
      status = PlaylistStatus.valueOf(statusText);
    }
    return status;
  }

  /**
   * Performs initialization when this object is created.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    // Save a reference to the local broadcast manager for subsequent use
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels any loader or expander which is still running.
   */
  @Override
  public void onDestroy()
  {
    // Cancel the loader
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    // Cancel the expander
    if (expander != null && (expander.isRunning() ||expander.isPending()))
      expander.cancel();

    // The checks above leave a loader alone while status is SAVING, so a write in progress is not
    // cancelled when the service is destroyed.
    super.onDestroy();
  }

  /**
   * Loads a playlist.
   * @param audioResourceID the audio resource to be loaded
   * @param maxAgeInMillis the age in milliseconds when a cache file should
   *                       be considered stale
   * @return a loaded playlist if successful, otherwise <code>null</code>
   */
  private Playlist loadPlaylist(String audioResourceID, long maxAgeInMillis)
  {
    Playlist playlist = null;
    // Replacing the volatile field means onStartCommand and onDestroy cancel this loader, not an
    // earlier one.
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Read the file, then use it only if it is not older than the
        // maximum age (a non-positive maximum age accepts any file).
        long now = System.currentTimeMillis();
        // The time is taken before reading, so the read's own duration is not counted in the file
        // age.
        loader.load(this, audioResourceID);

        // A cancelled read returns null without changing status here; the caller checks for
        // cancellation. A failed read returns null with status ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: a maximum age of 86400000 (one day) and a file modified 90000000 ms before
          // now gives STALE and a null result. A negative age, with a modification time after now,
          // is also stale unless the limit is off.
          long fileAge = now - loader.timestamp;

          if (maxAgeInMillis <= 0L ||
            (fileAge >= 0L && fileAge <= maxAgeInMillis))
          {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException exc)
      {
        // This catch must precede the IOException catch, its superclass, or the code would not
        // compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException exc)
      {
        exc.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // The result is null for STALE, NOT_FOUND, ERROR_LOADING, or a cancelled or failed read.
    return playlist;
  }

  /**
   * Expands a playlist using the string arrays given by resource IDs.
   * @param currentPlaylist the current playlist
   * @param fileArrayID the playlist file's resource ID, to be used when expanding
   * @param titleArrayID the playlist titles resource ID, to be used when expanding
   * @param descriptionArrayID the playlist descriptions resource ID, to be used when expanding
   * @param trackTypeArrayID the playlist track types resource ID, to be used when expanding
   * @return an expanded playlist if successful, otherwise <code>null</code>
   */
  private Playlist expandPlaylist(Playlist currentPlaylist, int fileArrayID, int titleArrayID,
                                  int descriptionArrayID, int trackTypeArrayID)
  {
    Playlist playlist = null;
    Resources resources = getResources();

    if (currentPlaylist != null && resources != null)
    {
      // It is stored in the volatile field so a cancel request on the main thread can reach this
      // expander while it runs.
      expander = new Playlist.PlaylistExpander(currentPlaylist.id,
        currentPlaylist.title);

      if (expander != null)
      {
        // All four IDs must name string-array resources. An ID of 0, the default when an extra is
        // missing, makes getStringArray throw Resources.NotFoundException.
        String[] files = resources.getStringArray(fileArrayID);
        String[] titles = resources.getStringArray(titleArrayID);
        String[] descriptions = resources.getStringArray(descriptionArrayID);
        String[] trackTypes = resources.getStringArray(trackTypeArrayID);

        // Set helper site information for the expander
        Playlist.PlaylistExpander currentExpander = expander;
        // The field is read once into a local, and the helper site details are set before
        // addTracks and build().
        currentExpander.link = currentPlaylist.link;
        currentExpander.description = currentPlaylist.description;
        currentExpander.author = currentPlaylist.author;
        currentExpander.imageUrl = currentPlaylist.imageUrl;

        // Expand the files
        playlist = currentExpander.addTracks(files,
          titles, descriptions, trackTypes).build();
      }
    }
    return playlist;
  }

  /**
   * Saves a playlist to a file.
   * @param playlist the playlist to save
   * @param audioResourceID the audio resource identifier
   */
  private void savePlaylist(Playlist playlist, String audioResourceID)
  {
    // A null or empty name fails before any loader is made, and the error broadcast then carries
    // ERROR_SAVING.
    if (playlist == null || audioResourceID == null || "".equals(audioResourceID))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(audioResourceID, null);
    }
    else
    {
      // SAVING is set before the loader is assigned, so onDestroy, which skips cancelling while
      // SAVING, leaves this write running.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null)
      {
        try
        {
          loader.save(this, audioResourceID);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(audioResourceID);
        }
        catch (IOException exc)
        {
          exc.printStackTrace();

          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(audioResourceID, null);
        }
      }
    }
  }

  /**
   * Sets the current playlist processing status.
   * @param status a <code>PlaylistStatus</code> value
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // The field is set first. broadcastError and broadcastPlaylistLoaded read it, so setStatus
    // must be called before them.
    saveStatus("STATUS", status);
  }

  /**
   * Broadcasts a message when the playlist has been saved.
   * @param audioResourceID the playlist file name
   */
  private void broadcastPlaylistSaved(String audioResourceID)
  {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, audioResourceID);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts an error message.
   * @param audioResourceID the playlist file name
   * @param playlistId the playlist where the error occurred
   */
  private void broadcastError(String audioResourceID, String playlistId)
  {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This carries the status from the latest setStatus call.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (audioResourceID != null)
      intent.putExtra(EXTRA_FILENAME, audioResourceID);

    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets the most recently loaded playlist.
   * @return a <code>Playlist</code> instance, or <code>null</code>
   */
  static Playlist getCurrentPlaylist()
  {
    return lastPlaylist;
  }

  /**
   * Sets the most recently loaded playlist.
   * @param playlist a saved playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    // Only the reference is stored. Later EXPAND and SAVE requests work on whatever is set here.
    lastPlaylist = playlist;
  }

  /**
   * Indicates what prefix is used by this class's names.
   * @return a name prefix
   */
  public static String getActionPrefix()
  {
    // This matches the ACTION_ and BROADCAST_ constants; for example, ACTION_LOAD is this prefix
    // plus "action.LOAD". The EXTRA_ keys do not share it.
    return "com.solneria.paraninewsongs.Podcast30766.PlaylistManager.";
  }

  /**
   * Handles start requests. A <code>cancel</code> request stops any
   * running task and this service; every request is then passed on to
   * <code>IntentService</code>.
   * @param intent the requested intent
   * @param flags additional data about this start request
   * @param startId a unique number for each start request
   * @return the value returned by <code>IntentService.onStartCommand</code>
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();  // may be null

      // Cancel is handled here on the main thread because onHandleIntent runs requests one at a
      // time. Queued behind a running task, it would arrive only after that task had finished.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        // Cancel the resource loader
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel the playlist expander
        if (expander != null)
          expander.cancel();

        // stopSelf() with no ID stops the service even if other start requests are pending.
        stopSelf();
      }
    }
    // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Processes intents in a background thread. Depending on the action
   * taken, the playlist will be loaded, saved, or expanded.
   * @param intent the intent
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();  // may be null

      if (ACTION_LOAD.equals(action))
      {
        // LOADING is recorded before the file name is checked, so isLoading is true from the start
        // of the request.
        setStatus(PlaylistStatus.LOADING);

        String audioResourceID = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);

        // An empty name is rejected the same way as a missing one.
        if (audioResourceID == null || "".equals(audioResourceID))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(audioResourceID, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(audioResourceID, maxAgeInMillis);

          // Any of three flags counts: the service-wide cancel, this loader, or an expander left
          // from an earlier expand request.
          if (!cancelled && (loader == null || !loader.isCancelled()) &&
            (expander == null || !expander.isCancelled()))
          {
            // This is sent even when the playlist is null; broadcastPlaylistLoaded then reports
            // NOT_LOADED with the status.
            broadcastPlaylistLoaded(playlist, audioResourceID);
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(audioResourceID, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion always works on the most recently loaded or expanded playlist, not on one
        // named in the intent.
        Playlist currentPlaylist = lastPlaylist;
        Playlist expandedPlaylist;

        // Expand the playlist, if possible.
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          int fileArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titleArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypeArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String audioResourceID = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;

          // A null file name passes this check, so a requested save then fails in savePlaylist
          // with ERROR_SAVING.
          if (!"".equals(audioResourceID))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Expand the playlist
          if (cancelled)
          {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          }
          else
          {
            expandedPlaylist = expandPlaylist(currentPlaylist,
              fileArrayID, titleArrayID, descriptionArrayID, trackTypeArrayID);
          }

          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);
            // broadcastPlaylistExpanded also makes the expanded playlist the current one, before
            // any save.
            broadcastPlaylistExpanded(expandedPlaylist);

            // If requested, save the expanded playlist afterwards.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, audioResourceID);
          }
          else if (!cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // This branch is reached when no playlist has been loaded or expanded in this process
          // yet.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again, and it reports a null playlist or name as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Broadcasts a message with information about the loaded playlist.
   * @param playlist a loaded playlist
   * @param audioResourceID the audio resource loaded
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String audioResourceID)
  {
    if (playlist == null)
    {
      Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status tells why, such as STALE or NOT_FOUND.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, audioResourceID);
      broadcastManager.sendBroadcast(intent);
    }
    else
    {
      Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // It is set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
      lastPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, audioResourceID);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Broadcasts a message with information about the expanded playlist.
   * @param playlist an expanded playlist
   */
  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    // A null playlist sends nothing.
    if (playlist != null)
    {
      Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      lastPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
}
