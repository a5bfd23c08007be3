/*
 * Connects PodcastActivity to Podcast30760_PlaylistManager through its static getPlaylist and
 * setPlaylist, and supplies the four callbacks of a track-info lookup. Each callback keeps the
 * activity in this$0 and, except ErrorRunnable, one item in val$item. InfoDownloadListener
 * forwards a result, or null after any status, to showTrackInfo. InfoListener and NoInfoRunnable
 * write title, artist, album, year, comment and description into the activity, clear pendingTask
 * and pendingItem, and replace dialog 3 with dialog 2. ErrorRunnable removes dialog 3 and shows a
 * long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30760 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30760_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30760_PlaylistManager.getPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30760_PlaylistManager.setPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener
	{
		final Podcast30760 this$0;
		final AudioItem val$item;

		InfoDownloadListener(Podcast30760 podcast, AudioItem item)
		{
			this.this$0 = podcast;
			this.val$item = item;
		}

		@Override
		public final void onResult(DownloadResult result)
		{
			this.this$0.showTrackInfo(this.val$item, result);
		}

		@Override
		public final void onStatus(String text, int code)
		{
			// Only error codes -3 and -1 keep the text in downloadMessage; every other error is dropped.
			if ((code == -3) || (code == -1))
			{
				// Example: code -1 stores text here, while code 0 skips this line.
				this.this$0.downloadMessage = text;
			}
			// The lookup failed: no result comes after this.
			this.this$0.showTrackInfo(this.val$item, null);
		}
	}

	/**
	 * Receives the outcome of a stream-info load for val$item.
	 */
	static final class InfoListener implements StreamInfoTask.Listener
	{
		final Podcast30760 this$0;
		final AudioItem val$item;

		InfoListener(Podcast30760 podcast, AudioItem item)
		{
			this.this$0 = podcast;
			this.val$item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo)
		{
			this.this$0.removeDialog(3);
			this.this$0.pendingTask = null;
			this.this$0.trackTitle = this.val$item.title;
			// With trackInfo null, artist, album and year become empty strings, the values
			// NoInfoRunnable also writes.
			if (trackInfo != null)
			{
				this.this$0.trackArtist = trackInfo.artist;
				this.this$0.trackAlbum = trackInfo.album;
				this.this$0.trackYear = trackInfo.year;
			}
			else
			{
				this.this$0.trackArtist = "";
				this.this$0.trackAlbum = "";
				this.this$0.trackYear = "";
			}
			this.this$0.trackComment = "";
			// The description is read from the item, so it is set even without trackInfo.
			this.this$0.trackDescription = this.val$item.description;
			this.this$0.trackInfoScrollY = 0;
			this.this$0.trackInfoReady = true;
			this.this$0.pendingItem = null;
			// Shown only after every field is written and trackInfoReady is true.
			this.this$0.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// The IOException is dropped; the fallback runs directly on the calling thread.
			new NoInfoRunnable(this.this$0, this.val$item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable
	{
		final Podcast30760 this$0;
		final AudioItem val$item;

		NoInfoRunnable(Podcast30760 podcast, AudioItem item)
		{
			this.this$0 = podcast;
			this.val$item = item;
		}

		@Override
		public final void run()
		{
			this.this$0.removeDialog(3);
			this.this$0.pendingTask = null;
			// Here pendingItem is cleared before the fields are written, unlike InfoListener,
			// which clears it last.
			this.this$0.pendingItem = null;
			this.this$0.trackTitle = this.val$item.title;
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
			this.this$0.trackComment = "";
			this.this$0.trackDescription = this.val$item.description;
			this.this$0.trackInfoScrollY = 0;
			this.this$0.trackInfoReady = true;
			this.this$0.showDialog(2);
		}
	}

	static final class ErrorRunnable implements Runnable
	{
		final Podcast30760 this$0;

		ErrorRunnable(Podcast30760 podcast)
		{
			this.this$0 = podcast;
		}

		@Override
		public final void run()
		{
			// Only the dialog and a toast change; the track fields and pending state keep their
			// values.
			this.this$0.removeDialog(3);
			Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
