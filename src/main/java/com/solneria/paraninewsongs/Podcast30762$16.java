/*
 * When track info arrives for one audio item, fills the Podcast30762 track-info fields and shows
 * them, removing dialog 3 and showing dialog 2. Title and description come from the item; artist,
 * album and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.solneria.paraninewsongs;

final class Podcast30762$16 implements TrackInfoListener {
	final Podcast30762 podcast;
	final AudioItem item;

	Podcast30762$16(Podcast30762 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearTrackInfoFields();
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
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfoPanel();
		podcast.showDialog(2);
	}
}
