package com.solneria.paraninewsongs;

/**
 * Fills the owner's info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Podcast30755TrackInfoListener implements TrackInfoListener {
	final Podcast30755 owner;
	final AudioItem item;
	
	Podcast30755TrackInfoListener(final Podcast30755 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.setTextAll();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
	        owner.infoArtist = trackInfo.artist;
	        owner.infoAlbum = trackInfo.album;
	        owner.infoYear = trackInfo.year;
        } else {
    	    owner.infoArtist = "";
    	    owner.infoAlbum = "";
    	    owner.infoYear = "";
   		}
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.setCompactStatusMsg();
        // Set before showDialog(2), so it is already true when the dialog appears.
        owner.trackInfoReady = true;
        owner.setCompactMsg();
        owner.showDialog(2);				
	}
}
