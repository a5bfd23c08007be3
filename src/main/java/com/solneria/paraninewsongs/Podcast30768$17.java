package com.solneria.paraninewsongs;

/**
 * Shows dialog 2 for one AudioItem using only its title and description, with every other
 * trackInfo field blanked.
 */
final class Podcast30768$17 implements Runnable {
	final Podcast30768 this$0;
	final AudioItem val$item;

	Podcast30768$17(Podcast30768 podcast, AudioItem audioitem) {
		super();
		this$0 = podcast;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Same steps as Podcast30768$16 with a null result, except that access$4900 runs before
		// the fields are set.
		this$0.removeDialog(3);
		Podcast30768.access$4700(this$0);
		Podcast30768.access$4900(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Podcast30768.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
