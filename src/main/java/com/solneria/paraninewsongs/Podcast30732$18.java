package com.solneria.paraninewsongs;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast in its place.
 */
final class Podcast30732$18 implements Runnable {
	final Podcast30732 outer;

	Podcast30732$18(final Podcast30732 outerClass) {
		outer = outerClass;
	}

    @Override
    public final void run() {
    	outer.removeDialog(3);
		Toast toast = Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
    }

}
