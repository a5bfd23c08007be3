package com.solneria.paraninewsongs;

/**
 * Shows dialog 2 with only the item's title and file name, leaving every other info field blank.
 */
final class Podcast30727$17
    implements Runnable
{

    final Podcast30727 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Both access calls happen before the fields are set, unlike the listener in
        // Podcast30727$16.
        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackComment = "";
        podcast.trackDescription = item.uri;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }

    Podcast30727$17(Podcast30727 outer, AudioItem audioitem)
    {
        podcast = outer;
        item = audioitem;
    }
}
