/*
 * Checks that EXPAND sent to the Podcast30761 and Podcast30764 services keeps fields of the
 * playlist already loaded in that service, not only its entries. Each test builds a template from
 * Podcast30628's resource arrays and stores it as the service's loaded playlist. It then sends
 * EXPAND built from the same arrays and reads the loaded playlist back once the job has settled.
 */
package com.solneria.paraninewsongs;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * What the services that carry more of the playlist through EXPAND than Podcast30628's keep:
 * 30761 its asset folder, 30764 its cursor, repeat and shuffle modes.
 */
public class ExpandCarryOverTest extends AppTest {
    /**
     * Extras use this one prefix for every service; only the action prefix changes with the
     * service.
     */
    private static final String EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.";

    @Test
    public void expandKeepsTheAssetFolder() {
        Playlist.PlaylistExpander template = template("Podcast30761");
        template.folder = "sounds";
        Podcast30761_PlaylistManager.setLoadedPlaylist(template.build());

        expand(Podcast30761_PlaylistManager.class);

        Playlist expanded = Podcast30761_PlaylistManager.getLoadedPlaylist();
        // Four entries, as PlaylistManagerTest's expand of these arrays also gives, show that the
        // feed was expanded, so the folder is checked on the expanded playlist.
        assertEquals(4, expanded.size());
        assertEquals("sounds", expanded.folder);
    }

    @Test
    public void expandKeepsTheCurrentTrackAndThePlayModes() {
        Playlist.PlaylistExpander template = template("Podcast30764");
        // Index 2 lies inside the four-entry result, so whether it was kept can be checked.
        template.currentIndex = 2;
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        template.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Podcast30764_PlaylistManager.setLoadedPlaylist(template.build());

        expand(Podcast30764_PlaylistManager.class);

        Playlist expanded = Podcast30764_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
    }

    private Playlist.PlaylistExpander template(String screen) {
        return new Playlist.PlaylistExpander(screen + "/podcast_playlist", "Songs")
                .withResources(app, R.array.Podcast30628_track_files, R.array.Podcast30628_track_titles,
                        R.array.Podcast30628_track_descriptions, R.array.Podcast30628_track_types);
    }

    /** EXPAND as the screen sends it, from the same arrays. */
    private void expand(Class<?> service) {
        // The action takes the prefix derived from the service's simple name, so each service
        // receives its own EXPAND; the resource ids match the template's arrays.
        Intent intent = new Intent(actionPrefixOf(service.getSimpleName()) + "action.EXPAND", null, app, service);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast30628_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast30628_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30628_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30628_track_types);
        app.startService(intent);
        // The loaded playlist is read only after settle(), once the queued job has run.
        settle();
    }
}
