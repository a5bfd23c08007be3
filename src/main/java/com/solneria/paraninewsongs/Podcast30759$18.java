/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30759$18 implements Runnable {
	final Podcast30759 podcast;

	Podcast30759$18(Podcast30759 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
