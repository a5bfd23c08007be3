package com.solneria.paraninewsongs;

final class Podcast30722$17
  implements Runnable
{
  final Podcast30722 podcast;
  final AudioItem item;

  Podcast30722$17(Podcast30722 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Used when no track info is available. It fills the fields the same way as a null TrackInfo,
    // except that refreshControls runs before showingTrackInfo is set.
    this.podcast.removeDialog(3);
    this.podcast.onTrackInfoRequestFinished();
    this.podcast.refreshControls();
    this.podcast.infoTitle = this.item.title;
    this.podcast.infoArtist = "";
    this.podcast.infoAlbum = "";
    this.podcast.infoGenre = "";
    this.podcast.infoComment = "";
    this.podcast.infoFile = this.item.file;
    this.podcast.applyTrackInfo();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
