package com.solneria.paraninewsongs;

final class Podcast30745$16
	implements TrackInfoListener
{


 Podcast30745$16(Podcast30745 podcast30745, AudioItem audioitem)
{
 activity = podcast30745;
 item = audioitem;
}


	@Override
	public final void	onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Podcast30745.access$4700(activity);
		activity.itemUrl = item.url;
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
		activity.itemImageUrl = item.imageUrl;
		Podcast30745.access$4500(activity);
		// trackInfoReady is set before showDialog(2).
		activity.trackInfoReady = true;
		Podcast30745.access$4900(activity);
		activity.showDialog(2);
	}


 final Podcast30745 activity;
 final AudioItem item;

}
