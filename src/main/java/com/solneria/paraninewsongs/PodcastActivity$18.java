package com.solneria.paraninewsongs;

import android.widget.Toast;

final class PodcastActivity$18 implements Runnable {
    final PodcastActivity outer;

    PodcastActivity$18(PodcastActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

}
