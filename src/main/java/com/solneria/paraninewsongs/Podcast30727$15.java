package com.solneria.paraninewsongs;

/**
 * Download listener bound to one item; results for that item are passed back to the outer podcast.
 */
final class Podcast30727$15
    implements Downloader.DownloadListener
{

    final Podcast30727 podcast;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep the message; other codes are ignored.
        if (code == -3 || code == -1)
        {
            podcast.downloadMessage = message;
        }
        podcast.showTrackInfo(item, null);
    }

    Podcast30727$15(Podcast30727 outer, AudioItem audioitem)
    {
        podcast = outer;
        item = audioitem;
    }
}
