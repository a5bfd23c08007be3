package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Podcast30735$16
  implements StreamInfoTask.Listener
{
  final Podcast30735 podcast;
  final AudioItem item;

  Podcast30735$16(Podcast30735 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onFileInfoLoaded(DownloadResult info)
  {
    this.podcast.removeDialog(3);
    this.podcast.pendingTask = null;
    this.podcast.trackTitle = this.item.title;
    // Null info clears artist, album and genre so that values from an earlier track are not shown.
    if (info != null)
    {
      this.podcast.trackArtist = info.artist;
      this.podcast.trackAlbum = info.album;
      this.podcast.trackGenre = info.genre;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackGenre = "";
    }
    this.podcast.trackComment = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.trackInfoReady = true;
    this.podcast.pendingItem = null;
    this.podcast.showDialog(2);
  }

  @Override
  public final void onFileInfoLoadError(IOException e)
  {
    new Podcast30735$17(this.podcast, this.item).run();
  }
}
