package com.solneria.paraninewsongs;

/**
 * Download callback bound to one audio item, so each result is handled with the item it was
 * requested for.
 */
final class Podcast30746$15
  implements Downloader.DownloadListener
{
  final Podcast30746 podcast;
  final AudioItem audioItem;
  
  @Override
  public final void onResult(DownloadResult downloadresult)
  {
    // Passes the result on together with the item this listener was created for.
    podcast.showTrackInfo(audioItem, downloadresult);
  }

  @Override
  public final void onStatus(String s, int i)
  {
    // Keep the message for the codes -3 and -1
    if(i == -3 || i == -1)
    {
      podcast.downloadMessage = s;
    }
    podcast.showTrackInfo(audioItem, null);
  }

  Podcast30746$15(Podcast30746 podcast30746, AudioItem audioitem)
  {
    podcast = podcast30746;
    audioItem = audioitem;
  }
}
