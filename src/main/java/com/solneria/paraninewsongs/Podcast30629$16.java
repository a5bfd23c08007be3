package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30629$16 implements StreamInfoTask.Listener {
    final Podcast30629 podcast;
    final AudioItem item;

    Podcast30629$16(Podcast30629 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult info) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.trackTitle = item.title;
        // A null info clears artist, album and genre, so values from an earlier track are not
        // shown.
        if (info != null) {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackGenre = info.genre;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackGenre = "";
        }
        // The comment is always cleared, whether or not info arrived.
        podcast.trackComment = "";
        podcast.trackDescription = item.uri;
        podcast.trackInfoScrollY = 0;
        // All track fields are set before showDialog(2), so the dialog reads the current values.
        podcast.trackInfoReady = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30629$17(podcast, item).run();
    }
}
