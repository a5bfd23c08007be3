/*
 * Plays the tracks of one Playlist through a single MediaPlayer and keeps that playlist, the audio
 * cache map and all listeners in step with it. Commands arrive as start intents from screens and
 * from the notification buttons; onStartCommand sends them to handlePlay, togglePause, skip or
 * stopPlayback. A play request for another playlist waits in the pending fields until a playlist
 * manager reports the loaded playlist, which postPlaylist hands to the main thread. startTrack
 * releases the old player, makes the new item current and prepares asynchronously, and the
 * listeners then start, advance or stop it. Every state change goes through setState, which writes
 * the state into the playlist and the cache entry, broadcasts it and refreshes the foreground
 * notification.
 */
package com.solneria.paraninewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays the items of one playlist with a MediaPlayer. The playlist
 * object is shared with the screens: its state and current index always follow the service.
 * Every change is reported through LocalBroadcastManager. All methods run on the main thread,
 * except the getters that CacheSyncTask reads from a worker thread.
 */
public class AudioService extends Service
{
    /**
     * Preparing means prepareAsync is running and the track starts once it is prepared. Paused can
     * also be entered while preparing, and then the prepared player waits.
     */
    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    private static final String PACKAGE          = "com.solneria.paraninewsongs";
    private static final String ACTION_PLAY      = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE     = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP      = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT      = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS  = PACKAGE + ".audio.action.PREVIOUS";
    /**
     * Broadcast actions and extra keys are these prefixes plus a name, for example the
     * STATE_CHANGED action or the SEEK_TO extra.
     */
    private static final String BROADCAST        = PACKAGE + ".broadcast.";
    private static final String EXTRA            = PACKAGE + ".extra.";
    private static final String CHANNEL_ID       = "audio_playback";
    /**
     * Name of the cache map that both cachedPath and setCacheState request from AudioCacheService.
     */
    private static final String CACHE_FILENAME   = "audio_cache.dat";
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final long   POSITION_INTERVAL = 1000L;

    /**
     * Running instance, reached by the playlist managers' worker threads through
     * onPlaylistLoaded and onPlaylistExpanded.
     */
    private static volatile AudioService instance;

    /**
     * Taken from the PLAYER_TYPE extra of each play intent; the old value stays when the extra is
     * absent. It is sent back in every STATE_CHANGED.
     */
    public int                           playerType;
    /**
     * -1 while no item is current. skip and the completion listener copy it back into the playlist
     * before moving, because a screen may have changed the playlist's own current index.
     */
    public volatile int                  currentTrackIndex = -1;
    public volatile PlaybackState        state = PlaybackState.Stopped;

    private volatile Playlist            playlist;
    /** Item loaded into the player, kept after a stop so STATE_CHANGED still names it. */
    private volatile AudioItem           currentItem;
    /**
     * True only when a remote or stream item plays from its link instead of a cached file. Reset
     * for each track in setDataSource.
     */
    private volatile boolean             streaming;
    /**
     * Set by the prepared listener and cleared by releasePlayer. Player calls that need a prepared
     * player are guarded by it.
     */
    private volatile boolean             prepared;
    private boolean                      active;

    private MediaPlayer                  player;
    /** Position to seek to once the player is prepared, -1 for none. */
    private int                          seekOnPrepared = -1;

    /** Play request waiting for its playlist to be loaded by a playlist manager. */
    private String                       pendingPlaylistId;
    private int                          pendingIndex = -1;
    private int                          pendingSeek = -1;

    /**
     * Passed to stopSelf, so a stop only ends the started state if no newer start command has
     * arrived.
     */
    private int                          lastStartId;
    /**
     * Records whether startForeground has been called, so later updates only re-post the
     * notification.
     */
    private boolean                      foreground;
    /**
     * Main-looper handler: the position timer and the playlist posts from worker threads both run
     * on the main thread through it.
     */
    private final Handler                handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager        broadcastManager;
    private NotificationManager          notificationManager;

