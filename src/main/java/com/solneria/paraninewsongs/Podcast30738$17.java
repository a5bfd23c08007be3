package com.solneria.paraninewsongs;

final class Podcast30738$17 implements Runnable {
    final Podcast30738 podcast;
    final AudioItem val$audioItem;

    Podcast30738$17(Podcast30738 podcast30738, AudioItem audioItem) {
        podcast = podcast30738;
        val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Clears the same dialog and progress as the listener path before showing the details.
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = val$audioItem.title;
        // Fallback when no track info is available. Only the title and description come from the
        // item, and every other field is blank.
        podcast.trackArtist = podcast.trackAlbum = podcast.trackGenre = podcast.trackComment = "";
        podcast.trackDescription = val$audioItem.description;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
}
