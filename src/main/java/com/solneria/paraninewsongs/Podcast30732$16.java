package com.solneria.paraninewsongs;

/**
 * Fills the outer screen's track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Podcast30732$16	implements TrackInfoListener {
	final Podcast30732 outer;
	private final AudioItem item;

	Podcast30732$16(final Podcast30732 outerClass,
		final AudioItem item
	) {
		outer = outerClass;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopDownloadAnimation();
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always blank here; only the title and description come from the item itself.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.restartDownloadAnimation();
		outer.showDialog(2);
	}

}
