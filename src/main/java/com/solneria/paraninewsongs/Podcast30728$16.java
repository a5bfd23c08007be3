package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * <p>An implementation of TrackInfoListener that fills the ID3 fields from
 * the received track info and brings up the start and end dialog (id=2).</p>
 *
 */
final class Podcast30728$16 implements StreamInfoTask.Listener {
	
	Podcast30728$16(Podcast30728 podcast, final AudioItem addedItem) {
		super();
		this.podcast = podcast;
		this.item = addedItem;
	}
	
	final AudioItem item;
	final Podcast30728 podcast;
	
	@Override
	public final void onFileInfoLoaded(final DownloadResult trackInfo) {
		
		// Dialog 3 is removed before dialog 2 is shown.
		this.podcast.removeDialog(3);
		this.podcast.pendingTask = null;
		
		this.podcast.trackDescription = this.item.uri;
		// Without track info, artist, album and title are cleared rather than kept from an earlier
		// track.
		if(trackInfo != null){
			this.podcast.trackArtist = trackInfo.artist;
			this.podcast.trackAlbum = trackInfo.album;
			this.podcast.trackTitle = trackInfo.songTitle;
		}
		else{
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackTitle = "";
		}
		// The comment and genre are always cleared: the item holds no genre.
		this.podcast.trackComment = "";
		this.podcast.trackGenre = "";
		
		this.podcast.trackInfoScrollY = 0;
		// Set before access$4900 is called, whereas Podcast30728$17 calls it first.
		this.podcast.trackInfoReady = true;
		this.podcast.pendingItem = null;
		
		this.podcast.showDialog(2);
	}
	
	@Override
	public final void onFileInfoLoadError(IOException e) {
		new Podcast30728$17(this.podcast, this.item).run();
	}
}
