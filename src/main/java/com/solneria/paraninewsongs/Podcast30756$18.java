package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30756$18 implements Runnable
{
	final Podcast30756 outer;

	Podcast30756$18(Podcast30756 podcast)
	{
		outer = podcast;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
