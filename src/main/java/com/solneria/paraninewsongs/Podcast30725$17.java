package com.solneria.paraninewsongs;

final class Podcast30725$17
    implements Runnable
{

    Podcast30725$17(Podcast30725 this$0, AudioItem audioitem)
    {

                		outer = this$0;
                		item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same as the track-info callback with no info: every detail except title and URL is
        // empty. Here pendingItem is cleared before the fields are set.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.uri;
        outer.trackInfoScrollY = 0;
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final Podcast30725 outer;
    final AudioItem item;
}
