package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30758$18 implements Runnable
{

	final Podcast30758 this$0;

    Podcast30758$18(Podcast30758 podcast30758)
    {
        this$0 = podcast30758;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
