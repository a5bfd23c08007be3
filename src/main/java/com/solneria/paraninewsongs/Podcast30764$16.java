package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30764$16 implements StreamInfoTask.Listener {
    final Podcast30764 this$0;
    final AudioItem val$podcast;

    Podcast30764$16(final Podcast30764 podcast,
                               final AudioItem podcast2) {
        this$0 = podcast;
        val$podcast = podcast2;
    }

    /**
     * A null info still completes the flow, with empty artist, album and genre. Every field is
     * overwritten so no values from a previous track remain.
     */
    @Override
    public final void onFileInfoLoaded(DownloadResult info) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackTitle = val$podcast
                .title;
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackGenre = info.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$podcast
                .uri;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog is built with the fields above already filled.
        this$0.trackInfoReady = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30764$17(this$0, val$podcast).run();
    }
}
