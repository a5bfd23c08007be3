package com.solneria.paraninewsongs;

final class Podcast30722$15
  implements Downloader.DownloadListener
{
  final Podcast30722 podcast;
  final AudioItem item;

  Podcast30722$15(Podcast30722 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    this.podcast.handleDownloadResult(this.item, result);
  }

  @Override
  public final void onDownloadStatus(String message, int status)
  {
    // Only statuses -3 and -1 record the message as lastDownloadError; every other status is
    // ignored.
    if ((status == -3) || (status == -1))
      this.podcast.lastDownloadError = message;
  }
}
