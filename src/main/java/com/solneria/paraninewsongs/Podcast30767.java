/*
 * Connects PodcastActivity to Podcast30767_PlaylistManager's current-playlist slot and supplies
 * the callbacks that finish a track info lookup. onContextItemSelected routes a live stream's
 * Downloader to InfoDownloadListener and an asset or file task to InfoListener. It routes an item
 * it cannot look up, or an unreadable file, to NoInfoRunnable. Each of these callbacks writes the
 * activity's track fields and opens dialog 2, except when showTrackInfo gets no result and
 * ErrorRunnable shows a toast. This screen fills the year rather than the genre and shows the
 * item's own description.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30767 extends PodcastActivity {
	/**
	 * The default getActionPrefix turns "com.solneria.paraninewsongs.Podcast30767_PlaylistManager"
	 * into "com.solneria.paraninewsongs.Podcast30767.PlaylistManager.", which the broadcast filter
	 * and each service intent use.
	 */
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30767_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30767_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30767_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/** Anonymous DownloadListener */
	static final class InfoDownloadListener implements Downloader.DownloadListener
	{
		final Podcast30767 outer;
		final AudioItem item;

		InfoDownloadListener(Podcast30767 podcast, AudioItem audioItem)
		{
			this.outer = podcast;
			this.item = audioItem;
		}

		@Override
		public final void onResult(DownloadResult pair)
		{
			// With a result, showTrackInfo writes the stream's status page into trackComment and
			// opens dialog 2.
			this.outer.showTrackInfo(this.item, pair);
		}

		@Override
		public final void onStatus(String message, int type)
		{
			// Only types -3 and -1 keep the message in downloadMessage; other error types are ignored.
			if (type == -3 || type == -1)
			{
				// onContextItemSelected later skips the fetch for a live item whose uri equals
				// this stored value.
				this.outer.downloadMessage = message;
			}
			// The lookup failed: no result comes after this.
			this.outer.showTrackInfo(this.item, null);
		}
	}

	/** Anonymous StreamInfoTask.Listener */
	static final class InfoListener implements StreamInfoTask.Listener
	{
		final Podcast30767 outer;
		final AudioItem item;

		InfoListener(Podcast30767 podcast, AudioItem audioItem)
		{
			this.outer = podcast;
			this.item = audioItem;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult info)
		{
			this.outer.removeDialog(3);
			this.outer.pendingTask = null;
			this.outer.trackTitle = this.item.title;
			// A null result is treated as loaded: the title and description show, and the empty
			// sections are hidden.
			if (info != null)
			{
				this.outer.trackArtist = info.artist;
				this.outer.trackAlbum = info.album;
				this.outer.trackYear = info.year;
			}
			else
			{
				this.outer.trackArtist = "";
				this.outer.trackAlbum = "";
				this.outer.trackYear = "";
			}

			this.outer.trackComment = "";
			// onPrepareDialog hides this section when the description is null or empty.
			this.outer.trackDescription = this.item.description;
			this.outer.trackInfoScrollY = 0;
			// onPrepareDialog returns without filling the view until this flag is true, so it is
			// set before showDialog(2).
			this.outer.trackInfoReady = true;
			this.outer.pendingItem = null;
			this.outer.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// Delegates at once, so a read failure opens the same dialog as an item with no
			// metadata.
			new NoInfoRunnable(this.outer, this.item).run();
		}
	}

	/** Anonymous Runnable */
	static final class NoInfoRunnable implements Runnable
	{
		final Podcast30767 outer;
		final AudioItem item;

		NoInfoRunnable(Podcast30767 podcast, AudioItem audioItem)
		{
			this.outer = podcast;
			this.item = audioItem;
		}

		@Override
		public final void run()
		{
			// This shows only the item's title and description, with the other fields blank; here
			// pendingItem is cleared before the fields are set.
			this.outer.removeDialog(3);
			this.outer.pendingTask = null;
			this.outer.pendingItem = null;
			this.outer.trackTitle = this.item.title;
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			// trackGenre is left untouched; onContextItemSelected nulled it before the lookup, so
			// the genre section stays hidden.
			this.outer.trackYear = "";
			this.outer.trackComment = "";
			this.outer.trackDescription = this.item.description;
			this.outer.trackInfoScrollY = 0;
			this.outer.trackInfoReady = true;
			this.outer.showDialog(2);
		}
	}

	/** Anonymous Runnable */
	static final class ErrorRunnable implements Runnable
	{
		final Podcast30767 outer;

		ErrorRunnable(Podcast30767 podcast)
		{
			this.outer = podcast;
		}

		@Override
		public final void run()
		{
			// This is reached through showTrackInfo when a live stream's lookup gives no result.
			// No info dialog opens.
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
}
