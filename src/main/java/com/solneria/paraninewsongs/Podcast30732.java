/*
 * Connects PodcastActivity to Podcast30732_PlaylistManager and to the Podcast30732_Episode screen,
 * and supplies the callbacks that turn a track-info lookup into the activity's track fields. Title
 * and description come from the AudioItem. Artist, album and year come from the lookup result when
 * there is one. A download outcome goes to showTrackInfo. A loaded result or a load error fills
 * the fields and shows dialog 2, and the error runnable removes dialog 3 and shows a toast. This
 * file never writes trackGenre.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30732 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30732_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30732_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30732_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }
	/**
	 * Gives the base class Podcast30732_Episode as the episode screen for this podcast.
	 */
	@Override protected Class<?> getEpisodeScreen() { return Podcast30732_Episode.class; }

	/**
	 * Passes one item's download outcome to showTrackInfo, with the result on success and null
	 * after a status report.
	 */
	static final class InfoDownloadListener	implements Downloader.DownloadListener {
		final Podcast30732 outer;
		private final AudioItem item;

		InfoDownloadListener(final Podcast30732 outerClass,
			final AudioItem item
		) {
			outer = outerClass;
			this.item = item;
		}

		@Override
		public final void onResult(final DownloadResult dr) {
			outer.showTrackInfo(item, dr); 
		}

		@Override
		public final void onStatus(String e, int responseCode) {
			// Only codes -3 and -1 replace downloadMessage; every code still leads to
			// showTrackInfo with null.
			if (responseCode == -3 || responseCode == -1) {
				outer.downloadMessage = e;
			}
			outer.showTrackInfo(item, null);
		}

	}

	static final class InfoListener	implements StreamInfoTask.Listener {
		final Podcast30732 outer;
		private final AudioItem item;

		InfoListener(final Podcast30732 outerClass,
			final AudioItem item
		) {
			outer = outerClass;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo) {
			outer.removeDialog(3);
			outer.pendingTask = null;
			// The title is taken from the item, so it is filled whether or not trackInfo is null.
			outer.trackTitle = item.title;
			// With a null trackInfo, artist, album and year are set to empty strings.
			if (trackInfo != null) {
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackYear = trackInfo.year;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			// On both branches the comment is emptied and the description is taken from the item;
			// trackGenre keeps its earlier value.
			outer.trackComment = "";
			outer.trackDescription = item.description;
			outer.trackInfoScrollY = 0;
			// trackInfoReady and pendingItem change only after all track fields, just before
			// showDialog(2).
			outer.trackInfoReady = true;
			outer.pendingItem = null;
			outer.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// A load error runs NoInfoRunnable synchronously, which gives the same fields as a
			// null result.
			new NoInfoRunnable(outer, item).run();
		}

	}

	static final class NoInfoRunnable implements Runnable {
		final Podcast30732 outer;
		private final AudioItem item;

		NoInfoRunnable(final Podcast30732 outerClass,
			final AudioItem item
		) {
			outer = outerClass;
			this.item = item;
		}

	    @Override
	    public final void run() {
	    	// pendingItem is cleared here before the fields are filled, whereas onFileInfoLoaded
	    	// clears it afterwards.
	    	outer.removeDialog(3);
	    	outer.pendingTask = null;
	    	outer.pendingItem = null;
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackComment = "";
			outer.trackDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.trackInfoReady = true;
			outer.showDialog(2);
	    }
	}

	static final class ErrorRunnable implements Runnable {
		final Podcast30732 outer;

		ErrorRunnable(final Podcast30732 outerClass) {
			outer = outerClass;
		}

	    @Override
	    public final void run() {
	    	// Only dialog 3 is removed and a long toast is shown; pendingTask, pendingItem and the
	    	// track fields stay as they were.
	    	outer.removeDialog(3);
			Toast toast = Toast.makeText(
					outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG);
			toast.show();
	    }

	}
}
