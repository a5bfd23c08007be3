package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30746$18
  implements Runnable
{
  final Podcast30746 podcast;

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message appears.
    Toast.makeText(podcast, com.solneria.paraninewsongs.R.string.unable_to_get_track_info, 1).show();
  }

  Podcast30746$18(Podcast30746 podcast30746)
  {
    podcast = podcast30746;
  }
}
