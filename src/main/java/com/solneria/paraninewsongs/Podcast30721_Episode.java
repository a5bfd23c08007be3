package com.solneria.paraninewsongs;

/** The episode screen of Podcast30721: the item it was opened for, from the playlist it handed over. */
public class Podcast30721_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30721_PlaylistManager.getLoadedPlaylist();
    }
}
