package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast34648$18
implements Runnable {
    final Podcast34648 this$0;

    Podcast34648$18(Podcast34648 podcast34648) {
        this.this$0 = podcast34648;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
