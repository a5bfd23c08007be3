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
    // except that pendingItem is cleared before the fields are set.
    this.podcast.removeDialog(3);
    this.podcast.pendingTask = null;
    this.podcast.pendingItem = null;
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackGenre = "";
    this.podcast.trackComment = "";
    this.podcast.trackDescription = this.item.uri;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.trackInfoReady = true;
    this.podcast.showDialog(2);
  }
}
