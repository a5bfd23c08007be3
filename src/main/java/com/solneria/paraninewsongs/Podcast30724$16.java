package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30724$16 implements StreamInfoTask.Listener {
    final Podcast30724 podcast;
    final AudioItem item;

    Podcast30724$16(Podcast30724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackInfo) {
        // The dialog with id 3 is removed before dialog 2 is shown. Title and description always
        // come from the item, never from trackInfo.
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        } else {
            // Empty strings keep values from a previous track out of the dialog when no info is
            // returned.
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackComment = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoReady = true;
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30724$17(this.podcast, this.item).run();
    }
}
