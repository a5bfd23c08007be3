package com.solneria.paraninewsongs;

public class Podcast30750 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30750_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30750_PlaylistManager.getSharedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30750_PlaylistManager.setSharedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30750$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30750$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30750$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30750$18(this); }
}
