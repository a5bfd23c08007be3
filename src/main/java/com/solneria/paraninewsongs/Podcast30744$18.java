package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30744$18
	implements Runnable
{
	final Podcast30744 activity;

	Podcast30744$18(Podcast30744 podcast30744)
	{
		activity = podcast30744;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast appears.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
