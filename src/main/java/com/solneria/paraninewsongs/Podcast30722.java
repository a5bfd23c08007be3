/*
 * Connects one podcast screen to Podcast30722_PlaylistManager and turns the outcome of a track
 * info lookup into the screen's track fields. The overrides name the manager class as the service,
 * read and write its static current playlist, and create one callback per lookup, each bound to
 * this screen and usually to the item. A download result, or null after a status, goes to
 * showTrackInfo. A loaded file info or a load error fills trackTitle, the tags, trackComment and
 * trackDescription, and then shows dialog 2. A general error removes dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30722 extends PodcastActivity {
	/**
	 * The getter and setter share the manager's static playlist, so anything else reading
	 * Podcast30722_PlaylistManager.getCurrentPlaylist sees what this screen stores.
	 */
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30722_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30722_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30722_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener
		implements Downloader.DownloadListener
	{
		final Podcast30722 podcast;
		final AudioItem item;

		InfoDownloadListener(Podcast30722 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result)
		{
			// The result is passed on unchanged, including the shared DownloadResult.empty()
			// instance that callers compare by reference.
			this.podcast.showTrackInfo(this.item, result);
		}

		@Override
		public final void onStatus(String message, int status)
		{
			// Only statuses -3 and -1 record the message as downloadMessage; every other status is
			// ignored.
			if ((status == -3) || (status == -1))
				this.podcast.downloadMessage = message;
			// The lookup failed: no result comes after this.
			this.podcast.showTrackInfo(this.item, null);
		}
	}

	static final class InfoListener
		implements StreamInfoTask.Listener
	{
		final Podcast30722 podcast;
		final AudioItem item;

		InfoListener(Podcast30722 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo)
		{
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			// The title always comes from the item, never from trackInfo.songTitle.
			this.podcast.trackTitle = this.item.title;
			if (trackInfo != null)
			{
				// These tags can be null when the file has none, unlike the empty strings set when
				// trackInfo itself is null.
				this.podcast.trackArtist = trackInfo.artist;
				this.podcast.trackAlbum = trackInfo.album;
				this.podcast.trackGenre = trackInfo.genre;
			}
			else
			{
				this.podcast.trackArtist = "";
				this.podcast.trackAlbum = "";
				this.podcast.trackGenre = "";
			}
			this.podcast.trackComment = "";
			// The description field gets the item's uri rather than its text description.
			this.podcast.trackDescription = this.item.uri;
			// All info fields must be set before showDialog(2), or the dialog shows old
			// values.
			this.podcast.trackInfoScrollY = 0;
			this.podcast.trackInfoReady = true;
			this.podcast.pendingItem = null;
			this.podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// The IOException is not kept; the error path shows the same fallback info as a lookup
			// with no info.
			new NoInfoRunnable(this.podcast, this.item).run();
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{
		final Podcast30722 podcast;
		final AudioItem item;

		NoInfoRunnable(Podcast30722 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Used when no track info is available. It fills the fields the same way as a null TrackInfo,
			// except that pendingItem is cleared before the fields are set.
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			this.podcast.pendingItem = null;
			// The item title and uri are still shown, so dialog 2 always has something to display.
			this.podcast.trackTitle = this.item.title;
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackGenre = "";
			this.podcast.trackComment = "";
			this.podcast.trackDescription = this.item.uri;
			this.podcast.trackInfoScrollY = 0;
			this.podcast.trackInfoReady = true;
			this.podcast.showDialog(2);
		}
	}

	static final class ErrorRunnable
		implements Runnable
	{
		final Podcast30722 podcast;

		ErrorRunnable(Podcast30722 podcast)
		{
			this.podcast = podcast;
		}

		@Override
		public final void run()
		{
			this.podcast.removeDialog(3);
			// The duration 1 is the value of Toast.LENGTH_LONG; pendingTask and pendingItem are
			// left as they were.
			Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
