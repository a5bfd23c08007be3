package com.solneria.paraninewsongs;

/** Anonymous TrackInfoListener */
final class Podcast30767$16 implements TrackInfoListener
{
  final Podcast30767 outer;
  final AudioItem item;

  Podcast30767$16(Podcast30767 podcast, AudioItem audioItem)
  {
    this.outer = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is closed before dialog 2 is shown with the new values.
    this.outer.removeDialog(3);
    Podcast30767.access$4700(this.outer);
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

    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Podcast30767.access$4500(this.outer);
    this.outer.showingTrackInfo = true;
    Podcast30767.access$4900(this.outer);
    this.outer.showDialog(2);
  }
}
