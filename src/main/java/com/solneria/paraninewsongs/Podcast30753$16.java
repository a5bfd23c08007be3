package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * Callback for one item's track info. It swaps dialog 3 for dialog 2 and fills the owner's track
 * fields first.
 */
final class Podcast30753$16 implements StreamInfoTask.Listener {
    final Podcast30753 owner;
    final AudioItem item;

    Podcast30753$16(Podcast30753 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult info) {
        owner.removeDialog(3);
        owner.pendingTask = null;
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
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;

        owner.pendingItem = null;
        owner.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30753$17(owner, item).run();
    }
}
