package com.solneria.paraninewsongs;

public class Podcast34648 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return PlaylistManager.getCurrentPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { PlaylistManager.setCurrentPlaylist(playlist); }
	@Override protected String getActionPrefix() { return PlaylistManager.getPrefix(); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast34648$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast34648$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast34648$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast34648$18(this); }
	@Override protected Class<?> getEpisodeScreen() { return Podcast34648_Episode.class; }
}
