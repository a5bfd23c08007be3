package com.solneria.paraninewsongs;

/** Podcast30757's episode screen, which the first commit lacks: the item its screen hands over. */
public class Podcast30757_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30757_PlaylistManager.getLoadedPlaylist();
    }
}
