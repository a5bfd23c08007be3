/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string on the Podcast30729
 * it holds.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30729$18 implements Runnable {
  Podcast30729$18(Podcast30729 podcast) {
    this.this$0 = podcast;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  final Podcast30729 this$0;
}
