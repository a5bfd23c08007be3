package com.solneria.paraninewsongs;

/**
 * Called when the track info lookup finishes; a null result leaves artist,
 * album and year empty.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Podcast30742 podcast;
	final AudioItem item;

	AudioItemTrackInfoListener(Podcast30742 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Fields are set before refreshTrackInfoViews so the views show the new values. The shoutcast
	 * field is always cleared, and showingTrackInfo is set before showDialog(2).
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		podcast.removeDialog(3);
		Podcast30742.clearTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast30742.refreshTrackInfoViews(podcast);

		podcast.showingTrackInfo = true;
		Podcast30742.prepareTrackInfoDisplay(podcast);
		podcast.showDialog(2);
	}
}
