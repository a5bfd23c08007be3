package com.solneria.paraninewsongs;

/** Podcast30743's episode screen, which the first commit lacks: the item its screen hands over. */
public class Podcast30743_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30743_PlaylistManager.getCurrentPlaylist();
    }
}
