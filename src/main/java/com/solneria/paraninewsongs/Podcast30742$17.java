package com.solneria.paraninewsongs;

/**
 * Shows the track info with only the title and description of the item.
 */
final class Podcast30742$17 implements Runnable {
	final Podcast30742 podcast;
	final AudioItem item;

	Podcast30742$17(Podcast30742 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Same result as Podcast30742$16 with null info, except that here
	 * the pending item is cleared before the fields are filled.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackComment = "";
		podcast.trackDescription = item.description;

		podcast.trackInfoScrollY = 0;

		podcast.trackInfoReady = true;
		podcast.showDialog(2);
	}
}
