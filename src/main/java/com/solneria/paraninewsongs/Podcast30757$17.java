/*
 * Fills the trackInfo fields from the item alone, leaving artist, album, year and shoutcast empty;
 * unlike the listener version, it calls access$4900 before setting them.
 */
package com.solneria.paraninewsongs;

final class Podcast30757$17 implements java.lang.Runnable {
	final Podcast30757 podcast;
	final AudioItem item;

	Podcast30757$17(Podcast30757 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast30757.access$4700(podcast);
		Podcast30757.access$4900(podcast);

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast30757.access$4500(podcast);

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
