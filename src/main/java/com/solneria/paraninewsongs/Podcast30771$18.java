/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30771$18 implements Runnable {
	final Podcast30771 podcast;

	Podcast30771$18(Podcast30771 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		podcast.removeDialog(3);

		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
