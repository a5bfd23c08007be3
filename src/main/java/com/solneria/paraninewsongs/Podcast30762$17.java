/*
 * Shows track info for one audio item using only its title and description, with artist, album,
 * year and the shoutcast field set to empty strings. Unlike the TrackInfo listener, it refreshes
 * the panel before filling the fields.
 */
package com.solneria.paraninewsongs;

final class Podcast30762$17 implements Runnable {
	final Podcast30762 podcast;
	final AudioItem item;

	Podcast30762$17(Podcast30762 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfoFields();
		podcast.refreshTrackInfoPanel();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
