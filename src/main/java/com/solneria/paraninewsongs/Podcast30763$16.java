package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30763$16 implements StreamInfoTask.Listener {
    final Podcast30763 podcast;
    final AudioItem item;

    Podcast30763$16(Podcast30763 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackInfo) {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.trackTitle = item.title;
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackGenre = trackInfo.genre;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackGenre = "";
        }
        podcast.trackComment = "";
        podcast.trackDescription = item.uri;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoReady = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30763$17(podcast, item).run();
    }
}
