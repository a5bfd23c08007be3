package com.solneria.paraninewsongs;

/**
 * Track info listener for one AudioItem: it removes dialog 3, fills the trackInfo fields of the
 * captured Podcast30768 from the item and the result, then shows dialog 2.
 */
final class Podcast30768$16 implements TrackInfoListener {
	final Podcast30768 this$0;
	final AudioItem val$item;

	Podcast30768$16(Podcast30768 podcast, AudioItem audioitem) {
		this$0 = podcast;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Podcast30768.access$4700(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with artist, album and year blanked rather than
		// left over from an earlier item.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Podcast30768.access$4500(this$0);
		this$0.showingTrackInfo = true;
		Podcast30768.access$4900(this$0);
		this$0.showDialog(2);
	}
}
