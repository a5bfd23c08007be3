/*
 * Shows track info for one item from only its title and description, leaves artist, album, year
 * and shoutcast empty, and replaces dialog 3 with dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30771$17 implements Runnable {
	final Podcast30771 podcast;
	final AudioItem item;

	Podcast30771$17(Podcast30771 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void run() {
		podcast.removeDialog(3);

		Podcast30771.access$4700(podcast);

		Podcast30771.access$4900(podcast);

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast30771.access$4500(podcast);
		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}
