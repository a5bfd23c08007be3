/*
 * Plugs this podcast's playlist service, playlist store and episode screen into PodcastActivity,
 * and supplies four callback classes for the track-info lookup. Each callback holds this activity,
 * and all but ErrorRunnable also hold one AudioItem. Download callbacks hand the item to
 * showTrackInfo. An info load writes the activity's track fields, clears pendingTask and
 * pendingItem, closes dialog 3 and opens dialog 2. A load error reuses NoInfoRunnable, while
 * ErrorRunnable only closes dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30756 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30756_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30756_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30756_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }
	/**
	 * Unlike Podcast30755, this class supplies its own episode screen class, Podcast30756_Episode.
	 */
	@Override protected Class<?> getEpisodeScreen() { return Podcast30756_Episode.class; }

	/**
	 * Sends both download callbacks for one item to showTrackInfo. A result is passed on
	 * unchanged, and a status call passes null.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener
	{
		final Podcast30756 outer;
		final AudioItem item;

		InfoDownloadListener(Podcast30756 podcast, AudioItem audioItem)
		{
			outer = podcast;
			item = audioItem;
		}

		@Override
		public final void onResult(DownloadResult result)
		{
			outer.showTrackInfo(item, result);
		}

		@Override
		public final void onStatus(String path, int result)
		{
			// Only codes -3 and -1 record the path. Every other code is ignored.
			if ((result == -3) || (result == -1))
			{
				// A code such as -2 skips this store but still reaches showTrackInfo(item, null)
				// below, so downloadMessage keeps its earlier text.
				outer.downloadMessage = path;
			}
			// The lookup failed: no result comes after this.
			outer.showTrackInfo(item, null);
		}
	}

	static final class InfoListener implements StreamInfoTask.Listener
	{
		final Podcast30756 outer;
		final AudioItem item;

		InfoListener(Podcast30756 podcast, AudioItem audioItem)
		{
			outer = podcast;
			item = audioItem;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult info)
		{
			// Dialog 3 is closed before dialog 2 is shown.
			outer.removeDialog(3);
			// pendingTask and pendingItem are both cleared in this path, as they are in
			// NoInfoRunnable.
			outer.pendingTask = null;
			outer.trackTitle = item.title;
			// With info == null, artist, album and year become "", while title and description
			// still come from the item.
			if (info != null)
			{
				outer.trackArtist = info.artist;
				outer.trackAlbum = info.album;
				outer.trackYear = info.year;
			}
			else
			{
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}

			// trackComment is set to "" in both branches, and the scroll position goes back to 0
			// for each item.
			outer.trackComment = "";
			outer.trackDescription = item.description;
			outer.trackInfoScrollY = 0;
			// Set before showDialog so the dialog finds the info ready.
			outer.trackInfoReady = true;
			outer.pendingItem = null;
			outer.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// The IOException is not inspected, so a failed load ends with the same fields and the
			// same dialog as a null info.
			new NoInfoRunnable(outer, item).run();
		}
	}

	/**
	 * Fills the same fields as onFileInfoLoaded with null info, then opens dialog 2. It runs both
	 * from onFileInfoLoadError and through newNoInfoRunnable.
	 */
	static final class NoInfoRunnable implements Runnable
	{
		final Podcast30756 outer;
		final AudioItem item;

		NoInfoRunnable(Podcast30756 podcast, AudioItem audioItem)
		{
			outer = podcast;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.pendingTask = null;
			outer.pendingItem = null;
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackComment = "";
			outer.trackDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.trackInfoReady = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Leaves the track fields, pendingTask and pendingItem as they were, and never opens dialog 2.
	 */
	static final class ErrorRunnable implements Runnable
	{
		final Podcast30756 outer;

		ErrorRunnable(Podcast30756 podcast)
		{
			outer = podcast;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
