/*
 * Track-info callback that fills the podcast screen's track-info fields from the item and the
 * returned info, then removes dialog 3 and shows dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30723$16
	implements TrackInfoListener
{
	final Podcast30723 podcast;
	final AudioItem item;
	
	Podcast30723$16(Podcast30723 podcast2, AudioItem audioitem)
	{
		this.podcast = podcast2;
		this.item = audioitem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast30723.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; title and
        // description come from the item in both cases, and shoutcast is always blank.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast30723.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast30723.access$4900(podcast);
        podcast.showDialog(2);
    }
}
