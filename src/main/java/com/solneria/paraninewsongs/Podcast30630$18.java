/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast whose duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30630$18
    implements Runnable
{

     Podcast30630$18(Podcast30630 podcast)
    {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast30630 podcast;
}
