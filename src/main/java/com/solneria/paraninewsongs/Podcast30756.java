package com.solneria.paraninewsongs;

public class Podcast30756 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30756_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30756_PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30756_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30756$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30756$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30756$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30756$18(this); }
	@Override protected Class<?> getEpisodeScreen() { return Podcast30756_Episode.class; }
}
