package com.solneria.paraninewsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead of track info.
 */
final class Podcast30727$18
    implements Runnable
{

    final Podcast30727 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast30727$18(Podcast30727 outer)
    {
        podcast = outer;
    }
}
