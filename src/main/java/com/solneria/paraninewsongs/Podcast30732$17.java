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
    	outer.pendingTask = null;
    	outer.pendingItem = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoReady = true;
		outer.showDialog(2);
    }
}
