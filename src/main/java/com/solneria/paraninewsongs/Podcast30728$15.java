package com.solneria.paraninewsongs;

final class Podcast30728$15 implements Downloader.DownloadListener {
	
	Podcast30728$15(Podcast30728 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}
	final AudioItem item;
	final Podcast30728 podcast;
	
	@Override
	public final void onResult(DownloadResult result) {
		
		this.podcast.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onStatus(String error, int code) {
		// Only codes -3 and -1 store the message; other error codes are ignored.
		if(code == -3 ||
				code == -1)
			this.podcast.downloadMessage = error;
		this.podcast.showTrackInfo(this.item, null);
	}
}
