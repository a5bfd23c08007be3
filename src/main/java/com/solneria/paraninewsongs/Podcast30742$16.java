package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * Called when the track info lookup finishes; a null result leaves artist,
 * album and year empty.
 */
final class Podcast30742$16 implements StreamInfoTask.Listener {
	final Podcast30742 podcast;
	final AudioItem item;

	Podcast30742$16(Podcast30742 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Fields are set before the scroll position is reset so the views show the new values. The shoutcast
	 * field is always cleared, and trackInfoReady is set before showDialog(2).
	 */
	@Override
	public final void onFileInfoLoaded(DownloadResult info) {
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.trackTitle = item.title;
		if (info != null) {
			podcast.trackArtist = info.artist;
			podcast.trackAlbum = info.album;
			podcast.trackYear = info.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackComment = "";
		podcast.trackDescription = item.description;

		podcast.trackInfoScrollY = 0;

		podcast.trackInfoReady = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}

	@Override
	public final void onFileInfoLoadError(IOException e) {
		new Podcast30742$17(podcast, item).run();
	}
}
