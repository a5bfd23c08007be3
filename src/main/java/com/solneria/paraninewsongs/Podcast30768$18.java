package com.solneria.paraninewsongs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast (duration 1).
 */
final class Podcast30768$18 implements Runnable {
	final Podcast30768 this$0;

	Podcast30768$18(Podcast30768 podcast) {
		super();
		this$0 = podcast;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
