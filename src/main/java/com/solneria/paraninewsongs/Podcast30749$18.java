package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30749$18 implements Runnable {
    final Podcast30749 podcast;

    Podcast30749$18(Podcast30749 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Dialog 3 is closed without showing dialog 2; only the toast remains.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
