/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast over the Podcast30769 instance.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30769$18
implements Runnable {
    final /* synthetic */ Podcast30769 this$0;

    Podcast30769$18(Podcast30769 podcast30769) {
        this.this$0 = podcast30769;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
