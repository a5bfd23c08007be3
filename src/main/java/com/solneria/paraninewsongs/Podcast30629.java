package com.solneria.paraninewsongs;

public class Podcast30629 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30629_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30629_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30629_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30629$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30629$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30629$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30629$18(this); }
}
