/*
 * Keeps one current AudioCacheMap of audio links and runs its life cycle through helper services
 * that talk back to it by local broadcasts: AudioCacheLoader reads a saved map, AudioCacheSaver
 * writes one, FileDownloader fetches files, and AudioCacheUpdater records finished downloads in a
 * cache file other than the current one. Requests arrive either as start intents handled in
 * onStartCommand or as direct calls on the instance returned by onBind, and results go back out as
 * AudioCache local broadcasts. A static registry links cache filenames to map instances so a map
 * can be found by name. Change and save timestamps decide when a save is due. A download counter
 * keeps the foreground notification up until it drops to zero.
 */
package com.solneria.paraninewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSource
{
    /**
     * Registry shared by every instance of the service, keyed by cache filename. registerCacheMap
     * creates it as a ConcurrentHashMap on first use. Until then it is null, and getCacheMap
     * treats that as no entry.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Cache file the loader was last started for, or empty once its load finished, failed or was
     * cancelled. startLoader drops a second request for the same name, and loader broadcasts for
     * any other name are ignored in normal mode. It stays null until onCreate registers the loader
     * receiver.
     */
    private String                           loadingFilename;
    /**
     * Cache file the saver is writing right now, or empty. startSaver refuses a second save of the
     * same name. Saver broadcasts are only acted on when their FILENAME matches this value, so a
     * late result for an older save changes nothing.
     */
    private String                           pendingSaveName;
    /**
     * Name of the cache file the current map belongs to. Empty means no file is chosen yet, and in
     * that case setCurrentFile merges the current map into the chosen file's map instead of saving
     * it first. Downloads started while this name is current carry it, and the downloader receiver
     * compares it against incoming broadcasts.
     */
    private String                           currentFilename = "";
    /**
     * Load waiting for a save to end. Each saver outcome (saved, cancelled or error) starts it and
     * then clears it, and startLoader also clears it when that name is started directly.
     */
    private String                           queuedFilename  = "";

    /**
     * Wall-clock milliseconds compared by hasPendingChanges. Status changes, merges and merge
     * loads move lastChangeTime, and only a confirmed SAVED moves lastSaveTime. Both start at
     * zero, so a fresh instance has nothing pending until the first change.
     */
    private long                             lastChangeTime;
    private long                             lastSaveTime;

    /**
     * Each receiver is created and registered in onCreate only while null, and unregistered and
     * set back to null in onDestroy, so each one is registered at most once per instance.
     */
    private FileDownloaderReceiver           downloaderReceiver;
    private AudioCacheSaverReceiver          saverReceiver;
    private AudioCacheLoaderReceiver         loaderReceiver;
    private AudioCacheUpdaterReceiver        updaterReceiver;

    /**
     * Every broadcast this service sends or receives goes through this local manager, so the
     * broadcasts stay inside the app process. It is set in onCreate, so the broadcast helpers
     * depend on onCreate having run first.
     */
    LocalBroadcastManager                    broadcastManager;
    private NotificationManager              notificationManager;
    private NotificationCompat.Builder       notificationBuilder;
    /**
     * Downloads started under the foreground notification. startForegroundNotification raises it,
     * and each finished, cancelled or failed download that was tracked lowers it. The value is
     * reset to zero whenever it would drop below one, and at that point the cache is saved and the
     * foreground state is removed.
     */
    private int                              activeDownloads;
    /**
     * Links currently being downloaded. trackPending creates the set on first use, and it is set
     * back to null whenever the last link is removed, so every reader has to handle null. Because
     * it is a set, adding a link twice leaves one entry.
     */
    private Set<String>                      pendingDownloads;

    /**
     * Delete callback given to every map this service makes current. f goes out as the link and p
     * as the file path. s reports whether the deletion worked: success becomes a DELETED
     * broadcast, and failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheListener = (f, p, s) ->
    {
        if (s)
            broadcastDeleted(f, p);
        else
            broadcastErrorMessage(f,getString(R.string.unable_to_delete_file,p));
    };
    /**
     * Map the service reads and writes right now. It is replaced when files are switched or a
     * merge load finishes, and set to null in onDestroy. The field starts with the default
     * capacity, and onCreate attaches the status listener to it.
     */
    private AudioCacheMap                     cacheMap      = new AudioCacheMap(defaultCacheSize(),cacheListener);
    /**
     * Optional second listener. When set, it is told of each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private CacheSource.StatusListener        listener;

    /**
     * Installed on every map made current. Each item status change stamps lastChangeTime, which
     * makes hasPendingChanges true until the next confirmed save. The change is also announced as
     * STATUS_CHANGE, carrying the state's enum name and the item key.
     */
    private CacheSource.StatusListener statusListener = (f,s) ->
    {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.STATUS",s.name());
        intent.putExtra("com.solneria.paraninewsongs.extra.FILE",f);
        broadcastManager.sendBroadcast(intent);
        if (listener != null)
            listener.onStatusChanged(f,s);
    };

    /**
     * Default size of AudioCacheMap, measured in number of items the cache map can store.
     */
    static int defaultCacheSize()    { return 1024; }

    /**
     * Binding hands out a ServiceBinder wrapping this instance, so bound clients call the public
     * methods directly instead of sending start intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called when service is first created.
     */
    @Override
    public void onCreate()
    {
        IntentFilter filter;

        super.onCreate();

        // Both managers are fetched before any receiver is registered or any broadcast is sent,
        // since every broadcast helper below goes through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id has to match the one getNotificationBuilder passes to its builder. On
            // Android 8 and later, a notification posted to a channel that was never created is
            // not shown.
            String channelId  = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance, with lights, vibration, badge and lock-screen display all off, keeps
            // the ongoing progress notification quiet while downloads run.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initialiser normally supplies a map, so a new one is built only when it is
        // missing or is the shared AudioCacheMap.EMPTY instance. Either way, the status listener
        // is attached so changes are timestamped and broadcast.
        if (cacheMap == null  ||  cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(),cacheListener);
        cacheMap.statusListener = statusListener;
        // Listens for every FileDownloader outcome. An intent matches a filter only if each of its
        // categories is listed there, so the DEFAULT category is added to match broadcasts that
        // carry it, as this service's own broadcasts do.
        if (downloaderReceiver == null)
        {
            filter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,filter);
        }
        if (saverReceiver == null)
        {
            filter = new IntentFilter("com.solneria.paraninewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solneria.paraninewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver,filter);
                // No save is in flight at start. Saver broadcasts can only match after startSaver
                // has recorded a name.
                pendingSaveName = "";
            }
        }
        // Loader outcomes cover both normal loads and merge-and-delete loads. The receiver tells
        // the two apart by the MERGE_AND_DELETE extra rather than by action.
        if (loaderReceiver == null)
        {
            filter = new IntentFilter("com.solneria.paraninewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solneria.paraninewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solneria.paraninewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // AudioCacheUpdater results arrive here with the link in KEY and the file path in PATH.
        if (updaterReceiver == null)
        {
            filter = new IntentFilter("com.solneria.paraninewsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solneria.paraninewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solneria.paraninewsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver,filter);
        }
    }

    /**
     * Called when service is stopped.
     */
    @Override
    public void onDestroy()
    {
        // Unregister all receivers.
        if (downloaderReceiver != null)
        {
            // Receivers are unregistered before the final save, so no helper broadcast reaches
            // this instance while it is torn down. Clearing the in-flight names at the same time
            // means no earlier save or load blocks the final save.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts only if a change is newer than the last confirmed save. Its SAVED
        // broadcast can no longer be received here, because the saver receiver is already gone.
        saveCurrentCache();
        if (cacheMap != null)
        {
            // A map can outlive the service in the static registry. Detaching the listeners stops
            // it from calling back into the destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches start requests by action. START does nothing beyond getting the service running.
     * START_NOT_STICKY tells the system not to recreate the service with a null intent after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (!action.equals("com.solneria.paraninewsongs.AudioCache.action.START"))
        {
            if (action.equals("com.solneria.paraninewsongs.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                // Example: a SAVE_CACHE without FILENAME while a.cache is current saves to
                // a.cache. If both names are empty, startSaver later drops the empty name.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                // With ONLY_IF_CHANGED set, the save starts only when a change is newer than the
                // last confirmed save. Without the extra, the save always goes to startSaver,
                // which still refuses a name already being saved.
                if (!intent.getBooleanExtra("com.solneria.paraninewsongs.extra.ONLY_IF_CHANGED",false)  ||  hasPendingChanges())
                    startSave(filename);
            }
            else
            if (action.equals("com.solneria.paraninewsongs.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if ((filename == null  ||  filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                // startLoader ignores an empty name and a name that is already loading, so
                // repeated LOAD_CACHE intents start at most one loader per file.
                startLoader(filename);
            }
            else
            if (action.equals("com.solneria.paraninewsongs.AudioCache.action.SET_ITEM"))
                ;
            else
            if (action.equals("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD"))
                startDownload(intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI"),
                              intent.getBooleanExtra("com.solneria.paraninewsongs.extra.OVERWRITE",false),
                              intent.getBooleanExtra("com.solneria.paraninewsongs.extra.AUTOPLAY",false),
                              (PendingIntent)intent.getParcelableExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT"));
            else
            if (action.equals("com.solneria.paraninewsongs.AudioCache.action.DELETE"))
                deleteFile(intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Saves the current cache if it changed, either directly through the given service or, if there is
     * no service, by starting the service with a save request.
     * @param context Context used to start the service.
     * @param service Running service or null.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service)
    {
        // A running instance checks pending changes itself. Otherwise a start intent with
        // ONLY_IF_CHANGED asks the instance that receives it to make the same check. If that start
        // creates a new instance, both stamps are zero and nothing is saved.
        if (service != null)
            service.saveCurrentCache();
        else
        {
            Intent saveCache = new Intent("com.solneria.paraninewsongs.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveCache.putExtra("com.solneria.paraninewsongs.extra.ONLY_IF_CHANGED",true);
            context.startService(saveCache);
        }
    }

    /**
     * Registers the AudioCacheMap table associated with given filename, or removes the registration if
     * map is null.
     * @param filename Filename to associate with table. If length &lt;= 0 no action.
     * @param map AudioCacheMap instance to associate with filename.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        // Null or empty names are ignored, so the registry never gets an empty key. Registering a
        // name again replaces the earlier map, and passing a null map removes the name.
        if (filename != null  &&  filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(filename,map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Stores in the shared preferences that the given audio cache file is not to be loaded for merging again.
     * @param context Context to use.
     * @param filename Filename to mark as not found.
     */
    private static void markNotFound(Context context, String filename)
    {
        // The flag is stored as notfound_ followed by the filename in the AudioCacheService
        // preferences file, and mergeAndDeleteCache reads the same key. apply makes the value
        // visible in memory at once and writes it to disk asynchronously.
        if (filename != null  &&  filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_"+filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reports a cancelled load or save. Here FILENAME names a cache file, not a download link.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the audio cache saver service to save cache map as file.
     * @param filename Filename of file to save to.
     * @param map Map to save to file.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        // The saver receives only the filename, so the map is registered under that name before
        // the saver starts. Example: two saves of a.cache in a row start one saver, but a save of
        // b.cache still starts while a.cache is in flight, and only b.cache is then tracked.
        if (filename != null  &&  filename.length() > 0  &&  map != null  &&  !filename.equals(pendingSaveName))
        {
            Intent intent = new Intent(this,AudioCacheSaver.class);
            registerCacheMap(filename,map);
            intent.putExtra("com.solneria.paraninewsongs.extra.FILENAME",filename);
            pendingSaveName = filename;
            // ContextCompat starts the saver as a foreground service on Android 8 and later, and
            // with a plain start on earlier versions.
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * Makes the cache map registered for filename the current one, optionally merging the previous map into it.
     * If no map is registered, a new one is created and loading of the file is started.
     */
    private void switchToFile(String filename, boolean merge)
    {
        // Example: switching to b.cache with nothing registered makes a new empty map current at
        // once and starts loading b.cache. If b.cache is already registered and merge is true, the
        // old current entries are merged into b's map, which then becomes current with this
        // service's listeners.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(),cacheListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename,cacheMap);
            startLoader(filename);
        }
        else
        {
            map.deleteListener = cacheListener;
            map.statusListener = statusListener;
            if (merge  &&   cacheMap != null  &&  map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        // currentFilename changes even while a load is still running. This is what lets the loader
        // receiver recognise the LOADED broadcast as belonging to the current file.
        currentFilename = filename;
    }
    /**
     * Returns the registered cache map of the given filename.
     * @param filename Filename whose audio cache is being requested.
     * @return Audio cache mapped with given filename. If no cache for filename found, then null.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for a null or empty name, and also before anything has been registered.
        AudioCacheMap result = null;
        if (filename != null  &&  filename.length() > 0  &&  cacheMaps != null)
            result = cacheMaps.get(filename);
        return result;
    }

    /**
     * Saves the current cache map if it changed since the last save.
     */
    private void saveCurrentCache()
    {
        // Saves under currentFilename. If no file is current, startSaver drops the empty name and
        // the changes stay pending.
        if (hasPendingChanges())
        {
            startSaver(currentFilename,cacheMap);
        }
    }

    /**
     * Broadcasts that the file of the given URI is already in the cache.
     * @param fromuri Download URI address.
     * @param toPath Local path of the cached file.
     */
    private void broadcastAlreadyInCache(String fromuri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",fromuri);
        intent.putExtra("com.solneria.paraninewsongs.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Indicates the save timestamp is older than last change.
     * @return True means there are changes from the last save.
     */
    private boolean hasPendingChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * One builder is reused for every update, so later progress posts only change the text and the
     * bar. setOnlyAlertOnce keeps repeated updates from alerting again, and setOngoing keeps the
     * user from swiping the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Saves the current cache map to the given file.
     */
    private void startSave(String filename)
    {
        startSaver(filename,cacheMap);
    }

    /**
     * Starts loading the cache map saved in the given file, unless that file is already being loaded.
     * @param filename Filename to load.
     */
    final void startLoader(String filename)
    {
        // A second request for the name already loading is dropped until a loader broadcast clears
        // loadingFilename. Starting the name that was queued also clears the queue, so the saver
        // receiver does not start it a second time.
        if (filename != null  &&  filename.length() > 0  &&  !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.FILENAME",filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.solneria.paraninewsongs.extra.FILE",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures that report only the fact of
     * failure.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The link travels in FROM_URI and the path in TO_PATH, the same layout the DOWNLOADED and
     * ALREADY_IN_CACHE broadcasts use.
     */
    final void broadcastDeleted(String filename, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",filename);
        intent.putExtra("com.solneria.paraninewsongs.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",fromUri);
        intent.putExtra("com.solneria.paraninewsongs.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts loading the cache saved in the given file so that it is merged into the current cache and
     * then deleted. Files marked as not found and the current file are skipped.
     * @param filename Filename whose saved cache should be merged and then deleted.
     */
    public final void mergeAndDeleteCache(String filename)
    {
        if (filename.length() > 0  &&  filename.length() > 0)
        {
            boolean doMerge = true;
            // Skip files that were marked as not found before.
            if (filename.length() > 0)
            {
                // A file is flagged as not found either when its loader reported it missing or
                // after it was merged once. A flagged file is never loaded for merging again.
                SharedPreferences preferences = getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
                if (preferences != null)
                    doMerge = !preferences.getBoolean("notfound_"+filename,false);
            }
            // The current file is never merged into itself. The MERGE_AND_DELETE extra sends the
            // LOADED result down the merge branch of the loader receiver. loadingFilename is not
            // set here, so a merge load can run alongside a normal load.
            if (doMerge  &&  !filename.equals(currentFilename))
            {
                Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra("com.solneria.paraninewsongs.extra.FILENAME",filename);
                intent.putExtra("com.solneria.paraninewsongs.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }

    /**
     * Sets the given filename as current filename. If there is a current filename, the current cache map
     * is saved under it first. If there is none, the current cache map is merged into the one of the
     * given filename.
     * @param filename Filename without preceding path.
     */
    public final void setCurrentFile(String filename)
    {
        // filename must not be null. Example: with a.cache current, setCurrentFile(b.cache)
        // registers a's map, starts saving it, then switches without merging. With no current
        // file, the unsaved map is merged into b's map instead.
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                    // If no change, then no need to save and no need to load.
                    return;
                else
                {
                    if (currentFilename != null  &&  currentFilename.length() > 0)
                    {
                        // Save the cache map of the current file before switching.
                        registerCacheMap(currentFilename,cacheMap);
                        startSave(currentFilename);
                    }
                    else
                    {
                        // There is no current file being used, so merge any current cache with given filename.
                        switchToFile(filename,true);
                        return;
                    }
                }
            }
            // Reached after the save of the old file was started, or when there is no current map
            // at all, as after onDestroy.
            switchToFile(filename,false);
        }
    }

    /**
     * Returns NONE when there is no current map, otherwise the map's status for the link.
     */
    @Override
    public final CacheItem.CacheState getItemStatus(String filename)
    {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cacheMap != null)
            result = cacheMap.getStatus(filename);
        return result;
    }

    /**
     * @param link Link whose value is requested.
     * @return Value of the cache map for the given link. If there is no cache map returns -1.
     */
    @Override
    public final int getCachedSize(String link)
    {
        int result = -1;
        if (cacheMap != null)
            result = cacheMap.getCachedSize(link);
        return result;
    }

    /**
     * Checks if the given file is currently being downloaded.
     * @param fromUri Link of file being downloaded.
     * @return True if file is pending download. False otherwise.
     */
    final boolean isPending(String fromUri)
    {
        // Null-safe because pendingDownloads is null whenever no download is tracked.
        return pendingDownloads != null  &&  fromUri != null  &&  pendingDownloads.contains(fromUri);
    }

    private void trackPending(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Each call raises the counter by one and puts the same notification id in the foreground
     * again, so concurrent downloads share one notification. Every started download has to lower
     * the counter once before stopForeground runs.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Never overwrites and passes no autoplay intent.
     */
    public final boolean downloadFile(String filename, boolean autoplay)
    {
        return startDownload(filename,false,autoplay,null);
    }

    /**
     * Returns true when the link is already downloading, its file is already cached on disk, or
     * the download was started. Returns false for a missing map, an empty link or unavailable
     * storage. The foreground notification is started with the download.
     */
    public final boolean startDownload(String filename,
                                 boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A link already in flight reports success without starting a second download.
        if (isPending(filename))
            return true;
        if (cacheMap != null  &&  filename != null  &&  filename.length() > 0)
        {
            // If not overwriting and the file is already cached, there is no need to download.
            if (!overwrite  &&  cacheMap.isCached(filename))
            {
                // The cached flag alone is not enough: the file also has to exist on disk. A
                // flagged link whose file is gone falls through and is downloaded again.
                String toPath = cacheMap.getPath(filename);
                File file = new File(toPath);
                if (file.exists())
                {
                    cacheMap.setStatus(filename,CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(filename,toPath);
                    return true;
                }
            }

            // Without available external storage, nothing is queued and false is returned.
            if (StorageUtils.isExternalStorageAvailable())
            {
                // The item is marked QUEUED and given its path before the downloader starts, so
                // status and path queries made in the meantime already see it.
                cacheMap.setStatus(filename,CacheItem.CacheState.QUEUED);
                // Make sure download directory exists.
                File downloadPath = new File(cacheMap.getDirectory());
                downloadPath.mkdirs();
                String toPath = cacheMap.makePath(filename);
                cacheMap.setPath(filename,toPath);
                Intent intent = new Intent(this,FileDownloader.class);
                intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",filename);
                intent.putExtra("com.solneria.paraninewsongs.extra.TO_PATH",cacheMap.getPath(filename));
                intent.putExtra("com.solneria.paraninewsongs.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY",autoplay);
                // Records which cache file the download was started for. The downloader receiver
                // compares this extra with currentFilename to decide whether the result updates
                // the current map or goes to AudioCacheUpdater.
                intent.putExtra("com.solneria.paraninewsongs.extra.AUDIO_CACHE_FILENAME",currentFilename);
                intent.putExtra("com.solneria.paraninewsongs.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT",autoplayIntent);
                intent.putExtra("com.solneria.paraninewsongs.extra.OVERWRITE",overwrite);
                // List unacceptable mime types.
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.solneria.paraninewsongs.extra.UNACCEPTABLE_MIME_TYPES",unacceptables);
                // The foreground count rises by one for this download before the downloader
                // starts. The link is then tracked so isPending reports it until an outcome
                // arrives.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                trackPending(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. Status and counters change later,
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String link)
    {
        if (cacheMap != null  &&  link != null  &&  link.length() > 0)
        {
            CacheItem.CacheState status = cacheMap.getStatus(link);
            if (status == CacheItem.CacheState.QUEUED  ||  status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent fileDownloader = new Intent("com.solneria.paraninewsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                fileDownloader.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",link);
                fileDownloader.putExtra("com.solneria.paraninewsongs.extra.TIMESTAMP",System.currentTimeMillis());
                fileDownloader.putExtra("com.solneria.paraninewsongs.extra.AUDIO_CACHE_FILENAME",currentFilename);
                startService(fileDownloader);
            }
        }
    }

    /**
     * If the item of filename is cached, its file is deleted in the background and the item is marked
     * as no longer cached.
     * @param filename Filename to delete.
     * @return True if the item was cached.
     */
    public final boolean deleteFile(final String filename)
    {
        // Returns true whenever storage was available and the item was flagged cached, even though
        // the deletion finishes later and may fail. Its outcome arrives as DELETED or ERROR.
        if (cacheMap != null  &&  filename != null  &&  filename.length() > 0  &&  StorageUtils.isExternalStorageAvailable())
        {
            if (cacheMap.isCached(filename))
            {
                final String path = cacheMap.getPath(filename);
                // If there is a file to be deleted, delete it.
                if (path != null  &&  path.length() > 0)
                {
                    File file = new File(path);
                    // An existing file is deleted by a background FileDeleteTask. The map entry is
                    // cleared only after that deletion succeeds.
                    if (file.exists())
                    {
                        (new FileDeleteTask(success ->
                        {
                            if (success)
                            {
                                cacheMap.setCached(filename,false);
                                cacheMap.setStatus(filename,CacheItem.CacheState.READY);
                                broadcastDeleted(filename,path);
                            }
                            else
                                broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,path));
                        })).execute(path);
                    }
                    else
                    {
                        // A missing file only needs its map entry cleared, and no DELETED
                        // broadcast is sent in this case.
                        cacheMap.setCached(filename, false);
                        cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory()
    {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getDirectory();
        return result;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getCacheItem(String link)
    {
        if (cacheMap != null)
            return cacheMap.getItem(link);
        return CacheItem.empty();
    }

    /**
     * Reports whether the map has any entry for the link, which differs from the cached flag that
     * hasCacheEntry checks.
     */
    public final boolean isItemCached(String link)
    {
        boolean pinned = false;
        if (cacheMap != null)
            pinned = cacheMap.contains(link);
        return pinned;
    }

    /**
     * Checks if the given link is marked as cached.
     * @param link Link to test.
     * @return True if the link is marked as cached. False if not.
     */
    public final boolean hasCacheEntry(String link)
    {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isCached(link);
        return result;
    }

    /**
     * Returns an empty string when there is no current map. getCacheKey below does the same.
     */
    public final String getFilePath(String link)
    {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getPath(link);
        return result;
    }

    public final String getCacheKey(String pathOrLink)
    {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getKey(pathOrLink);
        return result;
    }

    /**
     * Sets the cached flag of the item with the given link.
     * @param link Link of the item.
     */
    public final void setItemPinned(String link, boolean pinned)
    {
        if (cacheMap != null)
            cacheMap.setCached(link, pinned);
    }

    /**
     * Updates status for cache item with given filename.
     * @param filename Filename of item to look for.
     * @param status New status for cache item.
     */
    public final void setItemStatus(String filename, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(filename,status);
    }

    public final void setItemProgress(String link, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(link,progress);
    }

    public final void setItemProgressStatus(String link, int progress, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setProgressStatus(link,progress,status);
    }

    /**
     * Handles loader outcomes in two modes chosen by the MERGE_AND_DELETE extra. A normal load
     * concerns loadingFilename and the current file. A merge load folds another saved cache into
     * the current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null  &&  filename.length() > 0)
                {
                    // Merge mode: the map loaded for the other file takes in the current entries,
                    // becomes current, and is registered under the current filename. From then on
                    // the current name points at the combined map.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.solneria.paraninewsongs.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete)
                    {
                        if (filename != null  &&  filename.length() > 0)
                        {
                            if (!filename.equals(currentFilename))
                            {
                                AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
                                if (newCache != null)
                                {
                                    // Merge current cache map into the loaded cache map and use it as current.
                                    if (newCache != null)
                                    {
                                        newCache.deleteListener = cacheListener;
                                        newCache.statusListener = statusListener;
                                        if  (newCache != cacheMap  &&  cacheMap != null)
                                            newCache.merge(cacheMap);
                                        cacheMap = newCache;
                                        // Make sure current cache map is registered.
                                        registerCacheMap(currentFilename,cacheMap);
                                    }
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory. The file is deleted in the background with
                                    // the result ignored, then flagged so mergeAndDeleteCache
                                    // never loads it again.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    // Delete the merged file.
                                    if (file.exists())
                                        (new FileDeleteTask((wasDeleted) -> {})).execute(path);
                                    markNotFound(AudioCacheService.this,filename);
                                    // De-register audio cache map under filename.
                                    if (filename != null  &&  filename.length() > 0  &&  cacheMaps != null)
                                        cacheMaps.remove(filename);
                                    // The merge counts as a change, so the next saveCurrentCache
                                    // writes the combined map to the current file.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    }
                    else
                        if (filename.equals(currentFilename))
                        {
                            // switchToFile finds the map registered under this name and, if it
                            // differs from the current map, merges the current entries into it
                            // before making it current.
                            switchToFile(filename,true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFilename lets a later request for the same file
                            // start a new load.
                            loadingFilename = "";
                        }
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only the tracked load is reported. Merge loads never set loadingFilename, so
                // their cancellations pass silently.
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null  &&  filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // A file to be merged that doesn't exist is marked so that it isn't loaded again.
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                // A missing merge file is flagged so mergeAndDeleteCache never asks for it again.
                // A missing tracked file becomes a bare ERROR broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.solneria.paraninewsongs.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this,filename);
                else
                    if (filename != null  &&  filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
            }
            else if ("com.solneria.paraninewsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors of merge loads are silent. An error of the tracked load is broadcast
                // without a filename and frees loadingFilename.
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solneria.paraninewsongs.extra.MERGE_AND_DELETE",false);
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            }
        }
    }

    /**
     * Each of the three outcomes ends the save in flight and then starts any load queued behind
     * it. Only SAVED moves lastSaveTime, so after a cancelled or failed save the changes stay
     * pending and the next saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null  &&  filename.equals(pendingSaveName))
                {
                    // Example: a change stamped at 1000 ms followed by a SAVED received at 1500 ms
                    // makes hasPendingChanges false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.solneria.paraninewsongs.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(saved);
                    pendingSaveName = "";
                    // Start the queued load after the cache saver finishes saving.
                    if (queuedFilename != null  &&  queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null  &&  filename.equals(pendingSaveName))
                {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    // Start the queued load.
                    if (queuedFilename != null  &&  queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                if (filename != null  &&  filename.equals(pendingSaveName))
                {
                    broadcastError();
                    pendingSaveName = "";
                    // Start the queued load.
                    if (queuedFilename != null  &&  queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which the downloader receiver starts for downloads
     * belonging to another cache file. The link arrives as KEY and the path as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.solneria.paraninewsongs.extra.KEY");
                if (key != null  &&  key.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.solneria.paraninewsongs.extra.PATH");
                    // The updater intent carried over the downloader's extras, so autoplay for
                    // another file's download fires here. A PendingIntent that was cancelled is
                    // ignored.
                    if (intent.getBooleanExtra("com.solneria.paraninewsongs.extra.AUTOPLAY",false))
                    {
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                ;
                            }
                    }
                    // Only a link this instance tracked lowers the counter, but the DOWNLOADED
                    // broadcast goes out either way.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            // No more active downloads: save the cache and remove the foreground notification.
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, toPath);
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancel and error outcomes from the updater send no broadcast of their own. They
                // only release the tracked link and its count.
                String key = intent.getStringExtra("com.solneria.paraninewsongs.extra.KEY");
                if (key != null  &&  key.length() > 0  &&  isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        // No more active downloads: save the cache and remove the foreground notification.
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.solneria.paraninewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.solneria.paraninewsongs.extra.KEY");
                if (key != null  &&  key.length() > 0  &&  isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        // No more active downloads: save the cache and remove the foreground notification.
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Routes each FileDownloader broadcast by the AUDIO_CACHE_FILENAME it carries. Downloads
     * started for the current file, or for links already in the current map, update the current
     * map and the counters. Finished downloads that belong to another file are handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFilename a.cache, a broadcast tagged a.cache sets this true.
            // One tagged b.cache, or one without the extra, sets it false.
            boolean isCurrentFilename = filename != null  &&  filename.equals(currentFilename);
            if ("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                // Downloads are tracked when they belong to the current file or the link is in the current cache.
                if (fromUri != null  &&  fromUri.length() > 0
                        &&  (isCurrentFilename
                              ||  cacheMap.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.solneria.paraninewsongs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding to a set leaves one entry if startDownload already tracked the link,
                    // and it makes isPending true for downloads this instance did not start.
                    trackPending(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.solneria.paraninewsongs.extra.FROM_URI",fromUri);
                    downloading.putExtra("com.solneria.paraninewsongs.extra.TO_PATH",toPath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            // This is a separate if rather than part of the else chain, but the action tests
            // exclude each other, so at most one branch runs.
            if ("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length() > 0)
                {
                    // If update for items in current cache, then mark item as downloaded. Otherwise send update task
                    // to update an alternate cache.
                    if (isCurrentFilename  ||  cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.solneria.paraninewsongs.extra.TO_PATH");
                        cacheMap.setCached(fromUri,true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.solneria.paraninewsongs.extra.AUTOPLAY",false))
                        {
                            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    ;
                                }
                        }
                        // Captured before the link leaves the set, since isPending would be false
                        // afterwards. A download for the current file counts as pending even when
                        // it was never tracked.
                        boolean wasPending = isCurrentFilename  ||  isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                // No more active downloads: save the cache and remove the foreground notification.
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs after the branch above updated the current map, so a download for
                    // another file whose link is in the current map is recorded in both caches.
                    if (!isCurrentFilename)
                    {
                        String toPath = intent.getStringExtra("com.solneria.paraninewsongs.extra.TO_PATH");
                        // The handover needs the cache filename, the link and the path all
                        // non-empty. Otherwise another file's download is dropped here.
                        if (filename != null  &&  filename.length() > 0  &&  fromUri != null  &&  fromUri.length() > 0  &&  toPath != null  &&  toPath.length() > 0)
                        {
                            // Let the updater store the download in the cache of the other file.
                            Intent updaterIntent = new Intent("com.solneria.paraninewsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then adds the cache filename, the link as KEY and
                            // the path as PATH.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.solneria.paraninewsongs.extra.AUDIO_CACHE_FILENAME",filename);
                            updaterIntent.putExtra("com.solneria.paraninewsongs.extra.KEY",fromUri);
                            updaterIntent.putExtra("com.solneria.paraninewsongs.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            }
            else
                if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                    // Downloads are tracked when they belong to the current file or the link is in the current cache.
                    if (fromUri != null  &&  fromUri.length() > 0
                        &&  (isCurrentFilename
                             ||  cacheMap.contains(fromUri)))
                    {
                        // Show download progress in the notification.
                        long progress = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES",0);
                        long total = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES",0);
                        String toPath = intent.getStringExtra("com.solneria.paraninewsongs.extra.TO_PATH");
                        String filenameOnly = "";
                        if (toPath != null)
                        {
                            // Shows only the last path segment. Example: /data/cache/song.mp3
                            // becomes song.mp3, and a path with neither slash nor backslash is
                            // used whole.
                            int divide = toPath.lastIndexOf('/');
                            if (divide < 0)
                                divide = toPath.lastIndexOf('\\');
                            filenameOnly = divide < 0?toPath:toPath.substring(divide+1);
                        }
                        // The notification is posted again under the foreground id, so it updates
                        // in place. When TOTAL_BYTES is absent, both values are zero, and a zero
                        // maximum with determinate progress shows no bar.
                        Notification notification = getNotificationBuilder()
                                                    .setContentText(filenameOnly)
                                                    .setProgress((int)total,(int)progress,false)
                                                    .build();
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                }
            else
                if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                    if (fromUri != null  &&  fromUri.length() > 0  &&  (isCurrentFilename  ||  cacheMap.contains(fromUri)))
                    {
                        // The status changes for both current-file and current-map links. The
                        // counter only drops when the download belonged to the current file or was
                        // tracked.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFilename  ||  isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                // No more active downloads: save the cache and remove the foreground notification.
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            else
                if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                    if (fromUri != null  &&  fromUri.length() > 0  &&  (isCurrentFilename  ||  cacheMap.contains(fromUri)))
                    {
                        // A non-empty downloader message is passed on as is, without a FILE extra.
                        // Otherwise a bare error is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                        if (message != null  &&  message.length() > 0)
                        {
                            Intent error = new Intent();
                            error.setAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE",message);
                            broadcastManager.sendBroadcast(error);
                        }
                        else
                            broadcastError();
                        if (isCurrentFilename  ||  isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                // No more active downloads: save the cache and remove the foreground notification.
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
        }
    }
}
