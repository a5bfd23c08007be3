/*
 * Listens for one AudioItem's download on behalf of a Podcast30729. A ready result is passed with
 * the item to Podcast30729.access$2700.
 */
package com.solneria.paraninewsongs;

final class Podcast30729$15 implements TrackDownloader.DownloadListener {
  Podcast30729$15(Podcast30729 podcast, AudioItem item) {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onTrackReady(DownloadResult result) {
    Podcast30729.access$2700(this$0, val$item, result);
  }

  @Override
  public final void onTrackError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code leaves it unchanged.
    if (errorCode == -3 || errorCode == -1) {
      this$0.lastBadHtml = html;
    }
  }

  final Podcast30729 this$0;
  final AudioItem val$item;
}
