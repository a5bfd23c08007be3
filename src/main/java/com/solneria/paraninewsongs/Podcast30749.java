/*
 * Links PodcastActivity to Podcast30749_PlaylistManager's static loaded playlist and supplies the
 * four callbacks of a track-info lookup. Each callback keeps the activity as podcast and, except
 * ErrorRunnable, one item, and records its outcome in the activity's fields. InfoDownloadListener
 * forwards to showTrackInfo. InfoListener and NoInfoRunnable fill title, artist, album, year,
 * comment and description, clear the pending task and item, and swap dialog 3 for dialog 2.
 * ErrorRunnable removes dialog 3 and shows a long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30749 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30749_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30749_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30749_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Download listener.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30749 podcast;
		final AudioItem item;

		InfoDownloadListener(Podcast30749 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onResult(final DownloadResult result) {
			podcast.showTrackInfo(item, result);
		}

		@Override
		public final void onStatus(final String filename, final int status) {
			// Only statuses -3 and -1 record the file name; any other status leaves downloadMessage
			// unchanged.
			if (status == -3 || status == -1) {
				podcast.downloadMessage = filename;
			}
			// Runs for every status, so showTrackInfo receives null even when downloadMessage was
			// left unchanged.
			podcast.showTrackInfo(item, null);
		}
	}

	/**
	 * Receives the outcome of a stream-info load for one item and turns it into the activity's
	 * track fields.
	 */
	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30749 podcast;
		final AudioItem item;

		InfoListener(Podcast30749 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(final DownloadResult trackInfo) {
			podcast.removeDialog(3);

			podcast.pendingTask = null;
			podcast.trackTitle = item.title;

			// Example: a null trackInfo gives "" for artist, album and year, the same as
			// NoInfoRunnable.
			if (trackInfo != null) {
				podcast.trackArtist = trackInfo.artist;
				podcast.trackAlbum = trackInfo.album;
				podcast.trackYear = trackInfo.year;
			} else {
				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackYear = "";
			}

			podcast.trackComment = "";
			// The description comes from the item, not from trackInfo, so it is kept even when no
			// info arrived.
			podcast.trackDescription = item.description;

			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			podcast.pendingItem = null;

			// show the dialog
			podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(final IOException e) {
			// The IOException is not inspected; the fallback runs directly on the calling thread.
			new NoInfoRunnable(podcast, item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Podcast30749 podcast;
		final AudioItem item;

		NoInfoRunnable(Podcast30749 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same steps as InfoListener without track info: artist, album, year and comment are
			// always empty.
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

	static final class ErrorRunnable implements Runnable {
		final Podcast30749 podcast;

		ErrorRunnable(Podcast30749 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			// Nothing else changes here: the track fields, pendingTask and pendingItem keep their
			// values.
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
