/*
 * Runnable that closes dialog 3 on outer and shows a long toast, using outer as the Context.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30721$18 implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Constructor.
	 */
	Podcast30721$18(Podcast30721 podcast)
	{
		outer = podcast;
	}

	final Podcast30721 outer;
}
