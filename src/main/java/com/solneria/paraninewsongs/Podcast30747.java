package com.solneria.paraninewsongs;

public class Podcast30747 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30747_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30747_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30747_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30747$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30747$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30747$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30747$18(this); }
	@Override protected Class<?> getEpisodeScreen() { return Podcast30747_Episode.class; }
}
