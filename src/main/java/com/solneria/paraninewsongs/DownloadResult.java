package com.solneria.paraninewsongs;

/**
 * Track info found by a lookup: the Shoutcast listener figures of a live stream, or just the
 * song title and tags read from a file's metadata.
 */
public class DownloadResult {

    // Compared by reference: callers treat exactly this instance as "no result".
    private static final DownloadResult EMPTY = new DownloadResult();

    public int status; // non-zero = the stream is online
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";
    // Tags of a file or asset; null when it has none.
    public String artist;
    public String album;
    public String genre;
    public String year;

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
