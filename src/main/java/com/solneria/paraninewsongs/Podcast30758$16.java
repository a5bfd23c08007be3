package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30758$16 implements StreamInfoTask.Listener
{

	final Podcast30758 this$0;
    final AudioItem val$item;

    Podcast30758$16(Podcast30758 podcast30758, AudioItem audioitem)
    {
        this$0 = podcast30758;
        val$item = audioitem;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackinfo)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackTitle = val$item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        // Fields are filled before dialog 2 is shown so it opens with this item's details.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoReady = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e)
    {
        new Podcast30758$17(this$0, val$item).run();
    }
}
