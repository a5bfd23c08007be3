package com.solneria.paraninewsongs;

final class Podcast30747$17 implements Runnable {
	final Podcast30747 this$0;
	final AudioItem val$audioItem;

	Podcast30747$17(final Podcast30747 this$0, final AudioItem audioItem) {
		super();
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		
		this.this$0.pendingItem = null;			
		
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$audioItem.uri;		
		this.this$0.trackInfoScrollY = 0;
		
		this.this$0.trackInfoReady = true;
		
		this.this$0.showDialog(2);
	}
}
