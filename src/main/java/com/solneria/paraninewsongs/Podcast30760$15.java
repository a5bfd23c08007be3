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
	public final void onResult(DownloadResult result)
	{
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onStatus(String text, int code)
	{
		// Only error codes -3 and -1 keep the text in downloadMessage; every other error is dropped.
		if ((code == -3) || (code == -1))
		{
			this.this$0.downloadMessage = text;
		}
		// The lookup failed: no result comes after this.
		this.this$0.showTrackInfo(this.val$item, null);
	}
}
