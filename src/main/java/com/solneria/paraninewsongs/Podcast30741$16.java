/*
 * Track-info callback that closes dialog 3 and stops the refresh animation. It then fills the
 * podcast's track-info fields from the item and the result, refreshes the label and shows dialog
 * 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30741$16
    implements TrackInfoListener
{

    Podcast30741$16(Podcast30741 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast30741.stopRefreshAnimation(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track do not carry over.
        if (trackinfo != null)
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
        Podcast30741.refreshTrackInfoLabel(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast30741 podcast;
    final AudioItem item;
}
