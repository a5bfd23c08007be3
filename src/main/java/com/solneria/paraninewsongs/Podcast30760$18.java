package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30760$18 implements Runnable
{
	final Podcast30760 this$0;

	Podcast30760$18(Podcast30760 podcast)
	{
		this.this$0 = podcast;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the track info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
