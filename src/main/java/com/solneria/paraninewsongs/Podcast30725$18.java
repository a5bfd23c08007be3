package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30725$18
    implements Runnable
{

    Podcast30725$18(Podcast30725 this$0)
    {

                		outer = this$0;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Here 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast30725 outer;
}
