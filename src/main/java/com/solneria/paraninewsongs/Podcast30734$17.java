package com.solneria.paraninewsongs;

final class Podcast30734$17
  implements Runnable
{
  final Podcast30734 outer;
  final AudioItem item;

  Podcast30734$17(Podcast30734 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.pendingItem = null;
    // Same resets as the null-info path of the track-info listener, but here access$4900 runs
    // before the fields are filled in, not after.
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.uri;
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
