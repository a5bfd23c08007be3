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
        Podcast30727.access$4700(podcast);
        Podcast30727.access$4900(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoComment = "";
        podcast.infoFileName = item.fileName;
        Podcast30727.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast30727$17(Podcast30727 outer, AudioItem audioitem)
    {
        podcast = outer;
        item = audioitem;
    }
}
