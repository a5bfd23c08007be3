package com.solneria.paraninewsongs;

final class Podcast30758$16 implements TrackInfoListener
{

	final Podcast30758 this$0;
    final AudioItem val$item;

    Podcast30758$16(Podcast30758 podcast30758, AudioItem audioitem)
    {
        this$0 = podcast30758;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Podcast30758.hideProgress(this$0);
        this$0.trackTitle = val$item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // Fields are filled before dialog 2 is shown so it opens with this item's details.
        Podcast30758.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Podcast30758.resetTrackInfoState(this$0);
        this$0.showDialog(2);
    }
}
