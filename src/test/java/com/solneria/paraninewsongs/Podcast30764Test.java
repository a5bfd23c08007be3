package com.solneria.paraninewsongs;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Podcast30764_PlaylistManager's EXPAND keeps the playlist's cursor, repeat and shuffle modes. */
public class Podcast30764Test extends AppTest {
    private static final String EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.";

    @Test
    public void expandKeepsTheCurrentTrackAndThePlayModes() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("Podcast30764/podcast_playlist", "Songs")
                .withResources(app, R.array.Podcast30628_track_files, R.array.Podcast30628_track_titles,
                        R.array.Podcast30628_track_descriptions, R.array.Podcast30628_track_types);
        template.currentIndex = 2;
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        template.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Podcast30764_PlaylistManager.setLoadedPlaylist(template.build());
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30764.PlaylistManager.action.EXPAND", null,
                app, Podcast30764_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast30628_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast30628_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30628_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30628_track_types);

        app.startService(intent);
        settle();

        Playlist expanded = Podcast30764_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
    }
}
