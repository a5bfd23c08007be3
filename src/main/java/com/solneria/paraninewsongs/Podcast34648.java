/*
 * Connects PodcastActivity to the shared PlaylistManager and to the episode screen
 * Podcast34648_Episode, and supplies the four track info callbacks. onContextItemSelected routes a
 * live stream's Downloader to InfoDownloadListener, an asset or file task to InfoListener, and an
 * item it cannot look up to NoInfoRunnable. The callbacks write the activity's track fields and
 * open dialog 2, except that a null stream result ends in ErrorRunnable's toast. Because an
 * episode screen is named, row clicks open it and expanded playlists record it as their item
 * class. This screen fills the year and the item's description.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast34648 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { PlaylistManager.setCurrentPlaylist(playlist); }
	/**
	 * The default would replace "_PlaylistManager" in the service's class name, which
	 * "com.solneria.paraninewsongs.PlaylistManager" does not contain. So the prefix comes from the
	 * manager, and the broadcast filter and service intents both use it.
	 */
	@Override protected String getActionPrefix() { return PlaylistManager.getPrefix(); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }
	/**
	 * Non-null, so onEpisodeClick opens this screen with the row's TRACK_INDEX, and expandPlaylist
	 * records its class name as the playlist's item class.
	 */
	@Override protected Class<?> getEpisodeScreen() { return Podcast34648_Episode.class; }

	static final class InfoDownloadListener
	implements Downloader.DownloadListener {
		final Podcast34648 this$0;
		final AudioItem val$item;

		InfoDownloadListener(Podcast34648 podcast34648, AudioItem audioItem) {
			this.this$0 = podcast34648;
			this.val$item = audioItem;
		}

		@Override
		public final void onResult(DownloadResult result) {
			// With a result, showTrackInfo builds trackComment from the status page (online or
			// offline, listeners, bitrate) and opens dialog 2.
			this.this$0.showTrackInfo(this.val$item, result);
		}

		@Override
		public final void onStatus(String message, int reason) {
			// Only reason codes -3 and -1 update downloadMessage. Any other code leaves the previous
			// message in place.
			if (reason == -3 || reason == -1) {
				// onContextItemSelected later skips the Downloader for a live item whose uri
				// equals this value and goes straight to NoInfoRunnable.
				this.this$0.downloadMessage = message;
			}
			// The lookup failed: no result comes after this.
			this.this$0.showTrackInfo(this.val$item, null);
		}
	}

	static final class InfoListener
	implements StreamInfoTask.Listener {
		final Podcast34648 this$0;
		final AudioItem val$item;

		InfoListener(Podcast34648 podcast34648, AudioItem audioItem) {
			this.this$0 = podcast34648;
			this.val$item = audioItem;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult info) {
			this.this$0.removeDialog(3);
			this.this$0.pendingTask = null;
			this.this$0.trackTitle = this.val$item.title;
			// A null result is not an error: the title and description still show, and the empty
			// sections are hidden.
			if (info != null) {
				this.this$0.trackArtist = info.artist;
				this.this$0.trackAlbum = info.album;
				this.this$0.trackYear = info.year;
			} else {
				this.this$0.trackArtist = "";
				this.this$0.trackAlbum = "";
				this.this$0.trackYear = "";
			}
			this.this$0.trackComment = "";
			// onPrepareDialog hides the description section when this is null or empty.
			this.this$0.trackDescription = this.val$item.description;
			this.this$0.trackInfoScrollY = 0;
			// All fields are filled and the scroll reset before the flag is set and the pending item
			// cleared.
			this.this$0.trackInfoReady = true;
			this.this$0.pendingItem = null;
			this.this$0.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// Delegates at once, so an unreadable file opens the same dialog as an item with no
			// metadata.
			new NoInfoRunnable(this.this$0, this.val$item).run();
		}
	}

	static final class NoInfoRunnable
	implements Runnable {
		final Podcast34648 this$0;
		final AudioItem val$item;

		NoInfoRunnable(Podcast34648 podcast34648, AudioItem audioItem) {
			this.this$0 = podcast34648;
			this.val$item = audioItem;
		}

		@Override
		public final void run() {
			this.this$0.removeDialog(3);
			this.this$0.pendingTask = null;
			// Unlike the loaded case, the pending item is cleared here before the fields are filled.
			this.this$0.pendingItem = null;
			this.this$0.trackTitle = this.val$item.title;
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			// trackGenre is not written; onContextItemSelected nulled it before the lookup, so the
			// genre section stays hidden.
			this.this$0.trackYear = "";
			this.this$0.trackComment = "";
			this.this$0.trackDescription = this.val$item.description;
			this.this$0.trackInfoScrollY = 0;
			this.this$0.trackInfoReady = true;
			this.this$0.showDialog(2);
		}
	}

	static final class ErrorRunnable
	implements Runnable {
		final Podcast34648 this$0;

		ErrorRunnable(Podcast34648 podcast34648) {
			this.this$0 = podcast34648;
		}

		@Override
		public final void run() {
			// This is reached through showTrackInfo when a live stream's lookup gives no result,
			// and it opens no info dialog.
			this.this$0.removeDialog(3);
			// The duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
