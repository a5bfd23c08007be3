/*
 * Connects one podcast to PodcastActivity: it names the playlist service and episode screen
 * classes, reaches the playlist through Podcast30747_PlaylistManager, and builds callbacks that
 * each hold this activity. Download results and statuses go to showTrackInfo for their item.
 * Loaded info, or a load error routed through the no-info runnable, fills the activity's track
 * fields, sets trackInfoReady and swaps dialog 3 for dialog 2. The error runnable only removes
 * dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30747 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30747_PlaylistManager.class; }
	/**
	 * Both accessors are static calls on the manager class, so no manager instance is needed to
	 * reach the playlist.
	 */
	@Override protected Playlist getServicePlaylist() { return Podcast30747_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30747_PlaylistManager.setLoadedPlaylist(playlist); }
	/**
	 * Each factory call returns a new callback holding this activity and the given item, so a
	 * callback that fires late still works on the item it was made for.
	 */
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }
	@Override protected Class<?> getEpisodeScreen() { return Podcast30747_Episode.class; }

	/**
	 * Routes download completion for the captured audio item to this$0 and keeps the message of
	 * failure statuses.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30747 this$0;
		final AudioItem val$audioItem;

		InfoDownloadListener(final Podcast30747 this$0, final AudioItem audioItem) {
			super();
			this.this$0 = this$0;
			this.val$audioItem = audioItem;
		}

		@Override
		public final void onResult(final DownloadResult result) {
			// The result is passed through unchanged, so a null from the downloader reaches
			// showTrackInfo as null.
			this.this$0.showTrackInfo(this.val$audioItem, result);
		}

		@Override
		public final void onStatus(final String message, final int progress) {
			// -3 and -1 are the failure codes whose message is kept
			if ((progress == -3) || (progress == -1)) {
				// A later failure message overwrites an earlier one.
				this.this$0.downloadMessage = message;
			}
			// Every status, failure or not, ends here, and downloadMessage is already updated when
			// showTrackInfo runs.
			this.this$0.showTrackInfo(this.val$audioItem, null);
		}
	}

	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30747 this$0;
		final AudioItem val$audioItem;

		InfoListener(final Podcast30747 this$0, final AudioItem audioItem) {
			super();
			this.this$0 = this$0;
			this.val$audioItem = audioItem;
		}

		/**
		 * Fills the track fields from info, with blank artist, album and genre when info is null. The
		 * comment is always cleared.
		 */
		@Override
		public final void onFileInfoLoaded(final DownloadResult info) {
			this.this$0.removeDialog(3);
			this.this$0.pendingTask = null;
			this.this$0.trackTitle = this.val$audioItem.title;				
			
			if (info != null) {
				this.this$0.trackArtist = info.artist;
				this.this$0.trackAlbum = info.album;
				// Genre is copied here; trackYear is not assigned on either branch.
				this.this$0.trackGenre = info.genre;
			}
			else {
				this.this$0.trackArtist = "";
				this.this$0.trackAlbum = "";
				this.this$0.trackGenre = "";		
			}
				
			this.this$0.trackComment = "";
			// The description shown is the item's uri, not anything from info.
			this.this$0.trackDescription = this.val$audioItem.uri;							
			// Runs after all fields are set and before trackInfoReady turns true.
			this.this$0.trackInfoScrollY = 0;
			
			this.this$0.trackInfoReady = true;
			this.this$0.pendingItem = null;
			// The pending item is cleared before dialog 2 opens.
			this.this$0.showDialog(2);	
		}

		@Override
		public final void onFileInfoLoadError(final IOException e) {
			// Runs the no-info path directly on the calling thread, so a load error still opens
			// dialog 2 with the title and uri.
			new NoInfoRunnable(this.this$0, this.val$audioItem).run();
		}
	}

	/**
	 * Ends with the same field values as onFileInfoLoaded with null info; only the point where
	 * pendingItem is cleared differs.
	 */
	static final class NoInfoRunnable implements Runnable {
		final Podcast30747 this$0;
		final AudioItem val$audioItem;

		NoInfoRunnable(final Podcast30747 this$0, final AudioItem audioItem) {
			super();
			this.this$0 = this$0;
			this.val$audioItem = audioItem;
		}

		@Override
		public final void run() {
			this.this$0.removeDialog(3);
			this.this$0.pendingTask = null;
			
			this.this$0.pendingItem = null;			
			
			this.this$0.trackTitle = this.val$audioItem.title;
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
			this.this$0.trackComment = "";
			this.this$0.trackDescription = this.val$audioItem.uri;		
			this.this$0.trackInfoScrollY = 0;
			
			this.this$0.trackInfoReady = true;
			
			this.this$0.showDialog(2);
		}
	}

	static final class ErrorRunnable implements Runnable {
		final Podcast30747 this$0;

		ErrorRunnable(final Podcast30747 this$0) {
			super();
			this.this$0 = this$0;
		}

		@Override
		public final void run() {
			// Track fields, pendingTask, pendingItem and trackInfoReady keep their values, and
			// dialog 2 is not shown.
			this.this$0.removeDialog(3);		
			Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
