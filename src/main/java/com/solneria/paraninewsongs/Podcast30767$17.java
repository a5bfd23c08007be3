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
    // access$4900 runs before the fields are set.
    this.outer.removeDialog(3);
    Podcast30767.access$4700(this.outer);
    Podcast30767.access$4900(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Podcast30767.access$4500(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
