/*
 * Plugs this podcast's playlist service, playlist store and episode screen into PodcastActivity,
 * and supplies its track-info callbacks. Each callback keeps this activity, and all but
 * ErrorRunnable also keep one AudioItem. Download callbacks forward to showTrackInfo. An info load
 * fills trackTitle, trackArtist, trackAlbum, trackGenre, trackComment and trackDescription, clears
 * pendingTask and pendingItem, closes dialog 3 and opens dialog 2. In this class, trackDescription
 * is filled from the item's uri and the third field comes from genre.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30763 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30763_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30763_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30763_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }
	/**
	 * Returns Podcast30763_Episode as the class PodcastActivity uses for this podcast's episode
	 * screen.
	 */
	@Override protected Class<?> getEpisodeScreen() { return Podcast30763_Episode.class; }

	/**
	 * Download callbacks for one AudioItem.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30763 podcast;
		final AudioItem item;

		InfoDownloadListener(Podcast30763 podcast2, AudioItem audioItem) {
			podcast = podcast2;
			item = audioItem;
		}

		@Override
		public final void onResult(DownloadResult downloadResult) {
			// The result reaches showTrackInfo unchanged, together with the item captured at
			// construction.
			podcast.showTrackInfo(item, downloadResult);
		}

		@Override
		public final void onStatus(String dialogMessage, int dialogType) {
			// Only dialog types -3 and -1 store the message; other types are dropped.
			if (dialogType == -3 || dialogType == -1) {
				// For any other type, for example -2, downloadMessage keeps its previous text, and
				// showTrackInfo still receives null.
				podcast.downloadMessage = dialogMessage;
			}
			// The lookup failed: no result comes after this.
			podcast.showTrackInfo(item, null);
		}
	}

	/**
	 * Turns the outcome of an info load for one item into filled track fields and dialog 2.
	 */
	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30763 podcast;
		final AudioItem item;

		InfoListener(Podcast30763 podcast2, AudioItem audioItem) {
			podcast = podcast2;
			item = audioItem;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo) {
			podcast.removeDialog(3);
			// Both pending references are cleared before dialog 2 opens, matching NoInfoRunnable.
			podcast.pendingTask = null;
			podcast.trackTitle = item.title;
			// With info present, artist, album and genre are copied from it; with null they are
			// all "", so nothing from an earlier item remains.
			if (trackInfo != null) {
				podcast.trackArtist = trackInfo.artist;
				podcast.trackAlbum = trackInfo.album;
				podcast.trackGenre = trackInfo.genre;
			} else {
				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackGenre = "";
			}
			podcast.trackComment = "";
			// trackDescription takes the item's uri here, not a description, in both this path and
			// NoInfoRunnable.
			podcast.trackDescription = item.uri;
			podcast.trackInfoScrollY = 0;
			podcast.trackInfoReady = true;
			podcast.pendingItem = null;
			podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// The exception is ignored and NoInfoRunnable runs at once on this thread, giving the
			// same result as a null trackInfo.
			new NoInfoRunnable(podcast, item).run();
		}
	}

	/**
	 * Gives the same end state as onFileInfoLoaded(null): the title and uri come from the item,
	 * every other text field is "", and dialog 2 opens.
	 */
	static final class NoInfoRunnable implements Runnable {
		final Podcast30763 podcast;
		final AudioItem item;

		NoInfoRunnable(Podcast30763 podcast2, AudioItem audioItem) {
			podcast = podcast2;
			item = audioItem;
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

	/**
	 * Handles the failure case with no item, so it touches no track fields.
	 */
	static final class ErrorRunnable implements Runnable {
		final Podcast30763 podcast30763;

		ErrorRunnable(Podcast30763 podcast30763) {
			this.podcast30763 = podcast30763;
		}

		@Override
		public final void run() {
			podcast30763.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG. trackInfoReady and the pending fields stay as they
			// were, and dialog 2 is not opened.
			Toast.makeText(podcast30763, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
