/*
 * Connects one podcast to PodcastActivity through Podcast30748_PlaylistManager and four callback
 * factories that each capture this activity and, for all but the error runnable, one AudioItem.
 * Download outcomes are forwarded to showTrackInfo. Track info, or its absence after a load error,
 * is written into the activity's track fields (title, artist, album, year, comment, description,
 * scroll) before trackInfoReady is set and dialog 2 replaces dialog 3. The error runnable leaves
 * those fields alone.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30748 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30748_PlaylistManager.class; }
	/**
	 * Both accessors are static calls on the manager class, so no manager instance is needed.
	 */
	@Override protected Playlist getServicePlaylist() { return Podcast30748_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30748_PlaylistManager.setLoadedPlaylist(playlist); }
	/**
	 * Each factory call creates a new callback bound to this activity and item, so results
	 * arriving late are still matched to the right item.
	 */
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	/**
	 * The error runnable takes no item because it touches no track field.
	 */
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener {
	    final Podcast30748 podcast;
	    final AudioItem item;
	 
	    InfoDownloadListener(final Podcast30748 podcast, final AudioItem audioItem) {
	        this.podcast = podcast;
	        this.item = audioItem;
	    }

	    @Override
	    public final void onResult(final DownloadResult downloadResult) {
	        // Passes a finished download for this item back to the podcast.
	        this.podcast.showTrackInfo(this.item,
	                downloadResult);
	    }

	    @Override
	    public final void onStatus(final String url, final int errorCode) {
	        // Remember the URL for the error codes -3 and -1
	        if (errorCode == -3 ||
	                errorCode == -1) {
	            // The text stored is whatever onStatus received; showTrackInfo below already sees
	            // the updated value.
	            this.podcast.downloadMessage = url;
	        }
	        // Called for every status, so statuses other than -3 and -1 also reach showTrackInfo
	        // with a null result.
	        this.podcast.showTrackInfo(this.item, null);
	    }
	}

	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30748 podcast;
		final AudioItem item;

		InfoListener(final Podcast30748 podcast, final AudioItem audioItem) {
			this.podcast = podcast;
			this.item = audioItem;
		}

		@Override
		public final void onFileInfoLoaded(final DownloadResult trackInfo) {
			// Artist, album and year come from trackInfo, or become empty strings when it is null,
			// never null themselves.
			this.podcast.removeDialog(3);
			// pendingTask is cleared first and pendingItem only just before the dialog, so both
			// are null once dialog 2 is requested.
			this.podcast.pendingTask = null;
			this.podcast.trackTitle =
					this.item.title;
			if (trackInfo != null) {
				this.podcast.trackArtist =
						trackInfo.artist;
				this.podcast.trackAlbum =
						trackInfo.album;
				this.podcast.trackYear =
						trackInfo.year;
			} else {
				this.podcast.trackArtist = "";
				this.podcast.trackAlbum = "";
				// trackGenre is not assigned on either branch.
				this.podcast.trackYear = "";
			}
			this.podcast.trackComment = "";
			// The description comes from the item's description field, whatever trackInfo held.
			this.podcast.trackDescription =
					this.item.description;
			this.podcast.trackInfoScrollY = 0;
			// Set only after every track field is filled, and before dialog 2 is shown.
			this.podcast.trackInfoReady = true;
			this.podcast.pendingItem = null;
			this.podcast.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(final IOException e) {
			// The IOException itself is not used; the no-info path runs at once on the calling
			// thread.
			new NoInfoRunnable(this.podcast, this.item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {
	    final Podcast30748 podcast;
	    final AudioItem item;
	 
	    NoInfoRunnable(final Podcast30748 podcast, final AudioItem audioItem) {
	        this.podcast = podcast;
	        this.item = audioItem;
	    }

	    @Override
	    public final void run() {
	        // Fills the track fields from the item alone, leaving artist, album, year and comment
	        // empty, then shows dialog 2.
	        this.podcast.removeDialog(3);
	        // Both pending references are cleared before the fields here, the reverse order from
	        // onFileInfoLoaded for pendingItem; the end state is the same.
	        this.podcast.pendingTask = null;
	        this.podcast.pendingItem = null;
	        this.podcast.trackTitle =
	                this.item.title;
	        this.podcast.trackArtist = "";
	        this.podcast.trackAlbum = "";
	        this.podcast.trackYear = "";
	        this.podcast.trackComment = "";
	        this.podcast.trackDescription =
	                this.item.description;
	        this.podcast.trackInfoScrollY = 0;
	        this.podcast.trackInfoReady = true;
	        this.podcast.showDialog(2);
	    }
	}

	static final class ErrorRunnable implements Runnable {
	    final Podcast30748 podcast;
	 
	    ErrorRunnable(final Podcast30748 podcast) {
	        this.podcast = podcast;
	    }

	    @Override
	    public final void run() {
	        // Closes dialog 3 and reports failure; no track field changes and dialog 2 is not shown.
	        this.podcast.removeDialog(3);
	        // The activity itself serves as the Context for the toast.
	        Toast.makeText(this.podcast, R.string.unable_to_get_track_info,
	                Toast.LENGTH_LONG).show();
	    }
	}
}
