/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30733$18
        implements Runnable {

    final Podcast30733 owner;

    Podcast30733$18(Podcast30733 podcast30733) {
        owner = podcast30733;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
