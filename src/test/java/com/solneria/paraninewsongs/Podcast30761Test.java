package com.solneria.paraninewsongs;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

/**
 * Podcast30761_PlaylistManager's EXPAND keeps the asset folder of the playlist; the screen's track info
 * shows a file's year tag (not its genre) and the item's file in place of its description.
 */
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

    @After
    public void resetTags() {
        DataSource.reset();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

}
