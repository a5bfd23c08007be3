package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30749$16 implements StreamInfoTask.Listener {
    final Podcast30749 podcast;
    final AudioItem item;

    Podcast30749$16(Podcast30749 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFileInfoLoaded(final DownloadResult trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);

        podcast.pendingTask = null;
        podcast.trackTitle = item.title;

        // Null track info leaves artist, album and year empty instead of null; the comment field
        // is always cleared.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        podcast.trackComment = "";
        podcast.trackDescription = item.description;

        podcast.trackInfoScrollY = 0;
        // Set only after every info field has been filled.
        podcast.trackInfoReady = true;
        podcast.pendingItem = null;

        // show the dialog
        podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(final IOException e) {
        new Podcast30749$17(podcast, item).run();
    }
}
