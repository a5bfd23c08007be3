package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30722$16
  implements StreamInfoTask.Listener
{
  final Podcast30722 podcast;
  final AudioItem item;

  Podcast30722$16(Podcast30722 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onFileInfoLoaded(DownloadResult trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.pendingTask = null;
    this.podcast.trackTitle = this.item.title;
    // A null trackInfo clears artist, album and genre so that no values from an earlier track are
    // shown.
    if (trackInfo != null)
    {
      this.podcast.trackArtist = trackInfo.artist;
      this.podcast.trackAlbum = trackInfo.album;
      this.podcast.trackGenre = trackInfo.genre;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackGenre = "";
    }
    this.podcast.trackComment = "";
    this.podcast.trackDescription = this.item.uri;
    // All info fields must be set before showDialog(2), or the dialog shows old
    // values.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.trackInfoReady = true;
    this.podcast.pendingItem = null;
    this.podcast.showDialog(2);
  }

  @Override
  public final void onFileInfoLoadError(IOException e)
  {
    new Podcast30722$17(this.podcast, this.item).run();
  }
}
