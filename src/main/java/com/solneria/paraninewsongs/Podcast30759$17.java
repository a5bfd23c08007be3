/*
 * Same sequence as the track-info listener but with no looked-up info: artist, album, year and
 * shoutcast are empty. access$4900 runs here before the fields are set, not after.
 */
package com.solneria.paraninewsongs;

final class Podcast30759$17 implements Runnable {
	final Podcast30759 podcast;
	final AudioItem item;

	Podcast30759$17(Podcast30759 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast30759.access$4700(podcast);
		Podcast30759.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast30759.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
