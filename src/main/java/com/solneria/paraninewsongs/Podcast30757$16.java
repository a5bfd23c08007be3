/*
 * Removes dialog 3, calls access$4700, fills the trackInfo fields from the item and the returned
 * info, calls access$4500 and access$4900, then shows dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30757$16 implements TrackInfoListener {
	final Podcast30757 podcast;
	final AudioItem item;

	Podcast30757$16(Podcast30757 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		Podcast30757.access$4700(podcast);

		podcast.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, so these fields are never
		// null here.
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
		Podcast30757.access$4500(podcast);

		podcast.showingTrackInfo = true;
		Podcast30757.access$4900(podcast);
		podcast.showDialog(2);
	}
}
