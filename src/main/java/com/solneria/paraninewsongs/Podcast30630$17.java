/*
 * Shows the track-info dialog with only the AudioItem's title and description and every other
 * field blank, after removing dialog 3.
 */
package com.solneria.paraninewsongs;

// Referenced classes of package com.solneria.paraninewsongs:
//            AudioItem

final class Podcast30630$17
    implements Runnable
{

     Podcast30630$17(Podcast30630 podcast, AudioItem audioitem)
    {
        super();
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast30630.resetTrackInfo(podcast);
        // Unlike the TrackInfoListener path, showTrackInfoView is called here before the fields
        // are set; refreshTrackInfoView comes after them.
        Podcast30630.showTrackInfoView(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast30630.refreshTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast30630 podcast;
    final AudioItem item;
}
