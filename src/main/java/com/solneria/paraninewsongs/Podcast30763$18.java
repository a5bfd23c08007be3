package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30763$18 implements Runnable {
    final Podcast30763 podcast30763;

    Podcast30763$18(Podcast30763 podcast30763) {
        this.podcast30763 = podcast30763;
    }

    @Override
    public final void run() {
        podcast30763.removeDialog(3);
        Toast.makeText(podcast30763, R.string.unable_to_get_track_info, 1).show();
    }
}
