package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30747$16 implements StreamInfoTask.Listener {
	final Podcast30747 this$0;
	final AudioItem val$audioItem;

	Podcast30747$16(final Podcast30747 this$0, final AudioItem audioItem) {
		super();
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	/**
	 * Fills the track fields from info, with blank artist, album and genre when info is null. The
	 * comment is always cleared.
	 */
	@Override
	public final void onFileInfoLoaded(final DownloadResult info) {
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.trackTitle = this.val$audioItem.title;				
		
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackGenre = info.genre;
		}
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";		
		}
			
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$audioItem.uri;							
		// Runs after all fields are set and before trackInfoReady turns true.
		this.this$0.trackInfoScrollY = 0;
		
		this.this$0.trackInfoReady = true;
		this.this$0.pendingItem = null;
		// The pending item is cleared before dialog 2 opens.
		this.this$0.showDialog(2);	
	}

	@Override
	public final void onFileInfoLoadError(final IOException e) {
		new Podcast30747$17(this.this$0, this.val$audioItem).run();
	}
}
