package com.solneria.paraninewsongs;

final class Podcast30728$17 implements Runnable {
	
	Podcast30728$17(Podcast30728 podcast,final AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}
	
	final AudioItem item;
	final Podcast30728 podcast;
	
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.pendingTask = null;
		this.podcast.pendingItem = null;
		
		// set the description from the AudioItem's uri
		this.podcast.trackDescription = this.item.uri;
		// Without track info, every ID3 text field is cleared.
		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackTitle = "";
		this.podcast.trackComment = "";
		this.podcast.trackGenre = "";
		
		this.podcast.trackInfoScrollY = 0;
		this.podcast.trackInfoReady = true;
		
		this.podcast.showDialog(2);
	}
}
