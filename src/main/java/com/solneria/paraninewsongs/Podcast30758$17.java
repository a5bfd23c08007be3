package com.solneria.paraninewsongs;

final class Podcast30758$17 implements Runnable
{

	final Podcast30758 this$0;
    final AudioItem val$item;

    Podcast30758$17(Podcast30758 podcast30758, AudioItem audioitem)
    {
        this$0 = podcast30758;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as a lookup that returned no track info: only title and description come
        // from the item, and the rest are blanked.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
