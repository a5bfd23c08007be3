package com.solneria.paraninewsongs;

/**
 * Shows the same dialog as the listener with info, but only title and description are filled.
 */
final class Podcast30735$17
  implements Runnable
{
  final Podcast30735 podcast;
  final AudioItem item;

  Podcast30735$17(Podcast30735 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast30735.access$4700(this.podcast);
    Podcast30735.access$4900(this.podcast);
    this.podcast.infoTitle = this.item.title;
    this.podcast.infoArtist = "";
    this.podcast.infoAlbum = "";
    this.podcast.infoGenre = "";
    this.podcast.infoComment = "";
    this.podcast.infoDescription = this.item.description;
    Podcast30735.access$4500(this.podcast);
    this.podcast.showTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
