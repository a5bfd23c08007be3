package com.solneria.paraninewsongs;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Podcast30735$16
  implements TrackInfoListener
{
  final Podcast30735 podcast;
  final AudioItem item;

  Podcast30735$16(Podcast30735 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.podcast.removeDialog(3);
    Podcast30735.access$4700(this.podcast);
    this.podcast.infoTitle = this.item.title;
    // Null info clears artist, album and genre so that values from an earlier track are not shown.
    if (info != null)
    {
      this.podcast.infoArtist = info.artist;
      this.podcast.infoAlbum = info.album;
      this.podcast.infoGenre = info.genre;
    }
    else
    {
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
      this.podcast.infoGenre = "";
    }
    this.podcast.infoComment = "";
    this.podcast.infoDescription = this.item.description;
    Podcast30735.access$4500(this.podcast);
    this.podcast.showTrackInfo = true;
    Podcast30735.access$4900(this.podcast);
    this.podcast.showDialog(2);
  }
}
