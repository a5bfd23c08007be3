package com.solneria.paraninewsongs;

final class Podcast30758$15 implements Downloader.DownloadListener
{

	final Podcast30758 this$0;
    final AudioItem val$item;

    Podcast30758$15(Podcast30758 podcast30758, AudioItem audioitem)
    {
        this$0 = podcast30758;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the response text in lastBadHtml. Other codes leave the
        // previous value in place.
        if(i == -3 || i == -1)
        {
            this$0.downloadMessage = s;
        }
        // The lookup failed: no result comes after this.
        this$0.showTrackInfo(val$item, null);
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(val$item, downloadresult);
    }
}
