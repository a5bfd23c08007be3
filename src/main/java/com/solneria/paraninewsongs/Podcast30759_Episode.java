package com.solneria.paraninewsongs;

/** The episode screen of Podcast30759: the item its list handed over. */
public class Podcast30759_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30759_PlaylistManager.getCurrentPlaylist();
    }
}
