package com.solneria.paraninewsongs;

/**
 * Gives the same details as a track-info callback with no info: only the title and file name are
 * filled in.
 */
final class AudioItemSetupRunnable implements Runnable {
	final Podcast30751 podcast;
	final AudioItem item;

	AudioItemSetupRunnable(Podcast30751 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.finishTrackInfoLookup();
		podcast.refreshItemViews();
		podcast.itemTitle = item.title;
		podcast.itemArtist = "";
		podcast.itemAlbum = "";
		podcast.itemLink = "";
		podcast.itemNote = "";
		podcast.itemFileName = item.fileName;
		podcast.applyItemDetails();
		podcast.itemInfoReady = true;
		podcast.showDialog(2);
	}
}
