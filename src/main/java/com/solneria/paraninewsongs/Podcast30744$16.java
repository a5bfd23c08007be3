package com.solneria.paraninewsongs;

final class Podcast30744$16
	implements TrackInfoListener
{
	final Podcast30744 activity;
	final AudioItem item;

	Podcast30744$16(Podcast30744 podcast30744, AudioItem audioitem)
	{
		activity = podcast30744;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Every field is filled before refreshTrackInfo runs and before dialog 2 is shown.
		activity.removeDialog(3);
		Podcast30744.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast30744.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		Podcast30744.stopRefreshAnimation(activity);
		activity.showDialog(2);
	}
}
