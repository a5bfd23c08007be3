/*
 * Attaches PodcastActivity to Podcast30758_PlaylistManager's static current playlist and supplies
 * the four callbacks of a track-info lookup. Each callback holds the activity in this$0 and, apart
 * from ErrorRunnable, one item in val$item, and writes its outcome into the activity's fields.
 * InfoDownloadListener passes results, or null on any status, to showTrackInfo. InfoListener and
 * NoInfoRunnable write title, artist, album, year, comment and description, reset
 * trackInfoScrollY, clear pendingTask and pendingItem, and replace dialog 3 with dialog 2.
 * ErrorRunnable removes dialog 3 and shows a long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30758 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30758_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30758_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30758_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener
	{

		final Podcast30758 this$0;
	    final AudioItem val$item;

	    InfoDownloadListener(Podcast30758 podcast30758, AudioItem audioitem)
	    {
	        this$0 = podcast30758;
	        val$item = audioitem;
	    }

	    @Override
	    public final void onStatus(String s, int i)
	    {
	        // Only i of -3 or -1 keeps s in downloadMessage; for i of 0, say, the message stays as
	        // it was.
	        if(i == -3 || i == -1)
	        {
	            this$0.downloadMessage = s;
	        }
	        // The lookup failed: no result comes after this.
	        this$0.showTrackInfo(val$item, null);
	    }

	    @Override
	    public final void onResult(DownloadResult downloadresult)
	    {
	        this$0.showTrackInfo(val$item, downloadresult);
	    }
	}

	/**
	 * Turns a stream-info load for val$item into the activity's track fields and dialog 2.
	 */
	static final class InfoListener implements StreamInfoTask.Listener
	{

		final Podcast30758 this$0;
	    final AudioItem val$item;

	    InfoListener(Podcast30758 podcast30758, AudioItem audioitem)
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
	        // A null trackinfo is accepted and gives empty artist, album and year, matching
	        // NoInfoRunnable.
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
	        // The description comes from the item, not from trackinfo.
	        this$0.trackDescription = val$item.description;
	        this$0.trackInfoScrollY = 0;
	        this$0.trackInfoReady = true;
	        this$0.pendingItem = null;
	        // Runs last, after trackInfoReady is true and pendingItem is cleared.
	        this$0.showDialog(2);
	    }

	    @Override
	    public final void onFileInfoLoadError(IOException e)
	    {
	        // The IOException is not used; the fallback runs at once on the calling thread.
	        new NoInfoRunnable(this$0, val$item).run();
	    }
	}

	static final class NoInfoRunnable implements Runnable
	{

		final Podcast30758 this$0;
	    final AudioItem val$item;

	    NoInfoRunnable(Podcast30758 podcast30758, AudioItem audioitem)
	    {
	        this$0 = podcast30758;
	        val$item = audioitem;
	    }

	    @Override
	    public final void run()
	    {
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

	static final class ErrorRunnable implements Runnable
	{

		final Podcast30758 this$0;

	    ErrorRunnable(Podcast30758 podcast30758)
	    {
	        this$0 = podcast30758;
	    }

	    @Override
	    public final void run()
	    {
	        this$0.removeDialog(3);
	        // 1 equals Toast.LENGTH_LONG; track fields and pending state are untouched here.
	        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	    }
	}
}