    /**
     * Re-posts itself once a second only while Playing and prepared. setState and releasePlayer
     * remove it before anything else posts it, so at most one chain runs.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (state == PlaybackState.Playing  &&  prepared)
            {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = mp ->
    {
        // Ignores callbacks from any player other than the current one, such as one replaced by
        // startTrack.
        if (mp != player)
            return;
        prepared = true;
        int seek = seekOnPrepared;
        seekOnPrepared = -1;
        int duration = mp.getDuration();
        // A stored seek is applied only if positive, not live, and inside a known duration. For
        // example, 30000 ms into a 180000 ms track seeks, and 200000 ms is dropped. When the
        // duration is 0 or less it seeks anyway.
        if (seek > 0  &&  !isLive()  &&  (duration <= 0  ||  seek < duration))
            mp.seekTo(seek);
        // A pause that arrived while preparing keeps the player waiting in Paused.
        if (state == PlaybackState.Preparing)
        {
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = mp ->
    {
        if (mp != player)
            return;
        handler.removeCallbacks(positionUpdater);
        Playlist list = playlist;
        if (list != null)
        {
            // The advance starts from the finished track, so AUTO mode moves on from it and not
            // from whatever index the playlist currently holds.
            if (list.isValidIndex(currentTrackIndex))
                list.setCurrentIndex(currentTrackIndex);
            if (list.next(Playlist.AdvanceMode.AUTO)  &&  list.isValidIndex(list.getCurrentIndex()))
            {
                startTrack(list.getCurrentIndex(), -1);
                return;
            }
        }
        // No next track (next returned false or gave an invalid index): playback stops and the
        // service leaves its started state.
        stopPlayback(true);
    };

    private final MediaPlayer.OnErrorListener errorListener = (mp, what, extra) ->
    {
        if (mp == player)
        {
            // The error message names the item by title, or by uri when the title is empty, and
            // includes MediaPlayer's what and extra codes.
            String name = describe(currentItem);
            stopPlayback(true);
            broadcastError(getString(R.string.audio_playback_error_code, name, what, extra));
        }
        // Handled here, so no completion follows.
        return true;
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Low importance keeps playback updates silent, and
        // lights and vibration are off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  &&  notificationManager != null)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Published last, so postPlaylist only finds an instance whose handler and broadcast
        // manager are ready.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared only if no newer instance has replaced it.
        if (instance == this)
            instance = null;
        // Drops the position timer and any playPending runs still queued from worker threads.
        handler.removeCallbacksAndMessages(null);
        // No stopSelf here because the service is already ending. Listeners still receive the
        // Stopped state.
        stopPlayback(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded for every command, including unknown actions and a null intent, which otherwise
        // do nothing.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else
        if (ACTION_PAUSE.equals(action))
            togglePause();
        else
        if (ACTION_STOP.equals(action))
            stopPlayback(true);
        else
        if (ACTION_NEXT.equals(action))
            skip(true);
        else
        if (ACTION_PREVIOUS.equals(action))
            skip(false);
        // START only creates the service.
        return START_NOT_STICKY;
    }

    // Called on a playlist manager's worker thread.
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        postPlaylist(loaded);
    }

    // Called on a playlist manager's worker thread.
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        postPlaylist(expanded);
    }

    private static void postPlaylist(final Playlist available)
    {
        // Read once into a local, because onDestroy may clear the static field at any moment. The
        // pending fields are then only touched on the main thread.
        final AudioService service = instance;
        if (service != null  &&  available != null)
            service.handler.post(() -> service.playPending(available));
    }

    /**
     * Runs a play request that waited for this playlist. The request stays pending while the
     * playlist does not yet hold the requested index, as an unexpanded playlist may not.
     */
    private void playPending(Playlist available)
    {
        // A pending index of -1 accepts any playlist with that id. For example, a pending index of
        // 25 against a loaded playlist of 20 items keeps waiting until onPlaylistExpanded delivers
        // one with at least 26 items.
        if (instance != this  ||  pendingPlaylistId == null  ||  !pendingPlaylistId.equals(available.id)
            ||  (pendingIndex >= 0  &&  !available.isValidIndex(pendingIndex)))
            return;
        int index = pendingIndex;
        int seek = pendingSeek;
        // Cleared before playing, so a later post of the same playlist does not replay the
        // request.
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingSeek = -1;
        // Because the id differs from the old playlist, setPlaylist stops any current playback
        // before playing.
        setPlaylist(available);
        active = true;
        play(index, seek);
    }

    public Playlist getPlaylist()                 { return playlist; }
    public int getPlayerType()                    { return playerType; }
    public void setActive(boolean active)         { this.active = active; }
    public boolean isActive()                     { return active; }
    public PlaybackState getPlaybackState()       { return state; }
    public boolean isPlaying()                    { return state == PlaybackState.Playing; }
    public boolean isPaused()                     { return state == PlaybackState.Paused; }
    public boolean isPreparing()                  { return state == PlaybackState.Preparing; }
    public boolean isStopped()                    { return state == PlaybackState.Stopped; }
    public boolean isPrepared()                   { return player != null  &&  prepared; }
    /**
     * streaming keeps its value after a stop, so both checks also require a state other than
     * Stopped.
     */
    public boolean isStreaming()                  { return state != PlaybackState.Stopped  &&  streaming; }
    public boolean isPlayingLocal()               { return state != PlaybackState.Stopped  &&  !streaming; }
    public String getPlayAction()                 { return ACTION_PLAY; }
    public String getPauseAction()                { return ACTION_PAUSE; }
    public String getStopAction()                 { return ACTION_STOP; }
    public String getNextAction()                 { return ACTION_NEXT; }
    public String getPreviousAction()             { return ACTION_PREVIOUS; }

