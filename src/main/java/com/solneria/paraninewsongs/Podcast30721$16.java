/*
 * TrackInfoListener that closes dialog 3, fills outer's track fields from the item and the
 * TrackInfo, and then shows dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30721$16 implements TrackInfoListener
{
	/**
	 * Constructor.
	 */
	Podcast30721$16(
			Podcast30721 podcast,
			AudioItem item)
	{
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.stopGetTrackInfoDialog();
		outer.trackTitle = item.title;


		// A null TrackInfo leaves artist, album and year as empty strings rather than null. The
		// title and description always come from the item.
		if (trackInfo != null)
		{
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
		else
		{
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.scrollTrackInfoToTop();

		// Show track info dialog.
		outer.showingTrackInfo = true;

		outer.updateTrackInfoDialog();

		outer.showDialog(2);
	}

	final Podcast30721 outer;

	final AudioItem item;
}
