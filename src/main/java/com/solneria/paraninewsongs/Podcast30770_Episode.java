package com.solneria.paraninewsongs;

/** The episode screen of Podcast30770, which the first commit lacks. */
public class Podcast30770_Episode extends EpisodeActivity {

    @Override
    protected Playlist getPlaylist() {
        return Podcast30770_PlaylistManager.getCurrentPlaylist();
    }
}
