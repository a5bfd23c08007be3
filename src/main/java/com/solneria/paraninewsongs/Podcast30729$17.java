/*
 * Shows the item's own title and description with every other trackInfo field blank, as
 * Podcast30729$16 does for a null TrackInfo. The difference is that access$4900 runs before the
 * fields are set, not after showingTrackInfo.
 */
package com.solneria.paraninewsongs;

final class Podcast30729$17 implements Runnable {
  Podcast30729$17(Podcast30729 podcast, AudioItem item) {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Podcast30729.access$4700(this$0);
    Podcast30729.access$4900(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Podcast30729.access$4500(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final Podcast30729 this$0;
  final AudioItem val$item;
}
