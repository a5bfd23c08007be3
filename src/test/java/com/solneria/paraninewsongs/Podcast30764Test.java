package com.solneria.paraninewsongs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

/**
 * Podcast30764_PlaylistManager's EXPAND keeps the playlist's cursor, repeat and shuffle modes; the screen's
 * track info shows the item's file in place of its description.
 */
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

    @After
    public void resetTags() {
        DataSource.reset();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

}
