/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30723$18
	implements Runnable
{
	final Podcast30723 podcast;

	Podcast30723$18(Podcast30723 podcast2)
	{
		this.podcast = podcast2;
	}

	@Override
	public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
