/*
 * Runnable that closes dialog 3 and shows the string unable_to_get_track_info in a toast of
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30765$18 implements Runnable
{
	final Podcast30765 activity;
	
	Podcast30765$18(Podcast30765 activity) {

		this.activity = activity;
	}
	@Override
	public final void run() {

		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
