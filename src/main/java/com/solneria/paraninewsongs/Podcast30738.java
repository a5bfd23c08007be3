/*
 * Connects PodcastActivity to Podcast30738_PlaylistManager through its current-playlist accessors
 * and supplies the callbacks that turn a track-info lookup into the activity's track fields. Title
 * and description come from the AudioItem. Artist, album and genre come from the lookup result
 * when there is one, and are empty strings otherwise. A download outcome goes to showTrackInfo. A
 * loaded result or a load error fills the fields and shows dialog 2, and the error runnable
 * removes dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30738 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30738_PlaylistManager.class; }
	/**
	 * Uses getCurrentPlaylist and setCurrentPlaylist of the manager, so the playlist lives in the
	 * manager's static methods rather than in this activity.
	 */
	@Override protected Playlist getServicePlaylist() { return Podcast30738_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30738_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Forwards one item's download outcome to showTrackInfo: the result on success, or null after
	 * a status report.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30738 podcast;
		final AudioItem val$audioItem;

		InfoDownloadListener(Podcast30738 podcast30738, AudioItem audioItem) {
			this.podcast = podcast30738;
			this.val$audioItem = audioItem;
		}

		@Override
		public final void onResult(DownloadResult result) {
			podcast.showTrackInfo(val$audioItem, result);
		}

		@Override
		public final void onStatus(String result, int v) {
			// Only codes -3 and -1 replace downloadMessage; any other code keeps the earlier
			// message.
			if (v == -3 || v == -1) {
				podcast.downloadMessage = result;
			}
			// The lookup failed: no result comes after this.
			podcast.showTrackInfo(val$audioItem, null);
		}
	}

	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30738 podcast;
		final AudioItem val$audioItem;

		InfoListener(Podcast30738 podcast30738,
						AudioItem audioItem) {
			this.podcast = podcast30738;
			this.val$audioItem = audioItem;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo) {
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			// The title is taken from the item, so it is filled even when trackInfo is null.
			podcast.trackTitle = val$audioItem.title;
			if (trackInfo != null) {
				podcast.trackArtist = trackInfo.artist;
				podcast.trackAlbum = trackInfo.album;
				podcast.trackGenre = trackInfo.genre;
			} else {
				// The chained assignment gives artist, album and genre the same empty string.
				podcast.trackArtist = podcast.trackAlbum = podcast.trackGenre = "";
			}
			// On both branches the comment is emptied and the description is taken from the item.
			podcast.trackComment = "";
			podcast.trackDescription = val$audioItem.description;
			podcast.trackInfoScrollY = 0;
			// Marked ready only after all fields are filled and the scroll position is reset, just before
			// the dialog is prepared and shown.
			podcast.trackInfoReady = true;
			podcast.pendingItem = null;
			podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// A load error runs NoInfoRunnable directly, so it leaves the same fields as a null
			// trackInfo.
			new NoInfoRunnable(podcast, val$audioItem).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Podcast30738 podcast;
		final AudioItem val$audioItem;

		NoInfoRunnable(Podcast30738 podcast30738, AudioItem audioItem) {
			podcast = podcast30738;
			val$audioItem = audioItem;
		}

		@Override
		public final void run() {
			// pendingItem is cleared here before the fields are filled, whereas onFileInfoLoaded
			// clears it after them.
			podcast.removeDialog(3);
			podcast.pendingTask = null;
			podcast.pendingItem = null;
			podcast.trackTitle = val$audioItem.title;
			// One chained assignment empties artist, album, genre and comment, the same values as
			// a null trackInfo gives.
			podcast.trackArtist = podcast.trackAlbum = podcast.trackGenre = podcast.trackComment = "";
			podcast.trackDescription = val$audioItem.description;
			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			podcast.showDialog(2);
		}
	}

	static final class ErrorRunnable implements Runnable {
		final Podcast30738 podcast;

		ErrorRunnable(Podcast30738 podcast30738) {
			this.podcast = podcast30738;
		}

		@Override
		public final void run() {
			// Only dialog 3 is removed and a long toast is shown; the track fields, pendingTask
			// and pendingItem stay as they were.
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
