package com.solneria.paraninewsongs;

/** Anonymous Runnable */
final class Podcast30767$17 implements Runnable
{
  final Podcast30767 outer;
  final AudioItem item;

  Podcast30767$17(Podcast30767 podcast, AudioItem audioItem)
  {
    this.outer = podcast;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // This shows only the item's title and description, with the other fields blank; here
    // pendingItem is cleared before the fields are set.
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.pendingItem = null;
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
