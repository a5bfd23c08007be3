package com.solneria.paraninewsongs;

public class Podcast30735 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30735_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30735_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30735_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30735$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30735$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30735$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30735$18(this); }
}
