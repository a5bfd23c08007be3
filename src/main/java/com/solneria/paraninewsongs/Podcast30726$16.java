package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30726$16 implements StreamInfoTask.Listener {

    final Podcast30726 podcast;

    final AudioItem item;

    Podcast30726$16(Podcast30726 podcast30726, AudioItem audioitem) {

        podcast = podcast30726;
        item = audioitem;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackinfo) {

        podcast.removeDialog(3);

        podcast.pendingTask = null;
        podcast.trackTitle = item.title;
        // A null trackinfo blanks artist, album and year, so no values from an earlier item
        // remain.
        if (trackinfo != null) {

            podcast.trackArtist = trackinfo.artist;
            podcast.trackAlbum = trackinfo.album;
            podcast.trackYear = trackinfo.year;

        } else {

            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";

        }
        podcast.trackComment = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        // All info fields and trackInfoReady are set before showDialog(2) is called.
        podcast.trackInfoReady = true;
        podcast.pendingItem = null;

        podcast.showDialog(2);

    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30726$17(podcast, item).run();
    }
}
