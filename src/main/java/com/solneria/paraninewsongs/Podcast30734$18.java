package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30734$18
  implements Runnable
{
  final Podcast30734 outer;

  Podcast30734$18(Podcast30734 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
