package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30722$18
  implements Runnable
{
  final Podcast30722 podcast;

  Podcast30722$18(Podcast30722 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
