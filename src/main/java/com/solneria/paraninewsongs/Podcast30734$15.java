package com.solneria.paraninewsongs;

/**
 * Passes each download result to the outer class together with the item this listener was created
 * for.
 */
final class Podcast30734$15
  implements Downloader.DownloadListener
{
  final Podcast30734 outer;
  final AudioItem item;

  Podcast30734$15(Podcast30734 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 record the message; all other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.downloadMessage = message;
    }
    this.outer.showTrackInfo(this.item, null);
  }
}
