/*
 * Runnable that closes dialog 3 on the activity and shows a toast saying track info could not be
 * retrieved.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30737ErrorRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        Podcast30737ErrorRunnable(Podcast30737 podcast)
        {
            this.this$0 = podcast;
        }

        final Podcast30737 this$0;
    }
