package com.solneria.paraninewsongs;

/** The episode screen of Podcast30733: the item it was opened for, from the playlist it handed over. */
public class Podcast30733_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30733_PlaylistManager.getCurrentPlaylist();
    }
}
