package com.solneria.paraninewsongs;

/**
 * Same result as the listener given null track info, except that setCompactMsg runs before the
 * fields are filled in.
 */
final class Podcast30755TrackInfoFallback implements Runnable {
	final Podcast30755 owner;
	final AudioItem item;
	
	Podcast30755TrackInfoFallback(final Podcast30755 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.setTextAll();
        owner.setCompactMsg();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.setCompactStatusMsg();
        owner.trackInfoReady = true;
        owner.showDialog(2);				
	}
}
