package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30770InfoListener implements StreamInfoTask.Listener {
	final Podcast30770 podcast;
	final AudioItem item;

	Podcast30770InfoListener(Podcast30770 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onFileInfoLoaded(DownloadResult result) {
		podcast.removeDialog(3);
		// The finished lookup is cleared first. A null result shows empty strings rather than
		// nulls.
		podcast.currentTask = null;
		podcast.trackInfoTitle = item.title;
		if (result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;

		// Set before the pending item is cleared.
		podcast.showingTrackInfo = true;
		podcast.pendingAudioItem = null;
		podcast.showDialog(2);
	}

	@Override
	public final void onFileInfoLoadError(IOException e) {
		// A file that cannot be read shows what the item itself holds.
		new Podcast30770NoInfoRunnable(podcast, item).run();
	}
}
