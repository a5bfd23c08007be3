/*
 * Download listener that hands each finished result, with its audio item, back to the podcast
 * screen.
 */
package com.solneria.paraninewsongs;

final class Podcast30723$15
	implements Downloader.DownloadListener
{
	final Podcast30723 podcast;
	final AudioItem item;
	
	Podcast30723$15(Podcast30723 podcast2, AudioItem audioitem)
	{
		this.podcast = podcast2;
		this.item = audioitem;
	}

	@Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Podcast30723.access$2700(podcast, item, downloadresult);
    }

	@Override
    public final void onResponse(String s, int i)
    {
        // Only codes -3 and -1 keep the response text in lastBadHtml; any other code is ignored.
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }
}
