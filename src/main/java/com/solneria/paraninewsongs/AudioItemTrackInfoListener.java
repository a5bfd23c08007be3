package com.solneria.paraninewsongs;

final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Podcast30751 podcast;
	final AudioItem item;

	AudioItemTrackInfoListener(Podcast30751 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog is removed before dialog 2 is shown below.
		podcast.removeDialog(3);
		podcast.finishTrackInfoLookup();
		podcast.itemTitle = item.title;
		// When there is no track info, the fields are set to empty strings so values from a
		// previous item do not carry over.
		if (trackInfo != null) {
			podcast.itemArtist = trackInfo.artist;
			podcast.itemAlbum = trackInfo.album;
			podcast.itemLink = trackInfo.link;
		} else {
			podcast.itemArtist = "";
			podcast.itemAlbum = "";
			podcast.itemLink = "";
		}
		podcast.itemNote = "";
		podcast.itemFileName = item.fileName;
		podcast.applyItemDetails();
		// Set only after applyItemDetails(), just before the views are refreshed.
		podcast.itemInfoReady = true;
		podcast.refreshItemViews();
		podcast.showDialog(2);
	}
}
