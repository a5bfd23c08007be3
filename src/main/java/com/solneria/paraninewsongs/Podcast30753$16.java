package com.solneria.paraninewsongs;

/**
 * Callback for one item's track info. It swaps dialog 3 for dialog 2 and fills the owner's track
 * fields first.
 */
final class Podcast30753$16 implements TrackInfoListener {
    final Podcast30753 owner;
    final AudioItem item;

    Podcast30753$16(Podcast30753 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Podcast30753.access$4700(owner);
        owner.trackTitle = item.title;

        // A null info clears artist, album and genre so that values from an earlier track are not
        // shown.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        Podcast30753.access$4500(owner);
        owner.trackInfoShown = true;

        Podcast30753.access$4900(owner);
        owner.showDialog(2);
    }
}
