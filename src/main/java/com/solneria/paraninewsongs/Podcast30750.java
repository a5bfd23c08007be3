/*
 * Hooks PodcastActivity to Podcast30750_PlaylistManager's static shared playlist and supplies the
 * four callbacks of a track-info lookup. Every callback keeps the activity as owner and, apart
 * from ErrorRunnable, one item. InfoDownloadListener forwards to showTrackInfo. InfoListener and
 * NoInfoRunnable set title, artist, album, genre, comment and description on the owner, clear
 * pendingTask and pendingItem, then remove dialog 3 and show dialog 2. ErrorRunnable removes
 * dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30750 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30750_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30750_PlaylistManager.getSharedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30750_PlaylistManager.setSharedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final Podcast30750 owner;
		final AudioItem item;
		
		InfoDownloadListener(Podcast30750 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
	    }

		@Override
		public final void onResult(DownloadResult result) {
			owner.showTrackInfo(item, result);
	    }

		@Override
		public final void onStatus(String url, int statusCode) {
			// Only statusCode -3 or -1 stores url in downloadMessage; for example, 0 leaves it as
			// it was, yet every code reaches showTrackInfo with null.
			if (statusCode == -3 || statusCode == -1)
				owner.downloadMessage = url;
			owner.showTrackInfo(item, null);
	    }
	}

	/**
	 * Turns a stream-info load for one item into the owner's track fields and dialog 2.
	 */
	static final class InfoListener implements StreamInfoTask.Listener {
		final Podcast30750 owner;
		final AudioItem item;
		
		InfoListener(Podcast30750 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
	    }

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo) {
			owner.removeDialog(3);
			owner.pendingTask = null;
	        owner.trackTitle = item.title;
			// trackInfo may be null: artist, album and genre then fall back to empty strings, as
			// in NoInfoRunnable.
			if (trackInfo != null) {
				owner.trackArtist = trackInfo.artist;
				owner.trackAlbum = trackInfo.album;
				owner.trackGenre = trackInfo.genre;
			} else {
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackGenre = "";
			}
			owner.trackComment = "";
			owner.trackDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.trackInfoReady = true;
			owner.pendingItem = null;
			// Called last, after trackInfoReady is true and each field is written.
			owner.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// The IOException is dropped; the fallback runs synchronously rather than being
			// posted.
			new NoInfoRunnable(owner, item).run();
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Here the pending item is cleared before
	 * the fields are set.
	 */
	static final class NoInfoRunnable implements Runnable {
		final Podcast30750 owner;
		final AudioItem item;

		NoInfoRunnable(Podcast30750 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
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
		final Podcast30750 owner;
		
		ErrorRunnable(Podcast30750 owner) {
	        this.owner = owner;
	    }

		@Override
		public final void run() {
			owner.removeDialog(3);
			// 1 is the value of Toast.LENGTH_LONG; the owner's track fields and pending state are
			// left as they were.
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
