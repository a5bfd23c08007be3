/*
 * Track info callback that closes dialog 3 and resets the activity's track fields. It fills them
 * from the item and the info, refreshes the display and shows dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30765$16 implements TrackInfoListener
{
	final Podcast30765 activity;
	final AudioItem item;
	
	Podcast30765$16(Podcast30765 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		
		activity.trackTitle = item.title;

		// A null info still shows the dialog, with artist, album and year empty and the item's
		// title and description.
		if (info != null) {
			
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		else {
			
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
