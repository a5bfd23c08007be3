/*
 * Listener for a stream-info task that fills the podcast screen's track-info fields for one item
 * and swaps dialog 3 for dialog 2. Title and description always come from the item, artist, album
 * and year from the result or blank when it is null. A load error falls back to
 * Podcast30743NoInfoRunnable, which fills the same fields with blanks.
 */
package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30743InfoListener implements StreamInfoTask.Listener {
    final Podcast30743 podcast;
    final AudioItem item;

    Podcast30743InfoListener(Podcast30743 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        // Cleared along with currentTask before dialog 2 opens.
        this.podcast.gettingTrackItem = null;
        this.podcast.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        // A file that cannot be read shows what the item itself holds.
        new Podcast30743NoInfoRunnable(this.podcast, this.item).run();
    }
}
