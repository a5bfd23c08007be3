package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30724$18 implements Runnable {
    final Podcast30724 podcast;

    Podcast30724$18(Podcast30724 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // The dialog with id 3 is closed first, so it does not stay open behind the toast.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
