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
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
