package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * Fills the outer screen's track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Podcast30732$16	implements StreamInfoTask.Listener {
	final Podcast30732 outer;
	private final AudioItem item;

	Podcast30732$16(final Podcast30732 outerClass,
		final AudioItem item
	) {
		outer = outerClass;
		this.item = item;
	}

	@Override
	public final void onFileInfoLoaded(DownloadResult trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Always blank here; only the title and description come from the item itself.
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoReady = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	@Override
	public final void onFileInfoLoadError(IOException e) {
		new Podcast30732$17(outer, item).run();
	}

}
