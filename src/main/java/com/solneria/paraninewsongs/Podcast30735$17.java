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
    this.podcast.pendingTask = null;
    this.podcast.pendingItem = null;
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackGenre = "";
    this.podcast.trackComment = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.trackInfoReady = true;
    this.podcast.showDialog(2);
  }
}
