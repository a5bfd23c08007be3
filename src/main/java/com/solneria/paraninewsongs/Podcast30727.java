package com.solneria.paraninewsongs;

public class Podcast30727 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30727_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30727_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30727_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30727$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30727$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30727$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30727$18(this); }
}
