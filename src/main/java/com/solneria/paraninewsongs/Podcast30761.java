/*
 * Supplies PodcastActivity with its playlist service, the service's loaded-playlist slot and the
 * four callbacks that finish a track info lookup. onContextItemSelected sends a live stream's
 * Downloader to InfoDownloadListener, sends an asset or file task to InfoListener, and sends an
 * item it cannot look up to NoInfoRunnable. Each callback except ErrorRunnable writes the
 * activity's track fields and opens dialog 2. This screen fills the year instead of the genre, and
 * shows the item's uri where the description would go.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30761 extends PodcastActivity {
	/**
	 * With no getActionPrefix override, the prefix comes from this class name:
	 * "com.solneria.paraninewsongs.Podcast30761_PlaylistManager" becomes
	 * "com.solneria.paraninewsongs.Podcast30761.PlaylistManager.".
	 */
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30761_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30761_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30761_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30761 activity;
		final AudioItem item;

		InfoDownloadListener(Podcast30761 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result) {
			// showTrackInfo clears the pending task and item, writes the stream's status page into
			// trackComment and opens dialog 2.
			this.activity.showTrackInfo(this.item, result);
		}

		@Override
		public final void onStatus(String message, int code) {
			// Only these failure codes keep their message
			if(code == -3 || code == -1) {
				// onContextItemSelected compares a live item's uri with this value, and on a match
				// it goes straight to NoInfoRunnable without fetching.
				this.activity.downloadMessage = message;
			}
			// The lookup failed: no result comes after this.
			this.activity.showTrackInfo(this.item, null);
		}
	}

	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30761 activity;
		final AudioItem item;

		InfoListener(Podcast30761 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo) {
			this.activity.removeDialog(3);
			this.activity.pendingTask = null;
			this.activity.trackTitle = this.item.title;
			// A null result still counts as loaded: the title and uri show, and onPrepareDialog
			// hides the empty sections.
			if(trackInfo != null) {
				this.activity.trackArtist = trackInfo.artist;
				this.activity.trackAlbum = trackInfo.album;
				this.activity.trackYear = trackInfo.year;
			} else {
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackYear = "";
			}

			this.activity.trackComment = "";
			// The uri fills the description section, so a file shows its location where the base
			// screen shows the item's text.
			this.activity.trackDescription = this.item.uri;
			this.activity.trackInfoScrollY = 0;
			// onPrepareDialog fills nothing until this is true, so it must be set before
			// showDialog(2).
			this.activity.trackInfoReady = true;
			this.activity.pendingItem = null;
			this.activity.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			new NoInfoRunnable(this.activity, this.item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Podcast30761 activity;
		final AudioItem item;

		NoInfoRunnable(Podcast30761 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.pendingTask = null;
			this.activity.pendingItem = null;
			this.activity.trackTitle = this.item.title;
			// trackGenre is not written here; onContextItemSelected set it to null before the
			// lookup, so the genre section stays hidden.
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
			this.activity.trackComment = "";
			this.activity.trackDescription = this.item.uri;
			this.activity.trackInfoScrollY = 0;
			this.activity.trackInfoReady = true;
			this.activity.showDialog(2);
		}
	}

	static final class ErrorRunnable implements Runnable {
		final Podcast30761 activity;

		ErrorRunnable(Podcast30761 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// This is reached through showTrackInfo when a live stream's lookup gives no result.
			// No info dialog opens, and the track fields keep the nulls that onContextItemSelected
			// set.
			this.activity.removeDialog(3);
			// The duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
