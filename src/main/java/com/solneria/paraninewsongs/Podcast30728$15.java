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
		
		Podcast30728.access$2700(this.podcast, this.item, result);
	}
	
	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 store the message; other error codes are ignored.
		if(code == -3 ||
				code == -1)
			this.podcast.errorMessage = error;
	}
}
