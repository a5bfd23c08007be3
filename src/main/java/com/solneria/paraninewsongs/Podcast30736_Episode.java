package com.solneria.paraninewsongs;

/** The episode screen of Podcast30736: the item it was opened for, from the playlist it handed over. */
public class Podcast30736_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30736_PlaylistManager.getLoadedPlaylist();
    }
}
