/*
 * Runnable for one item that closes dialog 3 and opens dialog 2 showing only the item's title and
 * description.
 */
package com.solneria.paraninewsongs;

final class Podcast30766$17
implements Runnable
{

    Podcast30766$17(Podcast30766 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast30766.access$4700(podcast);
        Podcast30766.access$4900(podcast);
        // No track info is read here, so every other track field is set empty.
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast30766.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast30766 podcast;
    final AudioItem item;

}
