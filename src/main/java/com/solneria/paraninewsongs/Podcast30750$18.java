package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30750$18 implements Runnable {
	final Podcast30750 owner;
	
	Podcast30750$18(Podcast30750 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
