/*
 * Connects the shared PodcastActivity screen to Podcast30728_PlaylistManager and supplies the
 * callbacks that turn a track-info lookup into the activity's track fields. A download outcome or
 * failure status goes to showTrackInfo. A loaded result, or a load error, fills the fields from
 * the item's uri and from the result's artist, album and title, then shows dialog 2. The error
 * runnable only removes dialog 3 and shows a toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30728 extends PodcastActivity {
	/**
	 * The playlist is read and replaced through static methods of the manager class, not through
	 * fields of this activity.
	 */
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30728_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30728_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30728_PlaylistManager.setLoadedPlaylist(playlist); }
	/**
	 * Each factory builds a new callback bound to this activity and the given item, and that
	 * callback writes straight into the activity's fields.
	 */
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }

	/**
	 * Passes one item's download outcome to showTrackInfo: the result itself on success, or null
	 * after a status report.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		
		InfoDownloadListener(Podcast30728 podcast, AudioItem item) {
			super();
			this.podcast = podcast;
			this.item = item;
		}
		final AudioItem item;
		final Podcast30728 podcast;
		
		@Override
		public final void onResult(DownloadResult result) {
			
			this.podcast.showTrackInfo(this.item, result);
		}
		
		@Override
		public final void onStatus(String error, int code) {
			// Only codes -3 and -1 overwrite downloadMessage; for any other code the earlier
			// message stays, and showTrackInfo is still called with null.
			if(code == -3 ||
					code == -1)
				this.podcast.downloadMessage = error;
			this.podcast.showTrackInfo(this.item, null);
		}
	}

	/**
	 * <p>An implementation of TrackInfoListener that fills the ID3 fields from
	 * the received track info and brings up the start and end dialog (id=2).</p>
	 *
	 */
	static final class InfoListener implements StreamInfoTask.Listener {
		
		InfoListener(Podcast30728 podcast, final AudioItem addedItem) {
			super();
			this.podcast = podcast;
			this.item = addedItem;
		}
		
		final AudioItem item;
		final Podcast30728 podcast;
		
		@Override
		public final void onFileInfoLoaded(final DownloadResult trackInfo) {
			
			// Dialog 3 is removed and pendingTask is cleared before any track field changes.
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			
			// The description comes from the item's uri, not from the result, so it is set even
			// when trackInfo is null.
			this.podcast.trackDescription = this.item.uri;
			// With a null trackInfo, artist, album and title become empty strings rather than
			// null.
			if(trackInfo != null){
				this.podcast.trackArtist = trackInfo.artist;
				this.podcast.trackAlbum = trackInfo.album;
				this.podcast.trackTitle = trackInfo.songTitle;
			}
			else{
				this.podcast.trackArtist = "";
				this.podcast.trackAlbum = "";
				this.podcast.trackTitle = "";
			}
			// The comment and genre are always cleared: the item holds no genre.
			this.podcast.trackComment = "";
			this.podcast.trackGenre = "";
			
			// The scroll offset goes back to 0 for each newly shown item.
			this.podcast.trackInfoScrollY = 0;
			// Set before access$4900 is called, whereas NoInfoRunnable calls it first.
			this.podcast.trackInfoReady = true;
			this.podcast.pendingItem = null;
			
			// Shown last, once every field is filled, trackInfoReady is set and pendingItem is
			// cleared.
			this.podcast.showDialog(2);
		}
		
		@Override
		public final void onFileInfoLoadError(IOException e) {
			// Runs NoInfoRunnable directly on the calling thread, so a load error leaves the same
			// fields as a null result.
			new NoInfoRunnable(this.podcast, this.item).run();
		}
	}

	static final class NoInfoRunnable implements Runnable {
		
		NoInfoRunnable(Podcast30728 podcast,final AudioItem item) {
			super();
			this.podcast = podcast;
			this.item = item;
		}
		
		final AudioItem item;
		final Podcast30728 podcast;
		
		@Override
		public final void run() {
			// Clears pendingItem before the fields are filled; onFileInfoLoaded clears it after
			// them.
			this.podcast.removeDialog(3);
			this.podcast.pendingTask = null;
			this.podcast.pendingItem = null;
			
			// set the description from the AudioItem's uri
			this.podcast.trackDescription = this.item.uri;
			// Without track info, every ID3 text field is cleared.
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackTitle = "";
			this.podcast.trackComment = "";
			this.podcast.trackGenre = "";
			
			this.podcast.trackInfoScrollY = 0;
			this.podcast.trackInfoReady = true;
			
			this.podcast.showDialog(2);
		}
	}

	static final class ErrorRunnable implements Runnable{
		
		ErrorRunnable(Podcast30728 podcast) {
			super();
			this.podcast = podcast;
		}
		
		final Podcast30728 podcast;
		
		@Override
		public final void run() {
			// Leaves pendingTask, pendingItem and every track field unchanged, and does not show
			// dialog 2.
			this.podcast.removeDialog(3);
			Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();	
		}
	}
}
