/*
 * Fills the track-info fields of Podcast30630 and shows them: dialog 3 is removed, the fields are
 * reset, title and description come from the AudioItem, and artist, album and year come from the
 * TrackInfo.
 */
package com.solneria.paraninewsongs;

// Referenced classes of package com.solneria.paraninewsongs:
//            TrackInfoListener, TrackInfo, AudioItem

final class Podcast30630$16
    implements TrackInfoListener
{

     Podcast30630$16(Podcast30630 podcast, AudioItem audioitem)
    {
        super();
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast30630.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo still shows dialog 2, just with blank artist, album and year.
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
        Podcast30630.refreshTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        Podcast30630.showTrackInfoView(podcast);
        podcast.showDialog(2);
    }

    final Podcast30630 podcast;
    final AudioItem item;
}
