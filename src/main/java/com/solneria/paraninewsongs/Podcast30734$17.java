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
    Podcast30734.access$4700(this.outer);
    Podcast30734.access$4900(this.outer);
    // Same resets as the null-info path of the track-info listener, but here access$4900 runs
    // before the fields are filled in, not after.
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackUrl = this.item.url;
    Podcast30734.access$4500(this.outer);
    this.outer.trackInfoLoaded = true;
    this.outer.showDialog(2);
  }
}
