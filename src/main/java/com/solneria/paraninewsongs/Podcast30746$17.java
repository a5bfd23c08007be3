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
    Podcast30746.access$4700(podcast);
    Podcast30746.access$4900(podcast);
    // The fields are all reset, so nothing is left over from an earlier item.
    podcast.infoTitle = audioItem.title;
    podcast.infoArtist = "";
    podcast.infoAlbum = "";
    podcast.infoYear = "";
    podcast.infoComment = "";
    podcast.infoPath = audioItem.path;
    Podcast30746.access$4500(podcast);
    podcast.trackInfoRequested = true;
    podcast.showDialog(2);
  }

  Podcast30746$17(Podcast30746 podcast30746, AudioItem audioitem)
  {
    podcast = podcast30746;
    audioItem = audioitem;
  }
}
