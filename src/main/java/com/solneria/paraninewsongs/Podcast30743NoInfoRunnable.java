/*
 * Runnable that opens the track-info dialog for an item without fetched details: it closes dialog
 * 3, clears the pending task and item, keeps the item's title and description, blanks the other
 * fields, resets the scroll and shows dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30743NoInfoRunnable implements Runnable {
    final Podcast30743 podcast;
    final AudioItem item;

    Podcast30743NoInfoRunnable(Podcast30743 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        this.podcast.gettingTrackItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
