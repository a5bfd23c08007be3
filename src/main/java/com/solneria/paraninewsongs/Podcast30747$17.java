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
		this.this$0.isDownloading();
		
		this.this$0.getCoverImage();			
		
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackUrl = this.val$audioItem.url;		
		this.this$0.updateEntryFile();
		
		this.this$0.trackInfoReady = true;
		
		this.this$0.showDialog(2);
	}
}
