/*
 * Binds the shared PodcastActivity screen to Podcast30744_PlaylistManager, an IntentService
 * subclass whose static shared playlist it reads and writes, and supplies the four callbacks of a
 * track-info lookup. Each callback keeps the activity and, except ErrorRunnable, one AudioItem,
 * and writes its outcome straight into the activity's fields. The download listener forwards to
 * showTrackInfo. InfoListener and NoInfoRunnable fill the track fields, clear pendingTask and
 * pendingItem, remove dialog 3 and show dialog 2. ErrorRunnable only removes dialog 3 and shows a
 * toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30744 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30744_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30744_PlaylistManager.getSharedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30744_PlaylistManager.setSharedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Passes a download outcome to showTrackInfo for the item it was built with: onResult hands on
	 * the result, and onStatus always hands on null.
	 */
	static final class InfoDownloadListener
		implements Downloader.DownloadListener
	{
		final Podcast30744 activity;
		final AudioItem item;

		InfoDownloadListener(Podcast30744 podcast30744, AudioItem audioitem)
		{
			activity = podcast30744;
			item = audioitem;
		}

		@Override
		public final void onResult(DownloadResult downloadresult)
		{
			activity.showTrackInfo(item, downloadresult);
		}

		@Override
		public final void onStatus(String s, int i)
		{
			// Only codes -3 and -1 keep the returned text in downloadMessage; other error codes are
			// ignored.
			if (i == -3 || i == -1)
				activity.downloadMessage = s;
			// The lookup failed: no result comes after this.
			activity.showTrackInfo(item, null);
		}
	}

	static final class InfoListener
		implements StreamInfoTask.Listener
	{
		final Podcast30744 activity;
		final AudioItem item;

		InfoListener(Podcast30744 podcast30744, AudioItem audioitem)
		{
			activity = podcast30744;
			item = audioitem;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackinfo)
		{
			// Every field is filled before the scroll position is reset and before dialog 2 is shown.
			activity.removeDialog(3);
			// pendingTask and pendingItem are nulled here and in NoInfoRunnable, so both end paths
			// leave no lookup pending on the activity.
			activity.pendingTask = null;
			activity.trackTitle = item.title;
			// A null trackinfo is accepted: artist, album and year then become empty strings, the
			// same values NoInfoRunnable writes.
			if (trackinfo != null)
			{
				activity.trackArtist = trackinfo.artist;
				activity.trackAlbum = trackinfo.album;
				activity.trackYear = trackinfo.year;
			} else
			{
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
			}
			activity.trackComment = "";
			activity.trackDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.trackInfoReady = true;
			activity.pendingItem = null;
			activity.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// The IOException is dropped and the no-info path runs at once on the calling thread,
			// so a failed load still ends in dialog 2 with the item's title and description.
			new NoInfoRunnable(activity, item).run();
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{
		final Podcast30744 activity;
		final AudioItem item;

		NoInfoRunnable(Podcast30744 podcast30744, AudioItem audioitem)
		{
			activity = podcast30744;
			item = audioitem;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.trackTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
			activity.trackComment = "";
			activity.trackDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}
	}

	static final class ErrorRunnable
		implements Runnable
	{
		final Podcast30744 activity;

		ErrorRunnable(Podcast30744 podcast30744)
		{
			activity = podcast30744;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// The literal 1 equals Toast.LENGTH_LONG; no track field, pendingTask or pendingItem
			// is touched on this path.
			Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
