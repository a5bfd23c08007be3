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
		// Fields are filled as when no track info arrives: all four tags empty, item url and image
		// kept, then dialog 2.
		activity.removeDialog(3);
		Podcast30745.access$4700(activity);
		Podcast30745.access$4900(activity);
		activity.itemUrl = item.url;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.itemImageUrl = item.imageUrl;
		Podcast30745.access$4500(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}


 final Podcast30745 activity;
 final AudioItem item;

}
