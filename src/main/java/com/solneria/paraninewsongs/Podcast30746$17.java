package com.solneria.paraninewsongs;

/**
 * Shows the details dialog with only the title and path known. Every other field is blank.
 */
final class Podcast30746$17
  implements Runnable
{
  final Podcast30746 podcast;
  final AudioItem audioItem;

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.pendingTask = null;
    podcast.pendingItem = null;
    // The fields are all reset, so nothing is left over from an earlier item.
    podcast.trackTitle = audioItem.title;
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackComment = "";
    podcast.trackDescription = audioItem.uri;
    podcast.trackInfoScrollY = 0;
    podcast.trackInfoReady = true;
    podcast.showDialog(2);
  }

  Podcast30746$17(Podcast30746 podcast30746, AudioItem audioitem)
  {
    podcast = podcast30746;
    audioItem = audioitem;
  }
}
