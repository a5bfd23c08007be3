package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30747$18 implements Runnable {
	final Podcast30747 this$0;

	Podcast30747$18(final Podcast30747 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);		
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
