package com.solneria.paraninewsongs;

/** The episode screen of Podcast30723: the item it was opened for, from the playlist it handed over. */
public class Podcast30723_Episode extends EpisodeActivity {
    @Override
    protected Playlist getPlaylist() {
        return Podcast30723_PlaylistManager.getLoadedPlaylist();
    }
}
