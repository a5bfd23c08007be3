package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30742 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30742_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30742_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30742_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Receives the result of downloading the track info for an {@link AudioItem}.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30742 podcast;
		final AudioItem item;

		InfoDownloadListener(Podcast30742 podcast, AudioItem item) {
			super();
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result) {
			podcast.showTrackInfo(this.item, result);
		}

		@Override
		public final void onStatus(String message, int errorCode) {
			// Only error codes -3 and -1 are remembered.
			if ((errorCode == -3) || (errorCode == -1)) {
				// The message replaces any earlier one. Other error codes leave downloadMessage unchanged.
				podcast.downloadMessage = message;
			}
			// The lookup failed: no result comes after this.
			podcast.showTrackInfo(this.item, null);
		}
	}

	/**
	 * Called when the track info lookup finishes; a null result leaves artist,
	 * album and year empty.
	 */
	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30742 podcast;
		final AudioItem item;

		InfoListener(Podcast30742 podcast, AudioItem item) {
			super();
			this.podcast = podcast;
			this.item = item;
		}

		/**
		 * Fields are set before the scroll position is reset so the views show the new values. The shoutcast
		 * field is always cleared, and trackInfoReady is set before showDialog(2).
		 */
		@Override
		public final void onFileInfoLoaded(DownloadResult info) {
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			podcast.trackTitle = item.title;
			if (info != null) {
				podcast.trackArtist = info.artist;
				podcast.trackAlbum = info.album;
				podcast.trackYear = info.year;
			} else {
				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackYear = "";
			}
			podcast.trackComment = "";
			podcast.trackDescription = item.description;

			podcast.trackInfoScrollY = 0;

			podcast.trackInfoReady = true;
			podcast.pendingItem = null;
			podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			new NoInfoRunnable(podcast, item).run();
		}
	}

	/**
	 * Shows the track info with only the title and description of the item.
	 */
	static final class NoInfoRunnable implements Runnable {
		final Podcast30742 podcast;
		final AudioItem item;

		NoInfoRunnable(Podcast30742 podcast, AudioItem item) {
			super();
			this.podcast = podcast;
			this.item = item;
		}

		/**
		 * Same result as InfoListener with null info, except that here
		 * the pending item is cleared before the fields are filled.
		 */
		@Override
		public final void run() {
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			podcast.pendingItem = null;
			podcast.trackTitle = item.title;
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
			podcast.trackComment = "";
			podcast.trackDescription = item.description;

			podcast.trackInfoScrollY = 0;

			podcast.trackInfoReady = true;
			podcast.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and shows a long toast; no track info fields change.
	 */
	static final class ErrorRunnable implements Runnable {
		final Podcast30742 podcast;

		ErrorRunnable(Podcast30742 podcast) {
			super();
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
