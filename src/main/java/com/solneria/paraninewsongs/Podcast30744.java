package com.solneria.paraninewsongs;

public class Podcast30744 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30744_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30744_PlaylistManager.getSharedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30744_PlaylistManager.setSharedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30744$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30744$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30744$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30744$18(this); }
}
