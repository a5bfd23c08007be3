package com.solneria.paraninewsongs;

final class Podcast30760$17 implements Runnable
{
	final Podcast30760 this$0;
	final AudioItem val$item;

	Podcast30760$17(Podcast30760 podcast, AudioItem item)
	{
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		// Same path as a successful lookup but with no track info: only title and description come
		// from the item, and the rest stay blank.
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
