/*
 * Fills the track-info fields of Podcast30759 from the item and the looked-up info, calls its
 * access$4700, access$4500 and access$4900 helpers, and then replaces dialog 3 with dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30759$16 implements TrackInfoListener {
	final Podcast30759 podcast;
	final AudioItem item;

	Podcast30759$16(Podcast30759 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast30759.access$4700(podcast);
		podcast.trackInfoTitle = item.title;

		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;

		Podcast30759.access$4500(podcast);

		podcast.showingTrackInfo = true;

		Podcast30759.access$4900(podcast);

		podcast.showDialog(2);
	}
}
