package com.solneria.paraninewsongs;

final class Podcast30760$15 implements Downloader.DownloadListener
{
	final Podcast30760 this$0;
	final AudioItem val$item;

	Podcast30760$15(Podcast30760 podcast, AudioItem item)
	{
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		Podcast30760.access$2700(this.this$0, this.val$item, result);
	}

	@Override
	public final void onDownloadError(String text, int code)
	{
		// Only error codes -3 and -1 keep the text in lastBadHtml; every other error is dropped.
		if ((code == -3) || (code == -1))
		{
			this.this$0.lastBadHtml = text;
			return;
		}
	}
}