    public AudioItem getCurrentItem()
    {
        AudioItem item = currentItem;
        // Never returns null. Without an item it returns the shared empty item, whose uri is
        // blank.
        return item != null ? item : AudioItem.empty();
    }

    /**
     * setCurrent compares this text before and after a change to decide on
     * NOW_PLAYING_TEXT_CHANGED.
     */
    public String getNowPlayingText()
    {
        AudioItem item = currentItem;
        if (item != null  &&  item.title != null  &&  item.title.length() > 0)
            return item.title;
        return getString(R.string.no_track);
    }

    /**
     * Playback position in ms. 0 while the player is still preparing, -1 without a player.
     */
    public int getPosition()
    {
        if (player == null)
            return -1;
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * Duration in ms, -1 if unknown (not prepared yet, or a live stream).
     */
    public int getDuration()
    {
        return player != null  &&  prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms)
    {
        // Live items cannot seek.
        if (player == null  ||  isLive())
            return;
        if (prepared)
        {
            // POSITION_CHANGED is sent right away with the requested position rather than a value
            // read back from the player.
            player.seekTo(ms);
            broadcastPosition(ms);
        }
        else
            seekOnPrepared = ms;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Writes straight into the shared playlist object, so screens see the new mode. Ignored
        // when there is no playlist.
        if (playlist != null  &&  repeatMode != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Replaces the playlist. Playback goes on when the new playlist has the same id and still holds
     * the item being played; that item becomes its current one. Otherwise any playback stops first.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        Playlist old = playlist;
        // Same object: only its state is re-synced, and the current track and player stay
        // untouched.
        if (newPlaylist != null  &&  newPlaylist == old)
        {
            newPlaylist.state = state;
            return;
        }
        int index = -1;
        // Continuity needs the same playlist id and a current item. The playlist's current index
        // is tried first, then a search by uri. For example, if X plays and the new list's current
        // index 0 holds Y while X sits at 5, playback continues at 5.
        if (old != null  &&  newPlaylist != null  &&  newPlaylist.isSamePlaylist(old)  &&  currentItem != null)
        {
            index = newPlaylist.getCurrentIndex();
            if (!AudioItem.areSame(newPlaylist.getItem(index), currentItem))
                index = newPlaylist.indexOf(currentItem);
        }
        // Stopping before the swap makes setState write Stopped into the old playlist and the old
        // item's cache entry. leave is false, so the service stays started.
        if (index == -1  &&  state != PlaybackState.Stopped)
            stopPlayback(false);
        playlist = newPlaylist;
        if (index != -1)
        {
            newPlaylist.setCurrentIndex(index);
            setCurrent(newPlaylist.getItem(index), index);
        }
        else
        {
            // Clearing the item sends TRACK_CHANGED only if an index was set before.
            setCurrent(null, -1);
        }
        if (newPlaylist != null)
            newPlaylist.state = state;
        updateNotification();
    }

    private void handlePlay(Intent intent)
    {
        // A TRACK_INDEX of -1 means the playlist's current item. A SEEK_TO of -1 means no seek.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Without a PLAYLIST_ID the request plays on the playlist already held.
        if (playlistId != null  &&  (playlist == null  ||  !playlistId.equals(playlist.id)))
        {
            // Not our playlist: ask its manager to load it, onPlaylistLoaded then plays.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent == null)
            {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            // Only one request waits at a time; a newer one overwrites it.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingSeek = seek;
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // Clearing the id alone disables the request, because playPending checks the id
                // first.
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // A direct play cancels any request still waiting for its playlist.
        pendingPlaylistId = null;
        play(index, seek);
    }

    /**
     * Plays the item at index, or the playlist's current item (else the first) for index -1. The
     * item already loaded is resumed instead of restarted.
     */
    private void play(int index, int seek)
    {
        Playlist list = playlist;
        if (list == null  ||  list.size() == 0)
        {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0)
            index = Math.max(list.getCurrentIndex(), 0);
        if (!list.isValidIndex(index))
        {
            broadcastError(getString(R.string.no_track));
            return;
        }
        // Same index and same uri with a live player means the loaded track is reused instead of
        // restarted.
        if (player != null  &&  index == currentTrackIndex  &&  AudioItem.areSame(list.getItem(index), currentItem))
        {
            // A track that is already playing keeps its position.
            if (seek >= 0  &&  state != PlaybackState.Playing)
                seekTo(seek);
            if (state == PlaybackState.Paused)
                resume();
            return;
        }
        startTrack(index, seek);
    }

    private void startTrack(int index, int seek)
    {
        Playlist list = playlist;
        AudioItem item = list.getItem(index);
        // Order matters: the outgoing item is marked STOPPED in the cache before setCurrent
        // replaces currentItem, which setCacheState reads.
        releasePlayer();
        setCacheState(PlaybackState.Stopped);
        list.setCurrentIndex(index);
        setCurrent(item, index);

        // Each track gets a new player. The listeners tell it apart from earlier ones by comparing
        // against the player field.
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Set after releasePlayer, which resets it to -1.
        seekOnPrepared = seek;
        try
        {
            setDataSource(list, item);
            // Preparation errors after this point arrive through the error listener.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A failed setup stops playback, ends the started state and reports the exception
            // message, or the exception class name when there is no message.
            stopPlayback(true);
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            broadcastError(getString(R.string.audio_playback_error, describe(item), reason));
            return;
        }
        // Preparing is set only after prepareAsync was accepted, so STATE_CHANGED already carries
        // the new item.
        setState(PlaybackState.Preparing);
    }

    private void setDataSource(Playlist list, AudioItem item) throws IOException
    {
        String uri = item.uri;
        streaming = false;
        if (item.isAsset())
        {
            String folder = list.folder;
            // For example, folder "music" and uri "a.mp3" give "music/a.mp3". An empty or null
            // folder uses the uri as it is.
            String path = folder != null  &&  folder.length() > 0 ? folder + "/" + uri : uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try
            {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally
            {
                // MediaPlayer keeps its own reference to the descriptor, so it can be closed once
                // setDataSource returns.
                afd.close();
            }
        }
        else
        if (item.isLocalFile())
            player.setDataSource(uri);
        else
        {
            // Every type other than asset and file takes this branch. Live streams never use the
            // cache; other items play a cached copy when one exists, and otherwise play from the
            // link with streaming set.
            String cached = item.isLiveStream() ? null : cachedPath(uri);
            streaming = cached == null;
            player.setDataSource(cached != null ? cached : uri);
        }
    }

    /**
     * Path of the downloaded copy of a remote item, or null if it is not cached or its file is gone.
     */
    private static String cachedPath(String uri)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null  &&  map.isCached(uri))
        {
            String path = map.getPath(uri);
            // The map entry alone is not enough: the file must still exist on disk.
            if (path != null  &&  path.length() > 0  &&  new File(path).exists())
                return path;
        }
        return null;
    }

    private void togglePause()
    {
        if (state == PlaybackState.Playing)
        {
            // Pausing stops the timer and sends one final position, but only a prepared player is
            // paused.
            handler.removeCallbacks(positionUpdater);
            if (prepared)
            {
                player.pause();
                broadcastPosition(player.getCurrentPosition());
            }
            setState(PlaybackState.Paused);
        }
        else
        if (state == PlaybackState.Preparing)
            setState(PlaybackState.Paused);
        else
        if (state == PlaybackState.Paused)
            resume();
    }

    private void resume()
    {
        // Without a player there is nothing to resume.
        if (player == null)
            return;
        if (prepared)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else
            // Still preparing: onPrepared starts it.
            setState(PlaybackState.Preparing);
    }

    /**
     * Moves to the next (forward) or previous track. While a track is loaded the new one plays;
     * when stopped only the current index moves.
     */
    private void skip(boolean forward)
    {
        Playlist list = playlist;
        if (list == null  ||  list.size() == 0)
            return;
        if (list.isValidIndex(currentTrackIndex))
            list.setCurrentIndex(currentTrackIndex);
        // Manual skips use MANUAL mode, while the completion listener uses AUTO.
        boolean moved = forward ? list.next(Playlist.AdvanceMode.MANUAL) : list.previous();
        int index = list.getCurrentIndex();
        // Nothing happens when the playlist cannot move, for example at an end with no wrap.
        if (!moved  ||  !list.isValidIndex(index))
            return;
        if (state != PlaybackState.Stopped)
            startTrack(index, -1);
        else
            setCurrent(list.getItem(index), index);
    }

    /**
     * Releases the player and goes to Stopped. With leave true the service also drops its started
     * state, so it ends once no screen is bound.
     */
    private void stopPlayback(boolean leave)
    {
        releasePlayer();
        // The state is also reset when the service is already Stopped but the playlist still shows
        // another state. Otherwise only the notification is refreshed.
        if (state != PlaybackState.Stopped  ||  (playlist != null  &&  playlist.state != PlaybackState.Stopped))
            setState(PlaybackState.Stopped);
        else
            updateNotification();
        if (leave)
            stopSelf(lastStartId);
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(positionUpdater);
        if (player != null)
        {
            player.release();
            player = null;
        }
        // With prepared false, getPosition returns -1 and getDuration returns -1 once the player
        // is gone.
        prepared = false;
        seekOnPrepared = -1;
    }

    private void setState(PlaybackState newState)
    {
        // The order is: fields, then the cache, the playlist and the timer, and only then the
        // broadcast and notification, so receivers read a consistent service.
        state = newState;
        setCacheState(newState);
        Playlist list = playlist;
        if (list != null)
            list.state = newState;
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
            handler.postDelayed(positionUpdater, POSITION_INTERVAL);
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Parcelable extra that carries the empty item when no item is current.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    /**
     * Sets the cache entry state of the current item, which the screens show and check: PLAYING,
     * or STREAMING while a remote item plays from its link; PAUSED; STOPPED, also when the player
     * leaves it for another item. Pinning is left alone.
     */
    private void setCacheState(PlaybackState newState)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        AudioItem item = currentItem;
        // Preparing leaves the cache entry as it was. For example, Playing while streaming writes
        // STREAMING, and Playing from a cached file writes PLAYING.
        if (map != null  &&  item != null  &&  newState != PlaybackState.Preparing)
            map.setStatus(item.uri, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    }

    /**
     * Makes item (at index) the current one, with TRACK_CHANGED when the index changes and
     * NOW_PLAYING_TEXT_CHANGED when the title does.
     */
    private void setCurrent(AudioItem item, int index)
    {
        // Read before currentItem changes, so the old title can be compared.
        String oldText = getNowPlayingText();
        currentItem = item;
        // A different item at the same index sends no TRACK_CHANGED, only a possible text change.
        if (index != currentTrackIndex)
        {
            currentTrackIndex = index;
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(intent);
        }
        if (!oldText.equals(getNowPlayingText()))
            broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    private boolean isLive()
    {
        AudioItem item = currentItem;
        return item != null  &&  item.isLiveStream();
    }

    private String describe(AudioItem item)
    {
        if (item == null)
            return getString(R.string.no_track);
        return item.title != null  &&  item.title.length() > 0 ? item.title : item.uri;
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers' intent filters must list the default category, because every category on an
        // intent has to match the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition(int position)
    {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        // The uri lets receivers match the position to its track. It is blank when no item is
        // current.
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the notification in the foreground while a track is loaded and removes it when stopped.
     */
    private void updateNotification()
    {
        if (state == PlaybackState.Stopped)
        {
            if (foreground)
            {
                // Leaving the foreground also removes the notification.
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        Notification notification = buildNotification();
        if (!foreground)
        {
            // The first state other than Stopped promotes the service. Later states only re-post
            // the same notification id.
            startForeground(R.id.audio_playback_notification, notification);
            foreground = true;
        }
        else
        if (notificationManager != null)
            notificationManager.notify(R.id.audio_playback_notification, notification);
    }

    private Notification buildNotification()
    {
        Playlist list = playlist;
        // While paused, the notification can be swiped away and its middle button shows play.
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(!paused)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_playback_action_previous),
                           serviceIntent(ACTION_PREVIOUS))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                           getString(paused ? R.string.audio_playback_action_play : R.string.audio_playback_action_pause),
                           serviceIntent(ACTION_PAUSE))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_playback_action_stop),
                           serviceIntent(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_playback_action_next),
                           serviceIntent(ACTION_NEXT));
        if (list != null)
        {
            if (list.title != null  &&  list.title.length() > 0)
                builder.setContentText(list.title);
            // Tapping opens the playlist's activity by class name within this package and marks it
            // as coming from the notification.
            Intent open = new Intent();
            open.setClassName(this, PACKAGE + "." + list.activityName);
            open.putExtra("fromNotification", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one content intent and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action)
    {
        // The action string keeps the five button intents apart even though all of them use
        // request code 0.
        Intent intent = new Intent(action, null, this, AudioService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
