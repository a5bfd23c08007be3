package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30761$18 implements Runnable {
    final Podcast30761 activity;

    Podcast30761$18(Podcast30761 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
