/*
 * Download callback for one AudioItem: a result goes to Podcast30630.showTrackInfo together with
 * the owning Podcast30630 and the item, and an error with code -3 or -1 stores its message in
 * lastBadHtml; other codes are ignored.
 */
package com.solneria.paraninewsongs;

// Referenced classes of package com.solneria.paraninewsongs:
//            Downloader, AudioItem

final class Podcast30630$15
    implements Downloader.DownloadListener
{

     Podcast30630$15(Podcast30630 podcast, AudioItem audioitem)
    {
        super();
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Podcast30630.showTrackInfo(podcast, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast30630 podcast;
    final AudioItem item;
}
