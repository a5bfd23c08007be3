package com.solneria.paraninewsongs;

public class Podcast30724 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30724_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30724_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30724_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30724$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30724$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30724$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30724$18(this); }
}
