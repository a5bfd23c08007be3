/*
 * Ties the podcast screen of PodcastActivity to Podcast30764_PlaylistManager and supplies the four
 * callbacks that onContextItemSelected hands to its lookups. A live stream's Downloader reports to
 * InfoDownloadListener, which passes a result or a null to showTrackInfo. An asset or file task
 * reports to InfoListener, and an item with nothing to fetch goes to NoInfoRunnable. A null stream
 * result ends in ErrorRunnable's toast; every other path writes the activity's track fields and
 * then opens dialog 2. Like the base, it fills the genre, but it shows the item's uri as the
 * description.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30764 extends PodcastActivity {
	/**
	 * The action prefix comes from this class name:
	 * "com.solneria.paraninewsongs.Podcast30764_PlaylistManager" becomes
	 * "com.solneria.paraninewsongs.Podcast30764.PlaylistManager.".
	 */
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30764_PlaylistManager.class; }
	/**
	 * The broadcast receiver reads this slot to fill the list. expandPlaylist and onEpisodeClick
	 * write it through setServicePlaylist.
	 */
	@Override protected Playlist getServicePlaylist() { return Podcast30764_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30764_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener {
	    final Podcast30764 this$0;
	    final AudioItem val$podcast;

	    InfoDownloadListener(Podcast30764 podcast,
	                               AudioItem podcast2) {
	        this$0 = podcast;
	        val$podcast = podcast2;
	    }

	    @Override
	    public final void onResult(DownloadResult result) {
	        // A non-null result makes showTrackInfo build trackComment from the status page
	        // (online or offline, listeners, bitrate) and open dialog 2.
	        this$0.showTrackInfo(val$podcast, result);
	    }

	    @Override
	    public final void onStatus(String url, int status) {
	        // Only these two status codes record the URL. Other codes leave downloadMessage as it was, and
	        // it is never cleared here.
	        if (status == -3 || status == -1) {
	            // A later lookup of a live item whose uri equals this value skips the Downloader
	            // and goes straight to NoInfoRunnable.
	            this$0.downloadMessage = url;
	        }
	        // The lookup failed: no result comes after this.
	        this$0.showTrackInfo(val$podcast, null);
	    }
	}

	static final class InfoListener implements StreamInfoTask.Listener {
	    final Podcast30764 this$0;
	    final AudioItem val$podcast;

	    InfoListener(final Podcast30764 podcast,
	                               final AudioItem podcast2) {
	        this$0 = podcast;
	        val$podcast = podcast2;
	    }

	    @Override
	    public final void onFileInfoLoaded(DownloadResult info) {
	        this$0.removeDialog(3);
	        this$0.pendingTask = null;
	        this$0.trackTitle = val$podcast
	                .title;
	        // A null result from the file task is not an error: the title and uri still show, and
	        // the other sections are hidden as empty.
	        if (info != null) {
	            this$0.trackArtist = info.artist;
	            this$0.trackAlbum = info.album;
	            this$0.trackGenre = info.genre;
	        } else {
	            this$0.trackArtist = "";
	            this$0.trackAlbum = "";
	            this$0.trackGenre = "";
	        }
	        this$0.trackComment = "";
	        // The uri fills the description section; onPrepareDialog hides it only when it is null
	        // or empty.
	        this$0.trackDescription = val$podcast
	                .uri;
	        // onPrepareDialog scrolls the dialog's scroll view to this value, so each new lookup
	        // opens at the top.
	        this$0.trackInfoScrollY = 0;
	        // onPrepareDialog fills the view only once this is true, so it has to precede
	        // showDialog(2).
	        this$0.trackInfoReady = true;
	        this$0.pendingItem = null;
	        this$0.showDialog(2);
	    }

	    @Override
	    public final void onFileInfoLoadError(IOException e) {
	        // Delegates at once, so a read failure opens the same blank-metadata dialog as an item
	        // that could not be looked up.
	        new NoInfoRunnable(this$0, val$podcast).run();
	    }
	}

	static final class NoInfoRunnable implements Runnable {
	    final Podcast30764 this$0;
	    final AudioItem val$podcast;

	    NoInfoRunnable(final Podcast30764 podcast,
	                               final AudioItem podcast2) {
	        this$0 = podcast;
	        val$podcast = podcast2;
	    }

	    /**
	     * Fills the same fields as the StreamInfoTask.Listener path, with empty metadata and only the item's
	     * title and URL.
	     */
	    @Override
	    public final void run() {
	        this$0.removeDialog(3);
	        this$0.pendingTask = null;
	        this$0.pendingItem = null;
	        this$0.trackTitle = val$podcast
	                .title;
	        this$0.trackArtist = "";
	        this$0.trackAlbum = "";
	        this$0.trackGenre = "";
	        this$0.trackComment = "";
	        this$0.trackDescription = val$podcast
	                .uri;
	        this$0.trackInfoScrollY = 0;
	        this$0.trackInfoReady = true;
	        this$0.showDialog(2);
	    }
	}

	static final class ErrorRunnable implements Runnable {
		final Podcast30764 this$0;

		ErrorRunnable(Podcast30764 podcast) {
			this$0 = podcast;
		}

		@Override
		public final void run() {
			// This is reached through showTrackInfo when a live stream's lookup gives no result.
			// It opens no dialog and leaves the fields as onContextItemSelected nulled them.
			this$0.removeDialog(3);
			Toast.makeText(this$0,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
}
