package com.solneria.paraninewsongs;

public class Podcast30732 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30732_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30732_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30732_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new Podcast30732$15(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new Podcast30732$16(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new Podcast30732$17(this, item); }
	@Override protected Runnable newErrorRunnable() { return new Podcast30732$18(this); }
	@Override protected Class<?> getEpisodeScreen() { return Podcast30732_Episode.class; }
}
