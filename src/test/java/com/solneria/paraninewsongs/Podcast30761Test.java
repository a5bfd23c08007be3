package com.solneria.paraninewsongs;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Podcast30761_PlaylistManager's EXPAND keeps the asset folder of the playlist. */
public class Podcast30761Test extends AppTest {
    private static final String EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.";

    @Test
    public void expandKeepsTheAssetFolder() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("Podcast30761/podcast_playlist", "Songs")
                .withResources(app, R.array.Podcast30628_track_files, R.array.Podcast30628_track_titles,
                        R.array.Podcast30628_track_descriptions, R.array.Podcast30628_track_types);
        template.folder = "sounds";
        Podcast30761_PlaylistManager.setLoadedPlaylist(template.build());
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30761.PlaylistManager.action.EXPAND", null,
                app, Podcast30761_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast30628_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast30628_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30628_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30628_track_types);

        app.startService(intent);
        settle();

        Playlist expanded = Podcast30761_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("sounds", expanded.folder);
    }
}
