package com.solneria.paraninewsongs;

import android.widget.Toast;

final class Podcast30728$18 implements Runnable{
	
	Podcast30728$18(Podcast30728 podcast) {
		super();
		this.podcast = podcast;
	}
	
	final Podcast30728 podcast;
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, and no further dialog is shown.
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();	
	}
}
