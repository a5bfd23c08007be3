package com.solneria.paraninewsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; no track info fields change.
 */
final class Podcast30742$18 implements Runnable {
	final Podcast30742 podcast;

	Podcast30742$18(Podcast30742 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
