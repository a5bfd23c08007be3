package com.solneria.paraninewsongs;

final class Podcast30745$17
	implements Runnable
{


 Podcast30745$17(Podcast30745 podcast30745, AudioItem audioitem)
{
 activity = podcast30745;
 item = audioitem;
}


	@Override
	public final void run()
	{
		// Fields are filled as when no track info arrives: all four tags empty, item url kept, then
		// dialog 2.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackDescription = item.uri;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackInfoScrollY = 0;
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}


 final Podcast30745 activity;
 final AudioItem item;

}
