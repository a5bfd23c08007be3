/*
 * When track info arrives, fills the podcast's track-info fields for one item, then removes dialog
 * 3 and shows dialog 2; the title and description always come from the item.
 */
package com.solneria.paraninewsongs;

final class Podcast30771$16 implements TrackInfoListener {
	final Podcast30771 podcast;
	final AudioItem item;

	Podcast30771$16(Podcast30771 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);

		Podcast30771.access$4700(podcast);

		podcast.trackInfoTitle = item.title;

		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			// A null result leaves artist, album and year as empty strings instead of null.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast30771.access$4500(podcast);
		podcast.showingTrackInfo = true;

		Podcast30771.access$4900(podcast);
		podcast.showDialog(2);
	}
}
