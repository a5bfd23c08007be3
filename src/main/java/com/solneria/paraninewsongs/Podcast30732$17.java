package com.solneria.paraninewsongs;

/**
 * Fallback that shows only the item's own title and description, with all other track-info fields
 * blanked.
 */
final class Podcast30732$17 implements Runnable {
	final Podcast30732 outer;
	private final AudioItem item;

	Podcast30732$17(final Podcast30732 outerClass,
		final AudioItem item
	) {
		outer = outerClass;
		this.item = item;
	}

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.stopDownloadAnimation();
    	outer.restartDownloadAnimation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }
}
