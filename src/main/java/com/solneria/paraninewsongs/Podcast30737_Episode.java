package com.solneria.paraninewsongs;

/** The episode screen of Podcast30737: the item it was opened for, from the playlist it handed over. */
public class Podcast30737_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30737_PlaylistManager.getLoadedPlaylist();
    }
}
