package com.solneria.paraninewsongs;

/** Podcast30754's episode screen, which the first commit lacks: the item its screen hands over. */
public class Podcast30754_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30754_PlaylistManager.getSharedPlaylist();
    }
}
