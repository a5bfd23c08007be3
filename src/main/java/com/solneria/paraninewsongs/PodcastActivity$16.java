package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * Fills the activity's track fields for one item, using empty strings when trackInfo is null.
 */
final class PodcastActivity$16 implements StreamInfoTask.Listener {
    final PodcastActivity outer;
    final AudioItem item;

    PodcastActivity$16(PodcastActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackInfo) {
        this.outer.removeDialog(3);

        this.outer.pendingTask = null;
        this.outer.trackTitle = this.item.title;
        // Title and description always come from the item, never from trackInfo.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set only after every field is assigned.
        this.outer.trackInfoReady = true;

        this.outer.pendingItem = null;

        this.outer.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        // A file that cannot be read shows what the item itself holds.
        new PodcastActivity$17(this.outer, this.item).run();
    }

}
