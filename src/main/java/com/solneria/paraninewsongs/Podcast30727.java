/*
 * Connects one podcast screen to Podcast30727_PlaylistManager and turns a track info lookup into
 * values on the screen. The playlist overrides use the manager class and its static current
 * playlist. Each callback keeps the screen and, apart from ErrorRunnable, the item. Download
 * outcomes are forwarded to showTrackInfo. File info or its absence fills the track fields, with
 * the item's uri as description and the year as the third tag, before showDialog(2). An error
 * removes dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30727 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30727_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30727_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30727_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener
		implements Downloader.DownloadListener
	{

		final Podcast30727 podcast;
		final AudioItem item;

		@Override
		public final void onResult(DownloadResult downloadresult)
		{
			podcast.showTrackInfo(item, downloadresult);
		}

		@Override
		public final void onStatus(String message, int code)
		{
			// Only codes -3 and -1 store the message; every code, these two included, then sends a
			// null result to showTrackInfo.
			if (code == -3 || code == -1)
			{
				podcast.downloadMessage = message;
			}
			podcast.showTrackInfo(item, null);
		}

		/**
		 * The constructor only stores its two arguments in the final fields; it starts nothing.
		 */
		InfoDownloadListener(Podcast30727 outer, AudioItem audioitem)
		{
			podcast = outer;
			item = audioitem;
		}
	}

	static final class InfoListener
		implements StreamInfoTask.Listener
	{

		final Podcast30727 podcast;
		final AudioItem item;

		@Override
		public final void onFileInfoLoaded(DownloadResult trackinfo)
		{
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			// The title always comes from the item, never from the result's songTitle.
			podcast.trackTitle = item.title;
			if (trackinfo != null)
			{
				// The tags can be null when the file has none; a null trackinfo gives empty
				// strings instead.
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
			// The description field gets the item's uri, not its text description.
			podcast.trackDescription = item.uri;
			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			podcast.pendingItem = null;
			podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// The exception is not kept; the fallback shows the item's title and uri with empty
			// tags.
			new NoInfoRunnable(podcast, item).run();
		}

		InfoListener(Podcast30727 outer, AudioItem audioitem)
		{
			podcast = outer;
			item = audioitem;
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{

		final Podcast30727 podcast;
		final AudioItem item;

		@Override
		public final void run()
		{
			podcast.removeDialog(3);
			// Both access calls happen before the fields are set, unlike the listener in
			// InfoListener.
			podcast.pendingTask = null;
			podcast.pendingItem = null;
			// These values match the null-trackinfo branch of InfoListener, so both no-info paths
			// show the same dialog.
			podcast.trackTitle = item.title;
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
			podcast.trackComment = "";
			podcast.trackDescription = item.uri;
			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			podcast.showDialog(2);
		}

		NoInfoRunnable(Podcast30727 outer, AudioItem audioitem)
		{
			podcast = outer;
			item = audioitem;
		}
	}

	static final class ErrorRunnable
		implements Runnable
	{

		final Podcast30727 podcast;

		@Override
		public final void run()
		{
			podcast.removeDialog(3);
			// The duration 1 is the value of Toast.LENGTH_LONG; the track fields and the pending
			// state are left as they were.
			Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
		}

		ErrorRunnable(Podcast30727 outer)
		{
			podcast = outer;
		}
	}
}
