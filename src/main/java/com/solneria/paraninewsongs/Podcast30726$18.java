package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30726$18 implements Runnable {

    final Podcast30726 podcast;

    Podcast30726$18(Podcast30726 podcast30726) {

        podcast = podcast30726;
    }

    @Override
    public final void run() {

        podcast.removeDialog(3);

        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed without showing dialog 2.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();

    }
}
