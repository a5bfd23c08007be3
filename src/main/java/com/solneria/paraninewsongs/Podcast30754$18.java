/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30754$18
  implements Runnable
{
  final Podcast30754 podcast;

  Podcast30754$18(Podcast30754 podcast1)
  {
    podcast = podcast1;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
