package com.solneria.paraninewsongs;

final class Podcast30725$15 implements Downloader.DownloadListener
{
	
	Podcast30725$15(Podcast30725 this$0, AudioItem audioitem)
	{

				outer = this$0;
				item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.downloadMessage = s;
        }
        // The lookup failed: no result comes after this.
        outer.showTrackInfo(item, null);
    }

    final Podcast30725 outer;
    final AudioItem item;
}
