/*
 * Runnable that shows dialog 2 for one AudioItem without fetched details. After removing dialog 3
 * and calling cancelTrackInfo, it takes title and description from the item and leaves artist,
 * album, year and shoutcast empty.
 */
package com.solneria.paraninewsongs;

final class Podcast30733$17
        implements Runnable {
    final Podcast30733 owner;
    final AudioItem item;

    Podcast30733$17(Podcast30733 podcast30733, AudioItem audioitem) {
        owner = podcast30733;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfo();
        owner.prepareDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.getMediaInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
