package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30744$16
	implements StreamInfoTask.Listener
{
	final Podcast30744 activity;
	final AudioItem item;

	Podcast30744$16(Podcast30744 podcast30744, AudioItem audioitem)
	{
		activity = podcast30744;
		item = audioitem;
	}

	@Override
	public final void onFileInfoLoaded(DownloadResult trackinfo)
	{
		// Every field is filled before the scroll position is reset and before dialog 2 is shown.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (trackinfo != null)
		{
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoReady = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}

	@Override
	public final void onFileInfoLoadError(IOException e)
	{
		new Podcast30744$17(activity, item).run();
	}
}
