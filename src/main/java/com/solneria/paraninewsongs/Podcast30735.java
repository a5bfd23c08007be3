/*
 * Connects PodcastActivity to Podcast30735_PlaylistManager and supplies the callbacks that turn a
 * track-info lookup into the activity's track fields. Title and description come from the
 * AudioItem. Artist, album and genre come from the lookup result when there is one and are empty
 * strings otherwise. A download outcome goes to showTrackInfo. A loaded result or a load error
 * fills the fields and shows dialog 2, and the error runnable removes dialog 3 and shows a long
 * toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30735 extends PodcastActivity {
	/**
	 * The playlist is read and replaced through static methods of the manager class rather than
	 * fields of this activity.
	 */
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30735_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30735_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30735_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Sends one item's download outcome to showTrackInfo, passing the result on success and null
	 * after a status report.
	 */
	static final class InfoDownloadListener
		implements Downloader.DownloadListener
	{
		final Podcast30735 podcast;
		final AudioItem item;

		InfoDownloadListener(Podcast30735 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result)
		{
			this.podcast.showTrackInfo(this.item, result);
		}

		@Override
		public final void onStatus(String message, int code)
		{
			// Codes -3 and -1 replace downloadMessage; any other code keeps the old message, and
			// showTrackInfo gets null in every case.
			if ((code == -3) || (code == -1))
				this.podcast.downloadMessage = message;
			this.podcast.showTrackInfo(this.item, null);
		}
	}

	static final class InfoListener
		implements StreamInfoTask.Listener
	{
		final Podcast30735 podcast;
		final AudioItem item;

		InfoListener(Podcast30735 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult info)
		{
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			// The title comes from the item, so a null info still leaves a title.
			this.podcast.trackTitle = this.item.title;
			// For a null info, artist, album and genre become empty strings instead of null.
			if (info != null)
			{
				this.podcast.trackArtist = info.artist;
				this.podcast.trackAlbum = info.album;
				this.podcast.trackGenre = info.genre;
			}
			else
			{
				this.podcast.trackArtist = "";
				this.podcast.trackAlbum = "";
				this.podcast.trackGenre = "";
			}
			// On both branches the comment is emptied and the description is the item's own
			// description.
			this.podcast.trackComment = "";
			this.podcast.trackDescription = this.item.description;
			this.podcast.trackInfoScrollY = 0;
			// trackInfoReady and pendingItem are set only after every field, just before
			// showDialog(2).
			this.podcast.trackInfoReady = true;
			this.podcast.pendingItem = null;
			this.podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e)
		{
			// A load error runs NoInfoRunnable synchronously, giving the same fields as a null
			// info.
			new NoInfoRunnable(this.podcast, this.item).run();
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{
		final Podcast30735 podcast;
		final AudioItem item;

		NoInfoRunnable(Podcast30735 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// pendingItem is cleared here before the fields are set; onFileInfoLoaded clears it
			// afterwards.
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			this.podcast.pendingItem = null;
			this.podcast.trackTitle = this.item.title;
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackGenre = "";
			this.podcast.trackComment = "";
			this.podcast.trackDescription = this.item.description;
			this.podcast.trackInfoScrollY = 0;
			this.podcast.trackInfoReady = true;
			this.podcast.showDialog(2);
		}
	}

	static final class ErrorRunnable
		implements Runnable
	{
		final Podcast30735 podcast;

		ErrorRunnable(Podcast30735 podcast)
		{
			this.podcast = podcast;
		}

		@Override
		public final void run()
		{
			this.podcast.removeDialog(3);
			// The literal 1 equals Toast.LENGTH_LONG; the track fields, pendingTask and
			// pendingItem keep their values.
			Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
