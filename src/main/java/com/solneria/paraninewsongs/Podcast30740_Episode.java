package com.solneria.paraninewsongs;

/** The episode screen of Podcast30740: the item it was opened for, from the playlist it handed over. */
public class Podcast30740_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30740_PlaylistManager.getLoadedPlaylist();
    }
}
