package com.solneria.paraninewsongs;

import java.io.IOException;

/** Anonymous StreamInfoTask.Listener */
final class Podcast30767$16 implements StreamInfoTask.Listener
{
  final Podcast30767 outer;
  final AudioItem item;

  Podcast30767$16(Podcast30767 podcast, AudioItem audioItem)
  {
    this.outer = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onFileInfoLoaded(DownloadResult info)
  {
    // Dialog 3 is closed before dialog 2 is shown with the new values.
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.trackTitle = this.item.title;
    // Without info, artist, album and year are blanked so earlier values are not shown; the title
    // and description always come from the item.
    if (info != null)
    {
      this.outer.trackArtist = info.artist;
      this.outer.trackAlbum = info.album;
      this.outer.trackYear = info.year;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }

    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoReady = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
  }

  @Override
  public final void onFileInfoLoadError(IOException e)
  {
    new Podcast30767$17(this.outer, this.item).run();
  }
}
