package com.solneria.paraninewsongs;

public class Podcast30760 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30760_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30760_PlaylistManager.getPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30760_PlaylistManager.setPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30760$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30760$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30760$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30760$18(this); }
}
