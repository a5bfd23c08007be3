package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30746$16
  implements StreamInfoTask.Listener
{
  final Podcast30746 podcast;
  final AudioItem audioItem;

  @Override
  public final void onFileInfoLoaded(DownloadResult trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new details.
    podcast.removeDialog(3);
    podcast.pendingTask = null;
    podcast.trackTitle = audioItem.title;
    // Without track info the artist, album and year are blanked, so no earlier values are shown.
    if(trackinfo != null)
    {
      podcast.trackArtist = trackinfo.artist;
      podcast.trackAlbum = trackinfo.album;
      podcast.trackYear = trackinfo.year;
    } else
    {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    podcast.trackComment = "";
    podcast.trackDescription = audioItem.uri;
    podcast.trackInfoScrollY = 0;
    // This flag is set before the dialog is shown.
    podcast.trackInfoReady = true;
    podcast.pendingItem = null;
    podcast.showDialog(2);
  }

  @Override
  public final void onFileInfoLoadError(IOException e)
  {
    new Podcast30746$17(podcast, audioItem).run();
  }

  Podcast30746$16(Podcast30746 podcast30746, AudioItem audioitem)
  {
    podcast = podcast30746;
    audioItem = audioitem;
  }
}
