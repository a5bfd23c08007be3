package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30738$18 implements Runnable {
    final Podcast30738 podcast;

    Podcast30738$18(Podcast30738 podcast30738) {
        this.podcast = podcast30738;
    }

    @Override
    public final void run() {
        // Dismisses the pending dialog and shows only a toast. No details dialog follows on this
        // path.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
