/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description.
 * Artist, album, year and shoutcast fields are blanked, as when $16 gets a null TrackInfo.
 */
package com.solneria.paraninewsongs;

final class Podcast30721$17 implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.stopGetTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoDialog();
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	/**
	 * Constructor.
	 */
	Podcast30721$17(
			Podcast30721 podcast,
			AudioItem item)
	{
		outer = podcast;
		this.item = item;
	}

	final Podcast30721 outer;

	final AudioItem item;
}
