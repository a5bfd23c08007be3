/*
 * Runnable that shows dialog 2 for an item with only its title and description, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package com.solneria.paraninewsongs;

final class Podcast30723$17
	implements Runnable
{
	final Podcast30723 podcast;
	final AudioItem item;

	Podcast30723$17(Podcast30723 podcast2, AudioItem audioitem)
	{
		this.podcast = podcast2;
		this.item = audioitem;
	}

	@Override
	public final void run()
    {
        podcast.removeDialog(3);
        Podcast30723.access$4700(podcast);
        // Unlike the TrackInfoListener path, access$4900 runs here before the fields are set
        // rather than after.
        Podcast30723.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast30723.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
