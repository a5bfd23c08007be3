package com.solneria.paraninewsongs;

/**
 * Fills the owner's track-info fields from the loaded info and shows dialog 2 in place of dialog
 * 3.
 */
final class Podcast30750$16 implements TrackInfoListener {
	final Podcast30750 owner;
	final AudioItem item;
	
	Podcast30750$16(Podcast30750 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTracks();
        owner.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and genre blank.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateDisplay();
		// Set before showDialog so the dialog is built in track-info mode.
		owner.showingTrackInfo = true;
		owner.populateLeftSpinner();
		owner.showDialog(2);
	}
}
