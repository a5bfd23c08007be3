package com.solneria.paraninewsongs;

/** The episode screen of Podcast30762: the item its list handed over. */
public class Podcast30762_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30762_PlaylistManager.getCurrentPlaylist();
    }
}
