package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30739$18 implements Runnable {
    final Podcast30739 podcast;

    Podcast30739$18(Podcast30739 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info dialog is opened.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
