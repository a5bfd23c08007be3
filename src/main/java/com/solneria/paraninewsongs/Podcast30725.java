/*
 * Podcast30725 plugs its own playlist source and lookup callbacks into PodcastActivity. The
 * overrides tie the service class and the current playlist to Podcast30725_PlaylistManager. The
 * factory methods give the base class one callback object per lookup, each holding this screen
 * and, except for the error runnable, the item. Download results go through showTrackInfo. The
 * info listener and the no-info runnable write the screen's shared track fields, clear pendingTask
 * and pendingItem, then replace dialog 3 with dialog 2, while the error runnable only closes
 * dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30725 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30725_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30725_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30725_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener
	{
		
		InfoDownloadListener(Podcast30725 this$0, AudioItem audioitem)
		{

					outer = this$0;
					item = audioitem;
	    }

	    @Override
	    public final void onResult(DownloadResult downloadresult)
	    {
	        // The result is passed on unchanged; what to show for it is decided in showTrackInfo.
	        outer.showTrackInfo(item, downloadresult);
	    }

	    @Override
	    public final void onStatus(String s, int i)
	    {
	        // Only codes -3 and -1 store the message; other codes are ignored.
	        if (i == -3 || i == -1)
	        {
	            outer.downloadMessage = s;
	        }
	        // The lookup failed: no result comes after this.
	        outer.showTrackInfo(item, null);
	    }

	    /**
	     * Both are set once in the constructor: the screen whose fields the callbacks write, and
	     * the item the lookup was started for.
	     */
	    final Podcast30725 outer;
	    final AudioItem item;
	}

	static final class InfoListener implements StreamInfoTask.Listener
	{
		
		InfoListener(Podcast30725 this$0, AudioItem audioitem)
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
	        // The description field is filled with the item's uri, not with a description text.
	        outer.trackDescription = item.uri;
	        outer.trackInfoScrollY = 0;
	        outer.trackInfoReady = true;
	        // In this callback pendingItem is cleared only after every track field is set.
	        outer.pendingItem = null;
	        outer.showDialog(2);
	    }

	    @Override
	    public final void onFileInfoLoadError(IOException e)
	    {
	        // The IOException is not used; run() is called directly, so the no-info display
	        // happens on whichever thread reports the error.
	        new NoInfoRunnable(outer, item).run();
	    }

	    final Podcast30725 outer;
	    final AudioItem item;
	}

	static final class NoInfoRunnable
	    implements Runnable
	{

	    NoInfoRunnable(Podcast30725 this$0, AudioItem audioitem)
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

	static final class ErrorRunnable
	    implements Runnable
	{

	    ErrorRunnable(Podcast30725 this$0)
	    {

	                		outer = this$0;
	    }

	    @Override
	    public final void run()
	    {
	        // On this path the track fields keep their old values and dialog 2 is not shown.
	        outer.removeDialog(3);
	        // Here 1 is Toast.LENGTH_LONG.
	        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	    }

	    final Podcast30725 outer;
	}
}
