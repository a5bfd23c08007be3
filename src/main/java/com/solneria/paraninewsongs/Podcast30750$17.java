package com.solneria.paraninewsongs;

/**
 * Shows dialog 2 with only the item's title and description. Here the pending item is cleared before
 * the fields are set.
 */
final class Podcast30750$17 implements Runnable {
	final Podcast30750 owner;
	final AudioItem item;

	Podcast30750$17(Podcast30750 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
