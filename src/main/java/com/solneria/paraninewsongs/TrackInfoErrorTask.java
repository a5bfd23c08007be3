/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Podcast30736 podcast;

	TrackInfoErrorTask(Podcast30736 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
