package com.solneria.paraninewsongs;

final class Podcast30725$16 implements TrackInfoListener
{
	
	Podcast30725$16(Podcast30725 this$0, AudioItem audioitem)
	{

				outer = this$0;
				item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // When trackinfo is null, artist, album and year become empty strings. Every field and
        // trackInfoReady are set before showDialog(2), which comes last.
        outer.removeDialog(3);
        Podcast30725.access$4700(outer);
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Podcast30725.access$4500(outer);
        outer.trackInfoReady = true;
        Podcast30725.access$4900(outer);
        outer.showDialog(2);
    }

    final Podcast30725 outer;
    final AudioItem item;
}
