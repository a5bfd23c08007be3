package com.solneria.paraninewsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; 1 equals Toast.LENGTH_LONG.
 */
final class Podcast30735$18
  implements Runnable
{
  final Podcast30735 podcast;

  Podcast30735$18(Podcast30735 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
