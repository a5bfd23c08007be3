package com.solneria.paraninewsongs;

public class Podcast30728 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30728_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30728_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30728_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30728$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30728$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30728$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30728$18(this); }
}
