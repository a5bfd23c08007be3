/*
 * Fills the podcast screen's track fields for one audio item when its stream info arrives, removes
 * dialog 3 and shows dialog 2. A load error falls back to AudioItemSetupRunnable, which fills only
 * the title and leaves the other fields empty.
 */
package com.solneria.paraninewsongs;

import java.io.IOException;

final class AudioItemTrackInfoListener implements StreamInfoTask.Listener {
	final Podcast30751 podcast;
	final AudioItem item;

	AudioItemTrackInfoListener(Podcast30751 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onFileInfoLoaded(DownloadResult trackInfo) {
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.trackTitle = item.title;
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			// The genre from the result is stored in the comment field.
			podcast.trackComment = trackInfo.genre;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackComment = "";
		}
		podcast.trackDescription = "";
		podcast.trackInfoScrollY = 0;
		// Set only after every field is filled, just before the pending item is cleared.
		podcast.trackInfoReady = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}

	@Override
	public final void onFileInfoLoadError(IOException e) {
		// run() is called directly, so the fallback fields are set on the callback's own thread
		// before this method returns.
		new AudioItemSetupRunnable(podcast, item).run();
	}
}
