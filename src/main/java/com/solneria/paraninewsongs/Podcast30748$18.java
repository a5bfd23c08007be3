package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30748$18 implements Runnable {
    final Podcast30748 podcast;
 
    Podcast30748$18(final Podcast30748 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports failure; no track field changes and dialog 2 is not shown.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
