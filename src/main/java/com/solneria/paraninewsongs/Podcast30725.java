package com.solneria.paraninewsongs;

public class Podcast30725 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30725_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30725_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30725_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30725$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30725$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30725$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30725$18(this); }
}
