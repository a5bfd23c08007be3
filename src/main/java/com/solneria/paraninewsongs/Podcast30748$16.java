package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30748$16 implements StreamInfoTask.Listener {
    final Podcast30748 podcast;
    final AudioItem item;

    Podcast30748$16(final Podcast30748 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onFileInfoLoaded(final DownloadResult trackInfo) {
        // Artist, album and year come from trackInfo, or become empty strings when it is null,
        // never null themselves.
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.trackTitle =
                this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist =
                    trackInfo.artist;
            this.podcast.trackAlbum =
                    trackInfo.album;
            this.podcast.trackYear =
                    trackInfo.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackComment = "";
        this.podcast.trackDescription =
                this.item.description;
        this.podcast.trackInfoScrollY = 0;
        // Set only after every track field is filled, and before dialog 2 is shown.
        this.podcast.trackInfoReady = true;
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(final IOException e) {
        new Podcast30748$17(this.podcast, this.item).run();
    }
}
