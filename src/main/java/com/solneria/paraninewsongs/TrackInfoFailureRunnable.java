/*
 * Removes dialog 3 from the podcast screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Podcast30751 podcast;

	TrackInfoFailureRunnable(Podcast30751 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
