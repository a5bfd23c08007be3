/*
 * Connects PodcastActivity to Podcast30734_PlaylistManager and supplies the callbacks that turn a
 * track-info lookup into the activity's track fields. The title comes from the AudioItem and the
 * description from its uri. Artist, album and genre come from the lookup result when there is one,
 * otherwise they are empty strings. A download outcome goes to showTrackInfo. A loaded result or a
 * load error fills the fields and shows dialog 2, while the error runnable only removes dialog 3
 * and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30734 extends PodcastActivity {
	/**
	 * The playlist is read and replaced through static methods of the manager class, not through
	 * fields of this activity.
	 */
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30734_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30734_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30734_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Forwards one item's download outcome to showTrackInfo: the result on success, or null after
	 * a status report.
	 */
	static final class InfoDownloadListener
		implements Downloader.DownloadListener
	{
		final Podcast30734 outer;
		final AudioItem item;

		InfoDownloadListener(Podcast30734 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
  
		@Override
		public final void onResult(DownloadResult result)
		{
			this.outer.showTrackInfo(this.item, result);
		}
  
		@Override
		public final void onStatus(String message, int code)
		{
			// Only codes -3 and -1 overwrite downloadMessage; for other codes the previous message
			// stays, and the item is shown with null info either way.
			if ((code == -3) || (code == -1)) {
				this.outer.downloadMessage = message;
			}
			this.outer.showTrackInfo(this.item, null);
		}
	}

	static final class InfoListener
		implements StreamInfoTask.Listener
	{
		final Podcast30734 outer;
		final AudioItem item;

		InfoListener(Podcast30734 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
  
		@Override
		public final void onFileInfoLoaded(DownloadResult info)
		{
			this.outer.removeDialog(3);
			this.outer.pendingTask = null;
			// The title comes from the item, so it is set even when info is null.
			this.outer.trackTitle = this.item.title;
			// A null info gives empty strings for artist, album and genre.
			if (info != null)
			{
				this.outer.trackArtist = info.artist;
				this.outer.trackAlbum = info.album;
				this.outer.trackGenre = info.genre;
			}
			else
			{
				this.outer.trackArtist = "";
				this.outer.trackAlbum = "";
				this.outer.trackGenre = "";
			}
			this.outer.trackComment = "";
			// The description is the item's uri on both branches, and the comment is emptied.
			this.outer.trackDescription = this.item.uri;
			this.outer.trackInfoScrollY = 0;
			// Marked ready and pendingItem cleared only after all fields are filled, right before
			// showDialog(2).
			this.outer.trackInfoReady = true;
			this.outer.pendingItem = null;
			this.outer.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// A load error runs NoInfoRunnable directly on this thread, which yields the same
			// fields as a null info.
			new NoInfoRunnable(this.outer, this.item).run();
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{
		final Podcast30734 outer;
		final AudioItem item;

		NoInfoRunnable(Podcast30734 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
  
		@Override
		public final void run()
		{
			// Here pendingItem is cleared before the fields, whereas onFileInfoLoaded clears it
			// after them.
			this.outer.removeDialog(3);
			this.outer.pendingTask = null;
			this.outer.pendingItem = null;
			this.outer.trackTitle = this.item.title;
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
			this.outer.trackComment = "";
			this.outer.trackDescription = this.item.uri;
			this.outer.trackInfoScrollY = 0;
			this.outer.trackInfoReady = true;
			this.outer.showDialog(2);
		}
	}

	static final class ErrorRunnable
		implements Runnable
	{
		final Podcast30734 outer;

		ErrorRunnable(Podcast30734 outer)
		{
			this.outer = outer;
		}
  
		@Override
		public final void run()
		{
			this.outer.removeDialog(3);
			// The literal 1 is the value of Toast.LENGTH_LONG; no track field, pendingTask or
			// pendingItem is touched.
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
