package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30725$16 implements StreamInfoTask.Listener
{
	
	Podcast30725$16(Podcast30725 this$0, AudioItem audioitem)
	{

				outer = this$0;
				item = audioitem;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackinfo)
    {
        // When trackinfo is null, artist, album and year become empty strings. Every field and
        // trackInfoReady are set before showDialog(2), which comes last.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.uri;
        outer.trackInfoScrollY = 0;
        outer.trackInfoReady = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e)
    {
        new Podcast30725$17(outer, item).run();
    }

    final Podcast30725 outer;
    final AudioItem item;
}
