/*
 * Runnable that closes dialog 3 on the podcast screen and shows a long toast saying track info
 * could not be fetched.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30743ErrorRunnable implements Runnable {
    final Podcast30743 podcast;

    Podcast30743ErrorRunnable(Podcast30743 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
