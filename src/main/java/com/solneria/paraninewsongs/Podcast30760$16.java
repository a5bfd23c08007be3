package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30760$16 implements StreamInfoTask.Listener
{
	final Podcast30760 this$0;
	final AudioItem val$item;

	Podcast30760$16(Podcast30760 podcast, AudioItem item)
	{
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onFileInfoLoaded(DownloadResult trackInfo)
	{
		// All trackInfo fields are filled before showDialog(2) so the dialog shows them. A null
		// trackInfo leaves artist, album and year blank, and the shoutcast field is always
		// cleared.
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.trackTitle = this.val$item.title;
		if (trackInfo != null)
		{
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoReady = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}

	@Override
	public final void onFileInfoLoadError(IOException e)
	{
		new Podcast30760$17(this.this$0, this.val$item).run();
	}
}
