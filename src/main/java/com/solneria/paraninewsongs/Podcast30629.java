/*
 * Connects one podcast screen to Podcast30629_PlaylistManager and handles the outcomes of a track
 * info lookup for one item. The one-line overrides name the manager class as the playlist service,
 * read and write its static current playlist, and build the callbacks for a lookup.
 * InfoDownloadListener passes download results to showTrackInfo. InfoListener and NoInfoRunnable
 * copy the item's title and uri into the screen's track fields, set trackInfoReady and then call
 * showDialog(2). ErrorRunnable only removes dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30629 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30629_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30629_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30629_PlaylistManager.setCurrentPlaylist(playlist); }
	/**
	 * Each factory builds a new callback that holds this screen, so results of a lookup are
	 * written back to the screen that asked for them.
	 */
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Passes the download result for item to the podcast through showTrackInfo.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30629 podcast;
		final AudioItem item;

		InfoDownloadListener(Podcast30629 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result) {
			podcast.showTrackInfo(item, result);
		}

		@Override
		public final void onStatus(String url, int total) {
			// Only codes -3 and -1 store url in downloadMessage; any other code just sends the
			// null result.
			if (total == -3 || total == -1)
				podcast.downloadMessage = url;
			// The lookup failed: no result comes after this.
			podcast.showTrackInfo(item, null);
		}
	}

	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30629 podcast;
		final AudioItem item;

		InfoListener(Podcast30629 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult info) {
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			podcast.trackTitle = item.title;
			// Tags are copied from info as they are and can be null when the file has none; only a
			// null info gives empty strings.
			if (info != null) {
				podcast.trackArtist = info.artist;
				podcast.trackAlbum = info.album;
				podcast.trackGenre = info.genre;
			} else {
				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackGenre = "";
			}
			podcast.trackComment = "";
			// The description field gets the item's uri, not its text description.
			podcast.trackDescription = item.uri;
			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			// Here pendingItem is cleared after trackInfoReady is set, while NoInfoRunnable clears
			// it before the fields.
			podcast.pendingItem = null;
			podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// A failed load ends like a lookup with no info: empty tags, title and uri from the
			// item, then dialog 2.
			new NoInfoRunnable(podcast, item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Podcast30629 podcast;
		final AudioItem item;

		NoInfoRunnable(Podcast30629 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			podcast.pendingItem = null;
			podcast.trackTitle = item.title;
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackGenre = "";
			podcast.trackComment = "";
			podcast.trackDescription = item.uri;
			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			podcast.showDialog(2);
		}
	}

	static final class ErrorRunnable implements Runnable {
		final Podcast30629 podcast;

		ErrorRunnable(Podcast30629 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			// The duration 1 is the value of Toast.LENGTH_LONG; the screen's track fields stay as
			// they were.
			Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
