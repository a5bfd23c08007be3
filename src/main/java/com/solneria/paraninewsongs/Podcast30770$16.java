package com.solneria.paraninewsongs;

final class Podcast30770$16 implements TrackInfoListener {
	final Podcast30770 podcast;
	final AudioItem item;

	Podcast30770$16(Podcast30770 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo result) {
		podcast.removeDialog(3);
		// Cleared first so the fields set below are not wiped. A null result shows empty strings
		// rather than nulls.
		podcast.clearTrackInfo();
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
		podcast.updateTrackInfoViews();

		// Set before refreshTrackInfoState, which runs after the views are updated.
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfoState();
		podcast.showDialog(2);
	}
}
