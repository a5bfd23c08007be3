package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30752$18 implements Runnable {

	final Podcast30752 podcast;

    Podcast30752$18(Podcast30752 podcast) {
        this.podcast = podcast;
    }

	@Override
    public final void run() {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
