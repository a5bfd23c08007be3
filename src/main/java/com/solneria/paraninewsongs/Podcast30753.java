/*
 * Wires PodcastActivity to Podcast30753_PlaylistManager's static current playlist and supplies the
 * four callbacks of a track-info lookup. Each callback keeps the activity as owner and, except
 * ErrorRunnable, one item, and records the outcome in the owner's fields. InfoDownloadListener
 * hands results, or null on any status, to showTrackInfo. InfoListener and NoInfoRunnable write
 * title, artist, album, genre, comment and description, clear pendingTask and pendingItem, and
 * replace dialog 3 with dialog 2. ErrorRunnable removes dialog 3 and shows a long toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30753 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30753_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30753_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30753_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Bound to one item; both callbacks end in showTrackInfo for that item.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30753 owner;
		final AudioItem item;

		InfoDownloadListener(Podcast30753 podcast, AudioItem audioItem) {
			owner = podcast;
			item = audioItem;
		}

		@Override
		public final void onResult(DownloadResult downloadResult) {
			owner.showTrackInfo(item, downloadResult);
		}

		@Override
		public final void onStatus(String title, int status) {
			// The title is only kept for the codes -3 and -1
			if (status == -3 || status == -1) {
				owner.downloadMessage = title;
			}
			// The lookup failed: no result comes after this.
			owner.showTrackInfo(item, null);
		}
	}

	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30753 owner;
		final AudioItem item;

		InfoListener(Podcast30753 podcast, AudioItem audioItem) {
			owner = podcast;
			item = audioItem;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult info) {
			owner.removeDialog(3);
			owner.pendingTask = null;
			owner.trackTitle = item.title;

			// Example: a null info gives "" for artist, album and genre, the same values
			// NoInfoRunnable writes.
			if (info != null) {
				owner.trackArtist = info.artist;
				owner.trackAlbum = info.album;
				owner.trackGenre = info.genre;
			} else {
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackGenre = "";
			}
			owner.trackComment = "";
			// The description is taken from the item, so it survives a missing info result.
			owner.trackDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.trackInfoReady = true;

			owner.pendingItem = null;
			// Shown only after trackInfoReady is true and pendingItem is cleared.
			owner.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// The IOException is discarded; the fallback runs right away on the calling thread.
			new NoInfoRunnable(owner, item).run();
		}
	}

	/**
	 * Fills the track fields with only the item's title and description, leaving artist, album, genre and
	 * comment blank, then shows dialog 2.
	 */
	static final class NoInfoRunnable implements Runnable {
		final Podcast30753 owner;
		final AudioItem item;

		NoInfoRunnable(Podcast30753 podcast, AudioItem audioItem) {
			owner = podcast;
			item = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.pendingTask = null;
			owner.pendingItem = null;
			owner.trackTitle = item.title;
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
			owner.trackComment = "";
			owner.trackDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.trackInfoReady = true;
			owner.showDialog(2);
		}
	}

	static final class ErrorRunnable implements Runnable {
		final Podcast30753 owner;

		ErrorRunnable(Podcast30753 podcast) {
			owner = podcast;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// 1 equals Toast.LENGTH_LONG; nothing on the owner except the dialog changes on this
			// path.
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
					.show();
		}
	}
}
