package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30745$18
	implements Runnable
{


 Podcast30745$18(Podcast30745 podcast30745)
{
 activity = podcast30745;
}


	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast in place of the track dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


 final Podcast30745 activity;

}
