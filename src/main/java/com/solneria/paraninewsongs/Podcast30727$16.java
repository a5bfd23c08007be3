package com.solneria.paraninewsongs;

/**
 * Fills the info fields from the looked-up track info, then swaps dialog 3 for dialog 2.
 */
final class Podcast30727$16
    implements TrackInfoListener
{

    final Podcast30727 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast30727.access$4700(podcast);
        podcast.infoTitle = item.title;
        // With no track info, artist, album and year become empty strings instead of keeping
        // values from an earlier item.
        if (trackinfo != null)
        {
            podcast.infoArtist = trackinfo.artist;
            podcast.infoAlbum = trackinfo.album;
            podcast.infoYear = trackinfo.year;
        } else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoComment = "";
        podcast.infoFileName = item.fileName;
        Podcast30727.access$4500(podcast);
        // Set before showDialog so the dialog can see that track info is being shown.
        podcast.showingTrackInfo = true;
        Podcast30727.access$4900(podcast);
        podcast.showDialog(2);
    }

    Podcast30727$16(Podcast30727 outer, AudioItem audioitem)
    {
        podcast = outer;
        item = audioitem;
    }
}
