package com.solneria.paraninewsongs;

public class Podcast30752 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30752_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30752_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30752_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30752$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30752$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30752$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30752$18(this); }
}
