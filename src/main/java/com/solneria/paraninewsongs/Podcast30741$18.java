/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30741$18 implements Runnable {
    final Podcast30741 podcast;

    Podcast30741$18(Podcast30741 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
