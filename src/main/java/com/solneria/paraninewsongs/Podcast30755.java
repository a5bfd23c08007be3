/*
 * Connects the shared PodcastActivity logic to Podcast30755_PlaylistManager, which serves as the
 * playlist IntentService and holds the current playlist, and builds the Podcast30755 track-info
 * callback objects, each handed this activity.
 */
package com.solneria.paraninewsongs;

public class Podcast30755 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30755_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30755_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30755_PlaylistManager.setCurrentPlaylist(playlist); }
	/**
	 * Each factory call creates a new object bound to this activity and, except for the error
	 * toast, to the item passed in.
	 */
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30755TrackDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30755TrackInfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30755TrackInfoFallback(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30755ErrorToast(this); }
}
