/*
 * Connects PodcastActivity to Podcast30739_PlaylistManager and supplies the callbacks that turn a
 * track-info lookup into the activity's track fields. The title comes from the AudioItem and the
 * description from its uri. Artist, album and genre come from the lookup result when there is one
 * and are empty strings otherwise. A download outcome goes to showTrackInfo. A loaded result or a
 * load error fills the fields and shows dialog 2, and the error runnable removes dialog 3 and
 * shows a long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30739 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30739_PlaylistManager.class; }
	/**
	 * The playlist is read and replaced through static methods of the manager class, not through
	 * fields of this activity.
	 */
	@Override protected Playlist getServicePlaylist() { return Podcast30739_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30739_PlaylistManager.setLoadedPlaylist(playlist); }
	/**
	 * Each factory returns a new callback bound to this activity and the given item, and that
	 * callback writes directly into the activity's fields.
	 */
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Passes one item's download outcome to showTrackInfo, with the result on success and null
	 * after a status report.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final AudioItem item;
		final Podcast30739 podcast;

		InfoDownloadListener(Podcast30739 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult downloadResult) {
			this.podcast.showTrackInfo(this.item, downloadResult);
		}

		@Override
		public final void onStatus(String str, int i) {
			// Only codes -3 and -1 overwrite downloadMessage; other codes keep whatever message
			// was stored before.
			if (i == -3 || i == -1) {
				this.podcast.downloadMessage = str;
			}
			// The lookup failed: no result comes after this.
			this.podcast.showTrackInfo(this.item, null);
		}
	}

	static final class InfoListener implements StreamInfoTask.Listener {
		final AudioItem item;
		final Podcast30739 podcast;

		InfoListener(Podcast30739 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo) {
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			// The title comes from the item, so it is set even when trackInfo is null.
			this.podcast.trackTitle = this.item.title;
			// A null trackInfo leaves artist, album and genre as empty strings rather than null.
			if (trackInfo != null) {
				this.podcast.trackArtist = trackInfo.artist;
				this.podcast.trackAlbum = trackInfo.album;
				this.podcast.trackGenre = trackInfo.genre;
			} else {
				this.podcast.trackArtist = "";
				this.podcast.trackAlbum = "";
				this.podcast.trackGenre = "";
			}
			// On both branches the comment is emptied and the description is the item's uri.
			this.podcast.trackComment = "";
			this.podcast.trackDescription = this.item.uri;
			this.podcast.trackInfoScrollY = 0;
			// trackInfoReady and pendingItem change only after all fields are filled, right before
			// showDialog(2).
			this.podcast.trackInfoReady = true;
			this.podcast.pendingItem = null;
			this.podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// A load error runs NoInfoRunnable synchronously on this thread instead of posting it.
			new NoInfoRunnable(this.podcast, this.item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final AudioItem item;
		final Podcast30739 podcast;

		NoInfoRunnable(Podcast30739 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			// Gives the same field values as a null trackInfo in the listener, but the pending item is
			// cleared here before the fields are set.
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			this.podcast.pendingItem = null;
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

	static final class ErrorRunnable implements Runnable {
		final Podcast30739 podcast;

		ErrorRunnable(Podcast30739 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			// Only dialog 3 is removed and a long toast is shown; pendingTask, pendingItem and the
			// track fields are left unchanged, and dialog 2 is not shown.
			this.podcast.removeDialog(3);
			Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
