/*
 * Connects one podcast to PodcastActivity: the playlist is reached through static calls on
 * Podcast30751_PlaylistManager, and each factory builds a new callback object holding this
 * activity and, for all but the failure runnable, the given AudioItem.
 */
package com.solneria.paraninewsongs;

public class Podcast30751 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30751_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30751_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30751_PlaylistManager.setCurrentPlaylist(playlist); }
	/**
	 * A fresh listener per call keeps each item's callbacks apart.
	 */
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new AudioItemDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new AudioItemTrackInfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new AudioItemSetupRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new TrackInfoFailureRunnable(this); }
}
