package com.solneria.paraninewsongs;

/**
 * Gives the same details as a track-info callback with no info: only the title is filled in.
 */
final class AudioItemSetupRunnable implements Runnable {
	final Podcast30751 podcast;
	final AudioItem item;

	AudioItemSetupRunnable(Podcast30751 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackComment = "";
		podcast.trackDescription = "";
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoReady = true;
		podcast.showDialog(2);
	}
}
