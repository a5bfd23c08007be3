package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30738$16 implements StreamInfoTask.Listener {
    final Podcast30738 podcast;
    final AudioItem val$audioItem;

    Podcast30738$16(Podcast30738 podcast30738,
                    AudioItem audioItem) {
        this.podcast = podcast30738;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackInfo) {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.trackTitle = val$audioItem.title;
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackGenre = trackInfo.genre;
        } else {
            // With no track info, artist, album and genre are shown blank instead of null.
            podcast.trackArtist = podcast.trackAlbum = podcast.trackGenre = "";
        }
        // The comment field is always blank on this path.
        podcast.trackComment = "";
        podcast.trackDescription = val$audioItem.description;
        podcast.trackInfoScrollY = 0;
        // Marked ready only after all fields are filled and the scroll position is reset, just before
        // the dialog is prepared and shown.
        podcast.trackInfoReady = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30738$17(podcast, val$audioItem).run();
    }
}
