/*
 * Runnable for a Podcast30755 owner that removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30755ErrorToast implements Runnable {
	final Podcast30755 owner;
	
	Podcast30755ErrorToast(final Podcast30755 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
