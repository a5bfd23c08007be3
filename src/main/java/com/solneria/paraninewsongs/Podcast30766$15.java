/*
 * Download listener tied to one Podcast30766 and one AudioItem; a finished download is passed back
 * through access$2700 together with that item.
 */
package com.solneria.paraninewsongs;

final class Podcast30766$15
implements Downloader.DownloadListener
{

    Podcast30766$15(Podcast30766 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Podcast30766.access$2700(podcast, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only statuses -3 and -1 keep their text.
        if (i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast30766 podcast;
    final AudioItem item;

}
