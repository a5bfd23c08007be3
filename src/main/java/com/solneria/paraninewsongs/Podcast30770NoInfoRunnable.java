package com.solneria.paraninewsongs;

final class Podcast30770NoInfoRunnable implements Runnable {
	final Podcast30770 podcast;
	final AudioItem item;

	Podcast30770NoInfoRunnable(Podcast30770 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// No lookup result is used here. Unlike the listener path, the pending item is cleared
		// before the fields are set and before showingTrackInfo becomes true.
		podcast.removeDialog(3);

		// Show the selected track's own title and description only.
		podcast.currentTask = null;
		podcast.pendingAudioItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
