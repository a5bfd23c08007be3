package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30752$16 implements StreamInfoTask.Listener {

    final Podcast30752 podcast;
    final AudioItem item;

    Podcast30752$16(Podcast30752 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
    public final void onFileInfoLoaded(DownloadResult trackInfo) {
        // A null trackInfo still shows dialog 2, with artist, album and genre as empty strings.
        // The comment is always cleared.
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
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoReady = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

	@Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30752$17(podcast, item).run();
    }
}
