package com.solneria.paraninewsongs;

final class Podcast30725$15 implements Downloader.DownloadListener
{
	
	Podcast30725$15(Podcast30725 this$0, AudioItem audioitem)
	{

				outer = this$0;
				item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Podcast30725.access$2700(outer, item, downloadresult);
    }

    @Override
    public final void onDownloadMessage(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.downloadErrorMessage = s;
        }
    }

    final Podcast30725 outer;
    final AudioItem item;
}
