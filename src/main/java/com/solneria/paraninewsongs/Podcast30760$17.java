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
		Podcast30760.access$4700(this.this$0);
		Podcast30760.access$4900(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Podcast30760.access$4500(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
