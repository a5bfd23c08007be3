package com.solneria.paraninewsongs;

final class Podcast30734$16
  implements TrackInfoListener
{
  final Podcast30734 outer;
  final AudioItem item;

  Podcast30734$16(Podcast30734 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    Podcast30734.access$4700(this.outer);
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
    this.outer.trackUrl = this.item.url;
    Podcast30734.access$4500(this.outer);
    this.outer.trackInfoLoaded = true;
    Podcast30734.access$4900(this.outer);
    // All track fields are set before dialog 2 is shown.
    this.outer.showDialog(2);
  }
}
