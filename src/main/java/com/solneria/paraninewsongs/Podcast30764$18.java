package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30764$18 implements Runnable {
    final Podcast30764 this$0;

    Podcast30764$18(Podcast30764 podcast) {
        this$0 = podcast;
    }

    /**
     * Closes dialog 3 and reports the failure. trackInfoReady is left untouched and dialog 2 is
     * not shown.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
