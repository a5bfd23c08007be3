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
  public final void onResult(DownloadResult result)
  {
    this.podcast.showTrackInfo(this.item, result);
  }

  @Override
  public final void onStatus(String message, int status)
  {
    // Only statuses -3 and -1 record the message as downloadMessage; every other status is
    // ignored.
    if ((status == -3) || (status == -1))
      this.podcast.downloadMessage = message;
    // The lookup failed: no result comes after this.
    this.podcast.showTrackInfo(this.item, null);
  }
}
