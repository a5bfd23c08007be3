package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap saved by AudioCacheSaver from the app's files folder, registers it with
 * AudioCacheService under its filename and answers with an AudioCacheLoader broadcast: LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED, each with FILENAME and the MERGE_AND_DELETE flag of the
 * request.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.solneria.paraninewsongs.extra.MERGE_AND_DELETE",false);
        String result;
        if (filename == null  ||  filename.length() == 0)
            result = "ERROR";
        else
            try
            {
                AudioCacheMap map = readMap(this,filename);
                if (cancelled)
                    result = "CANCELLED";
                else
                {
                    AudioCacheService.registerCacheMap(filename,map);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | JSONException | RuntimeException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        Intent answer = new Intent("com.solneria.paraninewsongs.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.solneria.paraninewsongs.extra.FILENAME",filename);
        answer.putExtra("com.solneria.paraninewsongs.extra.MERGE_AND_DELETE",mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy()
    {
        // A load still running when the service is destroyed answers CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Reads the cache file written by AudioCacheSaver.writeMap. The map has no listeners.
     * @throws FileNotFoundException if there is no such file.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream input = context.openFileInput(filename);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0)
                bytes.write(buffer,0,count);
        }
        finally
        {
            input.close();
        }
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        JSONArray items = root.getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject entry = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.key = entry.getString("key");
            item.fileName = entry.optString("fileName","");
            item.pinned = entry.optBoolean("pinned",false);
            item.progress = entry.optInt("progress",-1);
            try
            {
                item.state = CacheItem.CacheState.valueOf(entry.optString("state","NONE"));
            }
            catch (IllegalArgumentException e)
            {
                item.state = CacheItem.CacheState.NONE;
            }
            // A download saved as running was cut off with the process that ran it; it is
            // queued again so it can be restarted.
            if (item.state == CacheItem.CacheState.DOWNLOADING)
                item.state = CacheItem.CacheState.QUEUED;
            map.restore(item);
        }
        return map;
    }
}
