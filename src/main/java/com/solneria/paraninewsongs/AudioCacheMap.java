package com.solneria.paraninewsongs;

import android.os.Environment;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cache state of downloadable links, keyed by link. Entries are kept in the order they were last
 * given a state; beyond the capacity the oldest entries that are neither pinned nor downloading
 * are dropped and their files deleted. All access is synchronized on the map, and the listeners
 * are called outside the lock on the caller's thread (deletions on the main thread).
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onCacheDeleted(String link, String path, boolean success);
    }

    /**
     * Placeholder that holds nothing and ignores every change.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0,null);

    public volatile CacheSource.StatusListener statusListener;
    public volatile CacheDeleteListener        deleteListener;

    private final int                             capacity;
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>();

    /**
     * @param capacity Number of items kept before the oldest unpinned ones are dropped.
     * @param deleteListener Told about files deleted when items are dropped. May be null.
     */
    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * @return Folder on the external storage where downloads are saved.
     */
    public String getDirectory()
    {
        return downloadDirectory();
    }

    private static String downloadDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath() + "/paraninewsongs";
    }

    /**
     * Makes a path in the download folder for the file of the link, named after the last path
     * segment of the link. A name already used by another file or entry gets a number added; the
     * link's own current path is reused.
     */
    public String makePath(String link)
    {
        String name = safeName(link);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0,dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        synchronized (this)
        {
            CacheItem own = link != null ? items.get(link) : null;
            String ownPath = own != null ? own.fileName : "";
            String path = directory + "/" + name;
            for (int i = 1; isTaken(path,ownPath); i++)
                path = directory + "/" + base + "-" + i + extension;
            return path;
        }
    }

    public synchronized boolean contains(String link)
    {
        return link != null  &&  items.containsKey(link);
    }

    /**
     * @return Copy of the entry of the link, or an empty item if there is none.
     */
    public synchronized CacheItem getItem(String link)
    {
        CacheItem item = link != null ? items.get(link) : null;
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String link)
    {
        CacheItem item = link != null ? items.get(link) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state of the link, creating its entry if needed. The status listener is told when
     * the state changes or the entry is new.
     */
    public void setStatus(String link, CacheItem.CacheState state)
    {
        setProgressStatus(link,getCachedSize(link),state);
    }

    /**
     * @return True if the link's file is pinned (kept as cached).
     */
    public synchronized boolean isCached(String link)
    {
        CacheItem item = link != null ? items.get(link) : null;
        return item != null  &&  item.pinned;
    }

    /**
     * Sets the pinned flag of the link. A change is reported to the status listener with the
     * current state, so it counts as a change to save.
     */
    public void setCached(String link, boolean cached)
    {
        if (!isWritable(link))
            return;
        CacheItem.CacheState state;
        List<CacheItem> dropped = null;
        synchronized (this)
        {
            CacheItem item = items.get(link);
            if (item == null)
            {
                if (!cached)
                    return;
                item = newItem(link);
                item.pinned = true;
                items.put(link,item);
                dropped = trim();
            }
            else
            if (item.pinned == cached)
                return;
            item.pinned = cached;
            state = item.state;
        }
        deleteFiles(dropped);
        notifyStatus(link,state);
    }

    /**
     * @return Local path of the link's file, "" if none.
     */
    public synchronized String getPath(String link)
    {
        CacheItem item = link != null ? items.get(link) : null;
        return item != null  &&  item.fileName != null ? item.fileName : "";
    }

    public void setPath(String link, String path)
    {
        if (!isWritable(link))
            return;
        List<CacheItem> dropped;
        synchronized (this)
        {
            getOrAdd(link).fileName = path != null ? path : "";
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * @return The link whose file has the given path, or the argument itself if no entry has that
     * path.
     */
    public synchronized String getKey(String pathOrLink)
    {
        if (pathOrLink == null)
            return "";
        if (!items.containsKey(pathOrLink))
            for (CacheItem item : items.values())
                if (pathOrLink.equals(item.fileName))
                    return item.key;
        return pathOrLink;
    }

    /**
     * Stores the playback position of the link without telling the status listener.
     */
    public void setProgress(String link, int progress)
    {
        if (!isWritable(link))
            return;
        List<CacheItem> dropped;
        synchronized (this)
        {
            getOrAdd(link).progress = progress;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public void setProgressStatus(String link, int progress, CacheItem.CacheState state)
    {
        if (!isWritable(link)  ||  state == null)
            return;
        boolean changed;
        List<CacheItem> dropped;
        synchronized (this)
        {
            CacheItem item = items.remove(link);
            changed = item == null  ||  item.state != state  ||  item.progress != progress;
            if (item == null)
                item = newItem(link);
            item.state = state;
            item.progress = progress;
            items.put(link,item);
            dropped = trim();
        }
        deleteFiles(dropped);
        if (changed)
            notifyStatus(link,state);
    }

    /**
     * @return Saved playback position of the link in ms, -1 if unknown.
     */
    public synchronized int getCachedSize(String link)
    {
        CacheItem item = link != null ? items.get(link) : null;
        return item != null ? item.progress : -1;
    }

    /**
     * Copies in the entries of other that this map lacks. For a link in both maps the entry of
     * other replaces this one only if it is pinned or downloaded and this one is neither.
     */
    public void merge(AudioCacheMap other)
    {
        if (other == null  ||  other == this  ||  this == EMPTY)
            return;
        List<CacheItem> theirs = other.snapshot();
        List<CacheItem> dropped;
        synchronized (this)
        {
            for (CacheItem item : theirs)
            {
                CacheItem mine = items.get(item.key);
                if (mine == null  ||  (!isKept(mine)  &&  isKept(item)))
                    items.put(item.key,item);
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * @return Copies of all entries, oldest first. Used to save the map.
     */
    synchronized List<CacheItem> snapshot()
    {
        List<CacheItem> result = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values())
            result.add(copy(item));
        return result;
    }

    /**
     * Adds a loaded entry as the newest one, without telling the listeners or dropping entries.
     */
    synchronized void restore(CacheItem item)
    {
        if (this != EMPTY  &&  item != null  &&  item.key != null  &&  item.key.length() > 0)
            items.put(item.key,item);
    }

    private boolean isWritable(String link)
    {
        return this != EMPTY  &&  link != null  &&  link.length() > 0;
    }

    private static boolean isKept(CacheItem item)
    {
        return item.pinned  ||  item.state == CacheItem.CacheState.DOWNLOADED;
    }

    private static CacheItem newItem(String link)
    {
        CacheItem item = new CacheItem();
        item.key = link;
        return item;
    }

    private CacheItem getOrAdd(String link)
    {
        CacheItem item = items.get(link);
        if (item == null)
        {
            item = newItem(link);
            items.put(link,item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item)
    {
        CacheItem result = new CacheItem();
        result.key = item.key;
        result.pinned = item.pinned;
        result.state = item.state;
        result.fileName = item.fileName;
        result.progress = item.progress;
        return result;
    }

    /**
     * Drops the oldest entries beyond the capacity, skipping pinned ones and running downloads.
     * Called with the lock held.
     * @return The dropped entries.
     */
    private List<CacheItem> trim()
    {
        List<CacheItem> dropped = null;
        Iterator<CacheItem> iterator = items.values().iterator();
        while (items.size() > capacity  &&  iterator.hasNext())
        {
            CacheItem item = iterator.next();
            if (!item.pinned  &&  item.state != CacheItem.CacheState.QUEUED  &&  item.state != CacheItem.CacheState.DOWNLOADING)
            {
                iterator.remove();
                if (dropped == null)
                    dropped = new ArrayList<CacheItem>();
                dropped.add(item);
            }
        }
        return dropped;
    }

    private void deleteFiles(List<CacheItem> dropped)
    {
        if (dropped == null)
            return;
        for (CacheItem item : dropped)
        {
            final String link = item.key;
            final String path = item.fileName;
            if (path != null  &&  path.length() > 0  &&  new File(path).exists()  &&  !isInUse(path))
                new FileDeleteTask(success ->
                {
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onCacheDeleted(link,path,success);
                }).execute(path);
        }
    }

    private synchronized boolean isInUse(String path)
    {
        for (CacheItem item : items.values())
            if (path.equals(item.fileName))
                return true;
        return false;
    }

    private void notifyStatus(String link, CacheItem.CacheState state)
    {
        CacheSource.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(link,state);
    }

    private boolean isTaken(String path, String ownPath)
    {
        if (path.equals(ownPath))
            return false;
        if (new File(path).exists())
            return true;
        for (CacheItem item : items.values())
            if (path.equals(item.fileName))
                return true;
        return false;
    }

    /**
     * File name made from the last path segment of the link, keeping letters, digits, '.', '-'
     * and '_'.
     */
    private static String safeName(String link)
    {
        String segment = link != null ? link : "";
        int end = segment.length();
        int query = segment.indexOf('?');
        int fragment = segment.indexOf('#');
        if (query >= 0)
            end = query;
        if (fragment >= 0  &&  fragment < end)
            end = fragment;
        segment = segment.substring(segment.lastIndexOf('/',end - 1) + 1,end);
        try
        {
            segment = URLDecoder.decode(segment,"UTF-8");
        }
        catch (Exception e)
        {
            // A malformed escape keeps the raw segment.
        }
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < segment.length(); i++)
        {
            char c = segment.charAt(i);
            boolean plain = (c >= 'a'  &&  c <= 'z')  ||  (c >= 'A'  &&  c <= 'Z')  ||  (c >= '0'  &&  c <= '9')  ||  c == '.'  ||  c == '-'  ||  c == '_';
            // Leading dots would make a hidden file or "..".
            if (c == '.'  &&  name.length() == 0)
                continue;
            name.append(plain ? c : '_');
        }
        if (name.length() == 0)
            name.append("audio");
        if (name.length() > 100)
        {
            int dot = name.lastIndexOf(".");
            String extension = dot > 0  &&  name.length() - dot <= 10 ? name.substring(dot) : "";
            name.setLength(100 - extension.length());
            name.append(extension);
        }
        return name.toString();
    }
}
