/*
 * Receives StreamInfoTask callbacks for one AudioItem, fills the Podcast30755 owner's track
 * fields, clears the pending task and item, and then shows dialog 2. The title and description
 * always come from the item. Artist, album and year come from the loaded DownloadResult, or become
 * empty strings when it is null. A load error is handed to Podcast30755TrackInfoFallback, which
 * fills the same fields with empty tag values.
 */
package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30755TrackInfoListener implements StreamInfoTask.Listener {
	final Podcast30755 owner;
	final AudioItem item;
	
	Podcast30755TrackInfoListener(final Podcast30755 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onFileInfoLoaded(final DownloadResult trackInfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackTitle = item.title;
        if (trackInfo != null) {
	        owner.trackArtist = trackInfo.artist;
	        owner.trackAlbum = trackInfo.album;
	        owner.trackYear = trackInfo.year;
        } else {
    	    owner.trackArtist = "";
    	    owner.trackAlbum = "";
    	    owner.trackYear = "";
   		}
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.pendingItem = null;
        owner.showDialog(2);				
	}

	@Override
	public final void onFileInfoLoadError(final IOException e) {
        new Podcast30755TrackInfoFallback(owner, item).run();
	}
}
