/*
 * When track info for an AudioItem arrives, fills the host's track-info fields and shows dialog 2
 * in place of dialog 3, in the same order of steps as ShowTrackInfoTask.
 */
package com.solneria.paraninewsongs;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Podcast30736 podcast;
	final AudioItem trackItem;

	TrackInfoLoadListener(Podcast30736 podcast, AudioItem trackItem)
	{
		this.podcast = podcast;
		this.trackItem = trackItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.getDurationAsync(trackItem);
		podcast.trackInfoTitle = trackItem.title;
		// A null TrackInfo still shows the dialog, with artist, album and year set to empty
		// strings rather than left null.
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
		podcast.trackInfoDescription = trackItem.description;
		podcast.getCurrentPlayPositionAsync();
		podcast.showingTrackInfo = true;
		podcast.populateTrackInfoDialog();
		podcast.showDialog(2);
	}
}
