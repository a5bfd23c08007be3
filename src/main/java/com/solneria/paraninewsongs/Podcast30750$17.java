package com.solneria.paraninewsongs;

/**
 * Shows dialog 2 with only the item's title and description. Here the spinner is refilled before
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
		owner.resetTracks();
		owner.populateLeftSpinner();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
