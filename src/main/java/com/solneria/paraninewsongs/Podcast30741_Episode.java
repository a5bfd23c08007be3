package com.solneria.paraninewsongs;

/** Podcast30741's episode screen, which the first commit lacks: the item its screen hands over. */
public class Podcast30741_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30741_PlaylistManager.getLoadedPlaylist();
    }
}
