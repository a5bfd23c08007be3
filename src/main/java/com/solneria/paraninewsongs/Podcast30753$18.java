package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30753$18 implements Runnable {
    final Podcast30753 owner;

    Podcast30753$18(Podcast30753 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
