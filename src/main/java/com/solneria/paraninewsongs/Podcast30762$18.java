/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30762$18 implements Runnable {
	final Podcast30762 podcast;

	Podcast30762$18(Podcast30762 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
