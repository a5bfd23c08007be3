package com.solneria.paraninewsongs;

/** The episode screen of Podcast30769, which the first commit lacks. */
public class Podcast30769_Episode extends EpisodeActivity {

    @Override
    protected Playlist getPlaylist() {
        return Podcast30769_PlaylistManager.getCurrentPlaylist();
    }
}
