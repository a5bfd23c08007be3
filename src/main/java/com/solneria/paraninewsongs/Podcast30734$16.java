package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30734$16
  implements StreamInfoTask.Listener
{
  final Podcast30734 outer;
  final AudioItem item;

  Podcast30734$16(Podcast30734 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onFileInfoLoaded(DownloadResult info)
  {
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.trackTitle = this.item.title;
    // A null info clears artist, album and genre, so values from a previous track are not shown.
    if (info != null)
    {
      this.outer.trackArtist = info.artist;
      this.outer.trackAlbum = info.album;
      this.outer.trackGenre = info.genre;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    // Comment and URL always come from this item, never from info.
    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.uri;
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoReady = true;
    this.outer.pendingItem = null;
    // All track fields are set before dialog 2 is shown.
    this.outer.showDialog(2);
  }

  @Override
  public final void onFileInfoLoadError(IOException e)
  {
    new Podcast30734$17(this.outer, this.item).run();
  }
}
