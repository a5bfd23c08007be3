/*
 * Track-info callback for one item: it closes dialog 3 and fills the screen's track fields from
 * the item and the returned info. It then marks info as showing and opens dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30766$16
implements TrackInfoListener
{

    Podcast30766$16(Podcast30766 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast30766.access$4700(podcast);
        podcast.trackTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // left in place.
        if (trackinfo != null)
        {
            podcast.trackArtist = trackinfo.artist;
            podcast.trackAlbum = trackinfo.album;
            podcast.trackYear = trackinfo.year;
        } else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast30766.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast30766.access$4900(podcast);
        podcast.showDialog(2);
    }

    final Podcast30766 podcast;
    final AudioItem item;

}
