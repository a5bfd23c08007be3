/*
 * Runnable that shows track info without any lookup result. It closes dialog 3, stops the refresh
 * animation, takes the title and description from the item, blanks the other fields and shows
 * dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30741$17
    implements Runnable
{

    Podcast30741$17(Podcast30741 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast30741.stopRefreshAnimation(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast30741.refreshTrackInfoLabel(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast30741 podcast;
    final AudioItem item;
}
