/*
 * Runnable that closes dialog 3 and tells the user track info could not be fetched.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30766$18
implements Runnable
{

    Podcast30766$18(Podcast30766 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast30766 podcast;
}
