package com.solneria.paraninewsongs;

/**
 * Download listener for a single item that hands results back to its Podcast30735.
 */
final class Podcast30735$15
  implements Downloader.DownloadListener
{
  final Podcast30735 podcast;
  final AudioItem item;

  Podcast30735$15(Podcast30735 podcast, AudioItem item)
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
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 record the message; other codes leave it unchanged.
    if ((code == -3) || (code == -1))
      this.podcast.downloadMessage = message;
    this.podcast.showTrackInfo(this.item, null);
  }
}
