package com.solneria.paraninewsongs;

/**
 * Shows the track info with only the title and description of the item.
 */
final class TrackInfoEmptyRunnable implements Runnable {
	final Podcast30742 podcast;
	final AudioItem item;

	TrackInfoEmptyRunnable(Podcast30742 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Same result as AudioItemTrackInfoListener with null info, except that here
	 * prepareTrackInfoDisplay runs before the fields are filled.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast30742.clearTrackInfo(podcast);
		Podcast30742.prepareTrackInfoDisplay(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast30742.refreshTrackInfoViews(podcast);

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
