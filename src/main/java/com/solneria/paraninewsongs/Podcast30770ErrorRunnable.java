/*
 * Closes the dialog with ID 3 and shows a long toast saying the track information could not be
 * fetched.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30770ErrorRunnable implements Runnable {
	final Podcast30770 podcast;

	Podcast30770ErrorRunnable(Podcast30770 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
