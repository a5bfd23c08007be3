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
        podcast.hideProgress();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = val$audioItem.title;
        // Fallback when no track info is available. Only the title and description come from the
        // item, and every other field is blank.
        podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoGenre = podcast.trackInfoComment = "";
        podcast.trackInfoDescription = val$audioItem.description;
        podcast.updateTrackInfo();
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
}
