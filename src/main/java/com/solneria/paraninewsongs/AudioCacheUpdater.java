/*
 * Each start raises a shared counter and puts the service in the foreground, and each handled
 * intent lowers it again, so the notification stays until every queued start is handled. Intents
 * are handled one at a time on the worker thread. The only action loads the target map, updates
 * one link's entry and writes the file before the answer broadcast is sent.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records a finished download in the cache of another file than the current one. Action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY (link) and PATH: the map registered for that file,
 * or else the one saved in it, gets the link pinned and DOWNLOADED at PATH and is saved. Answers
 * with an AudioCacheUpdater broadcast: SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT echoed), ERROR
 * or CANCELLED (KEY). Started as a foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Raised on the main thread in onStartCommand and lowered on the worker thread, hence atomic.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean    cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        pending.incrementAndGet();
        startForeground(R.id.audio_cache_update_notification,AudioCacheSaver.buildNotification(this,getString(R.string.cache_updating)));
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            // Other actions send no broadcast, but the finally block still lowers the counter.
            if (intent != null  &&  "com.solneria.paraninewsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
                setDownloaded(intent);
        }
        finally
        {
            // With two starts the counter goes 2, 1, 0, so stopForeground runs only after the
            // second intent.
            if (pending.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    @Override
    public void onDestroy()
    {
        // Checked once before the map is changed; writeMap gets no saver, so a write already under
        // way is not stopped.
        cancelled = true;
        super.onDestroy();
    }

    private void setDownloaded(Intent intent)
    {
        String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solneria.paraninewsongs.extra.KEY");
        String path = intent.getStringExtra("com.solneria.paraninewsongs.extra.PATH");
        String result = "ERROR";
        // Any missing or empty extra leaves result at ERROR and touches no file.
        if (filename != null  &&  filename.length() > 0  &&  key != null  &&  key.length() > 0  &&  path != null  &&  path.length() > 0)
        {
            try
            {
                // A registered map is preferred so the change also reaches the map held in memory
                // and its listeners.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                    try
                    {
                        map = AudioCacheLoader.readMap(this,filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        // No saved file yet: an empty map with the default capacity and no delete
                        // listener, written out as a new file.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
                    }
                if (cancelled)
                    result = "CANCELLED";
                else
                {
                    // setPath creates the entry if needed, setCached pins it so later trims skip
                    // it, and setStatus makes it the newest entry while keeping its saved
                    // position, because it passes getCachedSize.
                    map.setPath(key,path);
                    map.setCached(key,true);
                    map.setStatus(key,CacheItem.CacheState.DOWNLOADED);
                    AudioCacheSaver.writeMap(this,filename,map,null);
                    result = "SAVED";
                }
            }
            catch (IOException | JSONException | RuntimeException e)
            {
                // The result stays ERROR, and the broadcast below is still sent.
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.solneria.paraninewsongs.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.solneria.paraninewsongs.extra.KEY",key);
        answer.putExtra("com.solneria.paraninewsongs.extra.AUDIO_CACHE_FILENAME",filename);
        // PATH and the autoplay extras are added only on SAVED; ERROR and CANCELLED carry just KEY
        // and the filename.
        if ("SAVED".equals(result))
        {
            answer.putExtra("com.solneria.paraninewsongs.extra.PATH",path);
            answer.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY",intent.getBooleanExtra("com.solneria.paraninewsongs.extra.AUTOPLAY",false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
                answer.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
