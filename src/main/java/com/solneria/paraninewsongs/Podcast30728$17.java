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
		Podcast30728.access$4700(this.podcast);
		Podcast30728.access$4900(this.podcast);
		
		// set the file path from the AudioItem
		this.podcast.trackFilePath = this.item.filePath;
		// Without track info, every ID3 text field is cleared; only the genre comes from the item.
		this.podcast.id3Artist = "";
		this.podcast.id3Album = "";
		this.podcast.id3Title = "";
		this.podcast.id3Comment = "";
		this.podcast.id3Genre = this.item.genre;
		
		Podcast30728.access$4500(this.podcast);
		this.podcast.trackInfoReady = true;
		
		this.podcast.showDialog(2);
	}
}
