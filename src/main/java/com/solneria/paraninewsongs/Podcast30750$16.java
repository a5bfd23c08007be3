package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * Fills the owner's track-info fields from the loaded info and shows dialog 2 in place of dialog
 * 3.
 */
final class Podcast30750$16 implements StreamInfoTask.Listener {
	final Podcast30750 owner;
	final AudioItem item;
	
	Podcast30750$16(Podcast30750 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onFileInfoLoaded(DownloadResult trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
        owner.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and genre blank.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog so the dialog is built in track-info mode.
		owner.trackInfoReady = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	@Override
	public final void onFileInfoLoadError(IOException e) {
		new Podcast30750$17(owner, item).run();
	}
}
