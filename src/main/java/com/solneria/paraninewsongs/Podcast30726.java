/*
 * Connects one podcast screen to Podcast30726_PlaylistManager and applies the outcome of a track
 * info lookup to the screen. The overrides point at the manager class as the service and at its
 * static current playlist, and build one callback per lookup that holds this screen and the item.
 * A download result, or null after a status report, goes to showTrackInfo. A file info result or
 * its absence fills the title, artist, album, year, comment and description fields and then calls
 * showDialog(2). A general error removes dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30726 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30726_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30726_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30726_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener {

		final Podcast30726 podcast;

		final AudioItem item;

		InfoDownloadListener(Podcast30726 podcast30726, AudioItem audioitem) {

			podcast = podcast30726;
			item = audioitem;
		}

		@Override
		public final void onResult(DownloadResult downloadresult) {
			// The result goes to showTrackInfo as it arrives; a null result only comes from
			// onStatus.
			podcast.showTrackInfo(item, downloadresult);
		}

		@Override
		public final void onStatus(String s, int i) {
			// Only codes -3 and -1 keep the message, in downloadMessage. Every other status code is
			// ignored.
			switch (i) {

			// The two cases fall through to one store of s; the default branch does nothing.
			case -3:
			case -1:
				podcast.downloadMessage = s;
				break;

			default:
				break;

			}
			// The lookup failed: no result comes after this.
			podcast.showTrackInfo(item, null);

		}
	}

	static final class InfoListener implements StreamInfoTask.Listener {

		final Podcast30726 podcast;

		final AudioItem item;

		InfoListener(Podcast30726 podcast30726, AudioItem audioitem) {

			podcast = podcast30726;
			item = audioitem;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackinfo) {

			podcast.removeDialog(3);

			podcast.pendingTask = null;
			// The title always comes from the item, not from the songTitle of the result.
			podcast.trackTitle = item.title;
			if (trackinfo != null) {

				// The tags are copied as they are and can be null when the file has none; only a
				// null trackinfo sets them to "".
				podcast.trackArtist = trackinfo.artist;
				podcast.trackAlbum = trackinfo.album;
				podcast.trackYear = trackinfo.year;

			} else {

				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackYear = "";

			}
			podcast.trackComment = "";
			// The item's text description is used here, and it can be null.
			podcast.trackDescription = item.description;
			podcast.trackInfoScrollY = 0;
			// All info fields and trackInfoReady are set before showDialog(2) is called.
			podcast.trackInfoReady = true;
			podcast.pendingItem = null;

			podcast.showDialog(2);

		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// An IOException takes the same path as a lookup with no info, so the dialog still
			// opens with the item's title.
			new NoInfoRunnable(podcast, item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {

		final Podcast30726 podcast;

		final AudioItem item;

		NoInfoRunnable(Podcast30726 podcast30726, AudioItem audioitem) {
			podcast = podcast30726;
			item = audioitem;
		}

		@Override
		public final void run() {

			// Sets the same values as the null-trackinfo branch of InfoListener, but clears
			// pendingItem before the fields.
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

		final Podcast30726 podcast;

		ErrorRunnable(Podcast30726 podcast30726) {

			podcast = podcast30726;
		}

		@Override
		public final void run() {

			podcast.removeDialog(3);

			// The duration 1 is the value of Toast.LENGTH_LONG; no track field changes.
			Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();

		}
	}
}
