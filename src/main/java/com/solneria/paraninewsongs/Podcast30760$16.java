package com.solneria.paraninewsongs;

final class Podcast30760$16 implements TrackInfoListener
{
	final Podcast30760 this$0;
	final AudioItem val$item;

	Podcast30760$16(Podcast30760 podcast, AudioItem item)
	{
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// All trackInfo fields are filled before showDialog(2) so the dialog shows them. A null
		// trackInfo leaves artist, album and year blank, and the shoutcast field is always
		// cleared.
		this.this$0.removeDialog(3);
		Podcast30760.access$4700(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Podcast30760.access$4500(this.this$0);
		this.this$0.showingTrackInfo = true;
		Podcast30760.access$4900(this.this$0);
		this.this$0.showDialog(2);
	}
}
