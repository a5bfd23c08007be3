package com.solneria.paraninewsongs;

/** The episode screen of Podcast30630: the item it was opened for, from the playlist it handed over. */
public class Podcast30630_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30630_PlaylistManager.getCurrentPlaylist();
    }
}
