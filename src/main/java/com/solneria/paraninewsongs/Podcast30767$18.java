package com.solneria.paraninewsongs;

import android.widget.Toast;

/** Anonymous Runnable */
final class Podcast30767$18 implements Runnable
{
  final Podcast30767 outer;

  Podcast30767$18(Podcast30767 podcast)
  {
    this.outer = podcast;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed, and a long toast reports that track info could not be obtained.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
