package com.solneria.paraninewsongs;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of a downloadable link, its local file and the saved
 * playback position.
 */
public class CacheItem
{
    /** Link the entry belongs to. */
    public String     key      = "";
    /** True while the downloaded file is to be kept. */
    public boolean    pinned;
    public CacheState state    = CacheState.NONE;
    /** Local path of the downloaded file, "" if none. */
    public String     fileName = "";
    /** Saved playback position in ms, -1 if unknown. */
    public int        progress = -1;

    /**
     * @return A new entry with no link, no file and state NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR, READY;

        /**
         * @return Label of this state from R.array.cache_state_labels, or the constant name if the
         * array is too short.
         */
        public String getLabel(Context context)
        {
            String[] labels = context.getResources().getStringArray(R.array.cache_state_labels);
            return ordinal() < labels.length ? labels[ordinal()] : name();
        }
    }
}
