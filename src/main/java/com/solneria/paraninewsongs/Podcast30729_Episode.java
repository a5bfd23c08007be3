package com.solneria.paraninewsongs;

/** The episode screen of Podcast30729: the item it was opened for, from the playlist it handed over. */
public class Podcast30729_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30729_PlaylistManager.getLastPlaylist();
    }
}
