package com.solneria.paraninewsongs;

/**
 * Read access to the cache state of links, used by lists that show a state per episode.
 */
public interface CacheSource
{
    /**
     * @return State of the link, NONE if it has no entry.
     */
    CacheItem.CacheState getItemStatus(String link);

    /**
     * @return Saved playback position of the link in ms, -1 if unknown.
     */
    int getCachedSize(String link);

    interface StatusListener
    {
        void onStatusChanged(String link, CacheItem.CacheState state);
    }
}
