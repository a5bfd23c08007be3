package com.solneria.paraninewsongs;

/**
 * Fills the track fields with only the item's title and description, leaving artist, album, genre and
 * comment blank, then shows dialog 2.
 */
final class Podcast30753$17 implements Runnable {
    final Podcast30753 owner;
    final AudioItem item;

    Podcast30753$17(Podcast30753 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
