package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * Fills the info fields from the looked-up track info, then swaps dialog 3 for dialog 2.
 */
final class Podcast30727$16
    implements StreamInfoTask.Listener
{

    final Podcast30727 podcast;
    final AudioItem item;

    @Override
    public final void onFileInfoLoaded(DownloadResult trackinfo)
    {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.trackTitle = item.title;
        // With no track info, artist, album and year become empty strings instead of keeping
        // values from an earlier item.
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
        podcast.trackComment = "";
        podcast.trackDescription = item.uri;
        podcast.trackInfoScrollY = 0;
        // Set before showDialog so the dialog can see that track info is being shown.
        podcast.trackInfoReady = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e)
    {
        new Podcast30727$17(podcast, item).run();
    }

    Podcast30727$16(Podcast30727 outer, AudioItem audioitem)
    {
        podcast = outer;
        item = audioitem;
    }
}
