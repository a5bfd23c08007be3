package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30629$18 implements Runnable {
    final Podcast30629 podcast;

    Podcast30629$18(Podcast30629 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // On failure, only the message is shown. The track info dialog is not opened.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
