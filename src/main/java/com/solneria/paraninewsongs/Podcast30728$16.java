package com.solneria.paraninewsongs;

/**
 * <p>An implementation of TrackInfoListener that fills the ID3 fields from
 * the received track info and brings up the start and end dialog (id=2).</p>
 *
 */
final class Podcast30728$16 implements TrackInfoListener {
	
	Podcast30728$16(Podcast30728 podcast, final AudioItem addedItem) {
		super();
		this.podcast = podcast;
		this.item = addedItem;
	}
	
	final AudioItem item;
	final Podcast30728 podcast;
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		// Dialog 3 is removed before dialog 2 is shown.
		this.podcast.removeDialog(3);
		Podcast30728.access$4700(this.podcast);
		
		this.podcast.trackFilePath = this.item.filePath;
		// Without track info, artist, album and title are cleared rather than kept from an earlier
		// track.
		if(trackInfo != null){
			this.podcast.id3Artist = trackInfo.artist;
			this.podcast.id3Album = trackInfo.album;
			this.podcast.id3Title = trackInfo.title;
		}
		else{
			this.podcast.id3Artist = "";
			this.podcast.id3Album = "";
			this.podcast.id3Title = "";
		}
		// The comment is always cleared, and the genre always comes from the item.
		this.podcast.id3Comment = "";
		this.podcast.id3Genre = this.item.genre;
		
		Podcast30728.access$4500(this.podcast);
		// Set before access$4900 is called, whereas Podcast30728$17 calls it first.
		this.podcast.trackInfoReady = true;
		Podcast30728.access$4900(this.podcast);
		
		this.podcast.showDialog(2);
	}
}
