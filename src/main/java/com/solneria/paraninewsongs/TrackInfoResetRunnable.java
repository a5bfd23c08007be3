/*
 * Opens dialog 2 for one AudioItem with no fetched track info: only its title and description are
 * set, and the other fields are blanked. The steps match TrackInfoLoadListener, except that
 * startRefreshAnimation runs before the fields are set.
 */
package com.solneria.paraninewsongs;

final class TrackInfoResetRunnable implements Runnable 
{
	final Podcast30740 podcast;
	final AudioItem item;

	TrackInfoResetRunnable(Podcast30740 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);

		podcast.saveScrollState();

		podcast.startRefreshAnimation();

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.expandPlaylist();
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
