/*
 * Ties PodcastActivity to Podcast30746_PlaylistManager and its static current playlist, and
 * supplies the four callbacks of a track-info lookup. Each callback holds the activity as podcast
 * and, except ErrorRunnable, one audioItem. Download results and statuses reach showTrackInfo.
 * InfoListener and NoInfoRunnable write title, artist, album, year, comment and description into
 * the activity, reset the scroll position, clear pendingTask and pendingItem, and replace dialog 3
 * with dialog 2. ErrorRunnable removes dialog 3 and shows a toast instead.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30746 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30746_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30746_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30746_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener
		implements Downloader.DownloadListener
	{
		final Podcast30746 podcast;
		final AudioItem audioItem;
  
		@Override
		public final void onResult(DownloadResult downloadresult)
		{
			podcast.showTrackInfo(audioItem, downloadresult);
		}

		@Override
		public final void onStatus(String s, int i)
		{
			// Keep the message for the codes -3 and -1
			if(i == -3 || i == -1)
			{
				podcast.downloadMessage = s;
			}
			// Every status code, not only -3 and -1, ends here with a null result.
			podcast.showTrackInfo(audioItem, null);
		}

		InfoDownloadListener(Podcast30746 podcast30746, AudioItem audioitem)
		{
			podcast = podcast30746;
			audioItem = audioitem;
		}
	}

	static final class InfoListener
		implements StreamInfoTask.Listener
	{
		final Podcast30746 podcast;
		final AudioItem audioItem;

		@Override
		public final void onFileInfoLoaded(DownloadResult trackinfo)
		{
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			podcast.trackTitle = audioItem.title;
			// A null trackinfo yields empty artist, album and year, so this path and
			// NoInfoRunnable leave identical fields.
			if(trackinfo != null)
			{
				podcast.trackArtist = trackinfo.artist;
				podcast.trackAlbum = trackinfo.album;
				podcast.trackYear = trackinfo.year;
			} else
			{
				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackYear = "";
			}
			podcast.trackComment = "";
			// The description field is filled from audioItem.uri, while the title comes from
			// audioItem.title.
			podcast.trackDescription = audioItem.uri;
			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			podcast.pendingItem = null;
			podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// The IOException is dropped; the fallback runs at once on the calling thread.
			new NoInfoRunnable(podcast, audioItem).run();
		}

		InfoListener(Podcast30746 podcast30746, AudioItem audioitem)
		{
			podcast = podcast30746;
			audioItem = audioitem;
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{
		final Podcast30746 podcast;
		final AudioItem audioItem;

		@Override
		public final void run()
		{
			// The same fields as in onFileInfoLoaded are written, but pendingItem is cleared first
			// rather than last.
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			podcast.pendingItem = null;
			podcast.trackTitle = audioItem.title;
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
			podcast.trackComment = "";
			podcast.trackDescription = audioItem.uri;
			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			podcast.showDialog(2);
		}

		NoInfoRunnable(Podcast30746 podcast30746, AudioItem audioitem)
		{
			podcast = podcast30746;
			audioItem = audioitem;
		}
	}

	static final class ErrorRunnable
		implements Runnable
	{
		final Podcast30746 podcast;

		@Override
		public final void run()
		{
			podcast.removeDialog(3);
			// 1 is the value of Toast.LENGTH_LONG; R here is this package's resource class,
			// written out in full.
			Toast.makeText(podcast, com.solneria.paraninewsongs.R.string.unable_to_get_track_info, 1).show();
		}

		ErrorRunnable(Podcast30746 podcast30746)
		{
			podcast = podcast30746;
		}
	}
}
