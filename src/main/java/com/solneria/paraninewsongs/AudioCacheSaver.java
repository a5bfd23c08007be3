package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that file in the
 * app's files folder, and answers with an AudioCacheSaver broadcast: SAVED, ERROR or CANCELLED,
 * each with FILENAME. It is started as a foreground service and stays in the foreground while
 * requests are pending.
 */
public class AudioCacheSaver extends IntentService
{
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean    cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start through startForegroundService must be followed by startForeground.
        pending.incrementAndGet();
        startForeground(R.id.audio_cache_save_notification,buildNotification(this,getString(R.string.cache_saving)));
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            String filename = intent != null ? intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME") : null;
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            String result;
            if (map == null)
                result = "ERROR";
            else
                try
                {
                    result = writeMap(this,filename,map,this) ? "SAVED" : "CANCELLED";
                }
                catch (IOException | JSONException e)
                {
                    e.printStackTrace();
                    result = "ERROR";
                }
            Intent answer = new Intent("com.solneria.paraninewsongs.AudioCacheSaver.broadcast." + result);
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtra("com.solneria.paraninewsongs.extra.FILENAME",filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        }
        finally
        {
            if (pending.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    boolean isCancelled()
    {
        return cancelled;
    }

    static android.app.Notification buildNotification(Context context, String text)
    {
        return new NotificationCompat.Builder(context,"audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map as JSON to a temporary file that then replaces filename, so a failed save
     * leaves the previous file intact. The last of two concurrent writes wins.
     * @param saver Asked whether to stop; null if the write cannot be cancelled.
     * @return False if the save was cancelled.
     */
    static boolean writeMap(Context context, String filename, AudioCacheMap map, AudioCacheSaver saver) throws IOException, JSONException
    {
        JSONArray items = new JSONArray();
        for (CacheItem item : map.snapshot())
        {
            if (saver != null  &&  saver.isCancelled())
                return false;
            JSONObject entry = new JSONObject();
            entry.put("key",item.key);
            entry.put("fileName",item.fileName != null ? item.fileName : "");
            entry.put("state",item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
            entry.put("pinned",item.pinned);
            entry.put("progress",item.progress);
            items.put(entry);
        }
        JSONObject root = new JSONObject();
        root.put("version",1);
        root.put("items",items);
        // Named per write, so two services writing the same file do not share a temporary file.
        String temporary = filename + "." + System.nanoTime() + ".tmp";
        OutputStream output = context.openFileOutput(temporary,Context.MODE_PRIVATE);
        try
        {
            try
            {
                output.write(root.toString().getBytes("UTF-8"));
            }
            finally
            {
                output.close();
            }
        }
        catch (IOException e)
        {
            context.deleteFile(temporary);
            throw e;
        }
        File written = context.getFileStreamPath(temporary);
        if (saver != null  &&  saver.isCancelled())
        {
            written.delete();
            return false;
        }
        if (!written.renameTo(context.getFileStreamPath(filename)))
        {
            written.delete();
            throw new IOException("Unable to replace " + filename);
        }
        return true;
    }
}
