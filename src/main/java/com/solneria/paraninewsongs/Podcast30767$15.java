package com.solneria.paraninewsongs;

/** Anonymous DownloadListener */
final class Podcast30767$15 implements Downloader.DownloadListener
{
  final Podcast30767 outer;
  final AudioItem item;

  Podcast30767$15(Podcast30767 podcast, AudioItem audioItem)
  {
    this.outer = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult pair)
  {
    // The result is passed on together with the item captured when this listener was created.
    this.outer.showTrackInfo(this.item, pair);
  }

  @Override
  public final void onStatus(String message, int type)
  {
    // Only types -3 and -1 keep the message in downloadMessage; other error types are ignored.
    if (type == -3 || type == -1)
    {
      this.outer.downloadMessage = message;
    }
    // The lookup failed: no result comes after this.
    this.outer.showTrackInfo(this.item, null);
  }
}
