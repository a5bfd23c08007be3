/*
 * Error path for track info: removes dialog 3 from the podcast activity and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Podcast30740 podcast;

	TrackInfoErrorRunnable(Podcast30740 podcast)
	{
		super();
		this.podcast = podcast;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
