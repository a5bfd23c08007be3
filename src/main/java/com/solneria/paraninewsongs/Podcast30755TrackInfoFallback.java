package com.solneria.paraninewsongs;

/**
 * Same result as the listener given null track info, except that pendingItem is cleared before the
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
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.showDialog(2);				
	}
}
