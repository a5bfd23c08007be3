/*
 * Connects one podcast to PodcastActivity through Podcast30752_PlaylistManager and four callback
 * factories bound to this activity. Download results and statuses go to showTrackInfo for their
 * item. Loaded info fills the track fields, with artist, album and genre from the info and the
 * title and description from the item. A load error runs the no-info path, which blanks those info
 * fields; both paths then set trackInfoReady and replace dialog 3 with dialog 2, while the error
 * runnable only removes dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30752 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30752_PlaylistManager.class; }
	/**
	 * Reads and writes both go through static manager methods, so no manager instance is needed.
	 */
	@Override protected Playlist getServicePlaylist() { return Podcast30752_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30752_PlaylistManager.setCurrentPlaylist(playlist); }
	/**
	 * A new callback per call holds this activity and the given item, so each result is applied to
	 * the item it was requested for.
	 */
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener {

	    final Podcast30752 podcast;
	    final AudioItem item;

	    InfoDownloadListener(Podcast30752 podcast, AudioItem item) {
	        this.podcast = podcast;
	        this.item = item;
	    }

		@Override
	    public final void onResult(DownloadResult result) {
	        // The result goes through as received, with no null check here.
	        podcast.showTrackInfo(item, result);
	    }

		@Override
	    public final void onStatus(String error, int trackErrorCode) {
	        // Only codes -3 and -1 store the message, and any other code is ignored.
	        if (trackErrorCode == -3 || trackErrorCode == -1)
	            podcast.downloadMessage = error;
	        // The lookup failed: no result comes after this.
	        podcast.showTrackInfo(item, null);
	    }
	}

	static final class InfoListener implements StreamInfoTask.Listener {

	    final Podcast30752 podcast;
	    final AudioItem item;

	    InfoListener(Podcast30752 podcast, AudioItem item) {
	        this.podcast = podcast;
	        this.item = item;
	    }

		@Override
	    public final void onFileInfoLoaded(DownloadResult trackInfo) {
	        // A null trackInfo still shows dialog 2, with artist, album and genre as empty strings.
	        // The comment is always cleared.
	        podcast.removeDialog(3);
	        // pendingTask is cleared at the start and pendingItem just before showDialog, so both
	        // are null by the time dialog 2 is requested.
	        podcast.pendingTask = null;
	        podcast.trackTitle = item.title;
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
	        // Title and description always come from the item, never from trackInfo; trackYear is
	        // not assigned.
	        podcast.trackDescription = item.description;
	        podcast.trackInfoScrollY = 0;
	        podcast.trackInfoReady = true;
	        podcast.pendingItem = null;
	        podcast.showDialog(2);
	    }

		@Override
	    public final void onFileInfoLoadError(IOException e) {
	        // The exception is not used; the same no-info runnable runs synchronously, so the
	        // dialog still opens.
	        new NoInfoRunnable(podcast, item).run();
	    }
	}

	static final class NoInfoRunnable implements Runnable {

	    final Podcast30752 podcast;
	    final AudioItem item;

	    NoInfoRunnable(Podcast30752 podcast, AudioItem item) {
	        this.podcast = podcast;
	        this.item = item;
	    }

		@Override
	    public final void run() {
	        // Leaves the same field values as onFileInfoLoaded with null info, except that
	        // pendingItem is cleared before the fields.
	        podcast.removeDialog(3);
	        podcast.pendingTask = null;
	        podcast.pendingItem = null;
	        podcast.trackTitle = item.title;
	        podcast.trackArtist = "";
	        podcast.trackAlbum = "";
	        podcast.trackGenre = "";
	        podcast.trackComment = "";
	        podcast.trackDescription = item.description;
	        podcast.trackInfoScrollY = 0;
	        podcast.trackInfoReady = true;
	        podcast.showDialog(2);
	    }
	}

	static final class ErrorRunnable implements Runnable {

		final Podcast30752 podcast;

	    ErrorRunnable(Podcast30752 podcast) {
	        this.podcast = podcast;
	    }

		@Override
	    public final void run() {
	        // Nothing else changes: track fields, pending references and trackInfoReady keep their
	        // values, and dialog 2 is not shown.
	        podcast.removeDialog(3);
	        // Duration 1 is Toast.LENGTH_LONG.
	        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	    }
	}
}
