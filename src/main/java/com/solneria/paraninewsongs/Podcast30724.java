/*
 * Connects one podcast screen to Podcast30724_PlaylistManager and fills in the screen's track info
 * from a lookup for one item. Unlike a current playlist, the playlist this screen reads and writes
 * is the manager's static loaded playlist. The factory overrides create one callback per lookup.
 * Download outcomes go to showTrackInfo. File info, or the lack of it, fills trackTitle,
 * trackArtist, trackAlbum, trackYear, trackComment and trackDescription, which then appear through
 * showDialog(2). An error only removes dialog 3 and shows a long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30724 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30724_PlaylistManager.class; }
	/**
	 * getLoadedPlaylist and setLoadedPlaylist share one static playlist in the manager, so the two
	 * overrides must stay paired.
	 */
	@Override protected Playlist getServicePlaylist() { return Podcast30724_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30724_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30724 podcast;
		final AudioItem item;

		InfoDownloadListener(Podcast30724 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult downloadResult) {
			// The result goes through as received, whether it is a full result or the shared empty
			// instance.
			this.podcast.showTrackInfo(this.item, downloadResult);
		}

		@Override
		public final void onStatus(String url, int statusCode) {
			// Only status codes -3 and -1 record the URL in downloadMessage; every other code leaves it
			// unchanged.
			if (statusCode == -3 || statusCode == -1) {
				this.podcast.downloadMessage = url;
			}
			// The lookup failed: no result comes after this.
			this.podcast.showTrackInfo(this.item, null);
		}
	}

	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30724 podcast;
		final AudioItem item;

		InfoListener(Podcast30724 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo) {
			// Dialog 3 is removed and pendingTask dropped before any track field is written.
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			this.podcast.trackTitle = this.item.title;
			if (trackInfo != null) {
				// The year is copied instead of a genre; each tag may be null when the file has
				// none, whereas a null trackInfo gives empty strings.
				this.podcast.trackArtist = trackInfo.artist;
				this.podcast.trackAlbum = trackInfo.album;
				this.podcast.trackYear = trackInfo.year;
			} else {
				this.podcast.trackArtist = "";
				this.podcast.trackAlbum = "";
				this.podcast.trackYear = "";
			}
			this.podcast.trackComment = "";
			// The description comes from the item's text description, which can be null, as the
			// null check in EpisodeActivity allows.
			this.podcast.trackDescription = this.item.description;
			this.podcast.trackInfoScrollY = 0;
			this.podcast.trackInfoReady = true;
			this.podcast.pendingItem = null;
			this.podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// The exception is dropped and the fallback runs at once, on the thread that reported
			// the error.
			new NoInfoRunnable(this.podcast, this.item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Podcast30724 podcast;
		final AudioItem item;

		NoInfoRunnable(Podcast30724 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			// The state ends up the same as InfoListener with a null trackInfo, except that
			// pendingItem is cleared before the fields rather than after.
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			this.podcast.pendingItem = null;
			this.podcast.trackTitle = this.item.title;
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
			this.podcast.trackComment = "";
			this.podcast.trackDescription = this.item.description;
			this.podcast.trackInfoScrollY = 0;
			this.podcast.trackInfoReady = true;
			this.podcast.showDialog(2);
		}
	}

	static final class ErrorRunnable implements Runnable {
		final Podcast30724 podcast;

		ErrorRunnable(Podcast30724 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			this.podcast.removeDialog(3);
			// The track fields and the pending state are left as they were.
			Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
