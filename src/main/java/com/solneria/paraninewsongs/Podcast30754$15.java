/*
 * Handles the download result for one AudioItem: the result is passed to the podcast's
 * showTrackInfo.
 */
package com.solneria.paraninewsongs;

final class Podcast30754$15
  implements Downloader.DownloadListener
{
  final AudioItem item;
  final Podcast30754 podcast;

  Podcast30754$15(Podcast30754 podcast1, AudioItem audioitem)
  {
    podcast = podcast1;
    item = audioitem;
  }

  @Override
  public final void onDownloadResult(DownloadResult downloadresult)
  {
    podcast.showTrackInfo(item, downloadresult);
  }

  @Override
  public final void onDownloadError(String s, int i)
  {
    // Only error codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
    if (i == -3 || i == -1)
      podcast.lastBadHtml = s;
  }
}
