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
  public final void onDownloadResult(DownloadResult pair)
  {
    // The result is passed on together with the item captured when this listener was created.
    Podcast30767.access$2700(this.outer, this.item, pair);
  }

  @Override
  public final void onDownloadError(String message, int type)
  {
    // Only types -3 and -1 keep the message in lastBadHtml; other error types are ignored.
    if (type == -3 || type == -1)
    {
      this.outer.lastBadHtml = message;
    }
  }
}
