/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving every other
 * track field empty. Unlike the $16 listener, it prepares the dialog before it sets the fields.
 */
package com.solneria.paraninewsongs;

final class Podcast30765$17 implements Runnable
{
	final Podcast30765 activity;
	final AudioItem item;

	Podcast30765$17(Podcast30765 activity, AudioItem item) {

		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {

		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
