/*
 * Fills the podcast's track info fields from a loaded TrackInfo, removes dialog 3 and opens dialog
 * 2. The title and description always come from the AudioItem. A null TrackInfo blanks the artist,
 * album and year, and the shoutcast field is blanked in every case.
 */
package com.solneria.paraninewsongs;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Podcast30740 podcast;
	final AudioItem item;

	TrackInfoLoadListener(Podcast30740 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);

		podcast.saveScrollState();

		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.expandPlaylist();

		podcast.showingTrackInfo = true;
		podcast.startRefreshAnimation();

		podcast.showDialog(2);
	}
}
