package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30739$16 implements StreamInfoTask.Listener {
    final AudioItem item;
    final Podcast30739 podcast;

    Podcast30739$16(Podcast30739 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.trackTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and genre set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackGenre = trackInfo.genre;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackGenre = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.podcast.trackComment = "";
        this.podcast.trackDescription = this.item.uri;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoReady = true;
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30739$17(this.podcast, this.item).run();
    }
}
