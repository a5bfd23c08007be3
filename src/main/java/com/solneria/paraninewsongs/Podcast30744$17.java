package com.solneria.paraninewsongs;

final class Podcast30744$17
	implements Runnable
{
	final Podcast30744 activity;
	final AudioItem item;

	Podcast30744$17(Podcast30744 podcast30744, AudioItem audioitem)
	{
		activity = podcast30744;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the item's own title and description with every other track field blank.
		activity.removeDialog(3);
		Podcast30744.clearTrackInfoState(activity);
		Podcast30744.stopRefreshAnimation(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast30744.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
