package com.solneria.paraninewsongs;

/** The episode screen of Podcast30768, which the first commit lacks. */
public class Podcast30768_Episode extends EpisodeActivity {

    @Override
    protected Playlist getPlaylist() {
        return Podcast30768_PlaylistManager.getLoadedPlaylist();
    }
}
