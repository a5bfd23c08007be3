package com.solneria.paraninewsongs;

/**
 * Fills the track fields with only the item's title and path, leaving artist, album, genre and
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
        Podcast30753.access$4700(owner);
        Podcast30753.access$4900(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        Podcast30753.access$4500(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
