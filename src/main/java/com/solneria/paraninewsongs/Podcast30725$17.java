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
        // empty. Here access$4900 runs before the fields are set.
        outer.removeDialog(3);
        Podcast30725.access$4700(outer);
        Podcast30725.access$4900(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Podcast30725.access$4500(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final Podcast30725 outer;
    final AudioItem item;
}
