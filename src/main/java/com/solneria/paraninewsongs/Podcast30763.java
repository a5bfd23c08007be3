package com.solneria.paraninewsongs;

public class Podcast30763 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30763_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30763_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30763_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30763$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30763$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30763$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30763$18(this); }
	@Override protected Class<?> getEpisodeScreen() { return Podcast30763_Episode.class; }
}
