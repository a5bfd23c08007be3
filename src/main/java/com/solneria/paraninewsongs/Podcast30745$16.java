package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30745$16
	implements StreamInfoTask.Listener
{


 Podcast30745$16(Podcast30745 podcast30745, AudioItem audioitem)
{
 activity = podcast30745;
 item = audioitem;
}


	@Override
	public final void	onFileInfoLoaded(DownloadResult trackinfo)
	{
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackDescription = item.uri;
		// With no track info, artist, album and genre become empty strings rather than null. The
		// comment is always emptied.
		if (trackinfo != null)
		{
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackGenre = trackinfo.genre;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		
		}
		activity.trackComment = "";
		activity.trackInfoScrollY = 0;
		// trackInfoReady is set before showDialog(2).
		activity.trackInfoReady = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}

	@Override
	public final void	onFileInfoLoadError(IOException e)
	{
		new Podcast30745$17(activity, item).run();
	}


 final Podcast30745 activity;
 final AudioItem item;

}
