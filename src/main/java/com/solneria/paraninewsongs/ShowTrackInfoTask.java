/*
 * Fills the host's track-info fields from the AudioItem alone, blanks artist, album, year and
 * shoutcast, starts the duration and play-position lookups, rebuilds the dialog, then replaces
 * dialog 3 with dialog 2.
 */
package com.solneria.paraninewsongs;

final class ShowTrackInfoTask implements Runnable
{
	final Podcast30736 podcast;
	final AudioItem trackItem;

	ShowTrackInfoTask(Podcast30736 podcast, AudioItem trackItem)
	{
		this.podcast = podcast;
		this.trackItem = trackItem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.getDurationAsync(trackItem);
		podcast.trackInfoTitle = trackItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = trackItem.description;
		podcast.getCurrentPlayPositionAsync();
		podcast.showingTrackInfo = true;
		podcast.populateTrackInfoDialog();
		podcast.showDialog(2);
	}
}
